/*
 * Holds thirty-nine mutable static int fields with no methods. Being abstract, the class can only
 * be instantiated through a subclass.
 */
package app.res;

public abstract class IdIds {
    /**
     * Fields id39 down to id27 rise from 2131231036 to 2131231219. These values all lie above
     * those of id26 down to id01 (2131230837 to 2131231034), so every value is distinct.
     */
    public static int id39 = 2131231036;
    public static int id38 = 2131231040;
    public static int id37 = 2131231145;
    public static int id36 = 2131231156;
    public static int id35 = 2131231157;
    public static int id34 = 2131231211;
    public static int id33 = 2131231212;
    public static int id32 = 2131231214;
    public static int id31 = 2131231215;
    public static int id30 = 2131231216;
    public static int id29 = 2131231217;
    public static int id28 = 2131231218;
    public static int id27 = 2131231219;
    /**
     * Several neighbours differ by one, for example id05 2131231022, id04 2131231023 and id03
     * 2131231024. Code comparing these ids must use exact equality, not ranges.
     */
    public static int id26 = 2131230837;
    public static int id25 = 2131230849;
    public static int id24 = 2131230857;
    public static int id23 = 2131230881;
    public static int id22 = 2131230882;
    public static int id21 = 2131230936;
    public static int id20 = 2131230989;
    public static int id19 = 2131230990;
    public static int id18 = 2131230991;
    public static int id17 = 2131230994;
    public static int id16 = 2131230996;
    public static int id15 = 2131230997;
    public static int id14 = 2131230999;
    public static int id13 = 2131231006;
    public static int id12 = 2131231013;
    public static int id11 = 2131231015;
    public static int id10 = 2131231016;
    public static int id09 = 2131231017;
    public static int id08 = 2131231018;
    public static int id07 = 2131231020;
    public static int id06 = 2131231021;
    public static int id05 = 2131231022;
    public static int id04 = 2131231023;
    public static int id03 = 2131231024;
    public static int id02 = 2131231027;
    public static int id01 = 2131231034;
}
