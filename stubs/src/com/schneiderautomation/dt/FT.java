package com.schneiderautomation.dt;

import java.util.Arrays;

/**
 * Replacement for the comm library's value formats: names by format code.
 */
public class FT {

    public static final String[] fmtNames = {"", "BOOL", "DEC", "HEX", "BIN", "REAL", "ASCII",
            "TIME", "DATE"};

    public static short toFT(String name) {
        return (short) Math.max(0, Arrays.asList(fmtNames).indexOf(name));
    }
}
