package beldetia.marvin.sketch;

import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.sketch.tool.SketchMode;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keyboard input of the sketcher. While a text box has the focus, the keys edit its text at the
 * cursor. Otherwise the typed characters collect in a buffer: as soon as the buffer names an
 * element symbol or an abbreviated group that no longer name continues, it turns into the tool
 * that places that atom or group ({@link #getSketchMode()}); Tab, End or Enter complete the
 * buffer to its first possible name. Delete gives the eraser tool.
 */
public class KeyboardInput {

    /** Told when the typed buffer has been emptied, so the shown string can be removed. */
    public interface KeyBufferListener {
        void keyBufferCleared();
    }

    /**
     * Backspace and Delete come in as characters.
     */
    private static final char BACKSPACE = '\b';
    private static final char DELETE = '\177';

    private final SketchPanel panel;
    private final KeyBufferListener listener;
    private final StringBuilder buffer = new StringBuilder();
    private AbbrevGroupStorage abbrevGroups;
    private SketchMode sketchMode;

    public KeyboardInput(SketchPanel panel, KeyBufferListener listener) {
        this.panel = panel;
        this.listener = listener;
    }

    /** Sets the abbreviated groups whose names can be typed. */
    public synchronized void setAbbrevGroups(AbbrevGroupStorage storage) {
        abbrevGroups = storage;
    }

    /** The characters typed so far. */
    public synchronized String getString() {
        return buffer.toString();
    }

    /**
     * The element symbols and group names that begin with the typed characters (ignoring case),
     * an exact match first, then shorter names first; empty when nothing is typed.
     */
    public synchronized String[] getPossibleCompletions() {
        if (buffer.length() == 0) {
            return new String[0];
        }
        final String typed = buffer.toString();
        List<String> names = new ArrayList<String>();
        for (String n : knownNames()) {
            // Case-insensitive prefix match; names that occur twice, such as a group named like an
            // element, are listed once.
            if (n.length() >= typed.length() && n.regionMatches(true, 0, typed, 0, typed.length())
                    && !names.contains(n)) {
                names.add(n);
            }
        }
        // The exact match is case-sensitive; after it come shorter names, then alphabetical order,
        // e.g. typed "C" gives "C" before the two-letter symbols.
        Collections.sort(names, new Comparator<String>() {
            public int compare(String a, String b) {
                boolean ea = a.equals(typed), eb = b.equals(typed);
                if (ea != eb) {
                    return ea ? -1 : 1;
                }
                return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
            }
        });
        return names.toArray(new String[0]);
    }

    /**
     * Returns the tool made by the last key, once; null if the keys made none.
     */
    public synchronized SketchMode getSketchMode() {
        // The tool is handed out once; a second call gives null until a key makes another.
        SketchMode sm = sketchMode;
        sketchMode = null;
        return sm;
    }

    /** Takes a typed character. */
    public void add(char c) {
        add(c, null);
    }

    /**
     * Takes a typed character; a Delete key gives the eraser tool with the canvas as the owner of
     * its cursor.
     */
    public synchronized void add(char c, SketchCanvas canvas) {
        // While a text box has the focus, it takes every character and the buffer is left alone;
        // Backspace and Delete there go through backspace and deleteChar.
        MTextBox box = getTextBox();
        if (box != null) {
            if (c != DELETE && c != BACKSPACE) {
                insertText(box, String.valueOf(c));
            }
            return;
        }
        if (c == DELETE) {
            clearBuffer();
            // Delete empties the buffer and gives the eraser even when nothing was typed.
            sketchMode = new RubberSM(panel.getEditor(), panel, canvas);
        } else if (c == BACKSPACE) {
            if (buffer.length() > 0) {
                buffer.setLength(buffer.length() - 1);
                if (buffer.length() == 0) {
                    // The listener is told only when the last character goes.
                    listener.keyBufferCleared();
                }
            }
        } else if (c == '\t') {
            complete();
        } else if (Character.isLetterOrDigit(c) || "-_()'+".indexOf(c) >= 0) {
            buffer.append(c);
            String[] completions = getPossibleCompletions();
            // A character that begins no name drops the whole buffer and any tool not yet taken.
            if (completions.length == 0) {
                clear();
            } else if (completions.length == 1 && completions[0].equals(buffer.toString())) {
                makeMode(completions[0]);
            }
        }
    }

    /**
     * Enter: a new line in a text box, or the tool of the typed name if it is complete.
     * @return false if the typed characters name nothing yet
     */
    public synchronized boolean enter() {
        MTextBox box = getTextBox();
        if (box != null) {
            insertText(box, "\n");
            return true;
        }
        String[] completions = getPossibleCompletions();
        // Enter needs an exact, case-sensitive match, which sorts first when present.
        if (completions.length > 0 && completions[0].equals(buffer.toString())) {
            makeMode(completions[0]);
            return true;
        }
        return false;
    }

    /** Whether the typed characters are no name yet but begin one. */
    public synchronized boolean isUnfinishedButCompletionPossible() {
        return buffer.length() > 0 && getPossibleCompletions().length > 0;
    }

    /** Completes the typed characters to their first possible name and makes its tool. */
    public synchronized void complete() {
        String[] completions = getPossibleCompletions();
        if (completions.length > 0) {
            // Unlike Enter, this takes the first name even when the buffer is only a prefix of it.
            makeMode(completions[0]);
        }
    }

    /** Empties the typed buffer and forgets a tool not yet taken. */
    public synchronized void clear() {
        sketchMode = null;
        clearBuffer();
    }

    /**
     * Backspace in the focused text box: removes the selection or the character before the
     * cursor.
     * @return false if no text box has the focus
     */
    public synchronized boolean backspace() {
        MTextBox box = getTextBox();
        if (box == null) {
            return false;
        }
        // A selection is removed instead of the character before the cursor, never both.
        if (!removeSelection(box) && box.getCursorPos() > 0) {
            int p = box.getCursorPos();
            box.getTextDocument().remove(p - 1, p);
            edited(box);
            box.setCursorPos(p - 1, false);
        }
        return true;
    }

    /**
     * Delete in the focused text box.
     * @param selectionOnly true to remove only a selection, false to remove the character after
     *        the cursor when nothing is selected
     * @return true if something was removed
     */
    public synchronized boolean deleteChar(boolean selectionOnly) {
        MTextBox box = getTextBox();
        if (box == null) {
            return false;
        }
        if (removeSelection(box)) {
            return true;
        }
        int p = box.getCursorPos();
        // There is no character after a cursor at the end of the text.
        if (selectionOnly || p < 0 || p >= box.getTextDocument().length()) {
            return false;
        }
        box.getTextDocument().remove(p, p + 1);
        edited(box);
        box.setCursorPos(p, false);
        return true;
    }

    /**
     * Whether the focused text box has selected text that a copy (and a following insert) acts on.
     * @param selected true to ask about the selection
     */
    public synchronized boolean insertChar(boolean selected) {
        MTextBox box = getTextBox();
        // With false, this is true when a box has the focus and nothing is selected.
        return box != null && box.hasSelection() == selected;
    }

    public synchronized void cursorLeft(boolean select) {
        MTextBox box = getTextBox();
        if (box != null) {
            box.setCursorPos(box.getCursorPos() - 1, select);
        }
    }

    public synchronized void cursorRight(boolean select) {
        MTextBox box = getTextBox();
        if (box != null) {
            box.setCursorPos(box.getCursorPos() + 1, select);
        }
    }

    public synchronized void cursorUp(boolean select) {
        moveRow(-1, select);
    }

    public synchronized void cursorDown(boolean select) {
        moveRow(1, select);
    }

    /** Moves the cursor to the start of the text. */
    public synchronized void cursorHome(boolean select) {
        MTextBox box = getTextBox();
        if (box != null) {
            box.setCursorPos(0, select);
        }
    }

    /**
     * Moves the cursor to the end of the text.
     * @return false if no text box has the focus
     */
    public synchronized boolean cursorEnd(boolean select) {
        MTextBox box = getTextBox();
        if (box == null) {
            return false;
        }
        box.setCursorPos(box.getTextDocument().length(), select);
        return true;
    }

    public synchronized void cursorToRowStart(boolean select) {
        MTextBox box = getTextBox();
        if (box != null) {
            box.setCursorPos(rowStart(box, box.getCursorRow()), select);
        }
    }

    /**
     * Moves the cursor to the end of its row.
     * @return false if no text box has the focus
     */
    public synchronized boolean cursorToRowEnd(boolean select) {
        MTextBox box = getTextBox();
        if (box == null) {
            return false;
        }
        int row = box.getCursorRow();
        int end;
        if (row < box.getLineCount()) {
            MTextDocument.Portion line = box.getLine(row);
            // A row ending in a newline puts the cursor before the newline, so it stays on that
            // row.
            end = line.endsWith('\n') ? line.getEndPos() - 1 : line.getEndPos();
        } else {
            // A row beyond the line layout, e.g. after edited cleared it, goes to the end of the
            // text.
            end = box.getTextDocument().length();
        }
        box.setCursorPos(end, select);
        return true;
    }

    private void moveRow(int delta, boolean select) {
        MTextBox box = getTextBox();
        if (box == null || box.getLineCount() == 0) {
            return;
        }
        int row = box.getCursorRow() + delta;
        if (row < 0 || row >= box.getLineCount()) {
            return;
        }
        MTextDocument.Portion line = box.getLine(row);
        int last = line.endsWith('\n') ? line.getEndPos() - 1 : line.getEndPos();
        // The column is kept but held inside the target row: a column of 10 in "abcd\n" starting
        // at 20 gives 24, before the newline.
        box.setCursorPos(Math.min(line.getStartPos() + box.getCursorColumn(), last), select);
    }

    private static int rowStart(MTextBox box, int row) {
        // A row beyond the line layout counts from the start of the text.
        return row < box.getLineCount() ? box.getLine(row).getStartPos() : 0;
    }

    private MTextBox getTextBox() {
        MolEditor editor = panel.getEditor();
        return editor != null ? editor.getFocusedMTextBox() : null;
    }

    private void insertText(MTextBox box, String s) {
        removeSelection(box);
        // A negative cursor inserts at the start.
        int p = Math.max(box.getCursorPos(), 0);
        MTextAttributes attrs = box.getTextAttributesAtCursor();
        box.getTextDocument().insert(p, s, attrs);
        edited(box);
        box.setCursorPos(p + s.length(), false);
    }

    private boolean removeSelection(MTextBox box) {
        if (!box.hasSelection()) {
            return false;
        }
        // The selection is given in rows and columns and is turned into text offsets through the
        // row starts.
        int from = rowStart(box, box.getSelectionStartRow()) + box.getSelectionStartColumn();
        int to = rowStart(box, box.getSelectionEndRow()) + box.getSelectionEndColumn();
        box.getTextDocument().remove(from, to);
        edited(box);
        box.setCursorPos(from, false);
        return true;
    }

    /** Drops the box's line layout (the painter lays the changed text out again). */
    private void edited(MTextBox box) {
        box.clearLines();
        // Marks the document as changed on every text edit.
        panel.getEditor().setDocumentEdited();
    }

    private void clearBuffer() {
        if (buffer.length() > 0) {
            buffer.setLength(0);
            listener.keyBufferCleared();
        }
    }

    /** Makes the tool that places the named element or group, and empties the buffer. */
    private void makeMode(String name) {
        clearBuffer();
        MolEditor editor = panel.getEditor();
        // Element symbols are tried first, so a group named like an element is never made from
        // keys.
        int z = elementNumber(name);
        if (z > 0) {
            sketchMode = new AtomSM(editor, panel, new MolAtom(z));
            return;
        }
        Molecule m = panel.getAbbrevGroup(name);
        if (m == null) {
            return;
        }
        // The center is found and applied while the groups are expanded; they are contracted again
        // before the tool gets the molecule.
        m.expandSgroups();
        DPoint3 p = m.calcCenter();
        m.moveTo(p);
        m.contractSgroups();
        EditorTool tool = SketchModeFactory.create(m, editor, panel);
        // A tool that is not a SketchMode gives no tool.
        sketchMode = tool instanceof SketchMode ? (SketchMode) tool : null;
    }

    private static int elementNumber(String s) {
        try {
            // An unknown symbol throws; 0 marks it as no element.
            return PeriodicSystem.findAtomicNumber(s);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private List<String> knownNames() {
        List<String> names = new ArrayList<String>();
        // Atomic numbers start at 1; null or empty symbols are left out.
        for (int z = 1; z <= PeriodicSystem.getElementCount(); z++) {
            String s = PeriodicSystem.getSymbol(z);
            if (s != null && !s.isEmpty()) {
                names.add(s);
            }
        }
        if (abbrevGroups != null) {
            names.addAll(abbrevGroups.getAbbreviationNames());
        }
        return names;
    }
}
