/*
 * Mouse-driven sketch mode that draws arrows, reaction pluses, merge assigners or atom-map pairs,
 * depending on the drag and on the atoms under the pointer. pointerMove runs before a press and
 * records the atom under the pointer as startAtom. buttonDown stores the start point, and
 * pointerDrag stores the end point, which makes the representation paint as a temporary shape.
 * buttonUp picks one action from the start atom, the end point and the object under the pointer,
 * then clears both points so the next gesture starts empty.
 */
package beldetia.marvin.sketch.tool.graphicalobject.arrow;

import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.MergeAssignArrowRepresentation;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.MapStrategy;
import beldetia.marvin.sketch.command.graphical.arrow.AddArrowCommand;
import beldetia.marvin.sketch.command.graphical.arrow.AddReactionPlusCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchMode;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

/**
 * SketchMode for arrow drawing like reaction arrow, merge assigner, etc...
 */
public class ArrowSM extends SketchMode {

    private static final long serialVersionUID = 2397915910983437671L;
    /**
     * Shared by drawing and command creation; buttonUp may replace it with a new
     * MergeAssignArrowRepresentation built for the chosen atoms.
     */
    private ArrowRepresentation arrowRepresentation;
    /**
     * Atom under the pointer at the last plain move, or null; pointerDrag does not update it, so
     * it keeps the atom from before the press.
     */
    private MolAtom startAtom;

    public ArrowSM(MolEditor e, ToolOwner owner, ArrowRepresentation representation) {
        super(e, owner);
        arrowRepresentation = representation;
    }

    @Override
    public boolean isTemporaryObjectPaintingNeeded() {
        return arrowRepresentation.isDefined();
    }

    @Override
    public void paintTemporaryObject(Graphics2D g) {
        // Works on a copy of the graphics so the stroke and colour set here do not carry over to
        // the caller's graphics; the copy is disposed at the end.
        Graphics2D graphics = (Graphics2D) g.create();

        graphics.setStroke(new BasicStroke(1));
        graphics.setColor(arrowRepresentation.getLineColor());
        // The current view scale is passed in so the arrow shape follows the canvas zoom.
        graphics.fill(arrowRepresentation.getArrowShape(getEditor().getContext().getTransformations().getTransformScale()));

        graphics.dispose();
    }

    @Override
    public boolean containedObjectEquals(EditorTool o) {
        // Two arrow modes count as the same tool when their representations have the same class
        // name, whatever their points or colours.
        return o != null
                && o instanceof ArrowSM
                && ((ArrowSM) o).arrowRepresentation.getClass().getName().equals(arrowRepresentation.getClass().getName());
    }

    @Override
    public int buttonDown(boolean dblClick, int mod, MouseEvent ev) {
        arrowRepresentation.setStartPoint(ev.getPoint());
        return 0;
    }

    @Override
    public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
        PointedObject po = getEditor().getContext().getPointedObject();
        // A press with no drag leaves the end point null. A drag that neither starts nor ends on
        // an atom draws a plain arrow. A drag from an atom onto an atom maps the two atoms. A drag
        // that starts on an atom but ends elsewhere, or the reverse, adds nothing; only the points
        // are cleared.
        if (arrowRepresentation.getEndPoint() == null) {
            // no dragging -> add a reaction plus at the start point
            AddReactionPlusCommand command = new AddReactionPlusCommand(arrowRepresentation.getStartPoint());
            command.execute(getEditor().getContext());
        } else if (startAtom == null && !(po instanceof AtomPO)) { // draw default arrow
            AddArrowCommand command = new AddArrowCommand(arrowRepresentation);
            command.execute(getEditor().getContext());
        } else if (startAtom != null && po instanceof AtomPO) { // draw mapping
            if (arrowRepresentation instanceof MergeAssignArrowRepresentation) {
                // draw assigner
                int assignerNumber = getAssignerNumber(getEditor().getContext().getDocument());
                if (isAllowedAssigner(assignerNumber, new MolAtom[]{startAtom, (MolAtom) po.getContainedObject()})) {
                    MAssigner mpl = new MAssigner(
                            new MAtomSetPoint(new MolAtom[]{startAtom}),
                            new MAtomSetPoint(new MolAtom[]{(MolAtom) po.getContainedObject()}));
                    mpl.setOrder(assignerNumber);
                    arrowRepresentation = new MergeAssignArrowRepresentation(mpl, getEditor().getContext().getTransformations());
                    AddArrowCommand command = new AddArrowCommand(arrowRepresentation);
                    command.execute(getEditor().getContext());
                }
            } else {
                // draw ordinary mapping
                int aaMap = startAtom.getAtomMap();
                // A start atom with no map (0) takes a free map number. For example, if the free
                // number is 3, both atoms get 3; if the start atom already has map 5, the end atom
                // is given 5 as well.
                if (aaMap == 0) {
                    aaMap = MoleculeRelatedUtilities.findFreeAtomMap(getEditor().getContext().getContainedMolecule());
                }

                // The same map value is applied to the start atom first and then to the atom under
                // the pointer, through two separate commands.
                DefaultRunnableSketchCommand command = new AtomChangeCommand(startAtom, aaMap, new MapStrategy());
                command.execute(getEditor().getContext());
                command = new AtomChangeCommand((MolAtom) po.getContainedObject(), aaMap, new MapStrategy());
                command.execute(getEditor().getContext());
            }
        }
        // Clearing both points ends the gesture, so the next release without a drag sees a null
        // end point again.
        arrowRepresentation.setStartPoint(null);
        arrowRepresentation.setEndPoint(null);
        return 0;
    }

    @Override
    public boolean pointerMove(int mod, MouseEvent ev) {
        // Reset first, so moving off an atom leaves startAtom null instead of keeping the last
        // atom.
        startAtom = null;
        PointedObject po = getEditor().getContext().getPointedObject();
        if (po instanceof AtomPO) {
            startAtom = (MolAtom) po.getContainedObject();
        }
        return false;
    }

    @Override
    public boolean pointerDrag(int mod, MouseEvent ev) {
        arrowRepresentation.setEndPoint(ev.getPoint());
        return true;
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        // Only atoms are hit-tested, which is why the pointed object is either an AtomPO or not an
        // atom at all.
        return new TargetCollector[]{Collectors.atomCollector()};
    }

    /**
     * Checks whether these two atoms can be connected by a new merge assigner,
     * given the number of merge assigners already in the document.
     */
    private boolean isAllowedAssigner(int assigners, MolAtom[] assignerAtoms) {
        boolean ret = false;

        // With three or more assigners already in the document, no new one is accepted.
        if (assigners > 2) {
            return false;
        }

        if (assigners > 0) // the new assigner must not reuse atoms of existing assigners
        {
            SelectionMolecule fromMol = new SelectionMolecule();
            SelectionMolecule toMol = new SelectionMolecule();
            @SuppressWarnings("unchecked")
            Vector<MolAtom[]> atomList = getEditor().getAssignments(fromMol, toMol, false);
            for (int i = 0; i < atomList.size(); i++)
            {
                // A rejection happens when any existing assignment pair already uses either atom,
                // on either side.
                if (atomList.get(i)[0] == assignerAtoms[1] || atomList.get(i)[1] == assignerAtoms[0]
                        || atomList.get(i)[1] == assignerAtoms[1] || atomList.get(i)[0] == assignerAtoms[0]) {
                    return false;
                }
            }
            // The new pair is accepted only if fromMol holds the target atom and toMol holds the
            // start atom after the assignments are collected.
            ret = fromMol.contains(assignerAtoms[1]) && toMol.contains(assignerAtoms[0]);
        } else if (assigners == 0) {
            SelectionMolecule fromMol = new SelectionMolecule();
            SelectionMolecule toMol = new SelectionMolecule();

            MoleculeGraph molecule0 = assignerAtoms[0].getParent();
            MoleculeGraph molecule1 = assignerAtoms[1].getParent();
            // For the first assigner, each atom's fragment is gathered. The pair is allowed only
            // when both atoms share one molecule graph and neither atom lies in the other's
            // fragment.
            molecule0.findFrag(molecule0.indexOf(assignerAtoms[0]), 1, fromMol);
            molecule1.findFrag(molecule1.indexOf(assignerAtoms[1]), 1, toMol);
            ret = (molecule0 == molecule1) && !toMol.contains(assignerAtoms[0]) && !fromMol.contains(assignerAtoms[1]);
        } else {
            if (assigners >= 0 && assigners < 3) {
                ret = true;
            }
        }

        return ret;
    }

    private int getAssignerNumber(MDocument doc) {
        int n = 0;
        // Counts every MAssigner among all document objects; other object types are skipped.
        for (Iterator<MObject> iterator = doc.getAllObjects().iterator(); iterator.hasNext(); ) {
            MObject object = iterator.next();
            if (object instanceof MAssigner) {
                n += 1;
            }
        }
        return n;
    }

}
