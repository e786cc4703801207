package com.schneiderautomation.vars;

import com.schneiderautomation.dt.DT;

/**
 * Replacement for the comm library's symbol: one line of the module's symbols,
 * name;address;type;length;readOnly;comment.
 */
public class VarInfo {

    private String[] m_fields;

    public VarInfo(String[] fields) {
        m_fields = fields;
    }

    /* 1: bound to an address, 0: unlocated */
    public int getSymbolType() {
        return m_fields[1].length() > 0 ? 1 : 0;
    }

    public String getAddress() {
        return m_fields[1];
    }

    public short getDataType() {
        return DT.toDT(m_fields[2]);
    }

    public short getMaxStrLen() {
        return Short.parseShort(m_fields[3]);
    }

    public boolean isReadOnly() {
        return Boolean.parseBoolean(m_fields[4]);
    }

    public String getComment() {
        return m_fields[5];
    }
}
