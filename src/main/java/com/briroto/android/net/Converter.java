/*
 * Package-private, single-method mapping from a FROM value to a TO value.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;

interface Converter<FROM,TO> extends GCommon
{
    TO convert(FROM in);
}
