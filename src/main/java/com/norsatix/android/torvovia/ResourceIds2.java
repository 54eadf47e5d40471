/*
 * Holds static resource ids as non-final ints, each named by its entry index; index 4 has no
 * field.
 */
package com.norsatix.android.torvovia;

/**
 * Resource ids, named by their entry index.
 */
public abstract class ResourceIds2 {

	public static int resource0 = 2131558400;
	public static int resource1 = 2131558401;


	public static int resource2 = 2131558402;
	public static int resource3 = 2131558403;


	public static int resource5 = 2131558405;
	public static int resource6 = 2131558406;


}
