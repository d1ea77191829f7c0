package com.briroto.android.net;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonUtil;

/**
 * Handles the append data API call and response from server
 */
class AppendDataRequest extends ResponseAdapter
{
	public AppendDataRequest(Session host, String ticketIds, ValueMap data) {
		// Store off values
		m_session = host;
		m_ids = ticketIds;
		m_data = data;

		// No cached body yet
		m_body = null;

		// Build an individual response object
		ResponseParser response = new ResponseParser();
		m_response = response;

		// Hand it to the base class for parsing
		this.response = response;
	}

	@Override
	public String buildUrl(String base, String token) {
		// Build profile url
		StringBuilder buff = new StringBuilder(256);
		if (base != null) {
			// Without a base the result is a relative path with no scheme.
			buff.append(AppConstants.getSecureScheme());
			buff.append(base);
		}
		buff.append("tickets/append_data");
		boolean hasParam = (!PhoneUtil.isEmpty(m_ids));
		if (hasParam) {
			buff.append("?ids=");
			buff.append(m_ids);
		}
		if (token != null) {
			// The token joins with '&' only when ids were already added as the first parameter.
			buff.append(hasParam ? '&' : '?');
			buff.append("oauth_token=");
			buff.append(token);
		}
		return buff.toString();
	}

	@Override
	public String buildBody() {
		// Reuse?
		if (!PhoneUtil.isEmpty(m_body)) {
			return m_body;
		}

		// Write out JSON for update
		String result = JsonUtil.toJsonStringWithCapacity(m_data, m_data.size() * 128);
		m_body = result;
		return result;
	}

	@Override
	public boolean processResponse() {
		boolean worked = false;
		// A response without a result field leaves result null, and this call then throws.
		if (m_response.result.equals("ok")) {
			worked = true;

			// Clear cached data now that the request succeeded
			m_session.getServerPost().setBatchSize(4096);
		}

		return worked;
	}

	@Override
	public void cancel() {
		// Clear out response object
		ResponseParser response = new ResponseParser();
		// A fresh parser drops any partial state from the cancelled response.
		m_response = response;
		this.response = response;
	}

	protected Session m_session;
	protected String m_ids;
	protected ValueMap m_data;
	private String m_body;
	private ResponseParser m_response;
}
