package com.norsatix.android.torvovia;

/**
 * Resource id constants. Each name is its value written in hexadecimal.
 */
public abstract class ResourceIdsB
{
  public static int res7f060051 = 2131099729;
  public static int res7f060062 = 2131099746;
  public static int res7f060063 = 2131099747;
  public static int res7f060064 = 2131099748;
  public static int res7f060335 = 2131100469;

  // Resources the code reads by name: each field holds the id of the resource of that name.
  public static int bannerIconPadding = R.dimen.bannerIconPadding;
  public static int bannerIconWidth = R.dimen.bannerIconWidth;
}
