package com.schneiderautomation.dt;

import java.util.Arrays;

/**
 * Replacement for the comm library's data types: names by type code, and the number of 16-bit
 * registers a type takes.
 */
public class DT {

    public static final String[] typeNames = {"", "BOOL", "INT", "UINT", "DINT", "UDINT", "SINT",
            "USINT", "REAL", "STRING", "TIME", "", "", "", "DATE", "TOD", "DT", "", "", "", "",
            "BYTE", "WORD", "DWORD", "", "EBOOL"};

    public static short toDT(String name) {
        return (short) Math.max(0, Arrays.asList(typeNames).indexOf(name));
    }

    public static int getNumRefs(short dt) {
        switch (dt) {
            case 4: case 5: case 8: case 10: case 14: case 15: case 23:
                return 2;
            case 16:
                return 4;
            default:
                return 1;
        }
    }
}
