/*
 * Keeps one resource id in a non-final static field, so it can be reassigned at run time.
 */
package app.scan;

public abstract class ButtonRes {
    static public int progressPanelWidthPercent = 2131296323;
}
