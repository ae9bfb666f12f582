/*
 * Three mutable static ints, rising from theme3 (2131689499) to theme1 (2131689501).
 */
package app.res.compat;

public abstract class ThemeIds {
    public static int theme3 = 2131689499;
    public static int theme2 = 2131689500;
    public static int theme1 = 2131689501;
}
