/*
 * An observable holder of group settings: active state, name, minimum and maximum member counts,
 * and a Session binding, with stop.
 */
package com.briroto.android.net;

import com.briroto.android.api.GObservable;

public interface GroupListener extends GObservable
{
    void setActive(boolean active);
    void setGroupName(String name);
    void setMaxMembers(int max);
    void setMinMembers(int min);
    void setSession(Session session);
    void stop();
}
