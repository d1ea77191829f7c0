/*
 * Static helpers that report device, locale and app facts and that format, hash or encrypt
 * strings. The app lookups go through the Context's PackageManager and return a fixed default
 * instead of throwing. The hashing and encryption helpers return null on any failure. The brand
 * and model getters pass the Build values through PhoneUtil.sanitize, and the encryption helpers
 * hand the work to the crypto package's Encryptor.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The DeviceUtil class contains static utility methods related to the device.
 */
public class DeviceUtil
{
    /**
     * A static method to generate a new UUID string.
     *
     * @return A new UUID string.
     */
    public static String generateUuid(Context context)
    {
        // A random UUID in its standard 36-character dashed form.
        return UUID.randomUUID().toString();
    }

    /**
     * A static method to generate a random platform value from [0,1]
     *
     * @return A random number between 0 and 1 inclusive.
     */
    public static double random()
    {
        return Math.random();
    }

    /**
     * A static method to return a integer id for the platform the SDK is running on.
     *
     * @return The platform id
     */
    public static int getPlatformId()
    {
        return 2;
    }

    /**
     * A static method to return a long id for the thread it's called on.
     *
     * @return The thread id
     */
    public static long getThreadId()
    {
        // Thread ids are unique among live threads but can be reused after a thread ends.
        return Thread.currentThread().getId();
    }

    /**
     * A static method that should form a random string of 8 hex digits
     *
     * @return A random string of 8 hex digits
     */
    public static String randomHexId()
    {
        // Creates a new Random on each call. %08X pads to eight uppercase hex digits and prints
        // negative values in two's complement, so 255 gives 000000FF and -1 gives FFFFFFFF.
        return String.format("%08X", new Random().nextInt());
    }

    /**
     * A static method that returns the package name of the main app.
     *
     * @param context of the environment.
     *
     * @return The name of the app's package
     */
    public static String getAppPackageName(Context context)
    {
        // The default is kept when context is null or getPackageName throws.
        String appPackageName = "unknown_id";
        try
        {
            appPackageName = context.getPackageName();
        }
        catch (Throwable ex)
        {
        }
        return appPackageName;
    }

    /**
     * A static method that returns the app label of the main app.
     *
     * @param context of the environment.
     *
     * @return The label associated with the main app
     */
    public static String getAppLabel(Context context)
    {
        String appLabel = "unknown";
        try
        {
            // The CharSequence label is cast to String. A non-String label, an unknown package or
            // a null context throws inside the try and leaves unknown.
            appLabel = (String)context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
        }
        catch (Throwable ex)
        {
        }
        return appLabel;
    }

    /**
     * A static method that returns the app version of the main app.
     *
     * @param context of the environment.
     *
     * @return The version string in the following format: [versionName].[versionCode]
     */
    public static String getAppVersion(Context context)
    {
        String appVersion = "1.0.0";
        try
        {
            // Grab version information
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = info.versionCode;
            String versionName = info.versionName;
            // For versionName 2.3 and versionCode 17 this gives 2.3.17.
            appVersion = versionName + "." + versionCode;
        }
        catch (Throwable ex)
        {
        }
        // Any failure in the lookup leaves 1.0.0.
        return appVersion;
    }

    /**
     * A static method that returns the market name.
     *
     * @return The market name.
     */
    public static String getMarketName()
    {
        return "google";
    }

    /**
     * A static method that returns the platform name.
     *
     * @return The name of the platform.
     */
    public static String getPlatformName()
    {
        return "android";
    }

    /**
     * A static method that returns the OS version.
     *
     * @return The version of operating system.
     */
    public static String getOsVersion()
    {
        // Returned exactly as the OS reports it, without sanitizing.
        return Build.VERSION.RELEASE;
    }

    /**
     * A static method that returns the device brand.
     *
     * @return a brand name.
     */
    public static String getDeviceBrand()
    {
        return PhoneUtil.sanitize(Build.BRAND);
    }

    /**
     * A static method that returns the device model.
     *
     * @return a phone model.
     */
    public static String getDeviceModel()
    {
        return PhoneUtil.sanitize(Build.MODEL);
    }

    /**
     * A static method that returns the device name.
     *
     * @return The model name of the phone.
     */
    public static String getDeviceName()
    {
        // Returns the same sanitized Build.MODEL value as getDeviceModel.
        return PhoneUtil.sanitize(Build.MODEL);
    }

    /**
     * A static method that returns the time zone offset in seconds.
     *
     * @return The time zone offset
     */
    public static long getTimeZoneOffset()
    {
        // getRawOffset is in milliseconds and excludes daylight saving. Integer division gives
        // seconds, so UTC+05:30 (19800000 ms) gives 19800.
        return (long)(TimeZone.getDefault().getRawOffset() / 1000);
    }

    /**
     * A static method that returns the device's language code.
     *
     * @return The two letter language code.
     */
    public static String getLanguageCode()
    {
        Locale defaultLocale = Locale.getDefault();
        // Returns xx when there is no default locale.
        return (defaultLocale == null) ? "xx" : defaultLocale.getLanguage();
    }

    /**
     * A static method that returns the device's country code.
     *
     * @return The two letter country abbreviation.
     */
    public static String getCountryCode()
    {
        Locale defaultLocale = Locale.getDefault();
        return (defaultLocale == null) ? "xx" : defaultLocale.getCountry();
    }

    /**
     * A static method that returns a timestamp in UTC.
     *
     * @param time A long representation of time.
     *
     * @return A string representation of UTC.
     */
    public static String formatTimestamp(long time)
    {
        // Built per call, so concurrent callers never share a SimpleDateFormat instance, which is
        // not thread-safe. The fixed locale keeps the output independent of the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A time of 0 gives 1970-01-01 00:00:00.000.
        return formatter.format(new Date(time));
    }

    /**
     * A static method that hashes a value and generates a SHA1 representation of it.
     *
     * @param value The value to hash.
     *
     * @return A hashed value.
     */
    public static String sha1Hex(String value)
    {
        String hexStr = null;
        try
        {
            // A null value throws here and, like any failure below, makes the method return null.
            byte[] dataBytes = value.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(dataBytes, 0, dataBytes.length);
            // SHA-1 yields a 20-byte digest, which HexEncoder turns into the returned string.
            byte[] sha1hash = md.digest();
            hexStr = com.briroto.android.hal.crypto.HexEncoder.encode(sha1hash, 0);
        }
        catch (Throwable ignore)
        {
        }

        return hexStr;
    }

    /**
     * A static method that encrypts a value string.
     *
     * @param value The value to encrypt.
     *
     * @return The encrypted value.
     */
    public static String encryptValue(String value)
    {
        String encryptedValue = null;
        try
        {
            // The key comes from AccountSharingConfig.getCertificate. Any failure in building the
            // Encryptor or encrypting returns null.
            com.briroto.android.hal.crypto.Encryptor encryptor = new com.briroto.android.hal.crypto.Encryptor(AccountSharingConfig.getCertificate());
            encryptedValue = encryptor.encrypt(value);
        }
        catch (Throwable ignore)
        {
        }

        return encryptedValue;
    }

    /**
     * A static method that encrypts a value using a specific key.
     *
     * @param keyData The key to encrypt with.
     * @param value   The value to encrypt.
     *
     * @return The encrypted value.
     */
    public static String encryptValueWithKey(String keyData, String value)
    {
        String encryptedValue = null;
        try
        {
            // Works like encryptValue, but with a key string supplied by the caller.
            com.briroto.android.hal.crypto.Encryptor encryptor = new com.briroto.android.hal.crypto.Encryptor(keyData);
            encryptedValue = encryptor.encrypt(value);
        }
        catch (Throwable ignore)
        {
        }

        return encryptedValue;
    }

    /**
     * A static method that returns a device key.
     *
     * @return A device key.
     */
    public static String getDeviceKey()
    {
        // Returns whatever AccountSharingConfig reports as the account name.
        return AccountSharingConfig.getAccountName();
    }
}
