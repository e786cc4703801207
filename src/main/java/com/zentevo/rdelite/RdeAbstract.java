/*
 * Core of a Thinlet table editor. The constructor loads the window from rde.xml, and the first
 * addNotify runs init, which builds the device adapter and lists the tables found over FTP on the
 * host. Selecting a tree node loads that table's XML as a DOM, which is the model, and builds the
 * view rows from it through the subclass hooks. Edits go into the model, xulSave writes it back
 * over FTP, and the animation thread has the adapter refresh the rows. setDefaultTableParam must
 * be called before the editor is shown, because init needs the adapter class name and the refresh
 * period it stores.
 */
package com.zentevo.rdelite;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.ResourceBundle;

import thinlet.Thinlet;

/**
 * Editor core: the window (rde.xml), the tables kept on the module and read and saved over FTP,
 * the table view and its DOM model, the edit panel and the animation through the device adapter.
 */
public abstract class RdeAbstract extends Thinlet {

    private static final long serialVersionUID = 1L;

    /**
     * Widgets found by name in rde.xml when the editor is built; the per-column editors are looked
     * up inside editPanel.
     */
    protected Object tableView;
    protected Object treeView;
    protected Object editPanel;
    /**
     * Built by reflection in init and null until then, so the animation must not start before
     * init.
     */
    protected DeviceAdapter deviceAdapter;
    /**
     * Host for every FTP and device call. The applet constructor replaces it with the applet's
     * code base host, and execTcpAddress replaces it with the host field's text.
     */
    protected String m_host = "localhost";

    private String m_language;
    private ResourceBundle m_bundle;
    private String m_defaultTable;
    private String m_treeRootText;
    private int m_refreshMillis;
    private String m_adapterClassName;
    private boolean m_initDone = false;
    /**
     * Current animation thread; animate loops only while this field still holds its own thread, so
     * setting it to null stops the loop. It is volatile so the loop sees a change made on another
     * thread.
     */
    private volatile Thread m_animation = null;

    /* DOM of the table shown, and its name */
    private Object m_table;
    private String m_tableName;

    /**
     * The language comes from the default locale, and the string constructor builds the window
     * before the host is replaced.
     */
    public RdeAbstract(Applet applet) {
        this(Locale.getDefault().getLanguage());
        m_host = applet.getCodeBase().getHost();
    }

    /**
     * A missing or unreadable rde.xml is rethrown unchecked, so the editor cannot be built without
     * it.
     */
    public RdeAbstract(String language) {
        setLanguage(language);
        try {
            add(parse("/rde.xml"));
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        tableView = find("table");
        treeView = find("tree");
        editPanel = find("editPanel");
    }

    /**
     * Gives the bundle for the language, else the base rde properties, and never tries the JVM's
     * default locale; only .properties files are considered.
     */
    public static ResourceBundle getBundle(String language) {
        return ResourceBundle.getBundle("rde", new Locale(language),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    public void setLanguage(String language) {
        m_language = language;
        m_bundle = getBundle(language);
        setResourceBundle(m_bundle);
    }

    public String getLanguage() {
        return m_language;
    }

    public void setDefaultTableParam(String defaultTable, String treeRootText,
                                     String refreshMillis, String adapterClassName) {
        m_defaultTable = defaultTable;
        m_treeRootText = treeRootText;
        // Throws NumberFormatException when the refresh period is not an integer; the value is the
        // sleep in milliseconds between animation passes.
        m_refreshMillis = Integer.parseInt(refreshMillis);
        m_adapterClassName = adapterClassName;
    }

    /* init runs once, when the editor is first shown */
    public void addNotify() {
        super.addNotify();
        // addNotify runs again each time the component is re-added to a container; the flag keeps
        // init to the first time.
        if (!m_initDone) {
            m_initDone = true;
            init();
        }
    }

    public void init() {
        try {
            // The adapter class needs a public constructor taking RdeAbstract; any failure to load
            // or build it is rethrown unchecked.
            deviceAdapter = (DeviceAdapter) Class.forName(m_adapterClassName)
                    .getConstructor(RdeAbstract.class).newInstance(this);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        setString(find("host"), "text", m_host);
        listTables();
    }

    /**
     * Bound from the window, hence the unused argument; it takes the host the user typed and
     * rebuilds the table list.
     */
    public void execTcpAddress(Object ignored) {
        m_host = getString(find("host"), "text");
        listTables();
    }

    public String getTcpAddress() {
        return m_host;
    }

    /* Tree: the default table and the module's tables, the default one selected and shown */
    private void listTables() {
        // The tree holds the root, the default table first, then each other .rde file from the
        // module's listing; the default table is skipped there so it is not listed twice.
        removeAll(treeView);
        Object root = addNode(treeView, m_treeRootText);
        setBoolean(root, "expanded", true);
        Object defaultNode = addNode(root, m_defaultTable);
        try {
            BufferedReader files = ftpReader(m_host, getDefaultRootRdt(m_host) + "/");
            for (String file; (file = files.readLine()) != null; ) {
                // The file name is taken as the text after the last space of a listing line, so
                // "-rw-r--r-- 1 ftp ftp 120 Demo.rde" gives "Demo.rde" and then the node "Demo"; a
                // line without spaces is kept whole.
                file = file.substring(file.lastIndexOf(' ') + 1);
                if (file.endsWith(".rde") && !file.equals(m_defaultTable + ".rde")) {
                    addNode(root, file.substring(0, file.length() - 4));
                }
            }
            files.close();
        }
        catch (IOException e) {
            // no module: the default table only
        }
        setBoolean(defaultNode, "selected", true);
        // Whether or not the listing worked, the default table ends up selected and shown.
        treeNodeSelected(defaultNode);
    }

    private Object addNode(Object parent, String text) {
        Object node = create("node");
        setString(node, "text", text);
        add(parent, node);
        return node;
    }

    public void treeNodeSelected(Object node) {
        // Only the root is a direct child of the tree; table nodes sit under it.
        if (getParent(node) == treeView) {
            return;     // the root
        }
        m_tableName = getString(node, "text");
        try {
            m_table = parseDOM(ftpUrl(m_host, getTablePath()).openStream());
        }
        catch (IOException e) {
            // A table that cannot be read starts as a bare DOM node of class table with no lines.
            m_table = new Object[]{":class", "table", null};
        }
        for (int row = getDOMCount(m_table, "line"); row < getMaxLine(); row++) {
            createTag(m_table, "line", row);
        }

        removeAll(tableView);
        // Each row gets one cell per header column, and the cell text comes from the subclass
        // hook.
        int nbColumns = getCount(getWidget(tableView, "header"));
        for (int row = 0; row < getMaxLine(); row++) {
            Object rowNode = create("row");
            for (int col = 0; col < nbColumns; col++) {
                Object cell = create("cell");
                setString(cell, "text", getCellNodeValue(row, col));
                add(rowNode, cell);
            }
            add(tableView, rowNode);
        }
    }

    /**
     * Serializes the whole model and uploads it to the same FTP path it was read from. Success
     * shows a status message and failure a modal dialog.
     */
    public void xulSave() {
        try {
            StringBuilder xml = new StringBuilder();
            writeTag(m_table, "table", xml);
            URLConnection conn = ftpUrl(m_host, getTablePath()).openConnection();
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(xml.toString().getBytes());
            out.close();
            message("$SAVED$");
        }
        catch (IOException e) {
            messageDialog("$ERR_SAVE$");
        }
    }

    /**
     * Writes node as name's open tag, its text, then for each child tag name every sibling of that
     * name in order along the :next chain, then the close tag. Attributes and other keys that
     * start with a colon are not written.
     */
    private static void writeTag(Object node, String name, StringBuilder xml) {
        xml.append('<').append(name).append('>');
        for (Object[] entry = (Object[]) node; entry != null; entry = (Object[]) entry[2]) {
            if (entry[0] == ":text") {
                xml.append(entry[1]);   // Thinlet's parser reads text as it stands
            }
            else if (entry[1] instanceof Object[] && !((String) entry[0]).startsWith(":")) {
                Object child;
                for (int idx = 0; (child = getDOMNode(node, (String) entry[0], idx)) != null; idx++) {
                    writeTag(child, (String) entry[0], xml);
                }
            }
        }
        xml.append("</").append(name).append('>');
    }

    private String getTablePath() {
        return getDefaultRootRdt(m_host) + "/" + m_tableName + ".rde";
    }

    private URL ftpUrl(String host, String path) throws IOException {
        return new URL("ftp://" + getFtpLogin() + ":" + getFtpPassword() + "@" + host +
                       getFtpRoot() + getHttpRoot(host) + path);
    }

    private BufferedReader ftpReader(String host, String path) throws IOException {
        return new BufferedReader(new InputStreamReader(ftpUrl(host, path).openStream()));
    }

    /**
     * Returns true only when the first line of the host's password file equals password; an empty
     * file gives null, which never matches, and read failures propagate.
     */
    public boolean verifyPassword(String host, String password) throws IOException {
        BufferedReader in = ftpReader(host, getPasswordFile(host));
        String line = in.readLine();
        in.close();
        return password.equals(line);
    }

    /* DOM: a node is a chain of {key, value, next} entries, as Thinlet's parseDOM builds it */
    private static void put(Object node, Object key, Object value) {
        // Walks to the entry with this key, compared by identity so names must be interned, or
        // else to the last entry. An existing value is replaced; otherwise a new entry is
        // appended.
        Object[] entry = (Object[]) node;
        while (entry[0] != key && entry[2] != null) {
            entry = (Object[]) entry[2];
        }
        if (entry[0] == key) {
            entry[1] = value;
        }
        else {
            entry[2] = new Object[]{key, value, null};
        }
    }

    protected static void setDOMText(Object node, String text) {
        put(node, ":text", text);
    }

    protected static Object createTag(Object parent, String name, int index) {
        // The name is interned because put matches keys by identity.
        name = name.intern();
        Object tag = new Object[]{":class", name, null};
        // The tag now at this index becomes the new tag's :next. The new tag is linked as the
        // parent's first child of that name, or after the tag at index - 1, so index may be at
        // most the current count of such tags.
        Object next = getDOMNode(parent, name, index);
        if (next != null) {
            put(tag, ":next", next);
        }
        if (index == 0) {
            put(parent, name, tag);
        }
        else {
            put(getDOMNode(parent, name, index - 1), ":next", tag);
        }
        return tag;
    }

    public String getColumnType(int col) {
        // A column's type is the header column's name, which is also the model's child tag name
        // and the name of that column's edit widget.
        return getString(getItem(getWidget(tableView, "header"), col), "name");
    }

    public Object getViewRowNode(int row) {
        return getItem(tableView, row);
    }

    public String getViewCellValue(int row, int col) {
        return getString(getItem(getViewRowNode(row), col), "text");
    }

    public void setViewCellValue(int row, int col, String text) {
        setString(getItem(getViewRowNode(row), col), "text", text);
    }

    public Object getModelRowNode(int row) {
        return getDOMNode(m_table, "line", row);
    }

    public Object getModelCellNode(int row, int col) {
        // A cell is the first child tag of the row's line that is named after the column, or null
        // when there is none.
        return getDOMNode(getModelRowNode(row), getColumnType(col), 0);
    }

    public String getModelCellValue(int row, int col) {
        Object node = getModelCellNode(row, col);
        String text = node == null ? null : getDOMText(node);
        // A missing tag or text reads as the empty string, never null.
        return text == null ? "" : text;
    }

    public void setModelCellValue(int row, int col, String text) {
        Object node = getModelCellNode(row, col);
        // The cell tag is created on first write; only the model changes, not the view cell.
        setDOMText(node != null ? node : createTag(getModelRowNode(row), getColumnType(col), 0), text);
    }

    /* Edit panel */
    public void xulRowSelected() {
        rowToEdit(getSelectedIndex(tableView));
    }

    public void xulApply() {
        if (checkValues()) {
            rowToWrite(getSelectedIndex(tableView));
        }
    }

    /* Not while a dialog covers it */
    protected boolean isEditPanelVisible() {
        // Any dialog among the desktop's items counts, wherever it sits.
        for (Object component : getItems(getDesktop())) {
            if (getClass(component).equals("dialog")) {
                return false;
            }
        }
        return getBoolean(editPanel, "visible");
    }

    protected Object getEditNode(int col) {
        return find(editPanel, getColumnType(col));
    }

    protected void thinletEnable(Object node, boolean enabled) {
        setBoolean(node, "enabled", enabled);
    }

    /* The widget holding the focus: Thinlet keeps it private */
    protected Object getFocus() {
        try {
            // Reads Thinlet's private focusowner field by reflection; it gives null when the field
            // is missing or cannot be read.
            Field focus = Thinlet.class.getDeclaredField("focusowner");
            focus.setAccessible(true);
            return focus.get(this);
        }
        catch (Exception e) {
            return null;
        }
    }

    /* Animation: every refresh period the adapter reads each row */
    public boolean isAnimate() {
        return m_animation != null;
    }

    /**
     * Starting creates and starts a new thread. Stopping only clears the field, and the old thread
     * leaves at its next check, after the current read or sleep.
     */
    public void animateUnanimate() {
        if (m_animation == null) {
            m_animation = new Thread(this::animate);
            m_animation.start();
        }
        else {
            m_animation = null;
        }
        setBoolean(find("animate"), "selected", isAnimate());
        message(isAnimate() ? "$RUNNING$" : "$STOPPED$");
    }

    private void animate() {
        Thread me = Thread.currentThread();
        try {
            while (m_animation == me) {
                // The field is checked again for each row, so a stop takes effect mid-pass. After
                // a quick stop and restart, the old thread no longer matches the field and ends.
                for (int row = 0; row < getMaxLine() && m_animation == me; row++) {
                    deviceAdapter.read(row);
                }
                Thread.sleep(m_refreshMillis);
            }
        }
        catch (InterruptedException e) {
            // stopped
        }
    }

    /* Messages: $KEY$ texts come from rde.properties */
    public void message(String text) {
        setString(find("message"), "text", getText(text));
    }

    public void messageDialog(String text) {
        Object dialog = create("dialog");
        setString(dialog, "name", "msg");
        setString(dialog, "text", "RDE");
        setBoolean(dialog, "modal", true);
        Object label = create("label");
        setString(label, "text", getText(text));
        add(dialog, label);
        Object ok = create("button");
        setString(ok, "text", m_bundle.getString("ok"));
        // The argument msg refers to the dialog named msg just above.
        setMethod(ok, "action", "closeDialog(msg)", dialog, this);
        add(dialog, ok);
        add(dialog);
    }

    public void closeDialog(Object dialog) {
        remove(dialog);
    }

    /**
     * Texts of the form $KEY$ are looked up in the bundle; a text that is not a key is shown as it
     * stands.
     */
    private String getText(String text) {
        return m_bundle.containsKey(text) ? m_bundle.getString(text) : text;
    }

    /* Hooks of the editor */
    protected abstract String getCellNodeValue(int rowIdx, int colIdx);

    protected abstract void rowToEdit(int selectedIndex);

    protected abstract void rowToWrite(int selectedIndex);

    protected abstract boolean checkValues();

    /**
     * Parts the FTP URLs are built from; see ftpUrl.
     */
    protected abstract String getHttpRoot(String host);

    protected abstract String getDefaultRootRdt(String host);

    protected abstract String getPasswordFile(String host);

    /**
     * Number of rows shown and the length the model is padded to.
     */
    protected abstract int getMaxLine();

    protected abstract String getFtpLogin();

    protected abstract String getFtpPassword();

    protected abstract String getFtpRoot();
}
