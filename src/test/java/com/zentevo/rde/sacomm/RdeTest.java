/*
 * JUnit tests that drive the editor by calling its window actions directly. They run against a
 * Module server started once on a temporary copy of stubs/module. All tests share that copy, so
 * the files and symbol lines a test adds stay for the tests after it. Each test opens a new editor
 * frame through Rde.main or Browser.main and takes the newest frame. Helpers select tree nodes,
 * rows and combo items as the window would, and waitFor polls for values the animation thread
 * fills in.
 */
package com.zentevo.rde.sacomm;

import com.schneiderautomation.factorycast.CommBean;
import com.zentevo.rde.sacomm.lookup.VarSelect;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Browser;
import standin.Module;

import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.List;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The program's jobs, run against the module stand-in serving a copy of stubs/module.
 */
public class RdeTest {

    private static Path s_module;

    @BeforeClass
    public static void startModule() throws Exception {
        s_module = Files.createTempDirectory("module");
        Path sample = Paths.get("stubs/module");
        // Files.walk lists a directory before its contents, so folders exist before their files
        // are copied. The root maps to the temporary directory itself, which REPLACE_EXISTING
        // allows while that directory is empty.
        for (Path path : (Iterable<Path>) Files.walk(sample)::iterator) {
            Files.copy(path, s_module.resolve(sample.relativize(path).toString()),
                       StandardCopyOption.REPLACE_EXISTING);
        }
        Module.main(new String[]{s_module.toString()});
    }

    @Test
    public void startsInFrenchWithTheModuleTables() {
        Rde rde = start("fr");
        assertEquals("RDE FactoryCast 3.1", ((Frame) rde.getParent()).getTitle());
        assertEquals("Animer", rde.getString(rde.find("animate"), "text"));
        assertEquals("Animation arrêtée", message(rde));
        Object root = rde.getItem(rde.find("tree"), 0);
        assertEquals("FactoryCast", rde.getString(root, "text"));
        // The default table, Empty, comes first under the root, with the module's tables after it.
        assertTrue(texts(rde, root).startsWith("[Empty, ") && texts(rde, root).contains("Demo"));
    }

    @Test
    public void hostWithoutModuleShowsNoConnection() {
        Rde rde = start("en");
        // An address where no module answers; the editor is expected to report this in the msg
        // dialog.
        rde.setString(rde.find("host"), "text", "localhost:1");
        rde.execTcpAddress(null);
        assertEquals("No module answers at this address", dialogText(rde));
    }

    @Test
    public void symbolRowsShowTheModuleSymbols() {
        Rde rde = start("en");
        // The view always has getMaxLine rows, here 32, even before a table file is opened.
        assertEquals(32, rde.getCount(rde.find("table")));
        open(rde, "Demo");
        assertEquals("%MW10", rde.getViewCellValue(0, Rde.COLUMN_ADDRESS));
        assertEquals("INT", rde.getViewCellValue(0, Rde.COLUMN_TYPE));
        assertEquals("Parts counted", rde.getViewCellValue(0, Rde.COLUMN_TOOLTIP));
        assertEquals("%MW100", rde.getViewCellValue(2, Rde.COLUMN_ADDRESS));
    }

    @Test
    public void rowIsEditedByAddress() {
        Rde rde = start("en");
        open(rde, "Demo");
        selectRow(rde, 5);
        Object address = edit(rde, "address");
        Object type = edit(rde, "type");
        // %XY1 is rejected. The lower-case %mw12 is accepted, offers the word types and is shown
        // upper-cased after apply.
        rde.setString(address, "text", "%XY1");
        rde.xulValidAddress(address);
        assertEquals("Invalid address", message(rde));
        rde.setString(address, "text", "%mw12");
        rde.xulValidAddress(address);
        assertEquals("[INT, UINT, WORD]", texts(rde, type));
        choose(rde, type, 0);
        rde.xulTypeSelected(type);
        assertEquals("[DEC, HEX, BIN, ASCII]", texts(rde, edit(rde, "format")));
        rde.xulApply();
        assertEquals("%MW12", rde.getViewCellValue(5, Rde.COLUMN_ADDRESS));
        assertEquals("INT", rde.getModelCellValue(5, Rde.COLUMN_TYPE));
    }

    @Test
    public void addressOverlappingAReadOnlySymbolIsReadOnly() throws Exception {
        Rde rde = start("en");
        Object readOnly = edit(rde, "readonly");
        rde.checkAddress("%md19");
        assertTrue(rde.getBoolean(readOnly, "selected"));
        rde.checkAddress("%MW21");
        assertFalse(rde.getBoolean(readOnly, "selected"));
    }

    @Test
    public void savedTableIsReadBack() {
        Rde rde = start("en");
        open(rde, "Demo");
        // The value is written to the model only, then saved and read back by reopening the table,
        // so the view value proves the round trip.
        rde.setModelCellValue(6, Rde.COLUMN_ADDRESS, "%MW50");
        rde.xulSave();
        assertEquals("Table saved", message(rde));
        open(rde, "Demo");
        assertEquals("%MW50", rde.getViewCellValue(6, Rde.COLUMN_ADDRESS));
    }

    @Test
    public void animationShowsTheModuleValues() throws Exception {
        Rde rde = animatedDemo(1);
        assertEquals("Animation running", message(rde));
        // Row 1's status turns OK once the animation thread has had the module answer for it.
        waitFor(() -> "OK".equals(rde.getViewCellValue(1, Rde.COLUMN_STATUS)));
        assertEquals("0", rde.getViewCellValue(1, Rde.COLUMN_VALUE));
        rde.animateUnanimate();
        assertEquals("Animation stopped", message(rde));
    }

    @Test
    public void valueIsWrittenBehindThePassword() throws Exception {
        // Writing needs the password: the wrong one brings a dialog, and the right one lets the
        // write reach the module, which animation then shows.
        Rde rde = animatedDemo(0);
        Object value = edit(rde, "value");
        rde.requestFocus(value);
        rde.setString(value, "text", "255");
        rde.xulApply();
        Object dialog = rde.find("passwordDialog");
        Object password = rde.find("password");
        rde.requestFocus(password);
        rde.setString(password, "text", "bad");
        rde.xulCheckPassword(dialog, password);
        assertEquals("Wrong password", dialogText(rde));
        Thread.sleep(500);
        rde.setString(password, "text", "demo");
        rde.xulCheckPassword(dialog, password);
        waitFor(() -> "255".equals(rde.getViewCellValue(0, Rde.COLUMN_VALUE)));
        // x cannot be parsed as a number in the row's format, so the write fails.
        rde.setString(value, "text", "x");
        rde.xulApply();
        assertEquals("The value could not be written", message(rde));
    }

    @Test
    public void formatChangeShowsTheValueInHex() throws Exception {
        CommBean comm = new CommBean();
        comm.connect("localhost", true);
        // Writes 255 straight to %MW100 with type code 2 (INT) and format code 2 (DEC), the
        // indexes in DT and FT.
        comm.write("%MW100", (short) 2, (short) 2, "255");
        Rde rde = animatedDemo(2);
        Object format = edit(rde, "format");
        // Format item 1 switches row 2, which holds %MW100, to hex, so 255 shows as 16#FF.
        choose(rde, format, 1);
        rde.xulFormatSelected(format);
        waitFor(() -> "16#FF".equals(rde.getViewCellValue(2, Rde.COLUMN_VALUE)));
    }

    @Test
    public void lookupFillsRowsWithSymbols() {
        Rde rde = start("en");
        open(rde, "Demo");
        selectRow(rde, 3);
        rde.xulExecLookup();
        // The lookup button stays disabled while the dialog is open and is enabled again once it
        // closes.
        assertFalse(rde.getBoolean(edit(rde, "lookup"), "enabled"));
        VarSelect lookup = null;
        // The dialog is an AWT window, not a Thinlet one, so it is found among all windows; the
        // last one showing wins.
        for (Window window : Window.getWindows()) {
            if (window instanceof VarSelect && window.isShowing()) {
                lookup = (VarSelect) window;
            }
        }
        // Component 0 is the list and component 1 the OK button, in the order VarSelect adds them.
        List names = (List) lookup.getComponent(0);
        // Two selected names fill the selected row and the one below it: row 3 from the first name
        // and row 4 from the second.
        names.select(0);
        names.select(4);
        Button ok = (Button) lookup.getComponent(1);
        // dispatchEvent runs the listener at once, so the rows are filled before the asserts.
        ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ""));
        assertEquals("%MW30", rde.getViewCellValue(3, Rde.COLUMN_ADDRESS));
        assertEquals("STRING", rde.getViewCellValue(3, Rde.COLUMN_TYPE));
        assertEquals("16", rde.getViewCellValue(3, Rde.COLUMN_LENGTH));
        assertEquals("Setpoint", rde.getViewCellValue(4, Rde.COLUMN_NAME));
        assertTrue(rde.getBoolean(edit(rde, "lookup"), "enabled"));
    }

    @Test
    public void reloadButtonFollowsGetReload() throws Exception {
        // GET_RELOAD=true is passed to Browser.main as a page parameter; without it the reload
        // button is disabled.
        Rde rde = browser("GET_RELOAD=true");
        assertTrue(rde.getBoolean(rde.find("reload"), "enabled"));
        rde = browser();
        assertFalse(rde.getBoolean(rde.find("reload"), "enabled"));
    }

    @Test
    public void reloadByButtonResolvesNewSymbols() throws Exception {
        // The table names a symbol that is not yet in the namespace, so its address starts empty.
        Files.writeString(s_module.resolve("Added.rde"), "<table><line><name>Added</name></line></table>");
        Rde rde = start("en");
        open(rde, "Added");
        assertEquals("", rde.getViewCellValue(0, Rde.COLUMN_ADDRESS));
        // Appends a line in namespace.txt's form of six semicolon-separated fields, the last one
        // empty.
        addSymbol("Added;%MW40;INT;0;false;");
        rde.execReload();
        waitFor(() -> "%MW40".equals(rde.getViewCellValue(0, Rde.COLUMN_ADDRESS)));
    }

    @Test
    public void reloadMarkerReloadsTheSymbols() throws Exception {
        Files.writeString(s_module.resolve("Marked.rde"),
                "<table><line><name>Counter</name></line><line><name>Marked</name></line></table>");
        // With GET_RELOAD the symbol added while animating is picked up without the reload button;
        // row 1 gets its address and is then read.
        Rde rde = browser("GET_RELOAD=true");
        open(rde, "Marked");
        rde.animateUnanimate();
        waitFor(() -> "OK".equals(rde.getViewCellValue(0, Rde.COLUMN_STATUS)));
        addSymbol("Marked;%MW42;INT;0;false;");
        waitFor(() -> "%MW42".equals(rde.getViewCellValue(1, Rde.COLUMN_ADDRESS)));
        waitFor(() -> "OK".equals(rde.getViewCellValue(1, Rde.COLUMN_STATUS)));
    }

    /**
     * Rde.main opens a frame whose first component is the editor, and the newest frame is taken as
     * the one just opened.
     */
    private static Rde start(String language) {
        Rde.main(new String[]{language});
        return (Rde) lastFrame().getComponent(0);
    }

    private static Rde browser(String... parameters) throws Exception {
        Browser.main(parameters);
        // Here the editor sits one level deeper, inside the frame's first component.
        return (Rde) ((Container) lastFrame().getComponent(0)).getComponent(0);
    }

    private static Frame lastFrame() {
        Frame[] frames = Frame.getFrames();
        // Takes the last frame in the array from Frame.getFrames as the newest one.
        return frames[frames.length - 1];
    }

    private static Rde animatedDemo(int row) {
        Rde rde = start("en");
        open(rde, "Demo");
        rde.animateUnanimate();
        selectRow(rde, row);
        return rde;
    }

    private static void open(Rde rde, String table) {
        // Only the named node among the root's children is selected and its table shown; an
        // unknown name changes nothing.
        for (Object node : rde.getItems(rde.getItem(rde.find("tree"), 0))) {
            rde.setBoolean(node, "selected", rde.getString(node, "text").equals(table));
            if (rde.getBoolean(node, "selected")) {
                rde.treeNodeSelected(node);
            }
        }
    }

    private static void selectRow(Rde rde, int row) {
        // Marks the row selected as a click would, then runs the row action that fills the edit
        // panel.
        rde.setBoolean(rde.getItem(rde.find("table"), row), "selected", true);
        rde.xulRowSelected();
    }

    private static void choose(Rde rde, Object combo, int item) {
        // Sets both the index and the text, as the combo's actions may read either.
        rde.setInteger(combo, "selected", item);
        rde.setString(combo, "text", rde.getString(rde.getItem(combo, item), "text"));
    }

    private static Object edit(Rde rde, String name) {
        return rde.find(rde.find("editPanel"), name);
    }

    private static String message(Rde rde) {
        return rde.getString(rde.find("message"), "text");
    }

    private static String dialogText(Rde rde) {
        return rde.getString(rde.getItem(rde.find("msg"), 0), "text");
    }

    private static String texts(Rde rde, Object parent) {
        ArrayList<String> texts = new ArrayList<>();
        for (Object item : rde.getItems(parent)) {
            texts.add(rde.getString(item, "text"));
        }
        return texts.toString();
    }

    private static void addSymbol(String line) throws Exception {
        Files.writeString(s_module.resolve("namespace.txt"), line + "\n", StandardOpenOption.APPEND);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 100 times every 100 ms, about ten seconds, then asserts once more, so a
        // timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
