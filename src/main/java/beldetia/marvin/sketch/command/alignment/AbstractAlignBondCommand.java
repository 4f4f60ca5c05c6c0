/*
 * Rotates the connected fragment that holds a given bond in the plane of the screen. The rotation
 * turns about the bond's midpoint, and subclasses supply the angle from the bond's on-screen
 * direction. The work is done in view coordinates. The bond ends are mapped into view space and
 * the rotation is built there. The rotation is then wrapped between the inverse view and view
 * transforms, so the fragment's stored coordinates change. All of this runs while holding the lock
 * of the molecule's union graph, and it ends by recording history.
 */
package beldetia.marvin.sketch.command.alignment;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

public abstract class AbstractAlignBondCommand extends DefaultRunnableSketchCommand {

    protected MolBond bond;

    protected AbstractAlignBondCommand(MolBond bond) {
        this.bond = bond;
    }
    
    @Override
    public void execute(EditorContext context) {

        Molecule mol = context.getContainedMolecule();
        MoleculeGraph umol = mol.getGraphUnion();
        synchronized (umol.getLock()) {
            MolAtom a1 = bond.getAtom1();
            MolAtom a2 = bond.getAtom2();
            SelectionMolecule frag = new SelectionMolecule();
            // Collects into frag the atoms connected to the bond's first atom; only these atoms
            // move.
            umol.findFrag(umol.indexOf(a1), 1, frag);
            DPoint3 p1 = a1.getLocation();
            DPoint3 p2 = a2.getLocation();
            context.getTransformations().viewTransform(p1);
            context.getTransformations().viewTransform(p2);
            
            // Worked example: view points (0,0,0) and (2,2,0) give centre (1,1,0) with dx=2 and
            // dy=2. A subclass then maps that direction to an angle.
            DPoint3 o = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;
            double phi = detrminePhiForDirection(dx, dy);

            CTransform3D T = new CTransform3D();
            // The axis (0,0,1) is the view's z axis, so the rotation stays in the screen plane.
            T.setRotation(0.0, 0.0, 1.0, phi);
            T.setRotationCenter(o);
            // Chains the inverse view transform, the rotation and the view transform into one
            // transform, so the view-space rotation can be applied to model coordinates.
            CTransform3D t2 = new CTransform3D(context.getTransformations().getInvViewTransform());
            t2.mul(T);
            t2.mul(context.getTransformations().getViewTransform());
            frag.transform(t2);
            doHistorize(context);
        }
    }
    
    /**
     * Receives the bond vector in view coordinates, from the first atom to the second. Returns the
     * rotation angle that setRotation uses about the z axis.
     */
    protected abstract double detrminePhiForDirection(double dx, double dy);
   
}
