package com.fenvalix.common.version;

/**
 * An application's version code and version name.
 */
public class ApplicationVersionInfo {

    private final int versionCode;
    private final String versionName;

    public ApplicationVersionInfo(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public String toString() {
        // Name "1.1" and code 2 give "1.1 (2)"; a null name prints "null (2)".
        return versionName + " (" + versionCode + ")";
    }
}
