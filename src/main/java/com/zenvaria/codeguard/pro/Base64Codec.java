/*
 * Converts bytes to standard Base64 text and back. encode emits four characters for every three
 * input bytes, a newline after each 72 input bytes, and '=' padding. decode strips those newlines,
 * sizes its buffer from the text length and the count of trailing '=', and stops at the first
 * character outside the alphabet.
 */
package com.zenvaria.codeguard.pro;

public final class Base64Codec {
	private static byte[] alphabetTable;

	static {
		int i, loopMax = 64;

		alphabetTable = new byte[loopMax];

		for (i = 0; i < loopMax; i++)
			alphabetTable[i] = (byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(i);
	}

	public static String encode(byte[] data) {
		byte current;
		byte prev = 0;
		// Four characters for each started group of three bytes, plus one newline per full 72
		// bytes: 73 bytes need 25 * 4 + 1 = 101 slots.
		byte[] out = new byte[(data.length + 2) / 3 * 4 + data.length / (72)];
		int inIndex = 0;
		int outIndex = 0;
		int chunk = 0;
		int lineLength = 0;
		int max = inIndex + data.length;

		while (true) { /* Break out of loop at end of input */
			if (inIndex >= max) {
				break;
			} else {
				current = data[inIndex];
				chunk++;
			}

			// chunk counts the bytes of the current group, from 1 to 3, and each case joins the
			// leftover bits of prev with the top bits of current. The bytes 0x4D 0x61 0x6E become
			// T, W, F, u.
			switch (chunk) {
			case 1: /* Output first character */
				out[outIndex] = alphabetTable[(current >> 2) & 0x3f];
				outIndex++;
				break;
			case 2: /* Output second character */
				out[outIndex] = alphabetTable[((prev << 4) & 0x30) | ((current >> 4) & 0x0f)];
				outIndex++;
				break;
			case 3: /* Output third and fourth characters */
				out[outIndex] = alphabetTable[((prev << 2) & 0x3c) | ((current >> 6) & 0x03)];
				outIndex++;
				out[outIndex] = alphabetTable[current & 0x3f];
				outIndex++;

				chunk = 0;
				break;
			default: // No action
				break;
			}

			// A line break after every 72 input bytes
			if (++lineLength >= 72) {
				out[outIndex] = '\n';
				outIndex++;
				lineLength = 0;
			}
			inIndex++;
			prev = current;
		}

		// A group cut short keeps the leftover bits of its last byte in one more character, and
		// '=' then fills the group to four.
		switch (chunk) { /* Pad with "=" */
		case 1:
			out[outIndex] = alphabetTable[(prev << 4) & 0x30];
			out[outIndex + 1] = '=';
			out[outIndex + 2] = '=';
			break;
		case 2:
			out[outIndex] = alphabetTable[(prev << 2) & 0x3c];
			out[outIndex + 1] = '=';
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

		// Three bytes per four characters, less one per '=': "TWE=" gives 3 - 1 = 2 bytes.
		byte[] result = new byte[(((encoded.length() + 3) / 4) * 3) - equalsCount];

		int inIndex = 0;
		int outIndex = 0;
		try {
			while (true) {
				if (inIndex >= encoded.length()) {
					break;
				}
				tempChar = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(encoded.charAt(inIndex));
				if (tempChar == -1) {
					break;
				}

				// Each character adds six bits across the current byte and the start of the next
				// one. For "TWE=" the third character completes byte 1 and then writes index 2,
				// which throws and ends the loop with both bytes filled.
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
				inIndex += 1;
			}
		} catch (ArrayIndexOutOfBoundsException aio) {
			// Stop when the output buffer is full
		}

		return result;
	}
}
