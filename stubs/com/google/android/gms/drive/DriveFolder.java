// Stand-in for the Drive API as used by this project, doing the work on a local folder
// (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.metadata.MetadataBundle;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SortOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A Drive item used as a folder.
 */
public final class DriveFolder {

    /**
     * Result of creating a folder: status and the new folder.
     */
    public static final class DriveFolderResult {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        public final Status b() {
            return status;
        }

        /**
         * The new folder, or null on failure.
         */
        public final DriveFolder a() {
            return folder;
        }
    }

    /**
     * Result of creating a file.
     */
    public static final class DriveFileResult {
        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        /**
         * Carries only the status; the library's result also gives the created file.
         */
        public final Status getStatus() {
            return status;
        }
    }

    private final DriveId id;

    DriveFolder(DriveId id) {
        this.id = id;
    }

    public final DriveId a() {
        return id;
    }

    /**
     * The children that pass the query's filters, in the query's sort order.
     */
    public final PendingResult<DriveApi.MetadataBufferResult> a(GoogleApiClient client, Query query) {
        LocalDrive.checkConnected(client);
        try {
            List<Metadata> found = new ArrayList<>();
            for (File child : LocalDrive.children(id.file())) {
                MetadataBundle values = LocalDrive.read(child);
                if (query.matches(values)) {
                    found.add(new Metadata(new DriveId(child), values));
                }
            }
            SortOrder sortOrder = query.sortOrder();
            if (sortOrder != null) {
                final Comparator<MetadataBundle> order = sortOrder.comparator();
                Collections.sort(found, new Comparator<Metadata>() {
                    @Override
                    public int compare(Metadata x, Metadata y) {
                        return order.compare(x.values(), y.values());
                    }
                });
            }
            return new PendingResult<>(new DriveApi.MetadataBufferResult(LocalDrive.success(), new MetadataBuffer(found)));
        } catch (Exception e) {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(LocalDrive.failure(e.toString()), null));
        }
    }

    /**
     * Creates a subfolder with the change set's title.
     */
    public final PendingResult<DriveFolderResult> a(GoogleApiClient client, MetadataChangeSet changes) {
        LocalDrive.checkConnected(client);
        try {
            File folder = LocalDrive.create(id.file(), changes.values(), null);
            return new PendingResult<>(new DriveFolderResult(LocalDrive.success(), new DriveFolder(new DriveId(folder))));
        } catch (Exception e) {
            return new PendingResult<>(new DriveFolderResult(LocalDrive.failure(e.toString()), null));
        }
    }

    /**
     * Creates a file in this folder with the change set's metadata and the bytes written to the
     * contents.
     */
    public final PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes,
                                                           DriveContents contents) {
        LocalDrive.checkConnected(client);
        try {
            LocalDrive.create(id.file(), changes.values(), contents.commit());
            return new PendingResult<>(new DriveFileResult(LocalDrive.success()));
        } catch (Exception e) {
            return new PendingResult<>(new DriveFileResult(LocalDrive.failure(e.toString())));
        }
    }
}
