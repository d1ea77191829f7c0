/*
 * Holds one ticket entry, with its time, expire time, name and value map set once in the
 * constructor and exposed by getters.
 */
package com.briroto.android.net;

import com.briroto.android.core.ValueMap;

class TicketEntryImpl implements com.briroto.android.api.TicketEntry
{
	public TicketEntryImpl(long time, long expireTime, String name, ValueMap payload) {
		m_time = time;
		m_expireTime = expireTime;
		m_name = name;
		m_payload = payload;
	}

	@Override
	public long     getTime()       { return m_time;        }
	/**
	 * Returns the expireTime value passed to the constructor.
	 */
	@Override
	public long     getSentTime() { return m_expireTime;  }
	@Override
	public String   getName()       { return m_name;        }
	@Override
	public ValueMap getValues()    { return m_payload;     }

    private long     m_time;
    private long     m_expireTime;
    private String   m_name;
    private ValueMap m_payload;
}
