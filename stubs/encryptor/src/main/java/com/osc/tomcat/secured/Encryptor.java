/*
 * Stand-in for com.osc.tomcat.secured.Encryptor, an outside library that no registry serves.
 * It really encrypts: AES with a fixed key, the result Base64-encoded.
 */
package com.osc.tomcat.secured;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
	private static final byte[] KEY = "wasup-tomcat-sec".getBytes(StandardCharsets.UTF_8);

	public String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}
}
