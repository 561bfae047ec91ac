/*
 * Gives each primitive type a small integer code and every reference type the shared OBJECT_CODE,
 * so array helpers can switch on an array's element type; it also maps each primitive class to its
 * wrapper class. Both lookup tables are filled once in the static initialiser and only read
 * afterwards.
 */
package com.ixbenia.util;

import java.util.HashMap;
import java.util.Map;

public class TypeCodes {


    /**
     * Codes 0 to 9 are distinct constants so they can serve as switch case labels; VOID_CODE never
     * comes back for an array, since Java has no void arrays.
     */
    public final static int BOOLEAN_CODE = 0;
    public final static int BYTE_CODE    = 1;
    public final static int CHAR_CODE    = 2;
    public final static int DOUBLE_CODE  = 3;
    public final static int FLOAT_CODE   = 4;
    public final static int INT_CODE     = 5;
    public final static int LONG_CODE    = 6;
    public final static int SHORT_CODE   = 7;
    public final static int VOID_CODE    = 8;
    public final static int OBJECT_CODE  = 9;

    private static Map codeByClass;
    private static Map wrapperByClass;

    static {
        codeByClass = new HashMap();
        codeByClass.put(boolean.class, new Integer (BOOLEAN_CODE));
        codeByClass.put(byte.class,    new Integer (BYTE_CODE));
        codeByClass.put(char.class,    new Integer (CHAR_CODE));
        codeByClass.put(double.class,  new Integer (DOUBLE_CODE));
        codeByClass.put(float.class,   new Integer (FLOAT_CODE));
        codeByClass.put(int.class,     new Integer (INT_CODE));
        codeByClass.put(long.class,    new Integer (LONG_CODE));
        codeByClass.put(short.class,   new Integer (SHORT_CODE));
        codeByClass.put(void.class,    new Integer (VOID_CODE));

        wrapperByClass = new HashMap();
        wrapperByClass.put(boolean.class, Boolean.class);
        wrapperByClass.put(byte.class,    Byte.class);
        wrapperByClass.put(char.class,    Character.class);
        wrapperByClass.put(double.class,  Double.class);
        wrapperByClass.put(float.class,   Float.class);
        wrapperByClass.put(int.class,     Integer.class);
        wrapperByClass.put(long.class,    Long.class);
        wrapperByClass.put(short.class,   Short.class);
        wrapperByClass.put(void.class,    Void.class);
    }


    /**
     * Function : componentTypeCode
     * Purpose  : Returns a code that identifies the component-type of an array
     * Algorithm: Classes are matched as either primitive types or objects.  For
     *            the primitive types we can return the code, for all objects we
     *            return the OBJECT_CODE
     */
    public static int componentTypeCode (Object array) {
        // For new int[3] the component type is int.class, giving INT_CODE (5); for String[] or
        // int[][] the component is a reference type absent from the map, giving OBJECT_CODE. A
        // non-array argument has a null component type, and HashMap.get(null) finds no entry, so
        // it also yields OBJECT_CODE.
        Object rc = codeByClass.get (array.getClass().getComponentType());
        if (rc == null) {
            return OBJECT_CODE;
        } else {
            return ((Integer)rc).intValue();
        }
    }



    public static Integer[] boxIntegers (int[] ints) {
        Integer[] bigInts = new Integer[ints.length];
        for (int i=0; i<bigInts.length; i++) {
            bigInts[i] = new Integer(ints[i]);
        }
        return bigInts;
    }




    public static Class wrapperClass (Class primitiveType) {
        // int.class maps to Integer.class; any class outside the table, such as String.class, is
        // returned unchanged.
        Class wrapperClass = (Class)wrapperByClass.get(primitiveType);
        if (wrapperClass == null) {
            return primitiveType;
        } else {
            return wrapperClass;
        }
    }
}
