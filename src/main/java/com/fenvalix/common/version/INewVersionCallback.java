/*
 * Receives the outcome of a version check: a newer version, none, or a failure.
 */
package com.fenvalix.common.version;

public interface INewVersionCallback {

    public void newVersionAvailable();
    public void noNewVersionAvailable();
    public void failedToCheckNewVersion();

}
