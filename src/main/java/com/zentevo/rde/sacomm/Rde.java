/*
 * Drives a table-based variable editor against a controller reached through a CommBean. The base
 * class builds the table and the edit panel; this subclass fills the edit widgets, writes them
 * back into the row model, and resolves symbol names to address, type and comment through the
 * comm's variable lookup. init must run before anything that touches m_comm, because it takes the
 * bean from the device adapter and then connects; connect also creates the SACommUtil used for
 * address checks. Writes go through doApply, which shows a password dialog until xulCheckPassword
 * succeeds. A reload marker in a status cell, or a direct execReload call, starts a background
 * thread that disconnects, fetches the controller's getReload page, reconnects and redraws the
 * selection, with a static flag allowing one reload at a time.
 */
package com.zentevo.rde.sacomm;

import com.schneiderautomation.dt.DT;
import com.schneiderautomation.dt.FT;
import com.schneiderautomation.factorycast.CommBean;
import com.schneiderautomation.factorycast.comm.UtilInterface;
import com.schneiderautomation.misc.GlobalConfig;
import com.schneiderautomation.namespace.NameSpace;
import com.schneiderautomation.vars.VarInfo;
import com.zentevo.rde.sacomm.lookup.VarSelect;
import com.zentevo.rde.sacomm.lookup.VarSelectEvent;
import com.zentevo.rde.sacomm.lookup.VarSelectOwner;
import com.zentevo.rdelite.RdeAbstract;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import thinlet.FrameLauncher;

/**
 * Implements VarSelectOwner so the lookup dialog opened by xulExecLookup can hand chosen names
 * back through varSelectionPerformed and report its closing through varSelectClosed.
 */
public class Rde extends RdeAbstract implements VarSelectOwner {

    private static final long serialVersionUID = 1L;

    /* Columns in the table */
    public static final int COLUMN_NAME = 0;
    public static final int COLUMN_ADDRESS = 1;
    public static final int COLUMN_TYPE = 2;
    public static final int COLUMN_VALUE = 3;
    public static final int COLUMN_FORMAT = 4;
    public static final int COLUMN_READONLY = 5;
    public static final int COLUMN_LENGTH = 6;
    public static final int COLUMN_TOOLTIP = 7;
    public static final int COLUMN_STATUS = 8;
    /**
     * Equal to COLUMN_STATUS, the highest of the indices above.
     */
    public static final int COLUMN_LAST = COLUMN_STATUS;
    /**
     * Static, so the guard is shared by every Rde instance in the JVM; execReload sets it under
     * the instance lock and doReload clears it once the fetch ends.
     */
    private static volatile boolean m_reloadRunning = false;

    /**
     * Becomes true after a successful password check and is never reset in this class, so later
     * writes skip the dialog.
     */
    private boolean m_writePasswordOK = false;
    /**
     * Returned to the base class through getFtpLogin, with the two fields below.
     */
    private String m_ftpLogin = "sysdiag";
    private String m_ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
    /**
     * Copied from GlobalConfig in the applet constructor; stays empty in application mode.
     */
    private String m_ftpRoot = "";
    /**
     * True only when the GET_RELOAD applet parameter is "true" in any letter case; connect may
     * turn it off, and it gates both marker-driven reloads and the reload button's enabled state.
     */
    private boolean m_getReload = false;

    private CommBean m_comm;
    /**
     * Created anew on each successful connect and null until then, which setTypesFromAddress
     * checks for.
     */
    private SACommUtil m_commUtil;

    /**
     * True while the variable selection dialog is open; refreshEditPanel uses it to lock the edit
     * controls.
     */
    private boolean m_isLookupActive = false;

    /**
     * Set by the COLUMN_NAME case of getCellNodeValue; the address, type and tooltip cases use
     * whatever the last name read left here, and the status case clears it.
     */
    private VarInfo m_tmpVarInfo = null;

    private void version() {
        System.out.println("RDE FactoryCast V4.5.0.0");
    }

    /**
     * Applet constructor: reads FTP_ROOT through GlobalConfig and GET_RELOAD from the applet
     * parameters; a missing GET_RELOAD leaves reload off.
     */
    public Rde(Applet applet) {
        super(applet);

        version();

        GlobalConfig.setApplet(applet);
        GlobalConfig.setFtpRoot(applet.getParameter("FTP_ROOT"));
        // Read back from GlobalConfig rather than from the raw parameter, so getFtpRoot returns
        // whatever GlobalConfig stored.
        m_ftpRoot = GlobalConfig.getFtpRoot();

        String getReload = applet.getParameter("GET_RELOAD");
        if (getReload != null) {
            m_getReload = getReload.equalsIgnoreCase("true");
        }
    }

    /**
     * Application-mode constructor used by main; leaves the FTP root empty and reload disabled.
     */
    public Rde(String language) {
        super(language);

        version();
    }

    /**
     * Closes the controller connection and clears the applet held by GlobalConfig before the base
     * teardown, whose result is returned.
     */
    public boolean destroy() {
        disconnect();
        
        GlobalConfig.setApplet(null);
        return super.destroy();
    }

    public void setLanguage(String language) {
        GlobalConfig.setLanguage(language);
        // Hands the base class the value GlobalConfig returns, so both agree on the language in
        // use.
        super.setLanguage(GlobalConfig.getLanguage());
    }

    public void setViewCellValue(int rowIdx, int colIdx, String cellString) {
        // Check status to see if reload should be performed
        if (colIdx == COLUMN_STATUS && cellString != null) {
            // A status text such as "OK::::RELOAD" is shown as "OK"; the marker is stripped
            // whether or not reload is enabled, and only with m_getReload does it start a reload.
            int idx = cellString.indexOf("::::RELOAD");
            if (idx != -1) {
                cellString = cellString.substring(0, idx);
                if (m_getReload) {
                    // execReload sets the flag under its lock, so neither later marker cells nor
                    // the button start a second reload. doReload clears it after the fetch.
                    execReload();
                }
            }
        }

        super.setViewCellValue(rowIdx, colIdx, cellString);

        // refresh in realtime on EDIT node
        if (isEditPanelVisible() && isAnimate() && (colIdx == COLUMN_VALUE) &&
                (rowIdx == getSelectedIndex(tableView)) &&
                (getFocus() != getEditNode(COLUMN_VALUE))) {
            // Mirrors a new value into the edit field only for the selected row, with animation on
            // and the edit field unfocused, so live updates do not overwrite text being typed.
            setEditValue(getModelRowNode(rowIdx), COLUMN_VALUE, cellString);
        }
    }

    /**
     * Localhost maps to an empty prefix, any other host to /wwwroot; getDefaultRootRdt below
     * splits the same way.
     */
    public String getHttpRoot(String host) {
        return host.equals("localhost") ? "" : "/wwwroot";
    }

    protected String getDefaultRootRdt(String host) {
        return host.equals("localhost") ? "" : "/rdt";
    }

    protected boolean convert(String nodeId, int column) {
        // Nothing to do for SA communication
        return false;
    }

    /**
     * Reconnects after the base class takes the new TCP address, so the comm bean and SACommUtil
     * follow the change.
     */
    public void execTcpAddress(Object ignored) {
        super.execTcpAddress(ignored);

        connect();
    }

    public void init() {
        // Names RdeSACommAdapter as the adapter class; the cast on deviceAdapter below needs the
        // adapter to be of that class.
        setDefaultTableParam("Empty", "FactoryCast", "200", "com.zentevo.rde.sacomm.RdeSACommAdapter");
        super.init();

        m_comm = ((RdeSACommAdapter) deviceAdapter).getComm();
        connect();

        Object reloadButton = find("reload");
        // Enabled according to m_getReload after connect has had its chance to clear it.
        thinletEnable(reloadButton, m_getReload);

        message("$STOPPED$");
    }

    private void connect() {
        try {
            m_comm.connect(getTcpAddress(), true);
            // Rebuilt on each connect so it holds the utility of the server just reached.
            m_commUtil = new SACommUtil(m_comm);

            // If data dictionary is disabled, don't allow reload
            if (m_getReload) {
                // Once false, m_getReload is never set true again, so a later reconnect cannot
                // re-enable reload.
                m_getReload = m_comm.getServer().isDataDictionaryEnabled();
            }
        }
        catch (Exception e) {
            // Any failure, including a null m_comm, ends here with a dialog; m_commUtil then keeps
            // its previous value or stays null.
            messageDialog("$ERR_NO_CONNECTION$");
        }
    }

    private void disconnect() {
        try {
            // Errors are only printed, so teardown and reload go on.
            m_comm.disconnect();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same path for every host.
     */
    protected String getPasswordFile(String host) {
        return "/rdt/password.rde";
    }

    protected int getMaxLine() {
        return 32;
    }

    protected String getFtpLogin() {
        return m_ftpLogin;
    }

    protected String getFtpPassword() {
        return m_ftpPassword;
    }

    protected String getFtpRoot() {
        return m_ftpRoot;
    }

    /**
     * Accepts every string as already formatted.
     */
    public String getGoodFormat(int column, String cellString) throws Exception {
        return cellString;
    }

    public String getDefaultUnitId() {
        return null;
    }

    protected void setEditValue(Object rowNode, int column, String text) {
        Object editNode = getEditNode(column);
        // Combo columns select the matching choice, or the first when none matches; the checkbox
        // is ticked only for the exact text "true"; columns not listed, such as length, are
        // ignored.
        switch (column) {
            case COLUMN_FORMAT:
            case COLUMN_TYPE:
                setComboChoice(editNode, text);
                break;
            case COLUMN_READONLY:
                setBoolean(editNode, "selected", text.equals("true"));
                break;
            case COLUMN_ADDRESS:
            case COLUMN_NAME:
            case COLUMN_VALUE:
                setString(editNode, "text", text);
                break;
        }
    }

    /**
     * Fills the edit panel from row selectedIndex; name and address go first because isSymbolEdit
     * and getEditValue(COLUMN_ADDRESS) read them back to build the type list and read-only state.
     */
    protected void rowToEdit(int selectedIndex) {
        int colIdx = COLUMN_NAME;
        String nameValue = getModelCellValue(selectedIndex, colIdx);
        setString(getEditNode(colIdx), "text", nameValue);

        colIdx = COLUMN_ADDRESS;
        String addressValue = getModelCellValue(selectedIndex, colIdx);
        setString(getEditNode(colIdx), "text", addressValue);

        colIdx = COLUMN_TYPE;
        String type = getModelCellValue(selectedIndex, colIdx);
        if (isSymbolEdit()) {
            // A symbol row gets only its own type as choice; an address row gets every type its
            // address allows.
            setComboList(getEditNode(colIdx), new String[]{type});
        }
        else {
            setTypesFromAddress(getEditValue(COLUMN_ADDRESS));
        }
        setComboChoice(getEditNode(colIdx), type);

        colIdx = COLUMN_FORMAT;
        // The format list depends on the type just chosen, so it is rebuilt before the format
        // choice is set.
        setFormatsFromTypes(type);
        setComboChoice(getEditNode(colIdx), getModelCellValue(selectedIndex, colIdx));

        colIdx = COLUMN_READONLY;

        boolean readOnly;
        if (isSymbolEdit()) {
            // Read-only is recomputed from the lookup or the address rather than taken from the
            // model's read-only cell.
            readOnly = isSymbolReadOnly(nameValue);
        }
        else {
            readOnly = isAddressReadOnly(addressValue);
        }
        setBoolean(getEditNode(colIdx), "selected", readOnly);

        colIdx = COLUMN_VALUE;
        // Value is taken from the view cell, not from the model like the fields above.
        setString(getEditNode(colIdx), "text", getViewCellValue(selectedIndex, colIdx));

        // Enables or disables controls for the current mode now that the name field is set.
        refreshEditPanel();
    }

    /**
     * Copies the edit panel into model and view of row selectedIndex; the value is not copied, and
     * read-only is always stored as "false".
     */
    protected void rowToWrite(int selectedIndex) {
        int colIdx = COLUMN_NAME;
        setModelViewValue(selectedIndex, colIdx, getString(getEditNode(colIdx), "text"));

        colIdx = COLUMN_ADDRESS;
        // Addresses are stored upper-cased, e.g. "%mw10" becomes "%MW10".
        setModelViewValue(selectedIndex, colIdx, getString(getEditNode(colIdx), "text").toUpperCase());

        colIdx = COLUMN_TYPE;
        setModelViewValue(selectedIndex, colIdx, getString(getEditNode(colIdx), "text"));

        colIdx = COLUMN_LENGTH;
        setModelViewValue(selectedIndex, colIdx, getString(getEditNode(colIdx), "text"));

        colIdx = COLUMN_FORMAT;
        setModelViewValue(selectedIndex, colIdx, getString(getEditNode(colIdx), "text"));

        colIdx = COLUMN_READONLY;
        setModelViewValue(selectedIndex, colIdx, "false");   // Cannot be selected
    }

    /**
     * Writes the model tag named after the column's type, then the view cell. An empty string
     * never creates a missing tag, so it then changes neither model nor view; a non-empty one
     * creates the tag first.
     */
    private void setModelViewValue(int rowIdx, int colIdx, String cellString) {
        String columnName = getColumnType(colIdx);

        Object rowNode = getModelRowNode(rowIdx);
        Object modelNode = getDOMNode(rowNode, columnName, 0);

        // Create node if required
        if (modelNode == null && !cellString.equals("")) {
            modelNode = createTag(rowNode, columnName, 0);
        }

        if (modelNode != null) {
            setDOMText(modelNode, cellString);
            // Goes through this class's setViewCellValue, so a status value carrying the reload
            // marker is handled here too.
            setViewCellValue(rowIdx, colIdx, cellString);
        }
    }

    /**
     * Returns a cell's model text, with a missing tag or null text as ""; for rows whose name is
     * found in the lookup, address, type and tooltip are replaced by lookup data, which is also
     * stored back into the model.
     */
    protected String getCellNodeValue(int rowIdx, int colIdx) {
        Object modelNode = getModelCellNode(rowIdx, colIdx);
        String cellString = modelNode == null ? "" : getDOMText(modelNode);

        if (cellString == null) {
            cellString = "";
        }

        switch (colIdx) {
            case COLUMN_NAME:
                // Search in the lookup table
                if (cellString.length() > 0) {
                    try {
                        // Lookup errors are swallowed; then, as with an empty name, m_tmpVarInfo
                        // keeps what it held, which is null after a status read.
                        m_tmpVarInfo = m_comm.getVarLookup().get(cellString);
                    }
                    catch (Exception e) {
                    }
                }
                break;
            case COLUMN_ADDRESS:
                if (m_tmpVarInfo != null) {
                    // Symbol type 1: variable bound to an address
                    cellString = (m_tmpVarInfo.getSymbolType() == 1) ?
                                 m_tmpVarInfo.getAddress() : "";
                    // A missing tag is created through setModelCellValue; an existing one is
                    // rewritten in place.
                    if (modelNode == null) {
                        setModelCellValue(rowIdx, colIdx, cellString);
                    }
                    else {
                        setDOMText(modelNode, cellString);
                    }

                }
                break;
            case COLUMN_TYPE:
                if (m_tmpVarInfo != null) {
                    // The type name indexes DT.typeNames by the variable's data type code.
                    cellString = DT.typeNames[m_tmpVarInfo.getDataType()];
                    if (modelNode == null) {
                        setModelCellValue(rowIdx, colIdx, cellString);
                    }
                    else {
                        setDOMText(modelNode, cellString);
                    }
                }
                break;
            case COLUMN_TOOLTIP:
                if (m_tmpVarInfo != null) {
                    cellString = m_tmpVarInfo.getComment();
                }
                // Unlike address and type, the tooltip is written to the model even with no lookup
                // result, using the text it already read.
                if (modelNode == null) {
                    setModelCellValue(rowIdx, colIdx, cellString);
                }
                else {
                    setDOMText(modelNode, cellString);
                }
                break;
            case COLUMN_STATUS:
                // Clearing here keeps one row's lookup from reaching the next row's address, type
                // and tooltip.
                m_tmpVarInfo = null;
                break;
        }

        return cellString;
    }

    /**
     * Only address rows are validated; symbol rows always pass.
     */
    protected boolean checkValues() {
        // Check address (only if not a symbol)
        boolean status = true;

        if (isSymbolEdit()) {
            // nothing to do for symbol edit
        }
        else {
            try {
                checkAddress(getEditValue(COLUMN_ADDRESS));
            }
            catch (Exception e) {
                // On failure the exception text is shown and focus returns to the address field.
                message(e.getMessage());
                requestFocus(getEditNode(COLUMN_ADDRESS));
                status = false;
            }
        }

        return status;
    }

    /**
     * Throws when the utility cannot normalize the address, including utility errors that
     * normalizeAddress maps to null; a null m_commUtil surfaces as an exception both callers catch
     * the same way.
     */
    void checkAddress(String address) throws Exception {
        String normalizedAddress = m_commUtil.normalizeAddress(address);
        if (normalizedAddress == null) {
            throw new Exception("Invalid address");
        }
        else {
            // Set read-only checkbox
            setBoolean(getEditNode(COLUMN_READONLY), "selected", isAddressReadOnly(normalizedAddress));
        }
    }

    /**
     * Read-only when the variable is marked so, when the server has debug mode enabled, when the
     * name is unknown, or on any lookup error.
     */
    private final boolean isSymbolReadOnly(String varName) {
        boolean readOnly;

        try {
            VarInfo ti = m_comm.getVarLookup().get(varName);
            if (ti != null) {
                readOnly = ti.isReadOnly() ||
                           m_comm.getServer().isDebugModeEnabled();
            }
            else {
                readOnly = true;
            }
        }
        catch (Exception exc) {
            readOnly = true;
        }

        return (readOnly);
    }

    /**
     * Uses the first data type reported for the address and its reference count to ask the lookup
     * about the whole range; a null or empty type array throws and counts as read-only.
     */
    private final boolean isAddressReadOnly(String address) {
        boolean readOnly;

        try {
            short dt = m_commUtil.getDataTypesFromAddress(address)[0];
            readOnly = m_comm.getVarLookup().isReadOnly(address,
                    DT.getNumRefs(dt));
        }
        catch (Exception exc) {
            readOnly = true;
        }

        return (readOnly);
    }

    /**
     * Anything Float.valueOf accepts passes, e.g. "2" or "0.5"; null or "abc" ends in the
     * numeric-value message.
     */
    public void checkValuePrecision(String precision) throws Exception {
        try {
            Float.valueOf(precision);
        }
        catch (Exception e) {
            throw new Exception("Precision value must be a numeric value");
        }
    }

    /**
     * Returns "" when the column has no edit node; the checkbox gives "true" or "false", every
     * other column its text.
     */
    protected String getEditValue(int column) {
        String editValue = "";

        Object editNode = getEditNode(column);
        if (editNode != null) {
            switch (column) {
                case COLUMN_READONLY:
                    editValue = getBoolean(editNode, "selected") ? "true" :
                                "false";
                    break;
                case COLUMN_FORMAT:
                case COLUMN_TYPE:
                    // get 'text' not 'selected' so that it is read-only
                    editValue = getString(editNode, "text");
                    break;
                case COLUMN_VALUE:
                case COLUMN_ADDRESS:
                case COLUMN_NAME:
                default:
                    editValue = getString(editNode, "text");
                    break;
            }
        }

        return editValue;
    }

    /**
     * On a correct password, remembers it for the session, performs the pending write and closes
     * the dialog; a verify exception shows its message and also counts as failure.
     */
    public void xulCheckPassword(Object dialog, Object passwordField) {
        String password = getString(passwordField, "text");
        if (password == null) {
            password = "";
        }

        boolean verifyOK = false;

        try {
            verifyOK = verifyPassword(m_host, password);
        }
        catch (Exception exc) {
            message(exc.getMessage());
        }

        if (verifyOK) {
            m_writePasswordOK = true;
            doApply(true);
            closeDialog(dialog);
        }
        else {
            messageDialog("$ERR_PASSWORD$");
            requestFocus(passwordField);
        }
    }

    /**
     * Validates the address field, then rebuilds the type choices for it; on failure the reason is
     * shown and focus stays in the field.
     */
    public void xulValidAddress(Object addressField) {
        try {
            message("");
            String address = getString(addressField, "text");
            checkAddress(address);
            setTypesFromAddress(address);
        }
        catch (Exception e) {
            message(e.getMessage());
            requestFocus(addressField);
        }
    }

    public void xulExecLookup() {
        NameSpace nameLookup = (NameSpace) m_comm.getVarLookup();

        Container parent = getParent();
        // Climbs the AWT parents to the enclosing Frame, which VarSelect takes as owner.
        while (!(parent instanceof Frame)) {
            parent = ((Component) parent).getParent();
        }

        VarSelect varSelect = new VarSelect((Frame) parent, this, false, true,
                new Color(0xDAEFFF), getLanguage());
        try {
            // An init failure is only printed; the dialog still opens.
            varSelect.initSelection(nameLookup);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Set before the refresh so lookup and fields are locked while the dialog shows;
        // varSelectClosed clears it.
        m_isLookupActive = true;
        refreshEditPanel();
        varSelect.showMe();
    }

    public void xulTypeSelected(Object typeNode) {
        // Rebuilds the format choices whenever the type changes.
        setFormatsFromTypes(getString(typeNode, "text"));
    }

    /**
     * Outside animation the base apply runs and the panel is reloaded from the row; in animation,
     * apply writes the value to the device.
     */
    public void xulApply() {
        if (!isAnimate()) {
            super.xulApply();
            rowToEdit(getSelectedIndex(tableView));
        }
        else {
            doApply(true);
        }
    }

    public void xulFormatSelected(Object formatNode) {
        // Do not execute this if not animate, since EDIT panel will write anyway
        if (isAnimate()) {
            String format = getString(formatNode, "text");
            ((RdeSACommAdapter) deviceAdapter).changeFormat(getSelectedIndex(tableView), FT.toFT(format));
            // Force temp re-reading to update value
            doApply(false);
        }
    }

    /**
     * With write false, copies only format and view value back, with no device write; with write
     * true, shows the password dialog until verified, then writes the edit value for the selected
     * row through the device adapter.
     */
    private void doApply(boolean write) {
        int selectedIndex = getSelectedIndex(tableView);
        if (!write) {
            int colIdx;
            // Only update format and value for the animate mode
            colIdx = COLUMN_FORMAT;
            setModelViewValue(selectedIndex, colIdx, getString(getEditNode(colIdx), "text"));

            // Copy empty value to new edit node (since we read it in the value column of the table)
            colIdx = COLUMN_VALUE;
            setString(getEditNode(colIdx), "text", getViewCellValue(selectedIndex, colIdx));
        }
        else {
            if (!m_writePasswordOK) {
                // Must verify password
                showWritePasswordDialog();
            }
            else {
                try {
                    String newValue = getEditValue(COLUMN_VALUE);
                    // The row index is boxed as the adapter's key; any write error becomes one
                    // generic message.
                    deviceAdapter.write(new Integer(selectedIndex), newValue);
                }
                catch (Exception exc) {
                    message("$ERR_WRITE$");
                }
            }
        }
    }

    private boolean isSymbolEdit() {
        // A non-empty name field, e.g. "Tank1", makes the row a symbol row; "" makes it an address
        // row.
        return !getString(getEditNode(COLUMN_NAME), "text").equals("");
    }

    /**
     * Replaces all choices, then copies the text of whatever the toolkit reports as selected, or
     * "" if nothing, into the combo text.
     */
    private void setComboList(Object combo, String[] items) {
        removeAll(combo);

        for (int idx = 0; idx < items.length; idx++) {
            Object choice = create("choice");
            setString(choice, "text", items[idx]);
            add(combo, choice, -1);
        }

        Object selectedChoice = getSelectedItem(combo);
        String selectedText = selectedChoice == null ? "" :
                getString(selectedChoice, "text");
        setString(combo, "text", selectedText);
    }

    private void setTypesFromAddress(String address) {
        // Skipped silently until connect has built a util.
        if (m_commUtil == null) { // invalid connection
            return;
        }

        short[] dataTypes = m_commUtil.getDataTypesFromAddress(address);

        // A null from the utility leaves the type list empty, as an invalid address does.
        int nbDataTypes = dataTypes == null ? 0 : dataTypes.length;
        String[] listItems = new String[nbDataTypes];
        for (int i = 0; i < nbDataTypes; i++) {
            listItems[i] = DT.typeNames[dataTypes[i]];
        }
        Object typeCombo = getEditNode(COLUMN_TYPE);
        setComboList(typeCombo, listItems);

        // Rebuilds the formats from the combo's new text, so type and format lists change
        // together.
        xulTypeSelected(typeCombo);
    }

    private void setFormatsFromTypes(String typeString) {
        // The type text is turned into a code by DT.toDT, and each format code is then named
        // through FT.fmtNames.
        short[] formatCodes = getFormatsFromDataType(DT.toDT(typeString));

        int nbFormats = formatCodes.length;
        String[] listItems = new String[nbFormats];
        for (int i = 0; i < nbFormats; i++) {
            listItems[i] = FT.fmtNames[formatCodes[i]];
        }
        setComboList(getEditNode(COLUMN_FORMAT), listItems);
    }

    /**
     * Writes each selected name into consecutive rows from the selected one, e.g. three names from
     * row 4 fill rows 4, 5 and 6, each through the edit panel and rowToWrite.
     */
    public void varSelectionPerformed(VarSelectEvent vse) {
        String[] varNames = vse.getSelection();

        int rowIdx = getSelectedIndex(tableView);
        for (int nVar = 0; nVar < varNames.length; nVar++) {
            setEditPanelSymbol(varNames[nVar], rowIdx);
            rowToWrite(rowIdx);

            rowIdx++;
        }

        // Reset EDIT screen to the new selected item
        rowToEdit(getSelectedIndex(tableView));
    }

    public void varSelectClosed() {
        m_isLookupActive = false;
        refreshEditPanel();
    }

    /**
     * In animation only the value field may be edited, and only when read-only is unticked;
     * otherwise address and type are open just for address rows, and lookup and format stay locked
     * while the selection dialog is open.
     */
    private void refreshEditPanel() {
        if (isAnimate()) {
            thinletEnable(find(editPanel, "lookup"), false);
            thinletEnable(getEditNode(COLUMN_ADDRESS), false);
            thinletEnable(getEditNode(COLUMN_TYPE), false);
            thinletEnable(getEditNode(COLUMN_VALUE),
                    !getBoolean(getEditNode(COLUMN_READONLY), "selected"));
        }
        else {
            boolean status = !isSymbolEdit() && !m_isLookupActive;

            thinletEnable(getEditNode(COLUMN_ADDRESS), status);
            thinletEnable(getEditNode(COLUMN_TYPE), status);
            thinletEnable(getEditNode(COLUMN_VALUE), false);    // never allowed
            thinletEnable(find(editPanel, "lookup"), !m_isLookupActive);
            thinletEnable(getEditNode(COLUMN_FORMAT), !m_isLookupActive);
        }
    }

    /**
     * Selects the first choice whose text equals itemName, else index 0, e.g. "INT" among
     * ["BOOL","INT"] selects 1 and "REAL" selects 0; the selected text is then copied into the
     * combo.
     */
    private void setComboChoice(Object comboNode, String itemName) {
        Object items[] = getItems(comboNode);

        int nodeIdx = 0;
        int nbNodes = items.length;

        while (nodeIdx < nbNodes) {
            if (getString(items[nodeIdx], "text").equals(itemName)) {
                break;
            }
            nodeIdx++;
        }

        if (nodeIdx == nbNodes) {
            nodeIdx = 0;  // Use default choice
        }
        setInteger(comboNode, "selected", nodeIdx);

        Object selectedChoice = getSelectedItem(comboNode);
        String selectedText = selectedChoice == null ? "" :
                getString(selectedChoice, "text");
        setString(comboNode, "text", selectedText);
    }

    /**
     * Maps a data type code to the format codes offered, in list order, e.g. code 10 gives 7 then
     * 2; unlisted codes get the single code 0.
     */
    private short[] getFormatsFromDataType(short dataType) {
        short[] formatCodes;

        switch (dataType) {
            case 1:
            case 25:
                formatCodes = new short[]{1};
                break;

            case 2:
            case 4:
            case 6:
                formatCodes = new short[]{2, 3, 4, 6};
                break;

            case 3:
            case 5:
            case 7:
                formatCodes = new short[]{2, 3, 4, 6, 7};
                break;

            case 8:
                formatCodes = new short[]{5};
                break;

            case 9:
                formatCodes = new short[]{6};
                break;

            case 10:
                formatCodes = new short[]{7, 2};
                break;

            case 14:
            case 15:
            case 16:
                formatCodes = new short[]{8, 3};
                break;

            case 21:
            case 22:
            case 23:
                formatCodes = new short[]{3, 4, 2, 6};
                break;

            default:
                formatCodes = new short[]{0};
        }

        return (formatCodes);
    }

    /**
     * Fills the edit panel from the lookup entry for symbol; an unknown symbol leaves the panel
     * unchanged, and errors are only printed.
     */
    private void setEditPanelSymbol(String symbol, int rowIdx) {
        try {
            VarInfo ti = m_comm.getVarLookup().get(symbol);

            if (ti != null) {
                // Symbol cell
                setString(getEditNode(COLUMN_NAME), "text", symbol);

                // Address cell (symbol type 1: variable bound to an address)
                setString(getEditNode(COLUMN_ADDRESS), "text",
                        ti.getSymbolType() == 1 ?
                        ti.getAddress() : "");

                // Type cell
                Object typeNode = getEditNode(COLUMN_TYPE);
                String dt = DT.typeNames[ti.getDataType()];
                setComboList(typeNode, new String[]{dt});
                // The type list holds only this variable's type; selecting it rebuilds the format
                // list before the format text is taken from it.
                xulTypeSelected(typeNode);

                // Length cell
                Object lengthNode = getEditNode(COLUMN_LENGTH);
                short mslen = ti.getMaxStrLen();
                setString(lengthNode, "text", "" + mslen);

                // Format cell
                Object formatNode = getEditNode(COLUMN_FORMAT);
                // Format text follows the first choice of the freshly built list, as selected by
                // the toolkit.
                setString(formatNode, "text", getString(getSelectedItem(formatNode), "text"));

                // Variable cell
                setString(getEditNode(COLUMN_VALUE), "text", "");

				// Read-only cell
				setBoolean(getEditNode(COLUMN_READONLY), "selected", ti.isReadOnly());

				// The tooltip goes onto the view row node directly, not through the model.
				Object rowNode = getViewRowNode(rowIdx);
				setString(rowNode, "tooltip", ti.getComment());
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}

    /**
     * A parse failure is only printed, so no dialog appears and the write does not happen.
     */
    private void showWritePasswordDialog() {
        try {
            add(parse("/passwordDialog.xml"));
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Check and set happen under the instance lock, so two calls on this instance cannot both
     * start a thread.
     */
    public synchronized void execReload() {
        if (!m_reloadRunning) {
            m_reloadRunning = true;
            
            new Thread(new ReloadThread()).start();
        }
    }

    /**
     * Runs on the reload thread: stops animation if on, drops the connection, fetches the
     * getReload page and echoes its lines to the console, then clears the flag, reconnects,
     * reselects the tree item and restores animation.
     */
    private void doReload() {
        boolean animateOn = isAnimate();
        if (animateOn) {
            animateUnanimate();
        }

        disconnect();
        message("$RELOAD$");

        String urlString = "http://" + m_host + "/unsecure/embedded/getReload";
        try {
            URL fileUrl = new URL(urlString);

            URLConnection fileConn = fileUrl.openConnection();
            // Caching is off so each reload request reaches the controller.
            fileConn.setUseCaches(false);
            fileConn.connect();

            BufferedReader bSrc = new BufferedReader(new InputStreamReader(fileConn.getInputStream()));
            String sVal = null;

            try {
                while ((sVal = bSrc.readLine()) != null) {
                    System.out.println(sVal);
                }
            }
            catch (IOException ex) {
                System.out.println("Error reading " + urlString);
            }
            bSrc.close();
        }
        catch (Exception exc) {
            // Open or read errors are only logged; the reconnect below still runs.
            System.out.println("Error opening " + urlString);
        }
        // Cleared before reconnecting, so a new reload can start as soon as the fetch ends.
        m_reloadRunning = false;

        connect();

        // Reset display for realtime mode
        treeNodeSelected(getSelectedItem(treeView));

        if (animateOn) {
            // Toggles animation back on only if it was on before the reload.
            animateUnanimate();
        }
    }

	/**
	 * Application mode.
	 */
	public static void main(String[] args) {

		// The default locale's language is used unless the first argument overrides it, e.g. "fr".
		String localeName = 
			Locale.getDefault().getLanguage();

		// Overwrite if the default is specified as command line parameter
		if (args.length > 0) {
			localeName = args[0];
		}
		
		Rde v = new Rde(localeName);
        // Same table parameters init sets, given before the launcher builds the window.
        v.setDefaultTableParam("Empty", "FactoryCast", "200", "com.zentevo.rde.sacomm.RdeSACommAdapter");
        new FrameLauncher("RDE FactoryCast 3.1",
                          v,
                          800, 500, "/Rde16.jpg");
	}

    /**
     * Communication utility class. Use of SAComm specific methods in one single place.
     * It can be instantiated only if a connection is open.
     */
    private class SACommUtil {

        /**
         * Stays null if the server call failed; each wrapper then catches the resulting exception
         * and returns null.
         */
        private UtilInterface util;

        SACommUtil(CommBean comm) {
            try {
                util = comm.getServer().getUtil();
            }
            catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        /**
         * Returns null on any error, which callers treat as no types or as read-only.
         */
        short[] getDataTypesFromAddress(String address) {
            try {
                return (util.getDataTypesFromAddress(address));
            }
            catch (Exception exc) {
                exc.printStackTrace();
                return (null);
            }
        }

        String[] getAddressSeries(String address, short fmt, int length) {
            try {
                return util.getAddressSeries(address, fmt, length);
            }
            catch (Exception exc) {
                exc.printStackTrace();
                return (null);
            }
        }

        /**
         * Null on error, which checkAddress reports as an invalid address.
         */
        String normalizeAddress(String address) {
            try {
                return util.normalizeAddress(address);
            }
            catch (Exception exc) {
                exc.printStackTrace();
                return null;
            }
        }
    }

    /**
     * ReloadThread
     *
     * Runs the reload operation in a separate thread.
     */
    private class ReloadThread implements Runnable {
        /**
         * Prints around doReload; an exception from doReload would skip "done".
         */
        public void run() {
            System.out.print("PLC Symbol reload...");
            doReload();
            System.out.println("done");
        }
    }
}
