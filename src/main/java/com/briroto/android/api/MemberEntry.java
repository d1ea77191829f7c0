/*
 * Adds nothing to PlaceholderSource; GroupSession lists its members as this type.
 */
package com.briroto.android.api;

public interface MemberEntry extends PlaceholderSource
{
}
