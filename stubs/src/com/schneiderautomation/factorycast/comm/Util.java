package com.schneiderautomation.factorycast.comm;

import java.util.regex.Pattern;

/**
 * Replacement for the comm library's PLC address utilities: %M, %MW, %MD, %MF, %KW, %KD, %S,
 * %SW, %SD followed by a number. Word, double word and float addresses share one register area.
 */
public class Util implements UtilInterface {

    private static final Pattern ADDRESS = Pattern.compile("%(M[WDF]?|K[WD]|S[WD]?)\\d+");

    public String normalizeAddress(String address) {
        String upper = address.trim().toUpperCase();
        return ADDRESS.matcher(upper).matches() ? upper : null;
    }

    public short[] getDataTypesFromAddress(String address) {
        String normalized = normalizeAddress(address);
        if (normalized == null) {
            return new short[0];
        }
        switch (normalized.charAt(prefix(normalized).length() - 1)) {
            case 'M':
                return new short[]{25};
            case 'S':
                return new short[]{1};
            case 'W':
                return new short[]{2, 3, 22};
            case 'F':
                return new short[]{8};
            default:
                return new short[]{4, 5, 23, 10};
        }
    }

    public String[] getAddressSeries(String address, short fmt, int length) {
        String prefix = prefix(address);
        int step = prefix.matches(".*[DF]") ? 2 : 1;
        String[] series = new String[length];
        for (int i = 0; i < length; i++) {
            series[i] = prefix + (number(address) + i * step);
        }
        return series;
    }

    /* True when the registers of two addresses overlap */
    public static boolean overlap(String a, int refsA, String b, int refsB) {
        return area(a).equals(area(b)) && number(a) < number(b) + refsB &&
               number(b) < number(a) + refsA;
    }

    private static String prefix(String address) {
        return address.toUpperCase().replaceAll("\\d", "");
    }

    /* "%M" for the register area, "%MX" for the bits */
    private static String area(String address) {
        String prefix = prefix(address);
        return prefix.length() > 2 ? prefix.substring(0, 2) : prefix + "X";
    }

    private static int number(String address) {
        return Integer.parseInt(address.replaceAll("\\D", ""));
    }
}
