package com.briroto.android.api;

/**
 * Adds no members; it exposes BrirotoFlags under this name.
 */
public class BrirotoStatus extends BrirotoFlags {
}
