package app.res;

/**
 * Seventeen mutable static ints, whose values rise from string17 (2131427372) to string1
 * (2131427422).
 */
public abstract class StringIds {
    public static int string17 = 2131427372;
    public static int string16 = 2131427373;
    public static int string15 = 2131427374;
    public static int string14 = 2131427391;
    public static int string13 = 2131427392;
    public static int string12 = 2131427393;
    public static int string11 = 2131427395;
    public static int string10 = 2131427396;
    /**
     * Names below ten have no leading zero, so sorting field names as text puts string10 before
     * string9 and does not match value order.
     */
    public static int string9 = 2131427397;
    public static int string8 = 2131427407;
    public static int string7 = 2131427408;
    public static int string6 = 2131427410;
    public static int string5 = 2131427412;
    public static int string4 = 2131427415;
    public static int string3 = 2131427416;
    public static int string2 = 2131427421;
    public static int string1 = 2131427422;
}
