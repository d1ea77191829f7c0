package com.briroto.android.api;

/**
 * Adds no members; it only makes BrirotoFlags available under this name.
 */
public class BrirotoEvents extends BrirotoFlags {
}
