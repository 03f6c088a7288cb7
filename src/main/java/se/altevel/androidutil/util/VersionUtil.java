/*
 * Compares two dotted version strings by their first three numeric parts, major, then minor, then
 * micro, and ignores any further parts. Missing or unparsable parts count as 0.
 */
package se.altevel.androidutil.util;

import android.util.Log;

import java.util.StringTokenizer;

public class VersionUtil {
    private static String logTag = VersionUtil.class.getName();

    /** Checks if version1 > or < or = version2
     * format of version: <major-version>.<minor-version>.<micro-version>
     * @param version1 latest version
     * @param version2 older version
     * @return 1 if version1 < version2, 0 if equal and -1 if version1 > version2. Missing parts count as 0
     */
    public static int compareVersions(String version1, String version2) {
    	
    	int latestVersionMajor = 0;
    	int latestVersionMinor = 0;
    	int latestVersionMicro = 0;
		// On an exception, parts already parsed keep their values and the rest stay 0; for example
		// "1.2.x" becomes 1, 2, 0.
		try {
			StringTokenizer versionToks = new StringTokenizer(version1, ".");
			
			if(versionToks.hasMoreTokens()){
				latestVersionMajor = Integer.parseInt(versionToks.nextToken());
			}
			
			if(versionToks.hasMoreTokens()){
				latestVersionMinor = Integer.parseInt(versionToks.nextToken());
			}
			
			if(versionToks.hasMoreTokens()){
				latestVersionMicro = Integer.parseInt(versionToks.nextToken());
			}
		} catch(Exception e) {
			Log.e(logTag, "version1: " + version1 + ", " + e);
		}
		
    	int deviceVersionMajor = 0;
    	int deviceVersionMinor = 0;
    	int deviceVersionMicro = 0;
		try {
			StringTokenizer versionToks = new StringTokenizer(version2, ".");
			
			if(versionToks.hasMoreTokens()){
				deviceVersionMajor = Integer.parseInt(versionToks.nextToken());
			}

			if(versionToks.hasMoreTokens()){
				deviceVersionMinor = Integer.parseInt(versionToks.nextToken());
			}
			
			if(versionToks.hasMoreTokens()){
				deviceVersionMicro = Integer.parseInt(versionToks.nextToken());
			}
		} catch(Exception e) {
			Log.e(logTag, "version2: " + version2 + ", " + e);
		}
		
		
		// Note the inverted sign: for example compareVersions("2.0", "1.9.9") finds major 2 > 1
		// and returns -1, while "1.2" against "1.2.0" returns 0.
		int compareVersionsResult = 0;
		
		if (latestVersionMajor > deviceVersionMajor) { 
			compareVersionsResult = -1;
		} else if (latestVersionMajor < deviceVersionMajor) {
			compareVersionsResult = 1;

		} else if (latestVersionMinor > deviceVersionMinor) {
			compareVersionsResult = -1;
		} else if (latestVersionMinor < deviceVersionMinor) {
			compareVersionsResult = 1;

		} else if (latestVersionMicro > deviceVersionMicro) {
			compareVersionsResult = -1;
		} else if (latestVersionMicro < deviceVersionMicro) {
			compareVersionsResult = 1;

		}
    	
    	
    	
    	
    	return compareVersionsResult;
    }
	
}
