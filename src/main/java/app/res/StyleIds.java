package app.res;

/**
 * Twenty-two mutable static ints in an abstract class with no methods. The values rise from
 * style22 (2131689508) to style01 (2131689689), and every value is distinct.
 */
public abstract class StyleIds {
    public static int style22 = 2131689508;
    public static int style21 = 2131689517;
    public static int style20 = 2131689518;
    public static int style19 = 2131689519;
    public static int style18 = 2131689520;
    public static int style17 = 2131689551;
    public static int style16 = 2131689562;
    public static int style15 = 2131689624;
    public static int style14 = 2131689637;
    public static int style13 = 2131689638;
    public static int style12 = 2131689643;
    public static int style11 = 2131689644;
    public static int style10 = 2131689652;
    /**
     * Names from style09 down carry a leading zero, so sorting names as text matches sorting them
     * by number.
     */
    public static int style09 = 2131689659;
    public static int style08 = 2131689660;
    public static int style07 = 2131689661;
    public static int style06 = 2131689662;
    public static int style05 = 2131689663;
    public static int style04 = 2131689664;
    public static int style03 = 2131689665;
    public static int style02 = 2131689679;
    public static int style01 = 2131689689;
}
