package com.schneiderautomation.namespace;

import com.schneiderautomation.dt.DT;
import com.schneiderautomation.factorycast.comm.Util;
import com.schneiderautomation.vars.VarInfo;

import java.util.TreeMap;

/**
 * Replacement for the comm library's symbol table: the module's symbols by name.
 */
public class NameSpace extends TreeMap<String, VarInfo> {

    private static final long serialVersionUID = 1L;

    /* True when a read-only symbol overlaps the numRefs registers from address */
    public boolean isReadOnly(String address, int numRefs) {
        for (VarInfo info : values()) {
            if (info.isReadOnly() && info.getSymbolType() == 1 &&
                    Util.overlap(info.getAddress(), DT.getNumRefs(info.getDataType()), address, numRefs)) {
                return true;
            }
        }
        return false;
    }
}
