// Stand-in for the Drive API as used by this project, doing the work on a local folder
// (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * The app folder and new contents.
 */
public final class DriveApi {

    /**
     * Result of a query: status and the metadata found.
     */
    public static final class MetadataBufferResult {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        public final Status b() {
            return status;
        }

        /**
         * The metadata found, or null on failure.
         */
        public final MetadataBuffer c() {
            return buffer;
        }
    }

    /**
     * Result of opening contents: status and the contents.
     */
    public static final class DriveContentsResult {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public final Status b() {
            return status;
        }

        /**
         * The contents, or null on failure.
         */
        public final DriveContents c() {
            return contents;
        }
    }

    DriveApi() {}

    /**
     * New, empty contents to write a file's bytes to.
     */
    public final PendingResult<DriveContentsResult> a(GoogleApiClient client) {
        LocalDrive.checkConnected(client);
        return new PendingResult<>(new DriveContentsResult(LocalDrive.success(), new DriveContents(null)));
    }

    /**
     * The app folder: the root of the local folder, created when missing.
     */
    public final DriveFolder b(GoogleApiClient client) {
        LocalDrive.checkConnected(client);
        File root = LocalDrive.root();
        root.mkdirs();
        return new DriveFolder(new DriveId(root));
    }
}
