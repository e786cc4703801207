package com.schneiderautomation.factorycast.comm;

/**
 * Replacement for the comm library's PLC address utilities.
 */
public interface UtilInterface {

    short[] getDataTypesFromAddress(String address);

    String[] getAddressSeries(String address, short fmt, int length);

    String normalizeAddress(String address);
}
