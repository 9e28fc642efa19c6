package com.cynotor.wasup.api.util;

import com.cynotor.wasup.common.exception.WasupException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible cipher for passwords sent by the browser and stored for hosts and datasources.
 */
public class GeneralCipherUtil {

    // Scheme: AES-128/ECB/PKCS5Padding over UTF-8, key = the 16 ASCII bytes below, text = Base64,
    // i.e. echo -n 'secret' | openssl enc -aes-128-ecb -K 77617375702d6369706865722d6b6579 -base64
    private static final byte[] KEY = "wasup-cipher-key".getBytes(StandardCharsets.US_ASCII);
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String cipherText) throws WasupException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new WasupException("Can NOT decrypt the text.", e);
        }
    }
}
