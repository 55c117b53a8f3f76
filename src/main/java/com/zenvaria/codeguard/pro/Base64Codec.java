package com.zenvaria.codeguard.pro;

/**
 * Base64 with '=' padding and a newline after every 72 input bytes.
 */
public final class Base64Codec {
	private static byte[] alphabetTable;

	static {
		int i, loopMax = 64;

		alphabetTable = new byte[loopMax];

		for (i = 0; i < loopMax; i++)
			alphabetTable[i] = (byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(i);
	}

	public static String encode(byte[] data) {
		byte b1;
		// prev keeps the previous byte so its low bits can be joined with the current byte's high
		// bits.
		byte prev = 0;
		// Four characters per started 3-byte group, plus one newline slot per 72 input bytes. For
		// example, 5 bytes need 8 characters, and 72 bytes need 96 + 1.
		byte[] out = new byte[(data.length + 2) / 3 * 4 + data.length / (72)];
		int i0 = 0;
		int i1 = 0;
		int chunk = 0;
		int lineLength = 0;
		int max = i0 + data.length;

		while (true) { /* Break out of loop at end of input */
			if (i0 >= max) {
				break;
			} else {
				b1 = data[i0];
				// chunk counts the bytes taken so far in the current group of three.
				chunk++;
			}

			switch (chunk) {
			case 1: /* Output first character */
				out[i1] = alphabetTable[(b1 >> 2) & 0x3f];
				i1++;
				break;
			case 2: /* Output second character */
				out[i1] = alphabetTable[((prev << 4) & 0x30) | ((b1 >> 4) & 0x0f)];
				i1++;
				break;
			case 3: /* Output third and fourth characters */
				out[i1] = alphabetTable[((prev << 2) & 0x3c) | ((b1 >> 6) & 0x03)];
				i1++;
				out[i1] = alphabetTable[b1 & 0x3f];
				i1++;

				chunk = 0;
				break;
			default: // No action
				break;
			}

			// A line break after every 72 input bytes
			if (++lineLength >= 72) {
				out[i1] = '\n';
				i1++;
				lineLength = 0;
			}
			i0++;
			prev = b1;
		}

		// One leftover byte gives two characters and "=="; two leftover bytes give three
		// characters and "=". Empty input returns an empty string.
		switch (chunk) { /* Pad with "=" */
		case 1:
			out[i1] = alphabetTable[(prev << 4) & 0x30];
			out[i1 + 1] = '=';
			out[i1 + 2] = '=';
			break;
		case 2:
			out[i1] = alphabetTable[(prev << 2) & 0x3c];
			out[i1 + 1] = '=';
			break;
		default: break;
		}

		return new String(out);
	}

	public static byte[] decode(String encoded) {
		// the line breaks that encode inserts carry no data
		encoded = encoded.replace("\n", "");
		int tempbufLen = 0;
		int tempChar;
		int equalsCount = 0;

		if (encoded.endsWith("=")) {
			equalsCount++;
		}
		if (encoded.endsWith("==")) {
			equalsCount++;
		}

		// Three bytes per four characters, less one per trailing '='. For example, 8 characters
		// ending in "==" give 6 - 2 = 4 bytes.
		byte[] result = new byte[(((encoded.length() + 3) / 4) * 3) - equalsCount];

		int i1 = 0;
		int outIndex = 0;
		try {
			while (true) {
				if (i1 >= encoded.length()) {
					break;
				}
				tempChar = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(encoded.charAt(i1));
				// Decoding stops at the first character outside the alphabet, such as '='.
				if (tempChar == -1) {
					break;
				}

				switch (tempbufLen++) {
				case 0:
					result[outIndex] = (byte) (tempChar << 2);
					break;
				case 1:
					result[outIndex] |= (byte) ((tempChar >> 4) & 3);
					result[outIndex + 1] = (byte) (tempChar << 4);
					outIndex++;
					break;
				case 2:
					result[outIndex] |= (byte) ((tempChar >> 2) & 0xf);
					result[outIndex + 1] = (byte) (tempChar << 6);
					outIndex++;
					break;
				case 3:
					result[outIndex] |= (byte) (tempChar & 0x3f);
					outIndex++;
					tempbufLen = 0;
					break;
				}
				i1 += 1;
			}
		} catch (ArrayIndexOutOfBoundsException aio) {
			// Stop when the output buffer is full
		}

		return result;
	}
}
