// Stand-in for the Drive API as used by this project, doing the work on a local folder
// (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

/**
 * Entry points of the Drive API.
 */
public final class Drive {

    /** The API to build a client with. */
    public static final Api<Object> d = new Api<>("Drive.API");
    /** The scope of the files this app creates. */
    public static final Scope b = new Scope("drive.file");
    /** The Drive calls. */
    public static final DriveApi f = new DriveApi();

    private Drive() {}
}
