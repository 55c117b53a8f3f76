/*
 * Moves key store data between files and restores two secret keys. readKeyStore returns the raw
 * bytes of the key store file that KeyStoreHelper locates, and writeKeyStore saves a byte array as
 * the backup file in the same directory. restoreKeys loads that backup and, given one password per
 * entry, extracts the app key and the user key into primaryKey and secondaryKey.
 */
package com.zenvaria.codeguard.pro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStore.ProtectionParameter;
import java.security.KeyStore.SecretKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

public final class KeyStoreManager extends KeyStoreHelper {
	/**
	 * Encoded user key set by restoreKeys; empty until a restore succeeds and emptied again at the
	 * start of each attempt.
	 */
	byte[] secondaryKey = new byte[0];
	/**
	 * Encoded app key, with the same lifecycle as secondaryKey.
	 */
	private byte[] primaryKey = new byte[0];

	private String getBackupKeyStorePath() {
		return getKeyStoreDir() + "/BR_KeyStore";
	}

	final File getBackupKeyStoreFile() {
		return new File(getBackupKeyStorePath());
	}

	/**
	 * Returns true only when the backup loads, its version is 1 or 2, and both entries open: the
	 * first password unlocks the app alias entry and the second unlocks the user alias entry.
	 */
	public final boolean restoreKeys(String enteredPassword, String password2) {
		int version;
		boolean isSuccess = false;
		char[] password = null;
		char[] password2a = null;
		KeyStore keyStore;
		SecretKey secretKey = null;
		FileInputStream keyStoreIn;
		String usrAlias = null;
		String appAlias = null;

		secondaryKey = new byte[0];
		primaryKey = new byte[0];
		String errorMessage = "";

		try {
			password = enteredPassword.toCharArray();
			password2a = password2.toCharArray();
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStoreIn = new FileInputStream(getBackupKeyStorePath());
			// The store itself is opened without a password; each entry below is unlocked by its
			// own.
			keyStore.load(keyStoreIn, null);
			keyStoreIn.close();

			version = findKeyStoreVersion(keyStore);
			switch (version) {
			case 1:
				usrAlias = KeyStoreHelper.getUsrAlias(1);
				appAlias = KeyStoreHelper.getAppAlias(1);
				break;
			case 2:
				usrAlias = KeyStoreHelper.getUsrAlias(2);
				appAlias = KeyStoreHelper.getAppAlias(2);
				break;
			// Any other version leaves both keys empty and the method returns false.
			default: {
				errorMessage = "Unknown KS version at restore";
			}
			break;
			}

			if (version == 1 || version == 2) {
				ProtectionParameter protParam = new KeyStore.PasswordProtection(password);
				ProtectionParameter protParam2 = new KeyStore.PasswordProtection(
						password2a);
				SecretKeyEntry pkEntry = ((SecretKeyEntry) keyStore.getEntry(
						appAlias, protParam));
				secretKey = pkEntry.getSecretKey();
				SecretKeyEntry usrPkEntry = ((SecretKeyEntry) keyStore.getEntry(
						usrAlias, protParam2));
				SecretKey usrKey = usrPkEntry.getSecretKey();

				primaryKey = secretKey.getEncoded();
				secondaryKey = usrKey.getEncoded();
				isSuccess = true;
			}

		} catch (CertificateException e) {
			errorMessage = "CertificateException: " + e.getMessage();
		} catch (FileNotFoundException e) {
			errorMessage = "FileNotFoundException: " + e.getMessage();
		} catch (IOException e) {
			errorMessage = "IOException: " + e.getMessage();
		} catch (KeyStoreException e) {
			errorMessage = "KeyStoreException: " + e.getMessage();
		} catch (NoSuchAlgorithmException e) {
			errorMessage = "NoSuchAlgorithmException: " + e.getMessage();
		} catch (UnrecoverableEntryException e) {
			errorMessage = "UnrecoverableEntryException: " + e.getMessage();
		}

		if (isSuccess == false) {
			if (errorMessage.length() > 0) {
			}
		}

		// Failures reach the caller only through this false result.
		return isSuccess;
	}

	public final boolean writeKeyStore(byte[] bytes) {
		FileOutputStream fos = null;

		try {
			File dir = new File(getKeyStoreDir());
			// Missing directories are created so that the first backup can be written.
			dir.mkdirs(); // Ensure the parent dir exists

			File f = new File(getBackupKeyStorePath());
			// An existing backup file is overwritten, not appended to.
			fos = new FileOutputStream(f);
			fos.write(bytes, 0, bytes.length);
		} catch (FileNotFoundException e) {
			new StringBuilder("createBackupAndRestoreKeyStore() Exception: ")
					.append(e.getMessage());
			return false;
		} catch (IOException e) {
			new StringBuilder("createBackupAndRestoreKeyStore() Exception: ")
					.append(e.getMessage());
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		return true;
	}

	/**
	 * Returns null when the key store file is missing or empty, on an I/O error, or when a single
	 * read returns fewer bytes than the file length.
	 */
	public final byte[] readKeyStore() {
		InputStream is = null;

		try {
			if (keyStoreExists()) {
				byte[] bytes;

				File fyle = getKeyStoreFile();
				long lngth = fyle.length();
				if (lngth > 0L) {
					int len = (int) lngth;
					bytes = new byte[len];
					is = new FileInputStream(fyle);
					// Only a complete read is returned
					if (is.read(bytes, 0, bytes.length) == len) {
						return bytes;
					}
				}
			}
		} catch (FileNotFoundException e) {
			new StringBuilder("getKeyStoreAsArray() Exception: ").append(e
					.getMessage());
		} catch (IOException e) {
			new StringBuilder("getKeyStoreAsArray() Exception: ").append(e
					.getMessage());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}

		return null;
	}
}
