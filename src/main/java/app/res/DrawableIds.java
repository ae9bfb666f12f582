/*
 * Six mutable static ints, whose values rise from drawable6 (2131165320) to drawable1
 * (2131165419).
 */
package app.res;

public abstract class DrawableIds {
    public static int drawable6 = 2131165320;
    public static int drawable5 = 2131165373;
    public static int drawable4 = 2131165375;
    public static int drawable3 = 2131165394;
    public static int drawable2 = 2131165397;
    public static int drawable1 = 2131165419;
}
