/*
 * Holds a single non-final static int resource id that any code can reassign.
 */
package resources;

public abstract class ResourceIds {
    public static int resId = 2131231679;
}
