/*
 * Holds one secret as a plain String and converts it to and from uppercase hex of AES ciphertext,
 * keyed by CryptoUtil.keyFor. load is decryptFromHex under another name. Both directions swallow
 * exceptions, giving an empty result instead of failing.
 */
package com.zenvaria.codeguard.pro;

public final class SecretValue {
	 	String value;
	
	 	public SecretValue() {
	 		value = "";
	 	}
	 	
		public final String encryptToHex(int keyType) {
			String text = "";
			byte[] rawKey = null;
			// NONE yields an empty string, not clear text. Key bytes reach aesEncrypt unpadded,
			// and getBytes uses the platform charset, as does new String on decrypt.
			if (keyType != CryptoUtil.KeyType.NONE) {
					try {
						rawKey = CryptoUtil.keyFor(keyType);
						byte[] clear = value.getBytes();
						byte[] encrypted = CryptoUtil.aesEncrypt(rawKey, clear);
						if (encrypted == null) {
							text = "";
						} else {
							// convert raw encrypted bytes into ASCII Hex
							StringBuffer result = new StringBuffer(encrypted.length *2);
							final String digits_lookup = "0123456789ABCDEF";
							byte val;
							for (int i = 0; i < encrypted.length; i++) {
								val = encrypted[i];
								// Writes the high nibble first, masked with 0x0f so sign extension
								// is dropped: byte -1 becomes FF.
								result.append(
										digits_lookup.charAt((val >> 4) & 0x0f)
								);
								result.append(
										digits_lookup.charAt(val & 0x0f)
								);
							}
							text = result.toString();							
						}
					} catch (Exception ex) {
					}
				}			
			return text;
		}
		
		public final void decryptFromHex(int keyType, String encryptedHex) {
			value = "";
			if (keyType != CryptoUtil.KeyType.NONE) {
				try {
					byte[] rawKey = CryptoUtil.keyFor(keyType);
					// An odd-length string drops its last character, and a non-hex pair throws and
					// leaves value empty.
					byte[] encrypted = new byte[encryptedHex.length() / 2];
					// convert ASCII Hex into raw encrypted bytes
					for (int i = 0; i < encrypted.length; i++) {
							int offset = i * 2;
							encrypted[i] = 
								Integer.valueOf(encryptedHex.substring(offset, offset+2), 16).byteValue();
						}
					byte[] clear = CryptoUtil.aesDecrypt(rawKey, encrypted);
	        		value = new String(clear);
				} catch (Exception ex) {}				
			}
		}
		
		public final boolean matches(String sClear) {
			return value.equals(sClear);
		}
		
	public final void load(int keyType, String hex) {
	  	decryptFromHex(keyType, hex);
	}
}
