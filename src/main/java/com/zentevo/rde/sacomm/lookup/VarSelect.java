/*
 * A dialog that lists symbol names from a NameSpace so the user can pick some. The caller builds
 * it, fills it with initSelection and then calls showMe. OK wraps the selected names in a
 * VarSelectEvent, passes them to the owner and then closes the dialog. Closing the window frame
 * closes it without a selection. Both ways go through close, which disposes the dialog and then
 * calls varSelectClosed, so the owner hears of the close after any selection.
 */
package com.zentevo.rde.sacomm.lookup;

import com.schneiderautomation.namespace.NameSpace;
import com.zentevo.rdelite.RdeAbstract;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

/**
 * Lookup dialog: lists the symbol names; OK hands the selected ones to the owner.
 */
public class VarSelect extends Dialog {

    private static final long serialVersionUID = 1L;

    private VarSelectOwner m_owner;
    private List m_list;

    public VarSelect(Frame frame, VarSelectOwner owner, boolean modal, boolean multipleMode,
                     Color color, String language) {
        super(frame, modal);
        ResourceBundle bundle = RdeAbstract.getBundle(language);
        setTitle(bundle.getString("lookup"));
        setBackground(color);
        m_owner = owner;
        // Fifteen rows are visible, and multipleMode decides whether several names can be selected
        // at once.
        m_list = new List(15, multipleMode);
        add(m_list, BorderLayout.CENTER);

        Button ok = new Button(bundle.getString("ok"));
        ok.addActionListener(e -> {
            m_owner.varSelectionPerformed(new VarSelectEvent(m_list.getSelectedItems()));
            close();
        });
        add(ok, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    public void initSelection(NameSpace nameSpace) {
        // Names are appended in the NameSpace's key order, so calling this twice lists each name
        // twice.
        for (String name : nameSpace.keySet()) {
            m_list.add(name);
        }
    }

    public void showMe() {
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    private void close() {
        dispose();
        m_owner.varSelectClosed();
    }
}
