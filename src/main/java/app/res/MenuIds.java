/*
 * Fourteen mutable static ints in an abstract class with no methods. The values rise as the suffix
 * falls, from menu14 (2131755327) to menu01 (2131756271).
 */
package app.res;

public abstract class MenuIds {
    /**
     * Not final, so it is read at run time rather than inlined, and it cannot serve as a switch
     * case label.
     */
    public static int menu14 = 2131755327;
    public static int menu13 = 2131755941;
    public static int menu12 = 2131755948;
    public static int menu11 = 2131755949;
    public static int menu10 = 2131756063;
    public static int menu09 = 2131756116;
    public static int menu08 = 2131756163;
    public static int menu07 = 2131756171;
    public static int menu06 = 2131756185;
    public static int menu05 = 2131756203;
    public static int menu04 = 2131756204;
    public static int menu03 = 2131756228;
    public static int menu02 = 2131756263;
    public static int menu01 = 2131756271;
}
