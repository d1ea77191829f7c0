/*
 * Builds the JSON messages that apps exchange for account sharing and supplies hashing and id
 * helpers. Each message nests an inner map, serialized to JSON and encrypted with an Encryptor
 * made from the account-sharing certificate, inside an outer plain JSON envelope that carries
 * package, server and key id fields. The Encryptor is created on the first encrypt call and kept
 * in a static field for every later message.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.Signature;

import com.briroto.android.core.ObjectFactory;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.crypto.Encryptor;
import com.briroto.android.hal.crypto.HexEncoder;
import com.briroto.android.json.JsonUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class IpcMessages
{
    /**
     * Shared by all messages; it remains null until the first successful construction in encrypt.
     */
    private static Encryptor cipher = null;

    /**
     * Only the API key and secret are encrypted; the package, server and account name stay
     * readable in the envelope.
     */
    public static String createRequest(Context context, String server,
        String apiKey, String secret) throws IOException,
        InvalidKeyException, NoSuchAlgorithmException,
        CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException
    {
        ValueMap itemdata = ObjectFactory.newIntValue(2);
        itemdata.put("requester_api_key", apiKey);
        itemdata.put("secret", secret);

        ValueMap message = ObjectFactory.newIntValue(2);
        message.put("requester_package", context.getPackageName());
        message.put("requester_server", server);
        message.put("requester_key_id", AccountSharingConfig.getAccountName());
        message.put("data", encrypt(JsonUtil.toJsonString(itemdata)));

        return JsonUtil.toJsonString(message);
    }

    public static String createResponse(Context context, ValueMap request,
        String[] requester_signatures, String apiKey, ValueMap user)
        throws IOException, InvalidKeyException,
        NoSuchAlgorithmException, CertificateException,
        BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException
    {
        int i;
        ValueMap data = ObjectFactory.newIntValue(1);
        for (i = 0; i < requester_signatures.length; ++i)
        {
            data.clearKey(requester_signatures[i]);
        }

        ValueMap itemdata = ObjectFactory.newIntValue(2);
        itemdata.put("type", "ipc");
        // The incoming request and the responder's account map are embedded whole in the encrypted
        // part.
        itemdata.putMap("request", request);
        itemdata.putMap("requester_signatures", data);
        itemdata.put("responder_package", context.getPackageName());
        itemdata.put("responder_api_key", apiKey);
        itemdata.putMap("responder_account", user);

        ValueMap message = ObjectFactory.newIntValue(2);
        message.put("responder_key_id", AccountSharingConfig.getAccountName());
        message.put("data", encrypt(JsonUtil.toJsonString(itemdata)));

        return JsonUtil.toJsonString(message);
    }

    private static String encrypt(String input) throws IOException,
        InvalidKeyException, NoSuchAlgorithmException,
        CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException
    {
        // If building the Encryptor throws, the field stays null and the next call tries again.
        if (null == cipher)
        {
            cipher = new Encryptor(AccountSharingConfig.getCertificate());
        }
        return cipher.encrypt(input);
    }

    public static String generateRandomId()
    {
        String result = null;
        try
        {
            // Eight random bytes are drawn. When the generator can't be obtained or used, the
            // current time in milliseconds, in hex, is used instead, so two fallback ids made in
            // the same millisecond are equal.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            byte[] bytes = new byte[8];
            random.nextBytes(bytes);
            result = HexEncoder.encode(bytes, 16);
        }
        catch (final Throwable t)
        {
            result = Long.toHexString(System.currentTimeMillis());
        }
        return result;
    }

    public static String[] hashSignatures(Signature[] signatures)
        throws IOException, NoSuchAlgorithmException
    {
        // The result keeps the order and length of the input, so an empty array gives an empty
        // array.
        String[] list = new String[signatures.length];
        for (int i = 0; i < signatures.length; ++i)
        {
            list[i] = sha1Hex(signatures[i].toByteArray());
        }
        return list;
    }

    public static String sha1Hex(byte[] bytes) throws IOException,
        NoSuchAlgorithmException
    {
        // The digest covers the whole array; a new MessageDigest is made per call, so concurrent
        // callers share no digest state.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(bytes, 0, bytes.length);
        return HexEncoder.encode(md.digest(), 0);
    }
}
