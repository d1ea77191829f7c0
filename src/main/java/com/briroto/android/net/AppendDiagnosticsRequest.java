/*
 * Sends a diagnostics payload for the given tickets, reusing the append-data request's cached JSON
 * body, response parsing and success handling, and changing only the endpoint path.
 */
package com.briroto.android.net;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;

/**
 * Handles the append diagnostics API call and response from server
 */
class AppendDiagnosticsRequest extends AppendDataRequest
{
	public AppendDiagnosticsRequest(Session host, String ticketIds, ValueMap data) {
		super(host, ticketIds, data);
	}

	@Override
	public String buildUrl(String base, String token) {
		// Build profile url
		StringBuilder buff = new StringBuilder(256);
		if (base != null) {
			buff.append(AppConstants.getSecureScheme());
			buff.append(base);
		}
		buff.append("tickets/append_diagnostics");
		// The ids parameter is added only when ids are given, and the token then joins with '&'
		// instead of '?', e.g. ids "a,b" and token "t" give
		// "tickets/append_diagnostics?ids=a,b&oauth_token=t".
		boolean hasParam = (!PhoneUtil.isEmpty(m_ids));
		if (hasParam) {
			buff.append("?ids=");
			buff.append(m_ids);
		}
		if (token != null) {
			buff.append(hasParam ? '&' : '?');
			buff.append("oauth_token=");
			buff.append(token);
		}
		return buff.toString();
	}
}
