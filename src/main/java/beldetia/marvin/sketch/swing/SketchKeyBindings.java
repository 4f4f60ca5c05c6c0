/*
 * Installs the keyboard handling of the sketch canvas: two input maps turn keystrokes into action
 * names, and the canvas's action map turns those names into changes to the editor, the keyboard
 * input buffer and the focused text box. A custom InputMap consults the text-box map first
 * whenever the editor has a focused text box, then falls back to the canvas bindings, and sends
 * any other typed character to a generic "keytype" action. Most editing actions switch history
 * recording off around their work and call historize once afterwards. A shared consumed flag
 * suppresses the KEY_TYPED event that follows an already handled shortcut. Arrow keys move a
 * partial selection in view space, or scroll the canvas when there is no partial selection to
 * move.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConversionException;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;
import beldetia.marvin.modules.datatransfer.transferables.MTextDocumentTransferable;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.actions.ZoomModel;
import beldetia.marvin.sketch.tool.AbstractSelectSM;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.MoleculeSM;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.sketch.tool.SketchMode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.NoStructure;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.Document;

/**
 * The only per-keystroke state it keeps is the consumed flag and the last arrow direction. The
 * constructor installs all bindings on the canvas of the panel it is given.
 */
public class SketchKeyBindings {

    private SketchCanvas sketchCanvas;
    private SketchPanel sketchPanel;

    /**
     * Buffer for typed characters and text-box cursor state; the cursor, copy, cut, delete and
     * typing actions all go through it, and handleKeyType turns its resolved sketch mode into a
     * tool press.
     */
    private KeyboardInput keyboardInput;
    /**
     * Refreshed by updateTextBoxEditor after cursor or content changes; textEditor is set
     * alongside it only when the editor is a TextEditor, and the bold and italic actions use
     * textEditor.
     */
    private MObjectEditor textBoxEditor;
    private TextEditor textEditor;


    /**
     * The canvas is taken from the panel before initKeyMap runs, because every binding is
     * installed on that canvas's input and action maps.
     */
    public SketchKeyBindings(SketchPanel skpan, KeyboardInput keyin,
                             MObjectEditor editor) {
        sketchPanel = skpan;
        sketchCanvas = skpan.getCanvas();
        keyboardInput = keyin;
        setTextBoxEditor(editor);

        initKeyMap();
    }

    /**
     * Can be called again after construction to swap editors; when the new editor is not a
     * TextEditor, textEditor keeps whatever value it had before.
     */
    public void setTextBoxEditor(MObjectEditor editor) {
        textBoxEditor = editor;
        if (editor instanceof TextEditor) {
            textEditor = (TextEditor) editor;
        }
    }


    /**
     * Builds the map that SketchInputMap consults ahead of the canvas bindings while a text box is
     * focused, and registers the matching actions. The menu shortcut mask is the platform's
     * shortcut modifier, which is Ctrl on most systems and Command on macOS.
     */
    void initTextBoxKeyMap() {
        boxInputMap = new InputMap();

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "textboxcopy");

        // Shortcut+Insert and Shift+Insert serve as alternative copy and paste keys next to the C
        // and V shortcuts.
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "textboxcopy");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "textboxpaste");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
                InputEvent.SHIFT_DOWN_MASK),
                "textboxpaste");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "textboxcut");

        // Home and End each come in four variants: plain moves within the row, Shift extends the
        // selection, the shortcut modifier goes to the start or end of the whole text, and both
        // modifiers together do that while selecting.
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,
                0),
                "home");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,
                InputEvent.SHIFT_DOWN_MASK),
                "shifthome");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "controlhome");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                        InputEvent.SHIFT_DOWN_MASK),
                "controlshifthome");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END,
                0),
                "end");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END,
                InputEvent.SHIFT_DOWN_MASK),
                "shiftend");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "controlend");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                        InputEvent.SHIFT_DOWN_MASK),
                "controlshiftend");

        // These plain and Shift arrows shadow the canvas's selection-moving arrow bindings while a
        // text box is focused, because the box map is checked first.
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                0),
                "up");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                InputEvent.SHIFT_DOWN_MASK),
                "shiftup");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
                0),
                "down");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
                InputEvent.SHIFT_DOWN_MASK),
                "shiftdown");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
                0),
                "right");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
                InputEvent.SHIFT_DOWN_MASK),
                "shiftright");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
                0),
                "left");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
                InputEvent.SHIFT_DOWN_MASK),
                "shiftleft");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_B,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "boldfont");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "italicfont");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "selectall");


        // Copies only when insertChar(true) returns true, then clears the buffer. consumed is set
        // in either case, so the KEY_TYPED event that follows the shortcut is not typed into the
        // box.
        sketchCanvas.getActionMap().put("textboxcopy", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (keyboardInput.insertChar(true)) {
                    copyInTextBox();
                    keyboardInput.clear();
                }
                consumed(true);
            }
        });

        sketchCanvas.getActionMap().put("textboxpaste", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Recording is switched off during the paste and restored in finally, then
                // historize(true) runs once. This happens even if pasteInTextBox throws, and it is
                // followed by a scrollbar update, a repaint and setting consumed.
                boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    pasteInTextBox(sketchPanel.getEditor().getFocusedMTextBox());
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.setScrollbars(true);
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });

        sketchCanvas.getActionMap().put("textboxcut", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    // When deleteChar(true) returns true, the selection goes to the clipboard and
                    // the buffer is cleared; otherwise the same fallback character used by the
                    // plain Delete key is queued together with the canvas.
                    if (keyboardInput.deleteChar(true)) {
                        copyInTextBox();
                        keyboardInput.clear();
                    } else {
                        //ha semmi nem volt kijelolve, csak simi törlés
                        keyboardInput.add('\177', sketchCanvas);
                    }
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.setScrollbars(true);
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });

        sketchCanvas.getActionMap().put("selectall", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // First moves to the very start without selecting, then to the very end while
                // extending, which leaves the whole text selected. Reversing the order would
                // extend from wherever the cursor happened to be.
                keyboardInput.cursorHome(false);
                keyboardInput.cursorEnd(true);
                updateTextBoxEditor();
                handleKeyType();

                consumed(true);
            }
        });

        ////////////// CURSOR MOVEMENT STUFF ///////////////
        sketchCanvas.getActionMap().put("home", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // updateTextBoxEditor refreshes the editor view, and handleKeyType either applies
                // a pending sketch mode or repaints; all cursor actions below end with these two
                // calls.
                keyboardInput.cursorToRowStart(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("shifthome", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorToRowStart(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("controlhome", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorHome(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("controlshifthome", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorHome(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("end", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // When cursorToRowEnd returns false, the pending keyboard input is completed
                // instead, so End also works as a completion key.
                if (!keyboardInput.cursorToRowEnd(false)) {
                    keyboardInput.complete(); //rajzolas, ha akar mar kesz van
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("shiftend", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!keyboardInput.cursorToRowEnd(true)) {
                    keyboardInput.complete();
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("controlend", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Same fallback as End: a false result from cursorEnd triggers completion of the
                // pending input.
                if (!keyboardInput.cursorEnd(false)) {
                    keyboardInput.complete();
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("controlshiftend", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!keyboardInput.cursorEnd(true)) {
                    keyboardInput.complete();
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        // The arrow actions pass false to move the caret and true to extend the selection.
        sketchCanvas.getActionMap().put("up", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorUp(false);

                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("shiftup", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorUp(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("down", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorDown(false);

                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("shiftdown", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorDown(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("right", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorRight(false);

                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("shiftright", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorRight(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("left", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorLeft(false);
                updateTextBoxEditor();

                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("shiftleft", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorLeft(true);

                updateTextBoxEditor();
                handleKeyType();
            }
        });

        /////////// Style stuff ////////////

        sketchCanvas.getActionMap().put("boldfont", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Flips the current bold state through textEditor. updateTextBoxEditor refreshes
                // the view only while a text box is focused, and the repaint shows the new style.
                textEditor.setBoldFont(!textEditor.isBoldFont());
                updateTextBoxEditor();
                sketchCanvas.repaint();
            }
        });

        sketchCanvas.getActionMap().put("italicfont", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                textEditor.setItalicFont(!textEditor.isItalicFont());
                updateTextBoxEditor();
                sketchCanvas.repaint();
            }
        });
    }

    /**
     * Passes the masked modifier keys to the current tool and the editor's input state.
     *
     * @param panel the sketch panel
     * @param modifiers the modifier keys (bit coded)
     * @param mask the mask applied to the modifiers
     * @return true to repaint, false otherwise
     */
    public boolean changeModKey(SketchPanel panel, int modifiers, int mask) {
        // A mask of -1 keeps every modifier bit. The tool and the editor's input state receive the
        // same masked value, so they agree on the active modifiers.
        int r = panel.getTool().modkeyChange(modifiers & mask);
        panel.getEditor().getInputState().setModifiers(modifiers & mask);
        return r != 0 ? true : false;
    }


    /**
     * Must call initTextBoxKeyMap first, so that boxInputMap exists before SketchInputMap.get
     * first reads it. The canvas's previous WHEN_FOCUSED map becomes the parent, so keystrokes not
     * bound here still resolve through it.
     */
    void initKeyMap() {
        int type = JComponent.WHEN_FOCUSED;
        initTextBoxKeyMap();
        SketchInputMap sketchInputMap = new SketchInputMap();
        sketchInputMap.setParent(sketchCanvas.getInputMap(type));

        sketchCanvas.setFocusable(true);
        // Turning off focus traversal keys lets TAB reach the texttab binding instead of moving
        // keyboard focus away from the canvas.
        sketchCanvas.setFocusTraversalKeysEnabled(false); //TAB
        sketchCanvas.setInputMap(type, sketchInputMap);

        // Shift+arrow moves the selection in large steps, a plain arrow moves it in small steps,
        // and the shortcut modifier with an arrow scrolls.
        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
                InputEvent.SHIFT_DOWN_MASK), "shiftdownarrow");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                InputEvent.SHIFT_DOWN_MASK), "shiftuparrow");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
                InputEvent.SHIFT_DOWN_MASK), "shiftleftarrow");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
                InputEvent.SHIFT_DOWN_MASK), "shiftrightarrow");


        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
                0), "downarrow");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                0), "uparrow");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
                0), "leftarrow");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
                0), "rightarrow");


        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controldownarrow");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controluparrow");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controlleftarrow");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controlrightarrow");


        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
                0), "escape");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                0), "enter");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
                0), "texttab");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
                0), "backspace");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                0), "delete");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                InputEvent.SHIFT_DOWN_MASK), "shiftdelete");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,
                0), "pageup");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,
                0), "pagedown");

        // Shift is bound twice: the press carries SHIFT_DOWN_MASK, while the release (third
        // argument true) arrives without modifiers, so both the press and the release of Shift
        // fire shiftmodifier.
        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT,
                InputEvent.SHIFT_DOWN_MASK, false), "shiftmodifier");

        sketchInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT,
                0, true), "shiftmodifier");


        sketchCanvas.getActionMap().put("shiftmodifier", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Acts only when the Shift, Ctrl or Alt bits of the event differ from the editor's
                // stored modifiers. For example, stored 0 and a Shift press with SHIFT_MASK set
                // triggers it, while repeated press events with unchanged bits do nothing.
                int mod = e.getModifiers();
                int oldmod = sketchPanel.getEditor().getModifiers();
                int mask = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK;
                if ((oldmod & mask) != (mod & mask)) {

                    EditorTool sm = sketchPanel.getTool();
                    // These tools receive the full modifier value (mask -1); any other tool sees
                    // only the Shift, Ctrl and Alt bits.
                    if (sm instanceof MoleculeSM || sm instanceof AtomSM || sm instanceof BondSM ||
                            sm instanceof AbstractSelectSM) {
                        if (changeModKey(sketchPanel, mod, -1)) {
                            sketchPanel.repaint();
                        }
                    } else {
                        if (changeModKey(sketchPanel, mod, mask)) {
                            sketchPanel.repaint();
                        }
                    }
                }
            }
        });


        sketchCanvas.getActionMap().put("shiftdownarrow", new MoveAction(Direction.DOWN, true));
        sketchCanvas.getActionMap().put("shiftuparrow", new MoveAction(Direction.UP, true));
        sketchCanvas.getActionMap().put("shiftleftarrow", new MoveAction(Direction.LEFT, true));
        sketchCanvas.getActionMap().put("shiftrightarrow", new MoveAction(Direction.RIGHT, true));

        /// Scroll
        sketchCanvas.getActionMap().put("controldownarrow", new ScrollAction(Direction.DOWN));
        sketchCanvas.getActionMap().put("controluparrow", new ScrollAction(Direction.UP));
        sketchCanvas.getActionMap().put("controlleftarrow", new ScrollAction(Direction.LEFT));
        sketchCanvas.getActionMap().put("controlrightarrow", new ScrollAction(Direction.RIGHT));


        sketchCanvas.getActionMap().put("downarrow", new MoveAction(Direction.DOWN, false));
        sketchCanvas.getActionMap().put("uparrow", new MoveAction(Direction.UP, false));
        sketchCanvas.getActionMap().put("leftarrow", new MoveAction(Direction.LEFT, false));
        sketchCanvas.getActionMap().put("rightarrow", new MoveAction(Direction.RIGHT, false));

        // Uses the same history bracket as paste: the edit runs with recording off, and
        // historize(true), the scrollbar update, the repaint and consumed all follow in finally.
        sketchCanvas.getActionMap().put("backspace", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    handleBackspace();
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.setScrollbars(true);
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });

        // Plain Delete passes false; Shift+Delete below passes true, which also copies the removed
        // selection.
        sketchCanvas.getActionMap().put("delete", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    handleDelete(false);
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.setScrollbars(true);
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });

        sketchCanvas.getActionMap().put("shiftdelete", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    handleDelete(true);
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.setScrollbars(true);
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });

        sketchCanvas.getActionMap().put("texttab", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Tab is queued as a character and handled by handleKeyType. The KEY_TYPED tab
                // that follows is discarded by SketchInputMap because it is a control character,
                // so consumed is not needed here.
                keyboardInput.add('\t');

                handleKeyType();
            }
        });

        sketchCanvas.getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Resets the canvas, drops any pending typed input and calls pressButton with no
                // arguments.
                sketchPanel.resetCanvas();
                keyboardInput.clear();
                sketchPanel.pressButton();
            }
        });

        sketchCanvas.getActionMap().put("enter", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                final boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    // When enter() returns true, handleKeyType applies the result. Otherwise,
                    // input that is unfinished but can still be completed is completed and
                    // applied, and anything else is discarded with the key-in string repainted.
                    if (!keyboardInput.enter()) {
                        if (keyboardInput.isUnfinishedButCompletionPossible()) { //ciklohexan + \n
                            keyboardInput.complete();
                            handleKeyType();
                        } else {
                            keyboardInput.clear();
                            sketchCanvas.repaintKeyinString();
                        }
                    } else {
                        handleKeyType();
                    }
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.setScrollbars(true);
                    sketchCanvas.repaint();
                }
            }
        });

        sketchCanvas.getActionMap().put("pageup", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Sets consumed like the other shortcut actions, so a following KEY_TYPED event is
                // skipped.
                sketchPanel.pageUp();
                consumed(true);
            }
        });

        sketchCanvas.getActionMap().put("pagedown", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                sketchPanel.pageDown();
                consumed(true);
            }
        });

        //csakis vagy a keytyped-ra, vagy a pressed-re mukodjon a keytyped-event
        sketchCanvas.getActionMap().put("keytype", new AbstractAction() {
            // Skips exactly one event after an action has set consumed, then clears the flag, so
            // the character of a handled shortcut such as Ctrl+V is not inserted.
            public void actionPerformed(ActionEvent e) {

                if (consumed) {
                    consumed(false);
                    return;
                }

                String cont = e.getActionCommand();
                int mod = e.getModifiers();
                // ALT_MASK and CTRL_MASK are different bits, so the two masked values are equal
                // only when both are zero. A character typed with Ctrl, Alt or both held is
                // therefore ignored, as is a null or empty command string.
                if (cont == null || cont.length() <= 0 || (mod & InputEvent.ALT_MASK) != (mod & InputEvent.CTRL_MASK)) {
                    return;
                }

                // Only the first character of the action command enters the buffer.
                keyboardInput.add(cont.charAt(0));
                handleKeyType();
            }
        });//keytype
    }

    /**
     * Set by the shortcut actions and cleared by keytype or by scroll; only the keytype action
     * reads it.
     */
    private boolean consumed = false;

    private void consumed(boolean b) {
        consumed = b;
    }

    /**
     * When backspace() returns true, the text has been edited and only the refresh and repaint are
     * needed. Otherwise '\b' is queued as input so that handleKeyType can apply it to the sketch.
     */
    private void handleBackspace() {
        if (keyboardInput.backspace()) {
            updateTextBoxEditor();
            sketchCanvas.repaint();
        } else {
            keyboardInput.add('\b');
            //rajzolas
            updateTextBoxEditor();

            handleKeyType();
        }
    }

    /**
     * With shift, a successful deleteChar(true) is followed by copyInTextBox, so Shift+Delete
     * behaves like cut; a failed call does nothing. Without shift, a failed deleteChar falls back
     * to queueing a character with the canvas and applying it through handleKeyType.
     */
    private void handleDelete(boolean shift) {
        if (shift) {
            if (keyboardInput.deleteChar(true)) {
                updateTextBoxEditor();
                copyInTextBox();
                sketchCanvas.repaint();
            }
        } else {
            if (keyboardInput.deleteChar(false)) {
                updateTextBoxEditor();
                sketchCanvas.repaint();
            } else {
                keyboardInput.add('\177', sketchCanvas);

                //rajzolas
                updateTextBoxEditor();
                handleKeyType();
            }
        }
    }

    /**
     * Applies the sketch mode the buffer has resolved: it is moved to the pointer position and
     * pressed only when the editor allows its molecule. A RubberSM gets its cursor set on the
     * canvas even when the molecule is not allowed. With no mode, the canvas and the key-in string
     * are repainted so that partial input stays visible.
     */
    private void handleKeyType() {
        DPoint3 ptrPos = sketchPanel.getPointerPos();
        SketchMode so = keyboardInput.getSketchMode();

        if (so != null) {
            Molecule m = so.getMol();
            if (sketchPanel.getEditor().isAllowed(m)) {
                so.moveTo(ptrPos);
                sketchPanel.pressButton(so, false);
            }

            if (so instanceof RubberSM) {
                ((RubberSM) so).setCursorOwner(sketchCanvas);
                ((RubberSM) so).setRubberCursor();
            }

        } else { //SketchMode == null
            sketchCanvas.repaint();
            sketchCanvas.repaintKeyinString();
        }
    }

    /**
     * Refreshes only when an editor is present and the editor has a focused text box.
     */
    private void updateTextBoxEditor() {
        MolEditor med = sketchPanel.getEditor();
        if (textBoxEditor != null && med.getFocusedMTextBox() != null) {
            textBoxEditor.update();
        }
    }

    /**
     * Built in initTextBoxKeyMap and read by SketchInputMap.get on every lookup made while a text
     * box is focused.
     */
    private InputMap boxInputMap;

    private boolean copyInTextBox() {
        return copyAsMTextDocument();
    }

    /**
     * Returns false when the focused box has no selected document; otherwise the selection is
     * wrapped in an MTextDocumentTransferable and put on the clipboard.
     */
    private boolean copyAsMTextDocument() {
        MTextBox mb = sketchPanel.getEditor().getFocusedMTextBox();
        MTextDocument selection = mb.getSelectedDocument();

        if (selection == null) {
            return false;
        }

        ClipboardHandler.putTransferableToClipboard(new MTextDocumentTransferable(selection));
        return true;

    }


    /**
     * Asks the clipboard for any of the text-document flavors; when nothing is returned, it resets
     * the canvas and reports false. A String result is treated as HTML and appended; any other
     * result becomes an MTextDocument that replaces the box's document.
     */
    private boolean pasteInTextBox(MTextBox textBox) {
        if (textBox == null) {
            return false;
        }

        Object o = ClipboardHandler.getFromClipboard(MTextDocumentTransferable.FLAVORS);
        if (o == null) {
            sketchPanel.resetCanvas();
            return false;
        }

        MTextBox mb = sketchPanel.getEditor().getFocusedMTextBox();

        if (o instanceof String) {//HTML string
            return pasteInHtml(mb, (String) o);
        }

        return pasteAsDocument(mb, o);
    }

    private boolean pasteInHtml(MTextBox mtb, String html) {
        // Appends to the raw text attribute rather than inserting at the cursor, then puts the
        // cursor after the last character of the plain text without selecting. For example, a text
        // of length 12 after the paste places the cursor at 12.
        String orig = mtb.getAttribute("text");
        mtb.setAttribute("text", orig + html);
        int end = mtb.getText().length();
        mtb.setCursorPos(end, false);
        return true;
    }

    private boolean pasteAsDocument(MTextBox mtb, Object o) {
        // A value that is not an MTextDocument is cast to a Swing Document and converted; a failed
        // conversion yields null and the box keeps its document.
        MTextDocument doc = o instanceof MTextDocument ? (MTextDocument) o : getMTextDocument((Document) o);
        if (doc == null) {
            return false;
        }
        mtb.setDocument(doc);
        return true;
    }

    /**
     * Conversion errors are reported as null, so a paste that cannot be converted changes nothing.
     */
    private MTextDocument getMTextDocument(Document doc) {
        try {
            return DocumentConverter.convert(doc);
        } catch (DocumentConversionException e) {
            return null;
        }
    }

    /**
     * Moves each transformable object of the selection document, and each NoStructure in it, by
     * one step along the direction. The translation is conjugated by the painter's current view
     * matrix, so the step is expressed in view coordinates rather than model coordinates.
     */
    private void move(Direction direction, boolean largeMove) {
        List<MObject> objlist = sketchPanel.getEditor().
                getSelectionDoc().getAllObjects();

        CTransform3D transform = new CTransform3D();
        CTransform3D view = new CTransform3D();
        view.set(sketchCanvas.getPainter().getTransformations().getTransformMatrix());
        CTransform3D viewInverse = new CTransform3D();
        viewInverse.set(view);
        viewInverse.invert();

        CTransform3D translation = new CTransform3D();

        // The step is the normalized zoom scale times 0.18, divided by 30 for small moves. At
        // scale 1, Shift+arrow moves 0.18 and a plain arrow moves 0.006.
        double moveDiffUnit = new ZoomModel(sketchPanel, MolPainterCommon.DEFAULT_PAINT_SCALE).getNormalizedScale() * 0.18
                / (largeMove ? 1 : 30); // large step with shift, small step otherwise

        translation.setTranslation(direction.getDx() * moveDiffUnit, direction.getDy() * moveDiffUnit, 0);

        transform.mul(viewInverse);
        transform.mul(translation);
        transform.mul(view);

        for (MObject current : objlist) {
            if (current.isTransformable()) {
                current.transform(transform, 0, null);
            }
        }

        for (NoStructure structure : NoStructure.getAllFromDocument(sketchPanel.getEditor().getSelectionDoc())) {
            structure.transform(transform);
        }

        sketchPanel.getEditor().resetMoveModeFeedBack();
        sketchPanel.setScrollbars(false);
    }

    /**
     * Offsets both scrollbar positions by the direction times the speed: 10 when scrollOnly is
     * true, 1 otherwise. Both callers pass true and false, so for example RIGHT from horizontal
     * position 100 scrolls to 110 without historizing. It also clears consumed.
     */
    private void scroll(Direction direction, boolean scrollOnly, boolean historize) {
        int scrollSpeed = scrollOnly ? 10 : 1;
        sketchPanel.scrollCanvas(
                sketchPanel.getHScrollBarPos() + scrollSpeed * direction.getDx(),
                sketchPanel.getVScrollBarPos() + scrollSpeed * direction.getDy(),
                false,
                historize
        );
        consumed(false);
    }

    /**
     * Last arrow direction used for a move, compared in MoveAction to decide when to record
     * history. Both start at 0, which matches no Direction.
     */
    private int previousDirectionX = 0;
    private int previousDirectionY = 0;

    private final class MoveAction extends AbstractAction {
        private final Direction direction;
        private final boolean largeMove;

        public MoveAction(Direction direction, boolean largeMove) {
            this.direction = direction;
            this.largeMove = largeMove;
        }

        public void actionPerformed(ActionEvent e) {
            // Moves only a partial selection; with nothing selected or everything selected, the
            // arrow scrolls the view instead.
            if (sketchPanel.getEditor().hasSelection() && !sketchPanel.getEditor().isAllSelected()) {
                // A history entry is recorded here only when an ongoing keyboard motion changes
                // direction. For example, Left, Left, Up records once before the Up step, with
                // recording forced on for that call and its previous setting restored afterwards.
                boolean historize = sketchPanel.getEditor().isNewKeyboardMotion() ||
                        previousDirectionX != direction.dx ||
                        previousDirectionY != direction.dy;

                if (historize && !sketchPanel.getEditor().isNewKeyboardMotion()) {
                    final boolean hist = sketchPanel.getEditor().setHistorizeEnabled(true);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.getEditor().setHistorizeEnabled(hist);
                }

                move(direction, largeMove);
                previousDirectionX = direction.dx;
                previousDirectionY = direction.dy;
                // Marks the motion as ongoing, so further presses in the same direction record
                // nothing here.
                sketchPanel.getEditor().setNewKeyboardMotion(false);
            } else {
                scroll(direction, true, false);
            }
        }
    }

    private final class ScrollAction extends AbstractAction {
        private final Direction direction;

        public ScrollAction(Direction direction) {
            this.direction = direction;
        }

        public void actionPerformed(ActionEvent e) {
            // Shortcut-modifier arrows always scroll by 10 positions, regardless of the selection.
            scroll(direction, true, false);
        }
    }

    /**
     * Unit steps in screen orientation with y growing downward, so UP is (0, -1); move and scroll
     * multiply them by their step size.
     */
    private enum Direction {
        UP(0, -1),
        DOWN(0, 1),
        LEFT(-1, 0),
        RIGHT(1, 0);

        private final int dx;
        private final int dy;

        private Direction(int dx, int dy) {
            this.dx = dx;
            this.dy = dy;
        }

        public int getDx() {
            return dx;
        }

        public int getDy() {
            return dy;
        }
    }


    private class SketchInputMap extends InputMap {

        /**
         * Resolution order: the text-box map while a box is focused, then this map and its parent
         * through super.get, then keytype for any keystroke that carries a character. For example,
         * Ctrl+C with a box focused resolves to textboxcopy, while an unbound letter resolves to
         * keytype.
         */
        public Object get(KeyStroke keyStroke) {
            Object result = super.get(keyStroke);

            // text box bindings take precedence while a text box is focused
            MTextBox box = sketchPanel.getEditor().getFocusedMTextBox();
            if (box != null) {
                Object boxResult = boxInputMap.get(keyStroke);
                if (boxResult != null) {
                    return boxResult;
                }
            }

            // Typed keystrokes carry a character, while pressed and released keystrokes report
            // CHAR_UNDEFINED, so only typed characters fall back to keytype.
            Object ret = (result == null && keyStroke.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
                    ?
                    "keytype"
                    :
                    result;

            if (ret != null && ret.equals("keytype")) {
                // Typed control characters below 31 resolve to nothing, except the backspace
                // character. This keeps the tab typed after the texttab binding from also reaching
                // keytype.
                if (keyStroke.getKeyChar() != KeyEvent.VK_BACK_SPACE && keyStroke.getKeyChar() < 31) { //control characters!
                    ret = null;
                }
            }

            return ret;
        }

    }


}
