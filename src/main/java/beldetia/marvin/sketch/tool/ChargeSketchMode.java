/*
 * Lets the user drag one atom's charge label around it. Each drag step sets the atom's charge
 * angle from the pointer position. Release sets the angle once more, switches the owner back to
 * the tool that was active before and records history. The atom and the previous tool are fixed at
 * construction.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.event.MouseEvent;

public class ChargeSketchMode extends SketchMode {

    private final MolAtom atom;
    private EditorTool prevTool;

    public ChargeSketchMode(MolEditor e, ToolOwner owner, EditorTool prevTool, MolAtom atom) {
        super(e, owner);
        this.atom = atom;
        this.prevTool = prevTool;
    }

    @Override
    public boolean containedObjectEquals(EditorTool tool) {
        // Two instances match only when they edit the same atom object.
        return tool != null &&
                tool instanceof ChargeSketchMode &&
                ((ChargeSketchMode) tool).atom == this.atom;
    }

    @Override
    public int buttonDown(boolean dblClick, int mod, MouseEvent ev) {
        return 0;
    }

    @Override
    public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
        double angle = calculateAngle(ev.getX(), ev.getY());
        atom.setChargeAngle(angle);
        restoreSelectionMode();
        // The change is historized after the previous tool has been restored.
        getEditor().historize(false);
        return 0;
    }

    private double calculateAngle(int x, int y) {
        // calcGP is applied to a clone of the atom's location, and the pointer angle is taken
        // around the result with its sign flipped.
        DPoint3 atomPos = atom.getLocation().clone();
        MolPainter painter = getEditor().getPainter();
        painter.calcGP(atomPos);
        return -atomPos.angle2D(x, y);
    }

    private void restoreSelectionMode() {
        getOwner().setTool(prevTool);
    }

    @Override
    public boolean pointerMove(int mod, MouseEvent ev) {
        return false;
    }

    @Override
    public boolean pointerDrag(int mod, MouseEvent ev) {
        double angle = calculateAngle(ev.getX(), ev.getY());
        atom.setChargeAngle(angle);
        return true;
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        MolPainter painter = getEditor().getPainter();
        return new TargetCollector[]{
                Collectors.chargeCollector(painter.getAtomLabeller(), painter.getFontSettings())
        };
    }
}
