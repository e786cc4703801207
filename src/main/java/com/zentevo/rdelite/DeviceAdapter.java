package com.zentevo.rdelite;

/**
 * Reads and writes the rows of the table shown from a device.
 */
public abstract class DeviceAdapter {

    protected RdeAbstract m_rde;

    public DeviceAdapter(RdeAbstract rde) {
        m_rde = rde;
    }

    /* Updates the value and status cells of a row */
    public abstract void read(int row);

    public abstract void write(Object row, String value) throws Exception;
}
