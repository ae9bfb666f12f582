/*
 * Holds fifty-two int fields for other code to read by name, with no methods. Being abstract, it
 * can only be instantiated through a subclass.
 */
package app.res;

public abstract class ColorIds {
    /**
     * Static but not final: callers read the current value on each access, any code can overwrite
     * it, and a switch cannot use it as a case label.
     */
    public static int color52 = 2131100452;
    public static int color51 = 2131100453;
    public static int color50 = 2131100454;
    public static int color49 = 2131100455;
    public static int color48 = 2131100456;
    public static int color47 = 2131100461;
    public static int color46 = 2131100462;
    public static int color45 = 2131100509;
    public static int color44 = 2131100510;
    public static int color43 = 2131100512;
    public static int color42 = 2131100516;
    public static int color41 = 2131100517;
    public static int color40 = 2131100518;
    public static int color39 = 2131100530;
    public static int color38 = 2131100531;
    public static int color37 = 2131100532;
    public static int color36 = 2131100533;
    public static int color35 = 2131100534;
    public static int color34 = 2131100557;
    public static int color33 = 2131100586;
    public static int color32 = 2131100620;
    public static int color31 = 2131100633;
    public static int color30 = 2131100646;
    public static int color29 = 2131100647;
    public static int color28 = 2131100648;
    public static int color27 = 2131100649;
    /**
     * Ordered by value, the fields run color26 down to color01 (2131099763 to 2131100451) and then
     * color52 down to color27 (2131100452 to 2131100649). color01 and color52 differ by one, and
     * every value is distinct, so each value maps back to exactly one field name.
     */
    public static int color26 = 2131099763;
    public static int color25 = 2131099773;
    public static int color24 = 2131099788;
    public static int color23 = 2131099789;
    public static int color22 = 2131099795;
    public static int color21 = 2131099828;
    public static int color20 = 2131099829;
    public static int color19 = 2131099832;
    public static int color18 = 2131099833;
    public static int color17 = 2131099834;
    public static int color16 = 2131099894;
    public static int color15 = 2131099896;
    public static int color14 = 2131099898;
    public static int color13 = 2131099899;
    public static int color12 = 2131100105;
    public static int color11 = 2131100287;
    public static int color10 = 2131100431;
    public static int color09 = 2131100432;
    public static int color08 = 2131100433;
    public static int color07 = 2131100439;
    public static int color06 = 2131100442;
    public static int color05 = 2131100447;
    public static int color04 = 2131100448;
    public static int color03 = 2131100449;
    public static int color02 = 2131100450;
    public static int color01 = 2131100451;
}
