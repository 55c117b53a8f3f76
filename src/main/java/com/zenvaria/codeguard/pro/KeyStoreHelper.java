/*
 * Keeps two secret keys, an app key and a user key, as entries of a password-protected Java
 * KeyStore file in the app's private files directory, and copies their encoded bytes into fields
 * of the application singleton. createKeyStore writes a fresh file holding both entries under the
 * version-2 aliases, each entry guarded by its own password and the file saved under the app
 * password. readKeyStore loads that file, first moving entries stored under the version-1 aliases
 * over to the version-2 aliases, then fills seedBytes and secretBytes. changePassword puts the
 * user entry under a new password. Results come back as booleans, and createKeyStore and
 * readKeyStore (when asked to warn) show a long Toast on failure.
 */
package com.zenvaria.codeguard.pro;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

public class KeyStoreHelper {
    /**
     * File name of the store, placed directly in the directory returned by getKeyStoreDir.
     */
    protected static final String KEYSTORE_NAME = "CGKeyStore";
    /**
     * Taken from the application singleton when the helper is constructed, and used both for the
     * files directory and for Toasts.
     */
    protected Context appContext = CgApplication.getInstance().getApplicationContext();
    /**
     * Version-1 aliases, which only findKeyStoreVersion and the conversion in readKeyStore still
     * use.
     */
    private final static String APPKEY_ALIAS1 = "AppPwd";
    private final static String USRKEY_ALIAS1 = "UsrPwd";
    /**
     * Version-2 aliases, used by every write in this class.
     */
    private final static String APPKEY_ALIAS2 = "Entry1";
    private final static String USRKEY_ALIAS2 = "Entry2";

    /**
     * Returns 1 when both version-1 aliases are present, otherwise 2 when both version-2 aliases
     * are present, otherwise -1. Version 1 is checked first, so a store holding both pairs reports
     * 1, and a store holding only one alias of a pair reports -1.
     */
    protected static int findKeyStoreVersion(KeyStore keyStore)
    {
        int versionUsed = -1;
        try {

            if(keyStore.containsAlias(KeyStoreHelper.getAppAlias(1)) &&
                    keyStore.containsAlias(KeyStoreHelper.getUsrAlias(1))){
                versionUsed = 1;
            }else if(keyStore.containsAlias(KeyStoreHelper.getAppAlias(2)) &&
                    keyStore.containsAlias(KeyStoreHelper.getUsrAlias(2))){
                versionUsed = 2;
            }

        }catch(KeyStoreException kse){
            // version stays unknown
        }
        return versionUsed;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    private String getKeyStorePath(){
        // Joins the files directory and KEYSTORE_NAME with a slash; every read, write, exists
        // check and delete goes through this path.
        return getKeyStoreDir() + "/" + KEYSTORE_NAME;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    static String getAppAlias(int keyStoreVersion)
    {
        String alias;

        switch(keyStoreVersion){
            case 1:
                alias = KeyStoreHelper.APPKEY_ALIAS1 ;
                break;
            case 2:
                alias = KeyStoreHelper.APPKEY_ALIAS2;
                break;
            default:
                throw new IllegalArgumentException("Illegal app version");
        }
        return alias;
    }

    /**
     * Same mapping as getAppAlias but for the user entry, with the same accepted range.
     */
    static String getUsrAlias(int keyStoreVersion)
    {
        String alias;

        switch(keyStoreVersion){
            case 1:
                alias = KeyStoreHelper.USRKEY_ALIAS1;
                break;
            case 2:
                alias = KeyStoreHelper.USRKEY_ALIAS2;
                break;
            default:
                throw new IllegalArgumentException("Illegal usr version");
        }
        return alias;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    final boolean changePassword(String oldAppPassword, String oldUsrPassword,
                                  String newUsrPassword)
    {
        String errorReason = "";
        boolean status = false;

        try
        {
            char[] frcOldAppPassword = oldAppPassword.toCharArray();
            char[] frcOldUsrPassword = oldUsrPassword.toCharArray();
            char[] frcNewUsrPassword = newUsrPassword.toCharArray();


            // Only the version-2 alias is looked up, so a store still using version-1 aliases must
            // first pass through readKeyStore, which converts it.
            String usrAlias = KeyStoreHelper.getUsrAlias(2);

                KeyStore MyKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                MyKeyStore.load(null, null); // new keystore
                KeyStore.PasswordProtection oldUsrProtection = new KeyStore.PasswordProtection(frcOldUsrPassword);
                KeyStore.PasswordProtection newUsrProtection = new KeyStore.PasswordProtection(frcNewUsrPassword);

                // Load the keystore
                FileInputStream keyStoreIn = new FileInputStream(getKeyStorePath());
                // The old app password serves as the integrity password for loading the file.
                MyKeyStore.load(keyStoreIn, frcOldAppPassword);
                keyStoreIn.close();

                KeyStore.SecretKeyEntry usrEntry =
                        (KeyStore.SecretKeyEntry) MyKeyStore.getEntry(usrAlias, oldUsrProtection);
                // getEntry returns null when the alias is absent; the file is then left untouched
                // and the result stays false.
                if (usrEntry != null) {
                    // setEntry replaces the existing entry under the same alias, so the key
                    // material is kept and only its protection changes.
                    MyKeyStore.setEntry(usrAlias, usrEntry, newUsrProtection);
                    FileOutputStream keyStoreOut = new FileOutputStream(getKeyStorePath());
                    MyKeyStore.store(keyStoreOut, frcOldAppPassword);
                    keyStoreOut.close();
                    status = true;
                }

        } catch (CertificateException e) {
            errorReason = "CertificateException: " + e.getMessage();
        } catch (FileNotFoundException e) {
            errorReason = "FileNotFoundException: " + e.getMessage();
        } catch (IOException e) {
            errorReason = "IOException: " + e.getMessage();
        } catch (KeyStoreException e) {
            errorReason = "KeyStoreException: " + e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            errorReason = "NoSuchAlgorithmException: " + e.getMessage();
        } catch (UnrecoverableEntryException e) {
            errorReason = "UnrecoverableEntryException: " + e.getMessage();
        } catch (Exception e) {
            errorReason = "Exception: " + e.getMessage();
        }
        return  status;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    final boolean createKeyStore(String appPwd, String userPwd, boolean generate) {
        String errorReason = "";
        boolean ret = false;
        try {
            String usrAlias = KeyStoreHelper.getUsrAlias(2);
            String appAlias = KeyStoreHelper.getAppAlias(2);
            char[] frcAppPassword = appPwd.toCharArray();
            // A second char array of the app password is used for store(), so the file password
            // does not share the array held by appProtection.
            char[] frcAppPassword2 = appPwd.toCharArray();
            char[] frcUserPassword = userPwd.toCharArray();

            KeyStore MyKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be initialized before setEntry or store, otherwise they throw
            // KeyStoreException; loading with null creates an empty store.
            MyKeyStore.load(null, null); // new keystore

            KeyStore.PasswordProtection appProtection = new KeyStore.PasswordProtection(frcAppPassword);
            KeyStore.PasswordProtection usrProtection = new KeyStore.PasswordProtection(frcUserPassword);

            KeyStore.SecretKeyEntry keyStoreEntry = null;
            KeyStore.SecretKeyEntry passwordKeyStoreEntry = null;

            if (generate) {
                // getBytes uses the platform default charset to turn the password into seed bytes.
                SecretKey key = CryptoUtil.generateSeededKey(appPwd.getBytes());
                keyStoreEntry =
                    new KeyStore.SecretKeyEntry(key);
                MyKeyStore.setEntry(appAlias, keyStoreEntry, appProtection);
                SecretKey key2 = CryptoUtil.generateSeededKey(userPwd.getBytes());
                passwordKeyStoreEntry =
                    new KeyStore.SecretKeyEntry(key2);
            } else {
                SecretKey key = CryptoUtil.generateKey();
                keyStoreEntry =
                        new KeyStore.SecretKeyEntry(key);
                MyKeyStore.setEntry(appAlias, keyStoreEntry, appProtection);
                SecretKey key2 = CryptoUtil.generateKey();
                passwordKeyStoreEntry =
                        new KeyStore.SecretKeyEntry(key2);
            }

            // The user entry is set after the branch, so it is added in both modes.
            MyKeyStore.setEntry(usrAlias, passwordKeyStoreEntry, usrProtection);



          // Store away the keystore
            FileOutputStream fos = new FileOutputStream(getKeyStorePath());
            MyKeyStore.store(fos, frcAppPassword2);
            fos.close();
            ret = true;
        } catch (CertificateException e) {
            errorReason = "CertificateException: " + e.getMessage();
        } catch (FileNotFoundException e) {
            errorReason = "FileNotFoundException: " + e.getMessage();
        } catch (IOException e) {
            errorReason = "IOException: " + e.getMessage();
        } catch (KeyStoreException e) {
            errorReason = "KeyStoreException: " + e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            errorReason = "NoSuchAlgorithmException: " + e.getMessage();
        } catch (Exception e) {
            errorReason = "Exception: " + e.getMessage();
        }

        // Every catch fills errorReason, so any failure shows a Toast prefixed with the method
        // name.
        if (!ret) {
            if (errorReason.length() > 0) {
                Toast.makeText(appContext, "createKeyStore() - " + errorReason, Toast.LENGTH_LONG).show();
            }
        }
        return ret;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public final boolean readKeyStore(String appPassword, String usrPassword,
                                      boolean readAppKey, boolean readUsrKey, boolean shouldWarn)
    {
        boolean status = false;
        String reason = "";
        FileInputStream fisKeystore = null;
        try
        {
            if (readAppKey) {
                // Cleared before anything can fail, so a failed read leaves an empty array rather
                // than an earlier key.
                CgApplication.getInstance().seedBytes = new byte[0];
            }

            if (readUsrKey) {
                CgApplication.getInstance().secretBytes = new byte[0];
            }

            char[] frcAppPassword = appPassword.toCharArray();
            char[] frcUsrPassword = usrPassword.toCharArray();
            KeyStore MyKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            boolean keyStoreLoaded = false;
            fisKeystore = new FileInputStream(getKeyStorePath());
            try {
                // With a null password KeyStore.load skips the integrity check, so the file opens
                // without the app password; the passwords matter only when entries are read and
                // when the file is stored. A load failure is recorded in reason and leaves status
                // false without throwing.
                MyKeyStore.load(fisKeystore, null);
                keyStoreLoaded = true;
            } catch (Exception e) {
                reason = "Read KS: Could not load KS";
            }

            if (keyStoreLoaded) {
                int versionUsed = KeyStoreHelper.findKeyStoreVersion(MyKeyStore);
                // This branch also covers -1; for example, a store with neither alias pair
                // complete finds no version-1 app entry, getEntry returns null, and the read ends
                // with the app-entry conversion message.
                if (versionUsed != 2) {
                    StringBuilder sb = new StringBuilder();
                    sb.setLength(0);
                    // Older keystore version, so we attempt to convert to new keystore type
                    KeyStore.PasswordProtection appProtection = new KeyStore.PasswordProtection(frcAppPassword);
                    KeyStore.PasswordProtection usrProtection = new KeyStore.PasswordProtection(frcUsrPassword);
                    KeyStore.SecretKeyEntry skeAppPassword =
                        (KeyStore.SecretKeyEntry) MyKeyStore.getEntry(KeyStoreHelper.getAppAlias(1), appProtection);
                    if (skeAppPassword != null) {
                        SecretKey appSecKey = skeAppPassword.getSecretKey();
                        KeyStore.SecretKeyEntry skeUsrPassword =
                                (KeyStore.SecretKeyEntry) MyKeyStore.getEntry(KeyStoreHelper.getUsrAlias(1), usrProtection);
                        if (skeUsrPassword != null) {
                            SecretKey usrSecKey = skeUsrPassword.getSecretKey();
                            // Copies both entries under the version-2 aliases with their existing
                            // passwords before deleting the version-1 aliases, then saves the file
                            // under the app password.
                            MyKeyStore.setEntry(KeyStoreHelper.getAppAlias(2), skeAppPassword,
                                    appProtection);
                            MyKeyStore.setEntry(KeyStoreHelper.getUsrAlias(2), skeUsrPassword,
                                    usrProtection);
                            MyKeyStore.deleteEntry(KeyStoreHelper.getAppAlias(1));
                            MyKeyStore.deleteEntry(KeyStoreHelper.getUsrAlias(1));
                            FileOutputStream keyStoreOut = new FileOutputStream(getKeyStorePath());
                            MyKeyStore.store(keyStoreOut, frcAppPassword);
                            keyStoreOut.close();
                            keyStoreLoaded = true;
                        } else {
                          sb.append("Read KS: " + "Could not get usr entry (converting)");
                          keyStoreLoaded = false;
                        }
                    } else {
                        sb.append("Read KS: " + "Could not get app entry (converting)");
                        keyStoreLoaded = false;
                    }
                    // After a conversion the file is read again, this time with the app password
                    // as integrity password, and the first stream is closed before the new one is
                    // opened.
                    if (keyStoreLoaded) {
                        // Reload the converted keystore
                        fisKeystore.close();
                        fisKeystore = new FileInputStream(getKeyStorePath());
                        try {
                            MyKeyStore.load(fisKeystore, frcAppPassword);
                        } catch (IOException we) {
                            reason = "Read KS: IOException - could not read KS after convert";
                            keyStoreLoaded = false;
                        } catch (Exception r) {
                            reason = "Read KS: Exception - could not read KS after convert";
                            keyStoreLoaded = false;
                        }
                    } else {
                        reason = sb.toString();
                    }
                }
            } // keystore loaded
            // Reached both for a store that was already version 2 and for one converted above.
            if (keyStoreLoaded) {
                StringBuilder sb = new StringBuilder();

                String appKeyAlias = KeyStoreHelper.getAppAlias(2);
                String usrKeyAlias = KeyStoreHelper.getUsrAlias(2);

                sb.setLength(0);

                KeyStore.PasswordProtection appProtection = new KeyStore.PasswordProtection(frcAppPassword);
                KeyStore.PasswordProtection usrProtection = new KeyStore.PasswordProtection(frcUsrPassword);

                if (readAppKey) {
                    KeyStore.SecretKeyEntry appEntry =
                            (KeyStore.SecretKeyEntry) MyKeyStore.getEntry(appKeyAlias , appProtection);
                    if (appEntry == null) {
                        sb.append("Read KS: " + "Could not get app entry (new KS)");
                        status = false;
                    } else {
                        SecretKey secKey = appEntry.getSecretKey();
                        CgApplication.getInstance().seedBytes = secKey.getEncoded();
                        status = true;
                    }
                } else {
                    // When the app key is not requested, status starts as true so the user-key
                    // step can still run.
                    status = true;
                }

                if ((status == true) && (readUsrKey)) {
                    KeyStore.SecretKeyEntry pwdEntry =
                            (KeyStore.SecretKeyEntry) MyKeyStore.getEntry(usrKeyAlias, usrProtection);
                    if (pwdEntry == null) {
                        sb.append("Read KS: " + "Could not get usr entry (new KS)");
                        status = false;
                    } else {
                        SecretKey secKey = pwdEntry.getSecretKey();
                        // status stays true from the app step, so success here needs no
                        // assignment.
                        CgApplication.getInstance().secretBytes = secKey.getEncoded();
                    }
                }

                // Only the failing step's message reaches reason.
                if (!status) {
                    reason = sb.toString();
                }
            }

        } catch (CertificateException e) {
            status = false;
            reason = "Read KS: CertificateException: " + e.getMessage();

        } catch (FileNotFoundException e) {
            status = false;
            reason = "Read KS: FileNotFoundException: " + e.getMessage();
        } catch (IOException e) {
            status = false;
            reason = "Read KS: IOException: " + e.getMessage();
        } catch (KeyStoreException e) {
            status = false;
            reason = "Read KS: KeyStoreException: " + e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            status = false;
            reason = "Read KS: NoSuchAlgorithmException: " + e.getMessage();
        } catch (UnrecoverableEntryException e) {
            status = false;
            reason = "Read KS: UnrecoverableEntryException: " + e.getMessage();
        }
        // Closes whichever stream is current, which after a conversion is the one reopened at the
        // second load.
        if (fisKeystore != null) {
            try {
                fisKeystore.close();
            } catch (Exception e) {
                //throw away
            }
        }

        // shouldWarn lets callers check passwords silently; a failure with an empty reason shows
        // nothing.
        if (!status && shouldWarn) {
            if (reason.length() > 0) {
                Toast.makeText(appContext, reason, Toast.LENGTH_LONG).show();
            }
        }


        return status;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    protected final String getKeyStoreDir() {
        // Directory of the app's private files, as given by Context.getFilesDir.
        return appContext.getFilesDir().getPath();
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    protected final File getKeyStoreFile() {
        return new File(getKeyStorePath());
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public final boolean keyStoreExists() {
        return getKeyStoreFile().exists();
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public final boolean deleteKeyStore() {
        // Short-circuits to false when the file is missing, and is true only if File.delete
        // succeeded.
        return (getKeyStoreFile().exists()) && (getKeyStoreFile().delete());
    }
}
