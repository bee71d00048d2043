/*
 * Maps booleans to "1"/"0". Reading back, any string but "0" (even "false") and any nonzero int is
 * true, and a null string throws.
 */
package com.melmelor.services;

public class ServiceUtils {
    public static String booleanToString(boolean state){
        if (state)
            return "1";
        else
            return "0";
    }

    public static boolean stringToBoolean(String state){
        if (!state.equals("0"))
            return true;
        else
            return false;
    }

    public static boolean intToBoolean(int state){
        if (state != 0)
            return true;
        else
            return false;
    }
}
