package com.briroto.android.hal.crypto;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts text for the holder of a certificate's private key.
 *
 * Each call makes a fresh 128-bit AES key, encrypts the UTF-8 text with AES/CBC/PKCS5Padding and
 * the AES key with the certificate's RSA key (RSA/ECB/PKCS1Padding).  The result is Base64
 * (no line breaks) of: 2-byte big-endian length of the wrapped key, the wrapped key, the 16-byte
 * IV, the cipher text.
 */
public class Encryptor
{
    private static final int KEY_BITS = 128;

    private final PublicKey m_key;

    /**
     * @param certificate  a Base64 DER X.509 certificate holding an RSA public key
     */
    public Encryptor(String certificate) throws CertificateException
    {
        byte[] der = Base64.decode(certificate, Base64.DEFAULT);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(der));
        m_key = cert.getPublicKey();
    }

    public String encrypt(String input) throws IOException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException
    {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(KEY_BITS);
        SecretKey secret = generator.generateKey();

        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try
        {
            aes.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new InvalidKeyException(e);
        }
        byte[] body = aes.doFinal(input.getBytes("UTF-8"));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, m_key);
        byte[] wrapped = rsa.doFinal(secret.getEncoded());

        ByteArrayOutputStream out = new ByteArrayOutputStream(2 + wrapped.length + iv.length + body.length);
        out.write((wrapped.length >> 8) & 0xFF);
        out.write(wrapped.length & 0xFF);
        out.write(wrapped);
        out.write(iv);
        out.write(body);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
