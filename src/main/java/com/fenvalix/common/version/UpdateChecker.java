/*
 * Compares the installed version code with the one the fetcher reports, and answers true, false,
 * or null when no answer is possible.
 */
package com.fenvalix.common.version;

import android.content.Context;

public class UpdateChecker {

    private final IMarketVersionFetcher fetcher;
    private final Context context;

	public UpdateChecker(Context context, IMarketVersionFetcher fetcher) {
        if (context == null) throw new IllegalArgumentException();
        if (fetcher == null) throw new IllegalArgumentException();
        this.context = context;
        this.fetcher = fetcher;
	}

	public Boolean isNewVersionAvailable() {
	    ApplicationVersionExtractor extractor = new ApplicationVersionExtractor();
	    ApplicationVersionInfo currentVersion = extractor.getCurrentVersion(context);
		ApplicationVersionInfo latestVersion = fetcher.getLatestMarketVersionString();
		// Null comes back when the fetcher returns null or a version code of 0. Otherwise,
		// installed 12 against latest 13 gives true, and 13 against 13 gives false.
		if (latestVersion != null) {
		    if (latestVersion.getVersionCode() != 0) {
    			return currentVersion.getVersionCode() < latestVersion.getVersionCode();
		    }
		}
		return null;
	}
}
