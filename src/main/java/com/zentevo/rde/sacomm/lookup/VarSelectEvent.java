package com.zentevo.rde.sacomm.lookup;

/**
 * The symbol names selected in the lookup dialog.
 */
public class VarSelectEvent {

    private String[] m_selection;

    public VarSelectEvent(String[] selection) {
        m_selection = selection;
    }

    public String[] getSelection() {
        return m_selection;
    }
}
