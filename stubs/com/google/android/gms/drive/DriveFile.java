// Stand-in for the Drive API as used by this project, doing the work on a local folder
// (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A Drive item used as a file.
 */
public final class DriveFile {

    private final DriveId id;

    DriveFile(DriveId id) {
        this.id = id;
    }

    /**
     * Opens the file's contents for reading.
     */
    public final PendingResult<DriveApi.DriveContentsResult> a(GoogleApiClient client) {
        LocalDrive.checkConnected(client);
        File file = id.file();
        if (!file.isFile()) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(LocalDrive.failure("No such file: " + file), null));
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return new PendingResult<>(new DriveApi.DriveContentsResult(LocalDrive.success(), new DriveContents(bytes)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(LocalDrive.failure(e.toString()), null));
        }
    }

    /**
     * Moves the item to the trash: its trashed flag is set, the item itself stays.
     */
    public final PendingResult<Status> b(GoogleApiClient client) {
        LocalDrive.checkConnected(client);
        try {
            LocalDrive.trash(id.file());
            return new PendingResult<>(LocalDrive.success());
        } catch (IOException e) {
            return new PendingResult<>(LocalDrive.failure(e.toString()));
        }
    }
}
