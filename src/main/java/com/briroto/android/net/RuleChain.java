package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.VectorArray;

/**
 * Handles running through a set of rules
 */
class RuleChain implements MessageRouter
{
	/**
	 * Constructor
	 */
	public RuleChain() {
		// Create array
		m_rules = new VectorArray<MessageHandler>();
	}

	@Override
	public boolean handle(InviteLink link) { return false; }

	@Override
	public GCommon process(InviteLink link) {
		// See if any of the rules can handle it
		int c = m_rules.size();
		// Rules are tried in the order added and only the first match is used, even if it returns
		// null.
		for (int i=0; i<c; ++i) {
			// Pull off the rule
			MessageHandler rule = m_rules.elementAt(i);
			if (rule.handle(link)) {
				// Run the resolve to get the link and return
				try {
					return rule.process(link);
				} catch (Exception e) {
					// A throwing rule ends the search; later rules are not tried for this link.
					Logger.logThrowable(e, false);
					return null;
				}
			}
		}

		// Nobody could handle it
		return null;
	}

	@Override
	public void stop() {
		int c = m_rules.size();
		// Every rule is stopped, whether or not it ever matched.
		for (int i=0; i<c; ++i) {
			MessageHandler rule = m_rules.elementAt(i);
			rule.stop();
		}
	}

	@Override
	public void addRule(MessageHandler rule) {
		m_rules.addElement(rule);
	}

	private VectorArray<MessageHandler> m_rules;
}
