package com.briroto.android.net;

/**
 * Base address implementation.
 */
abstract class Address implements AddressInfo
{
}
