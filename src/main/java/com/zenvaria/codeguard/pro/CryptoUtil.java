/*
 * Wraps JCA AES for stored secrets. keyFor picks one of three byte arrays on the CgApplication
 * instance by KeyType. encrypt first normalises a raw key through padKey, while aesEncrypt and
 * aesDecrypt use key bytes as given. generateKey and generateSeededKey make fresh 128-bit AES
 * keys, the second from a seeded SecureRandom.
 */
package com.zenvaria.codeguard.pro;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
	
	/**
	 * keyFor returns an empty array for NONE and for any code not listed here.
	 */
	public static final class KeyType {
		public static final int NONE = 1;
		public static final int PRIMARY_KEY = 2;
		public static final int SECONDARY_KEY = 3;
		public static final int TERTIARY_KEY = 4;
		protected KeyType() {
		}		
	}
	
	public static SecretKey generateKey() throws NoSuchAlgorithmException {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(128);
			SecretKey key = kgen.generateKey();
			return key;
	}	

	public static SecretKey generateSeededKey(byte[] sSeedBytes)
				throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
        // The seed goes in before kgen.init, so key bits come from a source already seeded with
        // sSeedBytes.
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        sr.setSeed(sSeedBytes);
        kgen.init(128,sr);
        SecretKey key = kgen.generateKey();
        return key;
	}	

	/**
	 * Returns the application's own array, not a copy.
	 */
	static byte[] keyFor(int keyType) {
		byte[] keyBytes = new byte[0];
		switch (keyType) {
			case KeyType.PRIMARY_KEY: {
				keyBytes = CgApplication.getInstance().seedBytes;
				break;
			}
			case KeyType.SECONDARY_KEY: {
				keyBytes = CgApplication.getInstance().secretBytes;
				break;
			}
			case KeyType.TERTIARY_KEY: {
				keyBytes = CgApplication.getInstance().tokenBytes;
				break;
			}
			default: break;
		}
		return keyBytes;
	}
	
	 public static byte[] encrypt(byte[] rawKey, byte[] clear) 
			throws InvalidKeyException, NoSuchAlgorithmException,
				BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// For keys under 4 bytes padKey returns an empty array, which SecretKeySpec rejects with
		// IllegalArgumentException.
		byte []rawKeyPadded = padKey(rawKey);
		byte[] encrypted = aesEncrypt(rawKeyPadded, clear);
		return encrypted;
	 }
	 
	 /**
	  * Yields 16 bytes or an empty array: a 20-byte key keeps bytes 0-15, a 6-byte key fills bytes
	  * 0-5 and leaves 6-15 zero, and a 3-byte key is rejected.
	  */
	 static byte[] padKey(byte[] sRawKey) {
		byte rawKeyPadded[] = new byte[16];
		try {
			if (sRawKey.length < 4) {
				return new byte[0];
			}
			int keySize;
			if (sRawKey.length > 16) {
				keySize = 16;
			} else {
				Arrays.fill(rawKeyPadded, (byte)0);
				keySize = sRawKey.length;
			}
			System.arraycopy(sRawKey, 0, rawKeyPadded, 0, keySize);
		} catch (Exception ex) {
			new StringBuilder("Exception: ").append(ex.getMessage());
			return new byte[0];
		}		
		return rawKeyPadded;
	 }
	 
	 /**
	  * rawKey must already be an AES key length such as 16 bytes, or init throws
	  * InvalidKeyException. Plain "AES" leaves mode and padding to provider defaults, which
	  * decryption must share.
	  */
	 static byte[] aesEncrypt(byte[] rawKey, byte[] clear)
				throws InvalidKeyException, NoSuchAlgorithmException,
				BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
	 }	
	 
	 static byte[] aesDecrypt(byte[] rawKey, byte[] encrypted)
				throws InvalidKeyException, NoSuchAlgorithmException,
				BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
	 }

}
