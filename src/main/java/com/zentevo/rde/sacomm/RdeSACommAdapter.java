package com.zentevo.rde.sacomm;

import com.schneiderautomation.dt.DT;
import com.schneiderautomation.dt.FT;
import com.schneiderautomation.factorycast.CommBean;
import com.zentevo.rdelite.DeviceAdapter;
import com.zentevo.rdelite.RdeAbstract;

/**
 * Device adapter for the SA communication: rows are read and written through the CommBean, by
 * name when the row has one, else by address, with the row's type and format.
 */
public class RdeSACommAdapter extends DeviceAdapter {

    private CommBean m_comm = new CommBean();

    public RdeSACommAdapter(RdeAbstract rde) {
        super(rde);
    }

    public CommBean getComm() {
        return m_comm;
    }

    public void read(int row) {
        String var = getVariable(row);
        if (var.length() > 0) {
            try {
                String[] result = m_comm.read(var, getType(row), getFormat(row));
                m_rde.setViewCellValue(row, Rde.COLUMN_VALUE, result[0]);
                m_rde.setViewCellValue(row, Rde.COLUMN_STATUS, result[1]);
            }
            catch (Exception e) {
                m_rde.setViewCellValue(row, Rde.COLUMN_STATUS, e.toString());
            }
        }
    }

    public void write(Object row, String value) throws Exception {
        int rowIdx = (Integer) row;
        m_comm.write(getVariable(rowIdx), getType(rowIdx), getFormat(rowIdx), value);
    }

    /* The row is read with this format from now on */
    public void changeFormat(int row, short fmt) {
        m_rde.setModelCellValue(row, Rde.COLUMN_FORMAT, FT.fmtNames[fmt]);
    }

    private String getVariable(int row) {
        String name = m_rde.getModelCellValue(row, Rde.COLUMN_NAME);
        return name.length() > 0 ? name : m_rde.getModelCellValue(row, Rde.COLUMN_ADDRESS);
    }

    private short getType(int row) {
        return DT.toDT(m_rde.getModelCellValue(row, Rde.COLUMN_TYPE));
    }

    private short getFormat(int row) {
        return FT.toFT(m_rde.getModelCellValue(row, Rde.COLUMN_FORMAT));
    }
}
