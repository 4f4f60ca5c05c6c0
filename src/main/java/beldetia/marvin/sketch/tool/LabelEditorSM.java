/*
 * Opens an in-place label editor on an atom: a LabelEditorWidget goes onto the canvas and a
 * LabelEditorToolBar onto the main panel, set up from the atom's stored label alignment. The atom
 * comes from the pointed atom at construction, from the selection on activate, or from the clicked
 * atom. The tool listens for sketch changes, so becoming the panel's tool opens the editor at that
 * atom, while a switch to another tool forgets it. Clicking saves and closes the open editor
 * before opening one on the new atom; release commits with a valence check and history step, reset
 * discards the widgets without either.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.paint.internal.components.labeleditor.LabelEditorContext;
import beldetia.marvin.paint.internal.components.labeleditor.LabelEditorWidget;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.labeleditor.LabelEditorToolBar;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;

import java.awt.event.MouseEvent;

public class LabelEditorSM extends SketchMode implements SketchChangeListener {

    private static final long serialVersionUID = 8992256723742808143L;
    private final SketchPanel panel;
    private final LabelEditorToolBar toolbar;
    /**
     * Atom the editor opens on; cleared when another tool becomes current.
     */
    private MolAtom atom;
    /**
     * Widget on the canvas, or null when closed; isFloatingObjectPainted reports on this field.
     */
    private LabelEditorWidget currentEditor;

    public LabelEditorSM(MolEditor editor, ToolOwner owner, SketchPanel panel) {
        super(editor, owner);
        this.panel = panel;
        toolbar = new LabelEditorToolBar(panel.mainPanel, panel.getGUIModule().getUseLargeIcons());
        // From here on stateChanged receives this panel's sketch changes.
        panel.addSketchChangeListener(this);
        if (getEditor().getAtomPO() != null) {
            atom = getEditor().getAtomPO().getAtom();
        }
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[] {Collectors.atomCollector()};
    }

    @Override
    public void activate(ToolOwner owner, EditorContext context) {
        super.activate(owner, context);

        // With an empty selection the remembered atom is kept. A pointed atom that differs
        // replaces it; otherwise the first atom of the selection's main graph is taken only when
        // no atom is remembered and MoleculeDrawingUtil.isAtom accepts that graph.
        if (!context.getSelection().isEmpty()) {
            if (getPointedObject() != null && atom != getPointedObject().getContainedObject()
                    && getPointedObject().getContainedObject() instanceof MolAtom) {
                atom = (MolAtom) getPointedObject().getContainedObject();
            } else if (atom == null && MoleculeDrawingUtil.isAtom(context.getSelection().getMainMoleculeGraph())) {
                atom = context.getSelection().getMainMoleculeGraph().getAtom(0);
            }
        }
    }

    @Override
    public boolean containedObjectEquals(EditorTool o) {
        // Never equal, even to another LabelEditorSM.
        return false;
    }

    @Override
    public int buttonDown(boolean dblClk, int modiff, MouseEvent ev) {
        AtomPO apo = getEditor().getAtomPO();
        // The open editor is saved and closed first; if save returns false it stays open, and
        // initAtAtom below replaces it with the new widget when an atom was clicked.
        tryRelease();
        if (apo != null) {
            initAtAtom(apo.getAtom());
        }

        return 0;
    }

    /**
     * Shares the instance lock with stateChanged, so opening an editor and reacting to a tool
     * switch do not interleave.
     */
    private synchronized void initAtAtom(MolAtom atom) {
        // An atom not placed in any document is skipped, leaving the tool without a new editor.
        if (atom == null || MDocumentUtil.getDocumentOfAtom(atom) == null) {
            return;
        }
        LabelEditorContext context = new LabelEditorContext(atom, panel, toolbar, panel.getCanvas().getPainter().getGraphicalPointCalculator());
        LabelEditorWidget editorWidget = new LabelEditorWidget(context);
        // Removing the previous widget keeps this method from stacking editors on the canvas.
        if (currentEditor != null) {
            panel.getCanvas().remove(currentEditor);
        }
        panel.getCanvas().add(editorWidget);
        currentEditor = editorWidget;
        toolbar.setUseLargeIcons(panel.getGUIModule().getUseLargeIcons());
        Object align = atom.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_LABEL_ALIGNMENT.toString());
        if (align != null) {
            // The stored property is parsed by enum name, so a value that is not a LabelPosition
            // constant name makes valueOf throw IllegalArgumentException.
            toolbar.setAtomLabelAlignment(LabelPosition.valueOf(align.toString()));
        } else {
            toolbar.resetAtomLabelAlignment();
        }
        panel.mainPanel.add(toolbar, toolbar.getPosition());
        panel.getCanvas().invalidate();
    }

    @Override
    public void release() {
        if (currentEditor != null) {
            panel.getCanvas().remove(currentEditor);
        }
        // Commits the edit: the whole molecule is valence-checked and a history step recorded,
        // whether or not a widget was open.
        panel.getEditor().getMol().valenceCheck();
        panel.getEditor().historize(true);
        currentEditor = null;
        toolbar.savePosition();
        panel.mainPanel.remove(toolbar);
        panel.repaint();
        panel.getCanvas().requestFocus();
    }

    public void tryRelease() {
        if (currentEditor != null) {
            if (currentEditor.save()) {
                release();
            }
        }
    }

    @Override
    public void reset() {
        // Unlike release, discards without valence checking or historizing and leaves keyboard
        // focus alone.
        if (currentEditor != null) {
            panel.getCanvas().remove(currentEditor);
        }
        currentEditor = null;
        toolbar.savePosition();
        panel.mainPanel.remove(toolbar);
        panel.repaint();
    }

    @Override
    public int buttonUp(int modiff, boolean doHist, MouseEvent ev) {
        return 0;
    }

    @Override
    public boolean pointerMove(int modiff, MouseEvent ev) {
        return false;
    }

    @Override
    public boolean pointerDrag(int modiff, MouseEvent ev) {
        return false;
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean isFloatingObjectPainted() {
        return currentEditor != null;
    }

    @Override
    public void stateChanged(SketchChangeEvent e) {
        synchronized (this) {
            // Only tool-change events matter; if the panel's current tool is this instance the
            // editor opens on the remembered atom, otherwise the atom is dropped so a later
            // activation starts fresh.
            if (e.getType() == SketchChangeEvent.TOOL) {
                EditorTool sm = panel.getTool();
                if (sm == this) {
                    initAtAtom(atom);
                } else {
                    atom = null;
                }
            }
        }
    }

    @Override
    public boolean isClipboardEnabled() {
        return false;
    }

    MolAtom getAtom() {
        return atom;
    }
}
