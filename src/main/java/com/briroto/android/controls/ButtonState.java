/*
 * Enumerates two button states, NORMAL and ACTIVE, with no behaviour attached.
 */
package com.briroto.android.controls;

public enum ButtonState
{
	NORMAL,
	ACTIVE
}
