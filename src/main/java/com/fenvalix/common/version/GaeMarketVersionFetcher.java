/*
 * Fetches the newest published version of an app from a remote data store reached through
 * ServerApi. getLatestMarketVersionString first authenticates through login, then reads the last
 * record stored under version- plus the application name. It builds an ApplicationVersionInfo from
 * that record's version_name and version_code values. Each failure path is logged and ends in a
 * null result, which UpdateChecker treats as a failed check.
 */
package com.fenvalix.common.version;

import com.fenvalix.common.datastore.GaeDataStore;
import com.fenvalix.common.datastore.GaeDataStoreConfiguration;
import com.fenvalix.common.datastore.IDataStore;
import com.fenvalix.common.datastore.InvalidLoginPasswordException;
import com.fenvalix.common.datastore.Record;
import com.fenvalix.common.datastore.UnexpectedResponseException;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.server.ServerApi;

public class GaeMarketVersionFetcher implements IMarketVersionFetcher {

    private final IDataStore dataStore;
    private final String uniqueApplicationName;
    private final String VERSION_NAME_FIELD = "version_name";
    private final String VERSION_CODE_FIELD = "version_code";

    public GaeMarketVersionFetcher(String uniqueApplicationName) {
        // The system property version.server, when set, points the check at another server.
        this(new GaeDataStoreConfiguration(System.getProperty("version.server", "version-server.example")), uniqueApplicationName);
    }

    /**
     * The configuration supplies only the URL, and each instance owns its own GaeDataStore and
     * ServerApi.
     */
    public GaeMarketVersionFetcher(GaeDataStoreConfiguration configuration, String uniqueApplicationName) {
        dataStore = new GaeDataStore(new ServerApi(), configuration.getUrl());
        this.uniqueApplicationName = uniqueApplicationName;
    }

    @Override
    public synchronized ApplicationVersionInfo getLatestMarketVersionString() {
        ApplicationVersionInfo latestApplicationVersion = null;
        if (!login()) {
            return null;
        }
        try {
            // With the one-argument constructor the name is the package name, so for
            // com.example.app the key is version-com.example.app.
            Record record = dataStore.getLastRecord("version-" + uniqueApplicationName);
            if (record != null) {
                try {
                    String versionName = (String) record.getValues().get(VERSION_NAME_FIELD);
                    // A value of the wrong type throws ClassCastException here; the inner catch
                    // logs it and leaves the result null.
                    Integer versionCode = (Integer) record.getValues().get(VERSION_CODE_FIELD);
                    latestApplicationVersion = new ApplicationVersionInfo(versionCode, versionName);
                } catch (Exception e) {
                    Logger.logWarning("Failed to parse version from gae.", e);
                }
            } else {
                Logger.logDebug("No record fetched from data store.");
            }
        } catch (UnexpectedResponseException e) {
            Logger.logWarning("Unexpected response for version fetch.", e);
        } catch (Exception e) {
            Logger.logSevere("Failed to parse version fetch response.", e);
        }
        Logger.logInfo("Fetched application version: " + latestApplicationVersion + " For application: " + uniqueApplicationName);
        return latestApplicationVersion;
    }

    private boolean login() {
        // Authentication runs only when the store reports no current login. A rejected password is
        // logged at debug level and any other failure at warning level, and both make the caller
        // return null.
        if (!dataStore.isAuthenticated()) {
            try {
                dataStore.authenticate("market", "PASSWORD_PLACEHOLDER");
            } catch (InvalidLoginPasswordException e) {
                Logger.logDebug("Login for user market has failed. Cannot perform market check!");
                return false;
            } catch (Exception e) {
                Logger.logWarning("Login for user market has failed. Cannot perform market check!", e);
                return false;
            }
        }
        return true;
    }

}
