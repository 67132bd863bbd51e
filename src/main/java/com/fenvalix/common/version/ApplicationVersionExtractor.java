package com.fenvalix.common.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads the installed application's version from the PackageManager.
 */
public class ApplicationVersionExtractor {

    public ApplicationVersionInfo getCurrentVersion(Context context) {
        try {
            // Flags 0 asks for no extra data; versionCode and versionName are filled anyway.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new ApplicationVersionInfo(info.versionCode, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The running application's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
