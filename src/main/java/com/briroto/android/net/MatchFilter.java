/*
 * Base for message rules that accept an invite link when its secret matches a pattern given by a
 * subclass through setPattern.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

/**
 * Handles filtering out results from priority list
 */
abstract class MatchFilter implements MessageHandler
{
	protected void setPattern(String pattern) {
		m_pattern = pattern;
	}

	@Override
	public boolean handle(InviteLink link) {
		return PhoneUtil.matches(m_pattern, link.getSecret());
	}

	@Override
	public void stop() {
	}

	private String m_pattern;
}
