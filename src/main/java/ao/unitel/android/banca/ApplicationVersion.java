/*
 * Holds version constants and derives a user agent from the package name, "-dev" when not in
 * production, version name and code, then the Android release and build fingerprint.
 */
package ao.unitel.android.banca;

import android.os.Build;

public class ApplicationVersion
{
	public static String VERSION_NAME = "1.0";
	
	public static int VERSION_CODE = 1;
	
	public static String VERSION_TIMESTAMP = "Wed, 24-July-2013 19:29:08 WET"; 

	public static boolean PRODUCTION_MODE = true;
	
	public static String USER_AGENT = 
		  ApplicationVersion.class.getPackage().getName() + ((!ApplicationVersion.PRODUCTION_MODE) ? "-dev" : "") + "_" + ApplicationVersion.VERSION_NAME + "_" + VERSION_CODE 
		+ "/" + Build.VERSION.RELEASE + "/" + Build.FINGERPRINT;
}
