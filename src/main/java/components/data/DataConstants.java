/*
 * Gives each data-component function its call index. The 21 indexes run 0 to 20 with no repeats.
 */
package components.data;

final public class DataConstants {
    public static final int FUNCTION_clone = 9;
    public static final int FUNCTION_getNumber = 17;
    public static final int FUNCTION_has = 15;
    public static final int FUNCTION_load = 19;
    public static final int FUNCTION_putNumber = 18;
    public static final int FUNCTION_remove = 14;
    public static final int FUNCTION_set = 10;
    public static final int FUNCTION_setBoolean = 12;
    public static final int FUNCTION_setComponent = 13;
    public static final int FUNCTION_setInt = 11;
    public static final int FUNCTION_setValue = 16;
    public static final int FUNCTION_store = 20;
    /**
     * These indexes carry no public modifier, so only code in components.data can read them.
     */
    static final int FUNCTION_fromString = 2;
    static final int FUNCTION_get = 3;
    static final int FUNCTION_getBoolean = 5;
    static final int FUNCTION_getComponent = 6;
    static final int FUNCTION_getInt = 4;
    static final int FUNCTION_getType = 0;
    static final int FUNCTION_query = 8;
    static final int FUNCTION_toString = 1;
    static final int FUNCTION_typeOf = 7;
}
