/*
 * A GCommon with a single updateOrder hook; Participant extends it, and PrivateTicket stores its
 * owner as a Stoppable.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;

public interface Stoppable extends GCommon
{
    void updateOrder();
}
