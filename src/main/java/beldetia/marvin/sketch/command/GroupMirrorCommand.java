/*
 * Mirrors the selected group through a plane that contains one bond leaving the selection. The
 * bond's two atoms fix two points of the plane. The third point is a clone of an atom not
 * collinear with that bond: first a neighbour of the bond's selected end, and failing that any
 * selected atom. The clone is rotated by π/2 about the bond axis, so the mirror plane holds the
 * bond and stands at right angles to the plane of the bond and that atom. Mirror.mirror then
 * reflects the selection, and history is recorded only when a plane was found. The code 33 is
 * passed to the parent constructor.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.modelling.edit.Mirror;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GroupMirrorCommand extends DefaultTransformationCommand {
    
    public GroupMirrorCommand() {
        super(33);
    }
    
    @Override
    public void execute(final EditorContext context) {
        SelectionMolecule sel = context.getSelection().getMainMoleculeGraph();
        MolAtom plane[] = new MolAtom[3];
        if (createMirrorPlane(sel, plane)) {
            Mirror.mirror(sel, plane);
            doHistorize(context);
        }
    }
    
    private boolean createMirrorPlane(final SelectionMolecule sel, final MolAtom[] plane) {
        MolAtom selatom;
        MolBond bond = MoleculeRelatedUtilities.findOneOutGoingBond(sel);
        if (bond == null) {
            return false;
        }
        
        plane[0] = bond.getAtom1();
        plane[1] = bond.getAtom2();
        // selatom is the end of the bond that lies in the selection; without one, no plane is
        // made.
        selatom = sel.contains(plane[0]) ? plane[0] : (sel.contains(plane[1]) ? plane[1] : null);
        if (selatom == null) {
            return false;
        }
        // Bonds are scanned from the last index down, and each candidate overwrites plane[2], so
        // the bond examined last decides the result. If that neighbour is collinear, plane[2] ends
        // up null even when an earlier neighbour was not.
        for (int i = selatom.getBondCount(); i > 0; --i) {
            MolBond b = selatom.getBond(i - 1);
            if (b != null && b != bond) {
                // A clone is used so that the later rotation does not move a real atom.
                plane[2] = b.getOtherAtom(selatom).clone();
                if (bond.isCollinear(plane[2])) {
                    plane[2] = null;
                }
            }
        }
        if (plane[2] == null) {
            // This is the fallback: any selected atom off the bond line, with the last one in
            // HashSet iteration order winning.
            Set<MolAtom> atoms = new HashSet<MolAtom>(Arrays.asList(sel.getAtomArray()));
            for (Iterator<MolAtom> it = atoms.iterator(); it.hasNext();) {
                MolAtom atom = it.next();
                if (!bond.isCollinear(atom)) {
                    plane[2] = atom.clone();
                }
            }
        }
        if (plane[2] == null) {
            return false;
        }
        
        // A throwaway graph holds only the clone, so the rotation moves the clone alone.
        MoleculeGraph m = new MoleculeGraph();
        m.add(plane[2]);
        Rotate.rotate(m, plane[0].getLocation(), plane[1].getLocation(), Math.PI / 2);
        return true;
    }
    
}
