/*
 * Holds public static int values and two int arrays of numeric ids, with no methods or logic. None
 * of the fields is final, so any code in the program can read or reassign them at runtime.
 */
package com.norsatix.android.torvovia;

public abstract class ResourceIds5 {
    public static int codeSix = 6;
    public static int codeSeven = 7;
    public static int codeEight = 8;
    public static int codeNine = 9;
    public static int codeTen = 10;
    public static int codeEleven = 11;
    public static int codeEighteen = 18;
    public static int[] attrIds = {16842982, 16843087, 16843088, 2130903555, 2130903556, 2130903592, 2130903958, 2130903959, 2130903960, 2130903961, 2130903962, 2130903963, 2130903964, 2130903965, 2130903966, 2130904034, 2130904039, 2130904043, 2130904315, 2130904316, 2130904317, 2130904318};
    public static int[] extraAttrIds = {2130903192, 2130903197, 2130903644, 2130904102, 2130904242};
}
