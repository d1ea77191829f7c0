/*
 * Identifies the two optional dialog buttons that DialogBase.getButton can reveal.
 */
package com.briroto.android.kit.send;

public enum ButtonId
{
    Button_1, Button_2,
}
