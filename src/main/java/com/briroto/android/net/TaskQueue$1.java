package com.briroto.android.net;

/**
 * Empty class with no members.
 */
class TaskQueue$1
{
}
