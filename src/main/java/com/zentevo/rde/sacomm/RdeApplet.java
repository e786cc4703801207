/*
 * Builds an Rde editor in init and places it in the centre of a BorderLayout so it fills the
 * applet. destroy passes on to that editor, so it needs init to have run first.
 */
package com.zentevo.rde.sacomm;

import java.applet.Applet;
import java.awt.BorderLayout;

/**
 * The class a browser loads in applet mode.
 */
public class RdeApplet extends Applet {

    private static final long serialVersionUID = 1L;

    private Rde m_rde;

    public void init() {
        setLayout(new BorderLayout());
        m_rde = new Rde(this);
        add(m_rde, BorderLayout.CENTER);
    }

    public void destroy() {
        m_rde.destroy();
    }
}
