package com.zentevo.rde.sacomm.lookup;

/**
 * Told of the lookup dialog's selection and of its closing.
 */
public interface VarSelectOwner {

    void varSelectionPerformed(VarSelectEvent vse);

    void varSelectClosed();
}
