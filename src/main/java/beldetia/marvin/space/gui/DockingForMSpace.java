package beldetia.marvin.space.gui;

import beldetia.license.LicenseException;
import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Overlays a new structure on a natural ligand in the active cell: the selected molecule (e.g. the
 * ligand of a protein) stays in place, the highlighted one is aligned onto it flexibly and moved
 * there. The "3D Alignment" licence is checked by the alignment; a refusal is shown to the user.
 */
public class DockingForMSpace {
    private final GraphicScene graphicScene;

    public DockingForMSpace(GraphicScene graphicScene) {
        this.graphicScene = graphicScene;
    }

    /** Molecule components of the active cell, including the ligands of macromolecules. */
    private List<MoleculeComponent> molecules() {
        List<MoleculeComponent> r = new ArrayList<>();
        GraphicCell cell = graphicScene.getActiveCell();
        if (cell == null)
            return r;
        // Ligands inside macromolecules are included through their visualizers that are
        // MoleculeComponents.
        for (Iterator i = cell.getComponentIterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof MoleculeComponent) {
                r.add((MoleculeComponent) o);
            } else if (o instanceof MacroMoleculeComponent) {
                for (MacroMoleculeComponent.MoleculeVisualizer mv : ((MacroMoleculeComponent) o).getComponents()) {
                    if (mv instanceof MoleculeComponent)
                        r.add((MoleculeComponent) mv);
                }
            }
        }
        return r;
    }

    /**
     * Docks the highlighted molecule onto the selected one.
     * @return true if the highlighted molecule was moved
     */
    public boolean dock() {
        MSpaceEventHandler handler = graphicScene.getEventHandler();
        MoleculeComponent reference = null;
        MoleculeComponent moving = null;
        // The first highlighted component moves. The first selected one among the others stays
        // put. A component that is both is taken as moving only if no moving one has been found
        // yet.
        for (MoleculeComponent mc : molecules()) {
            if (mc.isHighlighted() && moving == null)
                moving = mc;
            else if (mc.isSelected() && reference == null)
                reference = mc;
        }
        if (reference == null || moving == null) {
            handler.handleMyErrors("Select the natural ligand and highlight the new structure.", "Docking",
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        handler.startOperation("Docking");
        try {
            Alignment alignment = new Alignment(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
            // The reference is rigid and the moving molecule is flexible.
            alignment.addMolecule(reference.getMolecule().cloneMolecule(), false, false);
            alignment.addMolecule(moving.getMolecule().cloneMolecule(), true, true);
            alignment.align();
            // Index 1 is the second molecule added, the moving one.
            Molecule placed = alignment.getMoleculeWithAlignedCoordinates(1);
            Molecule target = moving.getMolecule();
            // With equal atom counts, atom i of the result is copied onto atom i of the scene
            // molecule, which keeps that molecule object. Otherwise the aligned molecule replaces
            // it.
            if (placed.getAtomCount() == target.getAtomCount()) {
                for (int i = 0; i < placed.getAtomCount(); i++) {
                    MolAtom a = placed.getAtom(i);
                    target.getAtom(i).setXYZ(a.getX(), a.getY(), a.getZ());
                }
                moving.setMolecule(target);
            } else {
                moving.setMolecule(placed);
            }
            // Rebuilds the graphics for the new coordinates and reports the change.
            moving.reCreate();
            moving.notifyCoordinateChange();
            return true;
        } catch (AlignmentException | LicenseException e) {
            handler.handleMyErrors(e.getMessage(), "Docking", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            handler.handleMyErrors(e, "Docking failed");
        } finally {
            // Runs after the return too, so the operation is always finished and the scene
            // refreshed.
            handler.finishOperation();
            handler.refresh();
        }
        return false;
    }
}
