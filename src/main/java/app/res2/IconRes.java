/*
 * Holds three mutable static drawable resource IDs, one for each icon size.
 */
package app.res2;

public abstract class IconRes {
    public static int iconSmall = app.nexa.display.play.R.drawable.ic_status_connected;
    public static int iconMedium = app.nexa.display.play.R.drawable.ic_status_connected2;
    public static int iconLarge = 2131231256;
}
