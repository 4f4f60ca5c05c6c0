/*
 * Shows a grey bold "No Structure" label following the pointer and, on button release, inserts a
 * NoStructure object at the pointer position into the editor's document. After insertion it points
 * the editor at the new object, lets the reaction utilities adjust the contained molecule, and
 * records a history step. Move and drag only update the preview position.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.NoStructurePO;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.struc.DPoint3;
import beldetia.struc.NoStructure;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

public class NoStructureSM extends SketchMode {

    private static final long serialVersionUID = 1L;
    /**
     * Preview position as given by getPointerPos, before the painter's transformations;
     * paintTemps1 converts it to screen space.
     */
    private DPoint3 location;

    public NoStructureSM(MolEditor editor, ToolOwner owner) {
        super(editor, owner);
        // Taken from the pointer at construction, so a paint before any move has a position.
        this.location = editor.getPointerPos();
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        // An empty array, so this tool hit-tests nothing.
        return new TargetCollector[0];
    }

    @Override
    public boolean containedObjectEquals(EditorTool o) {
        return o == this;
    }

    @Override
    public int buttonDown(boolean dblClk, int modiff, MouseEvent ev) {
        return 0;
    }

    @Override
    public int buttonUp(int modiff, boolean doHist, MouseEvent ev) {
        // Insertion happens on release; buttonDown does nothing.
        NoStructure newNoStructure = NoStructure.createInDocumentAt(getEditor().getPointerPos(), getEditor().getDocument());
        getEditor().setPointedObject(new NoStructurePO(newNoStructure));
        ReactionEditUtils.fixReaction(getEditor().getContext().getContainedMolecule(), getEditor().getContext().getPainterCommon().isAutomaticReactionEnabled());
        getEditor().historize(true);
        return 1;
    }

    @Override
    public boolean pointerMove(int modiff, MouseEvent ev) {
        this.location = getEditor().getPointerPos();
        // Returns true after each position update, for both move and drag.
        return true;
    }

    @Override
    public boolean pointerDrag(int modiff, MouseEvent ev) {
        this.location = getEditor().getPointerPos();
        return true;
    }

    @Override
    public void paintTemps1(Graphics2D g) {
        // The transform runs on a new DPoint3 built from location rather than on location itself,
        // so the stored position is not handed to transform.
        DPoint3 screenLoc = new DPoint3(location);
        getEditor().getPainter().getTransformations().transform(screenLoc);
        TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null, "\\bold{No Structure}", getEditor().getPainter().getFontSettings(g), LabelPosition.CENTER);
        TeXGraphics graphics = TeXGraphicsFactory.getTeXGraphics(conf);
        graphics.paintComponent(screenLoc.toPoint2D(), g, new Color(104, 104, 104), null);
    }
}
