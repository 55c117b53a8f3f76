/*
 * Backs up and restores the app's database for an Android activity, either as local files or
 * through Google Drive using a GoogleApiClient. createBackupFile writes the live database to one
 * fixed file as an encrypted stream of length-framed blocks, with a keystore section and a
 * checksum, and renameBackupFile then gives that file a timestamped name. readBackupToTempDb reads
 * the same layout back into a temp database beside the live one; when no local path is given, it
 * first copies the Drive file's contents to a local file. insertEntries merges pins and accounts
 * from that temp database, or from a parsed XML list, into the live database inside one
 * transaction. Drive work needs a client from buildGoogleApiClient and a call to
 * connectGoogleApiClient, which records a ConnectPurpose and shows a progress dialog that the
 * connection callbacks and onStop close.
 */
package com.zenvaria.codeguard.pro;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import com.zenvaria.codeguard.pro.CryptoUtil.KeyType;

/**
 * Abstract activity base that implements the connection callbacks and TextCallback itself, so
 * buildGoogleApiClient can register this instance. The static helpers need no instance and reach
 * the database and backup directory through CgApplication.
 */
@SuppressWarnings("WeakerAccess")
public abstract class DriveBackupBase extends NavigationActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        TextCallback {

    /**
     * Its first byte, 0xFF, starts the optional keystore section. readBackupToTempDb consumes that
     * byte, and readKeystore checks the other three followed by the two headerTail bytes.
     * writeKeystore writes all four plus headerTail, six bytes in all.
     */
    private static final byte leaderMagic[] = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    /**
     * The plain 36-byte header starts with these four bytes followed by headerTail.
     * readBackupToTempDb reports a mismatch in any of the six as INVALID_PASSWORD.
     */
    private static final byte backupHeader[] = new byte[]{0x35, 0x64, 0x41, 0x39};
    /**
     * Shared by the header and the keystore leader, so changing it changes both formats at once
     * and files written before the change no longer pass either check.
     */
    private static final byte headerTail[] = new byte[]{0x30, 0x31};

    /**
     * Maps each BackupException code to a dialog title and message string; only the
     * UNKNOWN_EXCEPTION entry also carries a dialog tag. Several codes share a message: the two
     * reading codes, the two writing codes, ERROR_LISTING_DRIVE_BACKUP_FOLDER with
     * ERROR_GETTING_DRIVE_FILE, and INVALID_LENGTH_FIELD_LENGTH with INVALID_READ_LENGTH.
     */
    private static final ErrorInfo[] errorTable = new ErrorInfo[]{
            new ErrorInfo(BackupException.ErrorCode.INVALID_PASSWORD, R.string.restore_impossible_title, R.string.invalid_backup_file_password_warn),
            new ErrorInfo(BackupException.ErrorCode.INCORRECT_CHECKSUM, R.string.backup_file_error_title, R.string.incorrect_backup_file_checksum_warn),
            new ErrorInfo(BackupException.ErrorCode.IO_ERROR_READING_BACKUP, R.string.backup_file_error_title, R.string.error_reading_backup_file_warn),
            new ErrorInfo(BackupException.ErrorCode.ERROR_READING_BACKUP, R.string.backup_file_error_title, R.string.error_reading_backup_file_warn),
            new ErrorInfo(BackupException.ErrorCode.IO_ERROR_WRITING_BACKUP, R.string.backup_file_error_title, R.string.error_writing_backup_file_warn),
            new ErrorInfo(BackupException.ErrorCode.ERROR_WRITING_BACKUP, R.string.backup_file_error_title, R.string.error_writing_backup_file_warn),
            new ErrorInfo(BackupException.ErrorCode.INVALID_ANDROID_ID_LENGTH, R.string.general_error_title, R.string.general_error_aid),
            new ErrorInfo(BackupException.ErrorCode.INVALID_DATE_LENGTH, R.string.general_error_title, R.string.general_error_date),
            new ErrorInfo(BackupException.ErrorCode.INVALID_ENCRYPTION_LENGTH, R.string.general_error_title, R.string.general_error_encryption_length),
            new ErrorInfo(BackupException.ErrorCode.INVALID_EOF_LENGTH, R.string.general_error_title, R.string.general_error_eof_length),
            new ErrorInfo(BackupException.ErrorCode.INVALID_LENGTH_FIELD_LENGTH, R.string.general_error_title, R.string.general_error_read_length),
            new ErrorInfo(BackupException.ErrorCode.INVALID_READ_LENGTH, R.string.general_error_title, R.string.general_error_read_length),
            new ErrorInfo(BackupException.ErrorCode.ERROR_FORMATTING_BACKUP_FILENAME, R.string.general_error_title, R.string.general_error_formatting_backup_filename),
            new ErrorInfo(BackupException.ErrorCode.ERROR_CHECKING_FILE_EXISTENCE, R.string.general_error_title, R.string.general_error_checking_backup_file_existence),
            new ErrorInfo(BackupException.ErrorCode.ERROR_NAMING_BACKUP_FILE, R.string.general_error_title, R.string.general_error_naming_backup_file),
            new ErrorInfo(BackupException.ErrorCode.ERROR_RENAMING_BACKUP_FILE, R.string.general_error_title, R.string.general_error_renaming_backup_file),
            new ErrorInfo(BackupException.ErrorCode.KEYSTORE_BUFFER_FAILURE, R.string.general_error_title, R.string.general_error_unknown_error),
            new ErrorInfo(BackupException.ErrorCode.INVALID_KEYSTORE_LEADER, R.string.general_error_title, R.string.invalid_keystore_leader),
            new ErrorInfo(BackupException.ErrorCode.INVALID_KEYSTORE_LENGTH, R.string.general_error_title, R.string.invalid_keystore_length),
            new ErrorInfo(BackupException.ErrorCode.ERROR_READING_KEYSTORE, R.string.general_error_title, R.string.error_reading_keystore),
            new ErrorInfo(BackupException.ErrorCode.ERROR_CREATING_KEYSTORE, R.string.general_error_title, R.string.error_creating_keystore),
            new ErrorInfo(BackupException.ErrorCode.ERROR_LISTING_DRIVE_FOLDER, R.string.google_drive_error_title, R.string.error_listing_google_drive_folder),
            new ErrorInfo(BackupException.ErrorCode.DRIVE_FOLDER_COUNT, R.string.google_drive_error_title, R.string.error_google_drive_folder_count),
            new ErrorInfo(BackupException.ErrorCode.ERROR_CREATING_DRIVE_FOLDER, R.string.google_drive_error_title, R.string.error_creating_google_drive_folder),
            new ErrorInfo(BackupException.ErrorCode.ERROR_CREATING_DRIVE_CONTENTS, R.string.google_drive_error_title, R.string.error_creating_new_google_drive_contents),
            new ErrorInfo(BackupException.ErrorCode.ERROR_CREATING_DRIVE_FILE, R.string.google_drive_error_title, R.string.error_creating_new_google_drive_file),
            new ErrorInfo(BackupException.ErrorCode.ERROR_COPYING_DRIVE_INPUT_STREAM, R.string.google_drive_error_title, R.string.error_copying_google_drive_input_stream),
            new ErrorInfo(BackupException.ErrorCode.ERROR_COPYING_DRIVE_OUTPUT_STREAM, R.string.google_drive_error_title, R.string.error_copying_google_drive_output_stream),
            new ErrorInfo(BackupException.ErrorCode.ERROR_COPYING_DRIVE_STREAM, R.string.google_drive_error_title, R.string.error_copying_google_drive_stream),
            new ErrorInfo(BackupException.ErrorCode.ERROR_LISTING_DRIVE_BACKUP_FOLDER, R.string.google_drive_error_title, R.string.error_listing_google_drive_backup_folder),
            new ErrorInfo(BackupException.ErrorCode.ERROR_GETTING_DRIVE_FILE, R.string.google_drive_error_title, R.string.error_listing_google_drive_backup_folder),
            new ErrorInfo(BackupException.ErrorCode.ERROR_READING_DRIVE_FILE, R.string.google_drive_error_title, R.string.error_reading_google_drive_file),
            new ErrorInfo(BackupException.ErrorCode.ERROR_TRASHING_DRIVE_FILE, R.string.google_drive_error_title, R.string.error_trashing_google_drive_file),
            new ErrorInfo(BackupException.ErrorCode.UNKNOWN_EXCEPTION, "BR_UNKNOWN_EXCEPTION_DLG_TAG", R.string.general_error_title, R.string.general_error_unknown_error)
    };

    /**
     * Cleared when the result for request code 102 arrives, and again whenever
     * PlayServicesErrorDialog is dismissed.
     */
    protected boolean resolutionPending = false;
    protected boolean operationPending = false;

    /**
     * Drive entries carry a driveId and a null path, and local entries carry a path and a null
     * driveId. selected, the row's tick, is false as constructed.
     */
    @SuppressWarnings("unused")
    protected final class BackupEntry {
        String name;
        String path;
        DriveId driveId;
        boolean selected;
        /**
         * Already formatted by formatDateTime for display. For local files it comes from the
         * file's lastModified time.
         */
        String dateText;

        BackupEntry(String name, String path, DriveId driveId, String dateText) {
            this.name = name;
            this.path = path;
            this.dateText = dateText;

            this.driveId = driveId;
            this.selected = false;
        }
    }

    /**
     * Records which operation asked for the current connection. connectGoogleApiClient sets it,
     * and disconnectGoogleApiClient or a missing client resets it to Undefined.
     */
    enum ConnectPurpose {
        Undefined,
        Backup,
        RestoreGetAllFiles,
        RestoreBackup,
        ManageGetAllBackupFiles,
        ManageDeleteBackupFiles
    }

    ConnectPurpose connectPurpose = ConnectPurpose.Undefined;

    BackupException backupException = null;
    /**
     * While null, connectGoogleApiClient only resets connectPurpose, disconnectGoogleApiClient
     * skips the client call, and isGoogleApiClientConnected returns false.
     */
    GoogleApiClient googleApiClient = null;

    /**
     * Holds at most one dialog: connectGoogleApiClient dismisses any previous one before showing a
     * new one, and dismissProgress nulls the field so that repeated dismissals do nothing.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Passed as the cancel listener of the Play services error dialog in checkGooglePlayServices,
     * so backing out of that dialog still tells the user that Drive will not be available.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            showToast(getString(R.string.google_drive_wont_be_available));
        }
    };

    /**
     * All three callbacks only close the connecting dialog shown by connectGoogleApiClient; none
     * of them changes connectPurpose.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        dismissProgress();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        dismissProgress();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        dismissProgress();
    }

    /**
     * Without a client nothing is shown and the purpose falls back to Undefined, so no purpose
     * from an earlier request is left behind. With a client, any old dialog is closed first and
     * the purpose is stored before googleApiClient.b() is called.
     */
    public final void connectGoogleApiClient(final ConnectPurpose purpose) {
        if (googleApiClient != null) {
            dismissProgress();
            progressDialog = ProgressDialog.show(DriveBackupBase.this, "", getString(R.string.connecting_to_google_play_msg));
            connectPurpose = purpose;
            googleApiClient.b();
        } else {
            connectPurpose = ConnectPurpose.Undefined;
        }
    }

    /**
     * Closes the dialog and clears the purpose even when no client exists; only the client call
     * depends on googleApiClient being set.
     */
    public final void disconnectGoogleApiClient() {
        dismissProgress();
        connectPurpose = ConnectPurpose.Undefined;

        if (googleApiClient != null) {
            googleApiClient.c();
        }
    }

    public final boolean isGoogleApiClientConnected() {
        if (googleApiClient != null) {
            return googleApiClient.d();
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = null;
    }

    @Override
    public void onStop() {
        // Closes any connecting dialog when the activity stops; the next connectGoogleApiClient
        // call shows a new one.
        dismissProgress();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 101 is the one checkGooglePlayServices passes to the Play services error
        // dialog, and its outcome only produces a toast that includes resultCode. Code 102 clears
        // resolutionPending and shows a toast on failure. Every other code goes to
        // NavigationActivity's handling.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    showToast(getString(R.string.google_drive_will_be_available));
                } else {
                    showToast(getString(R.string.google_drive_wont_be_available) + " (" + resultCode + ")");
                }
                break;
            case 102:
                resolutionPending = false;

                if (resultCode != RESULT_OK) {
                    showToast(getString(R.string.error_resolving_google_play));
                    return;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    static DriveFolder getDriveAppFolder(GoogleApiClient client) {
        return Drive.f.b(client);
    }

    /**
     * Returns true only when driveStatus.a() is true. Any exception thrown by the call chain is
     * not caught here and reaches the caller.
     */
    public static boolean trashDriveFile(final GoogleApiClient client, final DriveId driveId) {
        boolean success = false;

        Status driveStatus = driveId.a().b(client).a();

        if (driveStatus.a()) {
            success = true;
        }

        return success;
    }

    /**
     * Appends the exception's own message in parentheses below the table message, so the user sees
     * both, e.g. the general text followed by (Invalid read length: 3). Only an OK label is given;
     * the other two button labels are empty strings.
     */
    public final void showBackupError(BackupException e) {
        ErrorInfo info = e.errorInfo;
        AlertDialogFragment.show(this,
                info.tag,
                getString(info.titleId),
                getString(info.messageId) + "\n\n(" + e.getMessage() + ")",
                getString(R.string.ok),
                "",
                "");
    }

    /**
     * Joins the locale's date and time with a single space. Callers create the two formats once
     * per list and reuse them with one Date object.
     */
    private static String formatDateTime(final java.text.DateFormat dateFormat,
                                         final java.text.DateFormat timeFormat,
                                         final Date date) {
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    @Override
    public void onResult(String tag, int actionId, CharSequence inputText) {
        if (tag.equals("BR_DEFAULT_EXCEPTION_DLG_TAG")) {

        } else if (tag.equals("BR_UNKNOWN_EXCEPTION_DLG_TAG")) {

        }
    }

    /**
     * Runs the query on the folder's children and retries while any entry whose e() is false still
     * has a null among c(), d(), a() and b(). After the twelfth incomplete attempt it gives up
     * with ERROR_LISTING_DRIVE_BACKUP_FOLDER. Only entries with e() false and c() equal to "bkup"
     * make it into the returned list.
     */
    private ArrayList<BackupEntry> listFilesInFolder(DriveId folderId) throws BackupException {
        // Twelve attempts with a 1000 ms pause after each incomplete one bound the sleeping at
        // about 12 seconds.
        int retryMaxCount = 12;

        while (true) {
            MetadataBuffer mdBuffer = null;

            try {
                DriveFolder folder = folderId.b();

                SortOrder.Builder sortOrderBuilder = new SortOrder.Builder();
                sortOrderBuilder.a.add(new com.google.android.gms.drive.query.internal.g(SortableField.a.a(), false));
                SortOrder sortOrder = new SortOrder(sortOrderBuilder.a, false);

                Query.Builder queryBuilder = new Query.Builder()
                        .a(Filters.a(SearchableField.b, "application/octet-stream"))
                        .a(Filters.a(SearchableField.c, false));
                queryBuilder.b = sortOrder;
                Query whereQuery = queryBuilder.a();

                DriveApi.MetadataBufferResult mdResult = folder.a(googleApiClient, whereQuery).a();

                // A failed status ends the method at once, with no retry; the status field g goes
                // into the message.
                if (!mdResult.b().a()) {
                    String errorMsg = "queryChildren error: " + mdResult.b().g;

                    throw new BackupException(errorMsg, BackupException.ErrorCode.ERROR_LISTING_DRIVE_BACKUP_FOLDER);
                }

                mdBuffer = mdResult.c();

                // Query again later while any file still lacks part of its metadata.
                boolean missingFieldFound = false;

                // A single incomplete, non-skipped entry is enough to repeat the whole query.
                for (Metadata md : mdBuffer) {
                    if ((!md.e()) && ((md.c() == null)
                            || (md.d() == null)
                            || (md.a() == null)
                            || (md.b() == null))) {
                        missingFieldFound = true;
                        break;
                    }
                }

                if (!missingFieldFound) {
                    ArrayList<BackupEntry> backupList = new ArrayList<>();

                    // Both formats follow the device locale and its clock settings.
                    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
                    java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);

                    Date date = new Date();
                    // Strips the dot, so ".bkup" becomes "bkup", the text that md.c() must equal
                    // for an entry to be listed.
                    String backupExt = (".bkup").replace(".", "");

                    for (Metadata md : mdBuffer) {
                        if (!md.e() && md.c().equals(backupExt)) {
                            // One Date object is reused; setTime overwrites it for each entry
                            // before formatting.
                            date.setTime(md.a().getTime());
                            backupList.add(new BackupEntry(md.d(), null, md.b(), formatDateTime(dateFormat, timeFormat, date)));
                        }
                    }

                    return backupList;
                }

                // Releases and nulls the buffer before sleeping, so the finally block does not
                // release it a second time and each retry starts from a new query.
                mdBuffer.a();
                mdBuffer = null;

                Thread.sleep(1000);
                retryMaxCount--;

                if (retryMaxCount <= 0) {
                    throw new BackupException("queryChildren null data", BackupException.ErrorCode.ERROR_LISTING_DRIVE_BACKUP_FOLDER);
                }
            } catch (BackupException e) {
                // BackupException is rethrown unchanged so that its code survives. Anything else,
                // including an interrupted sleep, becomes ERROR_LISTING_DRIVE_BACKUP_FOLDER with
                // the original message.
                throw e;
            } catch (Exception e) {
                String errorMsg = "getFilesFromGoogleDriveFolder exception:" + e.getMessage();

                throw new BackupException(errorMsg, BackupException.ErrorCode.ERROR_LISTING_DRIVE_BACKUP_FOLDER);
            } finally {
                // Also runs on the return path, so the buffer used to build backupList is released
                // after the list is complete.
                if (mdBuffer != null) {
                    mdBuffer.a();
                }
            }
        }
    }

    /**
     * Called right after readBackupToTempDb has consumed the 0xFF lead byte. It checks the next
     * five leader bytes, reads a masked 2-byte length, then reads that many keystore bytes. Only
     * for TERTIARY_KEY are the bytes unmasked, stored through KeyStoreManager and used to restore
     * keys. For any other password type the section is simply skipped, leaving the stream on the
     * header length byte.
     */
    private static void readKeystore(int passwordType, InputStream inputStream)
            throws BackupException, IOException {

        byte[] buffer = new byte[5];

        // A short read fails with INVALID_READ_LENGTH; this includes end of stream, where read
        // returns -1.
        int bytesRead = inputStream.read(buffer, 0, 5);

        if (bytesRead != 5) {
            throw new BackupException("Invalid read length: " + bytesRead, BackupException.ErrorCode.INVALID_READ_LENGTH);
        }

        // The indexes are shifted by one against leaderMagic because the caller has already read
        // its first byte.
        if ((buffer[0] != leaderMagic[1])
                || (buffer[1] != leaderMagic[2])
                || (buffer[2] != leaderMagic[3])
                || (buffer[3] != headerTail[0])
                || (buffer[4] != headerTail[1])) {

            throw new BackupException("Invalid keystore leader", BackupException.ErrorCode.INVALID_KEYSTORE_LEADER);
        }

        buffer = new byte[2];

        bytesRead = inputStream.read(buffer, 0, 2);

        if (bytesRead != 2) {
            throw new BackupException("Invalid keystore length: " + bytesRead, BackupException.ErrorCode.INVALID_KEYSTORE_LENGTH);
        }

        // length fields are stored big-endian, each byte XOR-ed with 0xA5
        int length = (((buffer[0] ^ (byte) 0xA5) & 0xFF) << 8) & 0xFF00 | (buffer[1] ^ (byte) 0xA5) & 0xFF & 0xFFFF;

        // Worked example: stored bytes 0xA4 0x89 give ((0xA4^0xA5) << 8) | (0x89^0xA5) = 0x0100 |
        // 0x2C = 300. The 16-bit masking keeps the value in 0..65535, so only zero reaches this
        // branch.
        if (length <= 0) {
            throw new BackupException("Invalid read length: " + bytesRead, BackupException.ErrorCode.INVALID_READ_LENGTH);
        }

        buffer = new byte[length];

        // One read call must return the whole section. A stream that delivers fewer bytes in a
        // single call fails with ERROR_READING_KEYSTORE even if more bytes would follow.
        bytesRead = inputStream.read(buffer, 0, length);

        if (bytesRead != length) {
            throw new BackupException("Error reading keystore: " + bytesRead, BackupException.ErrorCode.ERROR_READING_KEYSTORE);
        } else {
            // For other password types the bytes just read are discarded; reading them only
            // advances the stream past the section.
            if (passwordType == KeyType.TERTIARY_KEY) {
                for (int index = 0; index < length; ++index) {
                    // Undoes the 0xA5 mask that writeKeystore applied; for example, a stored 0x5A
                    // becomes 0xFF.
                    buffer[index] ^= (byte) 0xA5;
                }

                KeyStoreManager keyStoreManager = new KeyStoreManager();

                if (keyStoreManager.writeKeyStore(buffer)) {
                    // A keystore that can be written but cannot restore keys from the
                    // application's seed and token is reported as a wrong password.
                    if (!keyStoreManager.restoreKeys(CgApplication.getInstance().seed, CgApplication.getInstance().token)) {
                        throw new BackupException("Invalid password", BackupException.ErrorCode.INVALID_PASSWORD);
                    }

                    // This is the only place tokenBytes is set, and it is reached only after a
                    // successful restore; every failure path leaves tokenBytes unchanged.
                    CgApplication.getInstance().tokenBytes = keyStoreManager.secondaryKey;
                } else {
                    throw new BackupException("Error creating keystore: " + bytesRead, BackupException.ErrorCode.ERROR_CREATING_KEYSTORE);
                }
            }
        }
    }

    /**
     * Restores a backup into the temp database next to the live one. The file is either the local
     * backupFilePath or, when that is null, a copy downloaded from Drive by fileId. On any failure
     * it throws a BackupException whose code picks the entry in errorTable. The file layout is the
     * one createBackupFile writes.
     */
    protected static void readBackupToTempDb(int passwordType,
                                             String backupFilePath,
                                             GoogleApiClient googleApiClient,
                                             DriveId fileId) {
        // Holds one data block at a time. Each block createBackupFile writes is the encryption of
        // at most 1024 plain bytes.
        byte[] buffer = new byte[2048];
        FileInputStream inputStream = null;

        FileOutputStream out = null;

        try {
            if (backupFilePath != null) {
                File inFile = new File(backupFilePath);
                inputStream = new FileInputStream(inFile);
            } else {
                // The copy always lands in the fixed getDriveBackupPath file, replacing any
                // earlier copy; cleanUpTempAndBackupFiles deletes it.
                String localBackupFile = downloadDriveFile(googleApiClient, fileId);

                File inFile = new File(localBackupFile);
                inputStream = new FileInputStream(inFile);
            }

            File dir = new File(getTempDbDirectory());
            // The mkdirs result is ignored. If the directory still cannot be created, the
            // FileOutputStream below throws, and the failure becomes IO_ERROR_READING_BACKUP.
            dir.mkdirs();

            File file = new File(getTempDbPath());
            // Opening the stream truncates any earlier temp database, so a failed restore leaves a
            // partial file until cleanup.
            out = new FileOutputStream(file);

            boolean eofReached = false;
            long checksum = 0;

            int bytesRead;

            {
                byte[] lengthBytes = new byte[2];

                // The first byte decides the layout: 0xFF means a keystore section comes first;
                // any other value is already the masked header length.
                bytesRead = inputStream.read(lengthBytes, 0, 1);

                if (bytesRead != 1) {
                    throw new BackupException("Invalid length field length: " + bytesRead, BackupException.ErrorCode.INVALID_LENGTH_FIELD_LENGTH);
                }

                if (lengthBytes[0] == leaderMagic[0]) {
                    readKeystore(passwordType, inputStream);

                    // After the keystore section, the next byte is the header length.
                    bytesRead = inputStream.read(lengthBytes, 0, 1);

                    if (bytesRead != 1) {
                        throw new BackupException("Invalid length field length: " + bytesRead, BackupException.ErrorCode.INVALID_LENGTH_FIELD_LENGTH);
                    }
                }

                // The header length is one masked byte, so it ranges from 0 to 255; for example, a
                // stored 0x95 gives 0x95 ^ 0xA5 = 0x30, which is 48 bytes.
                int decryptedLength = (lengthBytes[0] ^ (byte) 0xA5) & 0xFF;

                byte[] encryptedBuffer = new byte[decryptedLength];

                bytesRead = inputStream.read(encryptedBuffer, 0, decryptedLength);

                if (bytesRead != decryptedLength) {
                    throw new BackupException("Invalid read length: " + bytesRead, BackupException.ErrorCode.INVALID_READ_LENGTH);
                }

                // decryptBytes turns any decryption exception into an empty array. That fails the
                // 36-byte length check below and is reported as INVALID_PASSWORD.
                byte decryptedBytes[] = decryptBytes(passwordType, encryptedBuffer);

                // The 36 bytes are 6 marker bytes, 16 device-id bytes and 14 date-time bytes, as
                // createBackupFile assembles them. Only the six marker bytes are checked here.
                if (decryptedBytes.length != 36) {
                    throw new BackupException("Invalid password", BackupException.ErrorCode.INVALID_PASSWORD);
                }

                if ((decryptedBytes[0] != backupHeader[0])
                        || (decryptedBytes[1] != backupHeader[1])
                        || (decryptedBytes[2] != backupHeader[2])
                        || (decryptedBytes[3] != backupHeader[3])
                        || (decryptedBytes[4] != headerTail[0])
                        || (decryptedBytes[5] != headerTail[1])) {
                    throw new BackupException("Invalid password", BackupException.ErrorCode.INVALID_PASSWORD);
                }
            }

            // Each pass handles one block. A zero length is the end marker; the checksum follows
            // it, and then the loop stops.
            while (!eofReached) {
                byte[] lengthBytes = new byte[2];

                bytesRead = inputStream.read(lengthBytes, 0, 2);

                if (bytesRead != 2) {
                    throw new BackupException("Invalid length field length: " + bytesRead, BackupException.ErrorCode.INVALID_LENGTH_FIELD_LENGTH);
                }

                // Two masked big-endian bytes; the end marker 0xA5 0xA5 decodes to 0.
                int decryptedLength = (((lengthBytes[0] ^ (byte) 0xA5) & 0xFF) << 8) & 0xFF00 | (lengthBytes[1] ^ (byte) 0xA5) & 0xFF & 0xFFFF;

                if (decryptedLength > 0) {
                    // The same single-read rule applies: fewer bytes from one read call fail with
                    // INVALID_READ_LENGTH.
                    bytesRead = inputStream.read(buffer, 0, decryptedLength);

                    if (bytesRead != decryptedLength) {
                        throw new BackupException("Invalid read length: " + bytesRead, BackupException.ErrorCode.INVALID_READ_LENGTH);
                    }

                    // Copies exactly this block's bytes, so that decryptBytes sees no leftover
                    // data from a longer earlier block in the shared buffer.
                    byte[] encryptedBuffer = new byte[decryptedLength];

                    System.arraycopy(buffer, 0, encryptedBuffer, 0, decryptedLength);

                    byte decryptedBytes[] = decryptBytes(passwordType, encryptedBuffer);

                    // From here on the length is the plain length, so every decrypted byte is
                    // written. An empty result from decryptBytes writes nothing and adds nothing
                    // to the checksum, so the mismatch shows up at the checksum comparison.
                    decryptedLength = decryptedBytes.length;

                    // 16-bit sum of the signed plain bytes
                    for (byte b : decryptedBytes) {
                        // Signed bytes can lower the sum, and the mask wraps it. For example, 5 +
                        // (byte) 0xF6 (-10) = -5, and -5 & 0xFFFF = 65531, the same value
                        // createBackupFile computes from the same bytes.
                        checksum = (checksum + b) & 0xFFFF;
                    }

                    out.write(decryptedBytes, 0, decryptedLength);
                } else if (decryptedLength != 0) {
                    throw new BackupException("Invalid EOF length: " + decryptedLength, BackupException.ErrorCode.INVALID_EOF_LENGTH);
                } else {
                    eofReached = true;

                    // The checksum comes right after the end marker. Nothing after it is read, so
                    // any trailing bytes in the file are ignored.
                    bytesRead = inputStream.read(lengthBytes, 0, 2);

                    if (bytesRead != 2) {
                        throw new BackupException("Invalid length field length: " + bytesRead, BackupException.ErrorCode.INVALID_LENGTH_FIELD_LENGTH);
                    }

                    int checksumActual = (((lengthBytes[0] ^ (byte) 0xA5) & 0xFF) << 8) & 0xFF00 | (lengthBytes[1] ^ (byte) 0xA5) & 0xFF & 0xFFFF;

                    // The two sums match only when both sides summed the same plain bytes; a wrong
                    // key, a damaged block or a missing block shows up here.
                    if (checksumActual != (int) checksum) {
                        throw new BackupException("Incorrect checksum", BackupException.ErrorCode.INCORRECT_CHECKSUM);
                    }
                }
            }
        } catch (BackupException e) {
            // BackupException is caught first so its specific code survives. Other IOExceptions
            // and any remaining exception are wrapped with their message under the two reading
            // codes.
            throw e;

        } catch (IOException e) {
            throw new BackupException("IO error reading backup file:" + e.getMessage(), BackupException.ErrorCode.IO_ERROR_READING_BACKUP);

        } catch (Exception e) {
            throw new BackupException("Error reading backup file:" + e.getMessage(), BackupException.ErrorCode.ERROR_READING_BACKUP);
        } finally {
            // Both streams are closed on every path and close errors are ignored, so the temp file
            // holds the full database only when no exception was thrown.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Rebuilds backupList from the files whose name contains ".bkup". Each entry is inserted
     * before the first existing one with a lower case-insensitive name, so the list ends up in
     * descending name order. With the timestamped names from renameBackupFile, that puts the
     * newest backup first.
     */
    final protected void loadBackupFileList(File[] fileList, ArrayList<BackupEntry> backupList) {

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        Date date = new Date();

        // The list passed in is cleared first, so afterwards it holds only this scan's entries; a
        // null fileList throws at the loop.
        backupList.clear();

        for (File f : fileList) {
            // Uses contains rather than endsWith, so any name containing .bkup is listed,
            // including CodeGuardProGD.bkup or an unrenamed CodeGuardPro.bkup if they are in the
            // scanned folder.
            if (f.getName().contains(".bkup")) {
                date.setTime(f.lastModified());

                BackupEntry backupEntry = new BackupEntry(f.getName(), f.getAbsolutePath(), null, formatDateTime(dateFormat, timeFormat, date));

                int index = -1;

                // Worked example, inserting b, a, c in turn: [b]; a is not greater than b, so it
                // is appended, giving [b, a]; c is greater than b at index 0, giving [c, b, a]. An
                // equal name compares as 0, so it lands after the existing one.
                for (int i = 0; i < backupList.size(); ++i) {
                    if (backupEntry.name.compareToIgnoreCase(backupList.get(i).name) > 0) {
                        index = i;
                        break;
                    }
                }

                if (index >= 0) {
                    backupList.add(index, backupEntry);
                } else {
                    backupList.add(backupEntry);
                }
            }

        }
    }

    @SuppressWarnings("SameParameterValue")
    public final void showGooglePlayErrorDialog(int error) {
        PlayServicesErrorDialog dialog = new PlayServicesErrorDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("b_google_play_dialog_error", error);

        dialog.setArguments(arguments);
        dialog.show(getFragmentManager(), "b_google_play_error_dlg");
    }

    /**
     * Public and static with an empty public constructor, so the framework can recreate it and
     * rebuild it from its arguments.
     */
    public static final class PlayServicesErrorDialog extends DialogFragment {
        public PlayServicesErrorDialog() {
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            return GooglePlayServicesUtil.a(
                    getArguments().getInt("b_google_play_dialog_error"), getActivity());
        }

        /**
         * On dismissal it casts getActivity() to DriveBackupBase to clear resolutionPending, so
         * the dialog must only be shown from such an activity.
         */
        @Override
        public final void onDismiss(DialogInterface dialog) {
            ((DriveBackupBase) getActivity()).resolutionPending = false;
            super.onDismiss(dialog);
        }
    }

    /**
     * Passes false, so listing never creates the folder. A missing folder gives an empty list
     * rather than an error, while more than one matching folder still throws DRIVE_FOLDER_COUNT.
     */
    public final ArrayList<BackupEntry> getFilesInGoogleDriveFolder(GoogleApiClient client) {

        try {
            DriveId appFolderId = getOrCreateBackupFolder(client, false);

            if (appFolderId == null) {
                return new ArrayList<>();
            }

            return listFilesInFolder(appFolderId);
        } catch (BackupException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = "getFilesInGoogleDriveFolder exception:" + e.getMessage();

            throw new BackupException(errorMsg, BackupException.ErrorCode.ERROR_LISTING_DRIVE_BACKUP_FOLDER);
        }
    }

    /**
     * Returns true only when the status is 0. Otherwise, when GooglePlayServicesUtil.a(status) is
     * true, the error dialog is shown with request code 101, or a toast if no dialog could be
     * built; when it is false, a toast shows the numeric status. Every non-zero status returns
     * false.
     */
    public final boolean checkGooglePlayServices() {
        boolean result = true;

        int googlePlayStatus = GooglePlayServicesUtil.a(this);

        // 0 means Google Play services are available
        if (googlePlayStatus != 0) {
            if ((GooglePlayServicesUtil.a(googlePlayStatus))) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayStatus,
                        this, 101, cancelListener);

                if (dialog != null) {
                    dialog.show();
                } else {
                    showToast(getString(R.string.google_drive_wont_be_available));
                }

                result = false;
            } else {
                result = false;

                showToast(getString(R.string.error_checking_if_google_play_is_available) + " (" + googlePlayStatus + ")");
            }
        }

        return result;
    }

    /**
     * Fills the builder's collections directly. Drive.d goes into c_2 with a null option, Drive.b
     * into a, and this activity into both d and e after the same null check. The empty scope list
     * adds nothing to b or a.
     */
    public final GoogleApiClient buildGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);

        Api<Object> driveApi = Drive.d;
        com.google.android.gms.common.internal.aa.a(driveApi, "Api must not be null");
        builder.c_2.put(driveApi, null);

        List<Scope> impliedScopes = Collections.emptyList();
        builder.b.addAll(impliedScopes);
        builder.a.addAll(impliedScopes);

        Scope driveScope = Drive.b;
        com.google.android.gms.common.internal.aa.a(driveScope, "Scope must not be null");
        builder.a.add(driveScope);

        com.google.android.gms.common.internal.aa.a(this, "Listener must not be null");
        builder.d.add(this);

        com.google.android.gms.common.internal.aa.a(this, "Listener must not be null");
        builder.e.add(this);

        return builder.a();
    }

    /**
     * Swallows every exception and returns an empty array, so callers detect failure by length:
     * the header check treats it as a wrong password, and the data loop's checksum catches it.
     */
    private static byte[] decryptBytes(int passwordType, byte[] embeddedBytes) {
        try {
            return CryptoUtil.aesDecrypt(CryptoUtil.keyFor(passwordType), embeddedBytes);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Always encrypts with the SECONDARY_KEY key. A backup reads back only under a passwordType
     * whose keyFor key can decrypt it, and any exception yields an empty array.
     */
    private static byte[] encryptBytes(byte[] fileBytes) {
        try {
            return CryptoUtil.aesEncrypt(CryptoUtil.keyFor(KeyType.SECONDARY_KEY), fileBytes);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * When the status check fails it throws ERROR_CREATING_DRIVE_CONTENTS with status field g in
     * the message; otherwise it returns the contents from c().
     */
    public static DriveContents newDriveContents(final GoogleApiClient client) {
        final DriveApi.DriveContentsResult contentsResult =
                Drive.f.a(client).a();

        if (!contentsResult.b().a()) {
            String errorMsg = "newDriveContents error: (" + contentsResult.b().g + ")";

            throw new BackupException(errorMsg, BackupException.ErrorCode.ERROR_CREATING_DRIVE_CONTENTS);
        }

        return contentsResult.c();
    }

    /**
     * Fixed name: createBackupFile overwrites this file each time, and renameBackupFile moves it
     * to a timestamped name.
     */
    protected static String getBackupFilePath() {
        return CgApplication.getBackupDirectory() + "/CodeGuardPro.bkup";
    }

    /**
     * Copies the file's contents stream into the getDriveBackupPath file in 4096-byte chunks and
     * returns that path. Every failure inside the try, including the status check's own
     * BackupException, is rewrapped as ERROR_READING_DRIVE_FILE with the inner message kept.
     */
    private static String downloadDriveFile(final GoogleApiClient googleApiClient, DriveId fileId) throws BackupException {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;

        String outFilePath = getDriveBackupPath();

        try {
            DriveApi.DriveContentsResult fileContentsResult = fileId.a().a(googleApiClient).a();
            if (!fileContentsResult.b().a()) {
                String errorMsg = "getFile error: " + fileContentsResult.b().g;
                throw new BackupException(errorMsg, BackupException.ErrorCode.ERROR_GETTING_DRIVE_FILE);
            }

            DriveContents driveContents = fileContentsResult.c();

            inputStream = driveContents.b();

            File file = new File(outFilePath);
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int c;
            while ((c = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, c);
            }
            outputStream.close();
        } catch (Exception e) {
            String errorMsg = "copy stream error: (" + e.getMessage() + ")";
            throw new BackupException(errorMsg, BackupException.ErrorCode.ERROR_READING_DRIVE_FILE);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return outFilePath;
    }

    final void setBackupError(boolean error) {
    }

    public static ErrorInfo[] getErrorTable() {
        return errorTable;
    }

    public static String getDatabasePath() {
        return CgApplication.getInstance().database.getDatabasePath();
    }

    public static String getTempDbFileName() {
        return "CodeGuardProTemp.db";
    }

    /**
     * The temp database sits in the live database's directory under a fixed name, so each restore
     * replaces the previous temp file.
     */
    public static String getTempDbPath() {
        return getTempDbDirectory() + "/" + getTempDbFileName();
    }

    /**
     * Target of the plain XML export; deleteXmlFile overwrites this file with random bytes before
     * removing it.
     */
    protected static String getXmlFilePath() {
        return CgApplication.getBackupDirectory() + "/CodeGuard.xml";
    }

    protected static boolean xmlFileExists() {
        return new File(getXmlFilePath()).exists();
    }

    /**
     * Fixed local copy for Drive downloads; each download overwrites it.
     */
    private static String getDriveBackupPath() {
        return CgApplication.getBackupDirectory() + "/CodeGuardProGD.bkup";
    }

    /**
     * The parent directory of the live database file, which places the temp database beside it.
     */
    private static String getTempDbDirectory() {
        File dbFile = new File(CgApplication.getInstance().database.getDatabasePath());

        return dbFile.getParent();
    }

    /**
     * Writes the live database to the fixed backup path in this layout: an optional keystore
     * section, then one length byte and the encrypted 36-byte header, then blocks of a 2-byte
     * length and encrypted data, then the two bytes 0xA5 0xA5 as the end marker, then the 2-byte
     * checksum. All length and checksum bytes are big-endian and XOR-ed with 0xA5.
     * renameBackupFile later gives the file a timestamped name.
     */
    protected static void createBackupFile() {
        FileInputStream inputStream = null;

        FileOutputStream out = null;

        try {
            File inFile = new File(getDatabasePath());
            inputStream = new FileInputStream(inFile);

            File dir = new File(CgApplication.getBackupDirectory());
            // The mkdirs result is ignored; if the directory is still missing, the
            // FileOutputStream below throws, and the failure becomes IO_ERROR_WRITING_BACKUP.
            dir.mkdirs();

            File file = new File(getBackupFilePath());
            // Opening the stream truncates any earlier unrenamed backup at the fixed path.
            out = new FileOutputStream(file);

            byte[] lengthBytes = new byte[2];
            byte[] buffer = new byte[1024];

            int bytesRead = 0;
            long checksum = 0;

            {
                // Plain header layout: offsets 0..3 hold backupHeader, 4..5 headerTail, 6..21 the
                // 16-character device id, and 22..35 the 14-character date-time.
                byte[] headerBytes = new byte[36];

                headerBytes[0] = backupHeader[0];
                headerBytes[1] = backupHeader[1];
                headerBytes[2] = backupHeader[2];
                headerBytes[3] = backupHeader[3];

                headerBytes[4] = headerTail[0];
                headerBytes[5] = headerTail[1];

                String deviceId = CgApplication.getInstance().getAndroidDeviceId();

                // Exactly 16 characters are required so the id fills offsets 6..21 without running
                // into the date field.
                if (deviceId.length() != 16) {
                    throw new BackupException("Invalid ANDROID_ID length: " + deviceId.length(), BackupException.ErrorCode.INVALID_ANDROID_ID_LENGTH);
                }

                byte[] deviceBytes = deviceId.getBytes();
                System.arraycopy(deviceBytes, 0, headerBytes, 6, 16);

                // The pattern yields 4+2+2+2+2+2 = 14 characters; any other length is rejected so
                // the header stays at 36 bytes.
                String datetimeString = android.text.format.DateFormat.format("yyyyMMddhhmmss", new Date()).toString();

                if (datetimeString.length() != 14) {
                    throw new BackupException("Invalid date length: " + datetimeString.length(), BackupException.ErrorCode.INVALID_DATE_LENGTH);
                }

                byte[] datetimeBytes = datetimeString.getBytes();
                System.arraycopy(datetimeBytes, 0, headerBytes, 22, 14);

                byte[] encryptedBytes = encryptBytes(headerBytes);

                int encryptedLength = encryptedBytes.length;

                if (encryptedLength > 0xFFFF) {
                    throw new BackupException("Invalid encryption length: " + encryptedLength, BackupException.ErrorCode.INVALID_ENCRYPTION_LENGTH);
                }

                // The keystore section is written before the header length byte, matching
                // readBackupToTempDb, which checks for the 0xFF lead byte first. writeKeystore
                // throws KEYSTORE_BUFFER_FAILURE when no keystore can be read, so a file from this
                // method always carries that section.
                writeKeystore(out);

                // Only the low byte of the encrypted length is written, masked; for example, 48 is
                // stored as 0x30 ^ 0xA5 = 0x95.
                lengthBytes[0] = (byte) ((encryptedLength & 0xFF) ^ (byte) 0xA5);

                out.write(lengthBytes, 0, 1);
                out.write(encryptedBytes, 0, encryptedLength);
            }

            // Reads the database in 1024-byte chunks and encrypts each one separately.
            // Arrays.copyOf trims the last partial chunk; for example, a 2500-byte file gives
            // plain blocks of 1024, 1024 and 452 bytes.
            while ((bytesRead = inputStream.read(buffer, 0, 1024)) > 0) {
                // 16-bit sum of the signed plain bytes
                for (int index = 0; index < bytesRead; ++index) {
                    // Sums the plain bytes before encryption, so readBackupToTempDb can compare
                    // the total against the sum of what it decrypts.
                    checksum = (checksum + buffer[index]) & 0xFFFF;
                }

                byte[] encryptedBytes = encryptBytes(Arrays.copyOf(buffer, bytesRead));
                int encryptedLength = encryptedBytes.length;

                if (encryptedLength > 0xFFFF) {
                    throw new BackupException("Invalid encryption length: " + encryptedLength, BackupException.ErrorCode.INVALID_ENCRYPTION_LENGTH);
                }

                // Big-endian and masked: an encrypted length of 1040 = 0x0410 is stored as
                // 0x04^0xA5 = 0xA1 followed by 0x10^0xA5 = 0xB5.
                lengthBytes[0] = (byte) (((encryptedLength >> 8) & 0xFF) ^ (byte) 0xA5);
                lengthBytes[1] = (byte) ((encryptedLength & 0xFF) ^ (byte) 0xA5);

                out.write(lengthBytes, 0, 2);
                out.write(encryptedBytes);
            }

            // a zero length field marks the end of the data blocks
            lengthBytes[0] = (byte) 0xA5;
            lengthBytes[1] = (byte) 0xA5;

            out.write(lengthBytes, 0, 2);

            // The 16-bit checksum follows the end marker, masked the same way; for example, 65531
            // = 0xFFFB is stored as 0x5A followed by 0x5E.
            lengthBytes[0] = (byte) (((checksum >> 8) & 0xFF) ^ (byte) 0xA5);
            lengthBytes[1] = (byte) ((checksum & 0xFF) ^ (byte) 0xA5);

            out.write(lengthBytes, 0, 2);

            // Closing here lets a write error surface as IO_ERROR_WRITING_BACKUP; the second close
            // in finally then does nothing for a stream already closed.
            out.close();
        } catch (BackupException e) {
            // Same catch order as readBackupToTempDb: specific codes survive, IOExceptions become
            // IO_ERROR_WRITING_BACKUP, and anything else becomes ERROR_WRITING_BACKUP.
            throw e;

        } catch (IOException e) {
            throw new BackupException("IO error writing backup file:" + e.getMessage(), BackupException.ErrorCode.IO_ERROR_WRITING_BACKUP);

        } catch (Exception e) {
            throw new BackupException("Error writing backup file:" + e.getMessage(), BackupException.ErrorCode.ERROR_WRITING_BACKUP);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Deletes every existing pin or account whose decrypted title matches no entry in importList,
     * all within one transaction. A row is kept as soon as any import entry matches it, and rows
     * with other recType values are left alone. Any exception skips setTransactionSuccessful, so
     * every deletion made so far is rolled back and the caller is not told.
     */
    protected static void deleteNonExistingXmlEntries(final List<EntryHolder> importList) {

        CodeGuardDatabase codeGuardDatabase = CgApplication.getInstance().database;

        try {
            codeGuardDatabase.database.beginTransaction();

            // One SecretValue is reused; load replaces its content for each row before the
            // comparison.
            SecretValue itemTitleSecret = new SecretValue();

            Cursor existingItemsCursor = codeGuardDatabase.getAllEntriesCursor();

            if (existingItemsCursor.moveToFirst()) {
                do {
                    String itemTitle = existingItemsCursor.getString(existingItemsCursor.getColumnIndex("recItemName"));
                    itemTitleSecret.load(KeyType.SECONDARY_KEY, itemTitle);

                    boolean matchFound = false;

                    for (EntryHolder entryHolder : importList) {
                        if (itemTitleSecret.matches(entryHolder.entry.title.value)) {
                            matchFound = true;

                            break;
                        }
                    }

                    if (!matchFound) {
                        long recTypeId = existingItemsCursor.getLong(existingItemsCursor.getColumnIndex("recType"));
                        long existingPk = existingItemsCursor.getLong(existingItemsCursor.getColumnIndex("recPk"));

                        if (recTypeId == BaseEntry.TYPE_PIN) {
                            codeGuardDatabase.deletePinByPk(KeyType.SECONDARY_KEY, existingPk);
                        } else if (recTypeId == 2L) {
                            codeGuardDatabase.deleteAccountByPk(KeyType.SECONDARY_KEY, existingPk);
                        }
                    }
                } while (existingItemsCursor.moveToNext());
            }

            existingItemsCursor.close();
            codeGuardDatabase.database.setTransactionSuccessful();
        } catch (SQLException e) {
            // ignored
        } catch (Exception e) {
            // ignored
        } finally {
            // Runs on every path; when setTransactionSuccessful was not reached, endTransaction
            // rolls the deletions back.
            codeGuardDatabase.database.endTransaction();
        }
    }

    /**
     * Merges pins, then accounts, into codeGuardDatabase within one transaction. When tempDb is
     * non-null, the entries come from tempDb's item joins, decrypted with TERTIARY_KEY; otherwise
     * they come from the matching entries of importList. Each entry is looked up by title among
     * the existing rows using SECONDARY_KEY. With no match, a copy is inserted. With a match, the
     * existing row is left alone when isManageEntries is true; otherwise a same-type row is
     * updated in place, and a row of the other type is deleted and replaced.
     */
    public static boolean insertEntries(final CodeGuardDatabase codeGuardDatabase,
                                         CodeGuardDatabase tempDb,
                                         final List<EntryHolder> importList,
                                         boolean isManageEntries) {
        boolean success = false;

        try {
            codeGuardDatabase.database.beginTransaction();

            // Fetched once and used for every title lookup in both passes.
            Cursor existingItemsCursor = codeGuardDatabase.getAllEntriesCursor();

            boolean errorImportingPin = false;

            Cursor pinCursor = null;
            ArrayList<PinEntry> importPinList = null;

            if (tempDb != null) {
                // The constant '1' AS recType tags every row as a pin, and the aliases give it the
                // same column names that the existing-entry cursor uses.
                String selectCommand = "SELECT item.itemID AS recItemPk, item.name AS recItemName, pin.pinID AS recPk, '1' AS recType, pin.itemID AS recPinItemFk, pin.code AS recPinCode, pin.note AS recPinNote FROM item INNER JOIN pin ON (item.itemID = pin.itemID)";

                pinCursor = tempDb.database.rawQuery(selectCommand, null);
            } else {
                importPinList = new ArrayList<>();

                for (EntryHolder entryHolder : importList) {
                    if (entryHolder.entry.type == BaseEntry.TYPE_PIN) {
                        importPinList.add((PinEntry) entryHolder.entry);
                    }
                }
            }

            // The loop runs only when the chosen source has at least one entry; an empty cursor or
            // list skips the whole pass.
            if (((pinCursor != null) && (pinCursor.moveToFirst())) ||
                    ((importPinList != null) && (importPinList.size() > 0))) {
                int importEntryIndex = 0;

                do {
                    PinEntry pinEntry = null;

                    if (tempDb != null) {
                        pinEntry = CodeGuardDatabase.readPinEntry(KeyType.TERTIARY_KEY, pinCursor);
                    } else {
                        pinEntry = importPinList.get(importEntryIndex);
                    }

                    // A null result means that no existing row has this title.
                    Cursor matchFoundCursor = CodeGuardDatabase.findMatchingCursor(KeyType.SECONDARY_KEY, existingItemsCursor, pinEntry.title.value);

                    if (matchFoundCursor != null) {
                        if (!isManageEntries) {
                            // replace the existing entry that has the same name
                            long recTypeId = existingItemsCursor.getLong(matchFoundCursor.getColumnIndex("recType"));
                            long existingPk = existingItemsCursor.getLong(matchFoundCursor.getColumnIndex("recPk"));

                            if (recTypeId == BaseEntry.TYPE_PIN) {
                                PinEntry matchingPinEntry = codeGuardDatabase.getPinEntry(KeyType.SECONDARY_KEY, existingPk);

                                if (matchingPinEntry != null) {
                                    matchingPinEntry.copyFrom(pinEntry);

                                    if (!codeGuardDatabase.updatePinEntry(matchingPinEntry)) {
                                        errorImportingPin = true;
                                    }
                                } else {
                                    errorImportingPin = true;
                                }
                            } else if (recTypeId == 2L) {
                                // The pin is inserted only after the same-named account has been
                                // deleted; if the delete fails, nothing is inserted and the error
                                // is recorded.
                                if (codeGuardDatabase.deleteAccountByPk(KeyType.SECONDARY_KEY, existingPk)) {
                                    PinEntry newPinEntry = new PinEntry();
                                    newPinEntry.copyFrom(pinEntry);

                                    if (codeGuardDatabase.insertPinEntry(newPinEntry) == -1) {
                                        errorImportingPin = true;
                                    }
                                } else {
                                    errorImportingPin = true;
                                }
                            }
                        }
                    } else {
                        PinEntry newPinEntry = new PinEntry();
                        newPinEntry.copyFrom(pinEntry);

                        // insertPinEntry signals failure with -1; the error is recorded and the
                        // loop moves on to the next entry.
                        if (codeGuardDatabase.insertPinEntry(newPinEntry) == -1) {
                            errorImportingPin = true;
                        }
                    }

                    // Advances whichever source is active and leaves the loop once it is used up.
                    if (pinCursor != null) {
                        if (!pinCursor.moveToNext()) {
                            break;
                        }
                    } else {
                        if (importPinList != null) {
                            ++importEntryIndex;
                            if (importEntryIndex >= importPinList.size()) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } while (true);
            }

            if (pinCursor != null) {
                pinCursor.close();
            }

            boolean errorImportingAccount = false;

            Cursor accountCursor = null;
            ArrayList<AccountEntry> importAccountList = null;

            if (tempDb != null) {
                // The constant '2' AS recType tags every row as an account, mirroring the pin
                // query with the account columns.
                String selectCommand = "SELECT item.itemID AS recItemPk, item.name AS recItemName, account.accountID AS recPk, '2' AS recType, account.itemID AS recAccountItemFk, account.userID AS recAccountUserID, account.password AS recAccountPassword, account.domain AS recAccountDomain, account.server AS recAccountServer, account.note AS recAccountNote FROM item INNER JOIN account ON (item.itemID = account.itemID)";

                accountCursor = tempDb.database.rawQuery(selectCommand, null);
            } else {
                importAccountList = new ArrayList<>();

                for (EntryHolder entryHolder : importList) {
                    if (entryHolder.entry.type == 2L) {
                        importAccountList.add((AccountEntry) entryHolder.entry);
                    }
                }
            }

            if (((accountCursor != null) && (accountCursor.moveToFirst())) ||
                    ((importAccountList != null) && (importAccountList.size() > 0))) {
                int importEntryIndex = 0;

                do {
                    AccountEntry accountEntry = null;

                    if (tempDb != null) {
                        accountEntry = CodeGuardDatabase.readAccountEntry(KeyType.TERTIARY_KEY, accountCursor);
                    } else {
                        accountEntry = importAccountList.get(importEntryIndex);
                    }

                    // Mirrors the pin pass with the types swapped: a same-named account is updated
                    // in place, and a same-named pin is deleted and replaced by the account.
                    Cursor matchFoundCursor = CodeGuardDatabase.findMatchingCursor(KeyType.SECONDARY_KEY, existingItemsCursor, accountEntry.title.value);

                    if (matchFoundCursor != null) {
                        if (!isManageEntries) {
                            // replace the existing entry that has the same name
                            long recTypeId = existingItemsCursor.getLong(matchFoundCursor.getColumnIndex("recType"));
                            long existingPk = existingItemsCursor.getLong(matchFoundCursor.getColumnIndex("recPk"));

                            if (recTypeId == 2L) {
                                AccountEntry matchingAccountEntry = codeGuardDatabase.getAccountEntry(KeyType.SECONDARY_KEY, existingPk);

                                if (matchingAccountEntry != null) {
                                    matchingAccountEntry.copyFrom(accountEntry);

                                    if (!codeGuardDatabase.updateAccountEntry(matchingAccountEntry)) {
                                        errorImportingAccount = true;
                                    }
                                } else {
                                    errorImportingAccount = true;
                                }
                            } else if (recTypeId == BaseEntry.TYPE_PIN) {
                                if (codeGuardDatabase.deletePinByPk(KeyType.SECONDARY_KEY, existingPk)) {
                                    AccountEntry newAccountEntry = new AccountEntry();
                                    newAccountEntry.copyFrom(accountEntry);

                                    if (codeGuardDatabase.insertAccountEntry(newAccountEntry) == -1) {
                                        errorImportingAccount = true;
                                    }
                                } else {
                                    errorImportingAccount = true;
                                }
                            }
                        }
                    } else {
                        AccountEntry newAccountEntry = new AccountEntry();
                        newAccountEntry.copyFrom(accountEntry);

                        if (codeGuardDatabase.insertAccountEntry(newAccountEntry) == -1) {
                            errorImportingAccount = true;
                        }
                    }

                    if (accountCursor != null) {
                        if (!accountCursor.moveToNext()) {
                            break;
                        }
                    } else {
                        if (importAccountList != null) {
                            ++importEntryIndex;
                            if (importEntryIndex >= importAccountList.size()) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } while (true);
            }

            if (accountCursor != null) {
                accountCursor.close();
            }

            // Computed before the commit. A failed entry makes the result false, but the entries
            // that did succeed are still committed below; only an exception rolls everything back.
            success = !(errorImportingPin || errorImportingAccount);

            existingItemsCursor.close();
            codeGuardDatabase.database.setTransactionSuccessful();

        } catch (SQLException e) {
            // ignored
        } catch (Exception e) {
            // ignored
        } finally {
            codeGuardDatabase.database.endTransaction();
        }

        return (success);
    }

    /**
     * Removes the temp database, the keystore backup file and the Drive download copy, plus the
     * fixed unrenamed backup file when deleteBackupFile is true. File.delete results are ignored,
     * and an exception silently stops the deletions that remain.
     */
    protected static void cleanUpTempAndBackupFiles(boolean deleteBackupFile) {
        try {
            File tempDbFile = new File(getTempDbPath());
            tempDbFile.delete();

            if (deleteBackupFile) {
                File backupFile = new File(getBackupFilePath());
                backupFile.delete();
            }

            // The keystore backup file's location comes from KeyStoreManager, and that file is
            // deleted only if it exists.
            KeyStoreManager keyStoreManager = new KeyStoreManager();
            File keyStoreFile = keyStoreManager.getBackupKeyStoreFile();

            if (keyStoreFile.exists()) {
                keyStoreFile.delete();
            }

            File backupDriveFile = new File(getDriveBackupPath());
            backupDriveFile.delete();
        } catch (Exception e) {
            // ignored
        }
    }


    /**
     * Writes the six leader bytes, a masked big-endian 2-byte length, and then the keystore bytes
     * XOR-ed with 0xA5. The buffer from readKeyStore is masked in place, so after this call it no
     * longer holds the plain keystore.
     */
    private static void writeKeystore(OutputStream outputStream) throws BackupException, IOException {
        byte[] keystoreBuffer = new KeyStoreManager().readKeyStore();

        if (keystoreBuffer == null) {
            throw new BackupException("Keystore buffer failure", BackupException.ErrorCode.KEYSTORE_BUFFER_FAILURE);
        }

        // Four 0xFF bytes followed by headerTail; readKeystore checks the last five after the
        // caller has read the first.
        byte[] leaderBuffer = new byte[]{leaderMagic[0], leaderMagic[1], leaderMagic[2], leaderMagic[3], headerTail[0], headerTail[1]};

        outputStream.write(leaderBuffer, 0, leaderBuffer.length);

        byte lengthBytes[] = new byte[]{
                (byte) (((keystoreBuffer.length >> 8) & 0xFF) ^ (byte) 0xA5),
                (byte) ((keystoreBuffer.length & 0xFF) ^ (byte) 0xA5)
        };

        outputStream.write(lengthBytes, 0, lengthBytes.length);

        for (int index = 0; index < keystoreBuffer.length; ++index) {
            keystoreBuffer[index] ^= (byte) 0xA5;
        }

        outputStream.write(keystoreBuffer, 0, keystoreBuffer.length);
        outputStream.flush();
    }

    /**
     * Queries the root folder from getDriveAppFolder with the folder MIME type, the app folder
     * name and a false flag. Zero matches return null, or the new folder's id when
     * createIfNotFound is true. Exactly one match returns its id, and more than one throws
     * DRIVE_FOLDER_COUNT with the count. Any unexpected exception becomes
     * ERROR_LISTING_DRIVE_FOLDER, and the metadata buffer is released on every path.
     */
    final DriveId getOrCreateBackupFolder(GoogleApiClient googleApiClient, boolean createIfNotFound) {
        MetadataBuffer mdBuffer = null;

        try {
            DriveFolder rootFolder = getDriveAppFolder(googleApiClient);

            DriveApi.MetadataBufferResult mdResult = rootFolder.a(googleApiClient,
                    new Query.Builder()
                            .a(Filters.a(SearchableField.b, "application/vnd.google-apps.folder"))
                            .a(Filters.a(SearchableField.a, CgApplication.getAppFolderName()))
                            .a(Filters.a(SearchableField.c, false))
                            .a())
                    .a();

            DriveId appFolderId = null;

            if (mdResult.b().a()) {
                mdBuffer = mdResult.c();

                int mdCount = mdBuffer.b();

                if (mdCount == 0) {
                    if (createIfNotFound) {
                        DriveFolder.DriveFolderResult mdCreateResult = rootFolder.a(googleApiClient,
                                new MetadataChangeSet.Builder().a(CgApplication.getAppFolderName()).a())
                                .a();

                        if (mdCreateResult.b().a()) {
                            appFolderId = mdCreateResult.a().a();
                        } else {
                            String errorMsg = "createFolder:  (" + mdCreateResult.b().g + ")";

                            throw new BackupException(errorMsg, BackupException.ErrorCode.ERROR_CREATING_DRIVE_FOLDER);
                        }
                    }
                } else if (mdCount != 1) {
                    // Builds the message from a string resource, which is why this method is an
                    // instance method rather than a static one.
                    String errorMsg = getString(R.string.number_of_google_drive_folders_found) + " " + mdCount;

                    throw new BackupException(errorMsg, BackupException.ErrorCode.DRIVE_FOLDER_COUNT);
                } else {
                    appFolderId = mdBuffer.b(0).b();
                }
            } else {
                String errorMsg = "queryChildren error: " + mdResult.b().g;

                throw new BackupException(errorMsg, BackupException.ErrorCode.ERROR_LISTING_DRIVE_FOLDER);
            }

            return appFolderId;
        } catch (BackupException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = "copyBackupFileToGoogleDrive exception:" + e.getMessage();

            throw new BackupException(errorMsg, BackupException.ErrorCode.ERROR_LISTING_DRIVE_FOLDER);
        } finally {
            if (mdBuffer != null) {
                mdBuffer.a();
            }
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Copies a local file into outputStream in 4096-byte chunks and closes outputStream itself, so
     * the caller must not write to it afterwards. Any failure, including a missing file, becomes
     * ERROR_COPYING_DRIVE_STREAM.
     */
    static void copyFileToStream(String fileName, OutputStream outputStream) {
        InputStream inputStream = null;

        try {
            File inFile = new File(fileName);
            inputStream = new FileInputStream(inFile);

            byte[] buffer = new byte[4096];
            int c;

            while ((c = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, c);
            }

            outputStream.close();
        } catch (Exception e) {
            String errorMsg = "copy stream error: (" + e.getMessage() + ")";
            throw new BackupException(errorMsg, BackupException.ErrorCode.ERROR_COPYING_DRIVE_STREAM);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Renames the fixed backup file to <backup dir>/yyyyMMdd_HHmmss_NNNN.bkup, using the file's
     * own lastModified time and a 24-hour clock, and returns its path, its name and a display
     * date. NNNN counts up from 0001, skipping names that are already taken.
     */
    protected final StringTriple renameBackupFile() {
        File backupFile = new File(getBackupFilePath());

        // lastModified is 0 when the file is missing; the prefix is then built from the epoch, and
        // the rename below fails with ERROR_RENAMING_BACKUP_FILE.
        long lastModified = backupFile.lastModified();

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(lastModified);

        String prefix = "";

        try {
            prefix = String.format("%tY%tm%td_%tH%tM%tS",
                    cal, cal, cal, cal, cal, cal);
        } catch (Exception e) {
            throw new BackupException("Error formatting backup filename: " + e.getMessage(),
                    BackupException.ErrorCode.ERROR_FORMATTING_BACKUP_FILENAME);
        }

        prefix += "_";

        String fileName = "";

        File newFile = null;

        int appendId = 1;

        // Tries suffixes 0001 through 0999. When all of them are taken, the loop ends on the 0999
        // name, which still exists, so the check below throws ERROR_NAMING_BACKUP_FILE.
        while (appendId < 1000) {
            fileName = (CgApplication.getBackupDirectory() + "/") + prefix + String.format("%04d", appendId) + ".bkup";

            newFile = new File(fileName);

            boolean exists = false;
            try {
                exists = newFile.exists();
            } catch (Exception e) {
                throw new BackupException("Error checking file existence file: " + fileName,
                        BackupException.ErrorCode.ERROR_CHECKING_FILE_EXISTENCE);
            }

            if (!exists) {
                break;
            }

            ++appendId;
        }

        if (newFile.exists()) {
            throw new BackupException("Error naming backup file: " + fileName,
                    BackupException.ErrorCode.ERROR_NAMING_BACKUP_FILE);
        }

        if (!backupFile.renameTo(newFile)) {
            throw new BackupException("Error renaming backup file: " + fileName,
                    BackupException.ErrorCode.ERROR_RENAMING_BACKUP_FILE);
        }

        // The display date is read back from the renamed file, so it matches what
        // loadBackupFileList would show for that file.
        Date date = new Date(newFile.lastModified());

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        StringTriple stringTriple = new StringTriple();

        stringTriple.first = newFile.getPath();
        stringTriple.second = newFile.getName();
        stringTriple.third = formatDateTime(dateFormat, timeFormat, date);

        return (stringTriple);
    }

    /**
     * Returns true when the file is gone afterwards or never existed. A failed overwrite is
     * ignored and the delete is still attempted.
     */
    protected final boolean deleteXmlFile() {
        boolean fileDeleted = false;

        File xmlFile = new File(getXmlFilePath());

        if (xmlFile.exists()) {
            // overwrite the plain text export with random data before deleting it
            try {
                SecureRandom random = new SecureRandom();
                // In "rws" mode each write goes to the storage device synchronously, so the random
                // bytes are written out before the delete.
                RandomAccessFile raf = new RandomAccessFile(xmlFile, "rws");
                raf.seek(0);
                long fileLength = xmlFile.length();
                final int randomDataLength = 64;
                byte[] randomData = new byte[randomDataLength];
                // Writes whole 64-byte chunks, so the overwrite rounds up: a 100-byte file gets
                // chunks at offsets 0 and 64, 128 bytes in all.
                for (int i = 0; i < fileLength; i += randomDataLength) {
                    random.nextBytes(randomData);
                    raf.write(randomData);
                }
                raf.close();
            } catch (FileNotFoundException e) {
                // ignored
            } catch (IOException e) {
                // ignored
            }

            // The toast appears only when the delete succeeded.
            if (xmlFile.delete()) {
                fileDeleted = true;
                Toast.makeText(this, getString(R.string.xml_file_deleted_msg) + ":\n" + getXmlFilePath(), Toast.LENGTH_SHORT).show();
            }
        } else {
            fileDeleted = true;
        }

        return fileDeleted;
    }

    /**
     * Collects every pin and then every account, decrypted with SECONDARY_KEY, into EntryHolders,
     * renders them with ItemsXmlWriter, and writes the text to getXmlFilePath. Returns true once
     * the write call returns; an IOException gives false, while other exceptions propagate.
     */
    protected static boolean exportXmlFile() {

        boolean result = false;

        BufferedWriter writer = null;

        try {
            List<EntryHolder> entryList = new ArrayList<>();

            CodeGuardDatabase codeGuardDatabase = CgApplication.getInstance().database;

            for (PinEntry pinEntry : codeGuardDatabase.getAllPinEntries(KeyType.SECONDARY_KEY)) {
                EntryHolder entryHolder = new EntryHolder();
                entryHolder.entry = pinEntry;
                entryList.add(entryHolder);
            }

            for (AccountEntry accountEntry : codeGuardDatabase.getAllAccountEntries(KeyType.SECONDARY_KEY)) {
                EntryHolder entryHolder = new EntryHolder();
                entryHolder.entry = accountEntry;
                entryList.add(entryHolder);
            }

            String xmlText = ItemsXmlWriter.toXml(entryList);

            File dir = new File(CgApplication.getBackupDirectory());
            dir.mkdirs();

            // FileWriter truncates an existing export. The directory is created first because
            // FileWriter does not create missing parent directories.
            writer = new BufferedWriter(new FileWriter(getXmlFilePath()));
            writer.write(xmlText);
            result = true;
        } catch (IOException e) {
            // ignored
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }

        return result;
    }

    /**
     * Reads the whole XML file and merges it with insertEntries. No temp database is passed, and
     * isManageEntries is false, so existing entries with the same title are replaced. Any
     * IOException or RuntimeException yields false.
     */
    protected static boolean importXmlFile() {
        boolean result = false;

        BufferedReader reader = null;

        try {
            char[] buffer = new char[4096];

            reader = new BufferedReader(new FileReader(getXmlFilePath()));

            String xmlString = "";

            // Reads until read returns -1, appending each chunk, so the whole file is held in
            // memory before parsing.
            for (int itemsRead = 0; itemsRead != -1; ) {
                itemsRead = reader.read(buffer, 0, buffer.length);

                if (itemsRead != -1) {
                    xmlString += new String(buffer, 0, itemsRead);
                }
            }

            ItemsParser itemsParser = new ItemsParser();
            List<EntryHolder> entryList = itemsParser.parse(xmlString);

            // Passing null for tempDb makes insertEntries take its entries from the parsed list.
            result = insertEntries(CgApplication.getInstance().database, null, entryList, false);
        } catch (IOException e) {
            // ignored
        } catch (RuntimeException e) {
            // ignored
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }

        return result;
    }
}
