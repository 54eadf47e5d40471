/*
 * Supplies a fixed API version string, identical on every call.
 */
package com.honeywell.misc;

public class APIVersion {
	static public String getVersion()
	{
		return "5.2.0.1841se";	
	}

}
