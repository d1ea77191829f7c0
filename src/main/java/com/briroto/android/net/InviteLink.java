/*
 * A read-only view of a link that gives its URI string, a secret string and a list of alias
 * strings.
 */
package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface InviteLink extends GCommon
{
    GArray<String> getAliases();
    String getSecret();
    String getUriString();
}
