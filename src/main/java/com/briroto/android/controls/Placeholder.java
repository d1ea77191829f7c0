/*
 * Empty class with no members and no behaviour.
 */
package com.briroto.android.controls;

public class Placeholder {}
