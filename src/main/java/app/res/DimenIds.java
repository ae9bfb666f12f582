/*
 * Six mutable static ints, whose values rise from dimen6 (2131034194) to dimen1 (2131035038).
 */
package app.res;

public abstract class DimenIds {
    public static int dimen6 = 2131034194;
    public static int dimen5 = 2131034982;
    public static int dimen4 = 2131035007;
    public static int dimen3 = 2131035034;
    public static int dimen2 = 2131035035;
    public static int dimen1 = 2131035038;
}
