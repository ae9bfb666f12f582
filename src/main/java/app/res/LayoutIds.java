/*
 * One mutable static int, layout1, that any code can read or overwrite.
 */
package app.res;

public abstract class LayoutIds {
    public static int layout1 = 2131296309;
}
