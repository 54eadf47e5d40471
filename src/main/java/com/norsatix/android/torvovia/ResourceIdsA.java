/*
 * Static int fields holding resource ids. The first group carries fixed literal values, and the
 * second copies ids from the generated R.color class so those ids follow the build's resources.
 */
package com.norsatix.android.torvovia;

public abstract class ResourceIdsA
{
  /**
   * These literal values stay fixed when R is regenerated, unlike the named fields below.
   */
  public static int res7f050019 = 2131034137;
  public static int res7f05001e = 2131034142;
  public static int res7f050022 = 2131034146;
  public static int res7f050033 = 2131034163;
  public static int res7f050345 = 2131034949;
  public static int res7f05034a = 2131034954;
  public static int res7f05034b = 2131034955;
  public static int res7f05034e = 2131034958;
  public static int res7f05034f = 2131034959;
  public static int res7f050350 = 2131034960;
  public static int res7f050351 = 2131034961;
  public static int res7f050368 = 2131034984;

  // Resources the code reads by name: each field holds the id of the resource of that name.
  public static int freshLocation = R.color.freshLocation;
  public static int noLocation = R.color.noLocation;
  public static int staleLocation = R.color.staleLocation;
  public static int statusBackground = R.color.statusBackground;
  public static int statusText = R.color.statusText;
}
