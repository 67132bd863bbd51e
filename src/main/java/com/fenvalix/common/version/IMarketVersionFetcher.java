/*
 * Source of the latest published version; UpdateChecker treats a null result as a failed check.
 */
package com.fenvalix.common.version;

public interface IMarketVersionFetcher {

    public ApplicationVersionInfo getLatestMarketVersionString();

}
