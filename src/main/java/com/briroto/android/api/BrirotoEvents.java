package com.briroto.android.api;

/**
 * Adds no members; it only makes BrirotoConstants available under this name.
 */
public class BrirotoEvents extends BrirotoConstants {
}
