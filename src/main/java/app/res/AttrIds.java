/*
 * Holds thirty-four int fields for other code to read by name. The class has no methods, and
 * because it is abstract it can only be instantiated through a subclass.
 */
package app.res;

public abstract class AttrIds {
    /**
     * These fields are static but not final, so they are not compile-time constants. A switch
     * cannot use them as case labels, and any code may reassign one, which every later reader then
     * sees.
     */
    public static int attr34 = 2130903971;
    public static int attr33 = 2130903991;
    public static int attr32 = 2130904009;
    public static int attr31 = 2130904127;
    public static int attr30 = 2130904138;
    public static int attr29 = 2130904176;
    public static int attr28 = 2130904354;
    public static int attr27 = 2130904487;
    /**
     * Values do not follow the names. attr26 down to attr01 rise from 2130903176 to 2130903969,
     * and attr34 down to attr27 go on from 2130903971 to 2130904487, so no two fields share a
     * value.
     */
    public static int attr26 = 2130903176;
    public static int attr25 = 2130903262;
    public static int attr24 = 2130903328;
    public static int attr23 = 2130903344;
    public static int attr22 = 2130903350;
    public static int attr21 = 2130903417;
    public static int attr20 = 2130903505;
    public static int attr19 = 2130903506;
    public static int attr18 = 2130903507;
    public static int attr17 = 2130903710;
    public static int attr16 = 2130903872;
    public static int attr15 = 2130903873;
    public static int attr14 = 2130903887;
    public static int attr13 = 2130903895;
    public static int attr12 = 2130903898;
    public static int attr11 = 2130903908;
    public static int attr10 = 2130903915;
    public static int attr09 = 2130903939;
    public static int attr08 = 2130903953;
    public static int attr07 = 2130903957;
    public static int attr06 = 2130903959;
    public static int attr05 = 2130903961;
    public static int attr04 = 2130903962;
    public static int attr03 = 2130903963;
    public static int attr02 = 2130903968;
    public static int attr01 = 2130903969;
}
