/*
 * Creates data Sgroups from the dialog state over the selection, or over the whole molecule when
 * nothing is selected. The context name picks the split: one group per atom, per bond (optionally
 * only single or double bonds), per whole fragment touched by the selection, or one group for
 * everything. Each group is filled from the state, added to the hierarchy, and placed clear of
 * nearby data groups when detached. Afterwards the selection is cleared and the step is recorded
 * without counting as a chemical change.
 */
package beldetia.marvin.sketch.command.sgroup.data;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.DataSgroupState;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.DataSgroup;

import java.util.Vector;

/**
 * Attaches the data defined by the specified {@link DataSgroupState} to the
 * selected atoms.
 *
 */
public class AttachDataCommand extends AbstractDataSgroupModifierCommand {

    /**
     * Read once from the state to choose the branch in execute; matching is case insensitive.
     */
    private final String contextName;

    public AttachDataCommand(DataSgroupState state) {
        super(state);
        this.contextName = state.getContextName();
    }

    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
        MoleculeGraph molecule;
        // An empty selection falls back to the contained molecule, so the data applies to every
        // atom or bond in it.
        if (sel.getAtomCount() == 0) {
            molecule = mol;
        } else {
            molecule = sel;
        }
        MoleculeGraph[] selfrags;
        MolAtom[] atoms;
        MoleculeGraph[] molfrags;
        // data context is atom
        if (contextName.equalsIgnoreCase("Atom")) {
            // Each atom gets its own one-atom group, and the atom is removed from the working
            // graph once its group exists.
            atoms = molecule.getAtomArray();
            for (int i = 0; i < atoms.length; i++) {
                    MoleculeGraph selection =  new SelectionMolecule();
                    selection.add(atoms[i]);
                    createSgroupForMol(selection, context);
                    molecule.removeAtom(atoms[i]);
            }
        } else

        // data context is bond with type single bond
        if (contextName.equalsIgnoreCase("Single Bond")) {
            // Restricted to bond type 1; "Double Bond" below uses type 2, and plain "Bond" passes
            // no restriction so every bond qualifies.
            createSgroupForBonds(molecule, true, 1, context);
        } else

        // data context is bond with type double bond
        if (contextName.equalsIgnoreCase("Double Bond")) {
            createSgroupForBonds(molecule, true, 2, context);
        } else

        // data context is bond
        if (contextName.equalsIgnoreCase("Bond")) {
            createSgroupForBonds(molecule, false, -1, context);
        } else

        // data context is whole fragment
        if (contextName.equalsIgnoreCase("Fragment")) {
            // Whole fragments of the molecule are collected whenever they contain the first atom
            // of a selected fragment, so selecting one atom tags its entire fragment.
            SelectionMolecule increasedSelection = new SelectionMolecule();
            molfrags = getFragsKeepingMulticenter(mol);
            selfrags = getFragsKeepingMulticenter(molecule);

            for (int i = 0; i < molfrags.length; i++) {
                for (int j = 0; j < selfrags.length; j++) {
                    MolAtom[] selFragAtoms = selfrags[j].getAtomArray();
                    if (selFragAtoms.length > 0 && molfrags[i].contains(selFragAtoms[0])) {
                        atoms = molfrags[i].getAtomArray();
                        MolBond[] bonds = molfrags[i].getBondArray();
                        for (int k = 0; k < atoms.length; k++) {
                            increasedSelection.add(atoms[k]);
                        }
                        for (int k = 0; k < bonds.length; k++) {
                            increasedSelection.add(bonds[k]);
                        }
                    }
                }
            }
            // The gathered atoms are split into fragments again so each connected fragment gets a
            // single group.
            selfrags = getFragsKeepingMulticenter(increasedSelection);
            for (int i = 0; i < selfrags.length; i++) {
                atoms = selfrags[i].getAtomArray();
                MolBond[] bonds = selfrags[i].getBondArray();

                MoleculeGraph molToAddData = new SelectionMolecule();
                // The fragment is fused into a fresh selection graph, which is the member graph
                // for the new group.
                molToAddData.fuse(selfrags[i], false);
                createSgroupForMol(molToAddData, context);
                for (int j = 0; j < atoms.length; j++) {
                    molecule.removeAtom(atoms[j]);
                }
                for (int j = 0; j < bonds.length; j++) {
                    molecule.removeBond(bonds[j]);
                }
            }
        } else {
            // Any other context name puts the whole working graph into one group.
            createSgroupForMol(molecule, context);
        }
        context.unselect();
        // The edit is recorded in history as a non-chemical change.
        isChemicalChange = false;
        doHistorize(context);
    }

    /*
     * Creates new {@link DataSgroup} from the given bonds of the selection,
     * with the given bond selection parameters.
     */
    private void createSgroupForBonds(MoleculeGraph sel, boolean restrict,
            int type, EditorContext context) {
        // Works on a copy so the removals below do not alter the caller's graph.
        SelectionMolecule mol = new SelectionMolecule();
        mol.fuse(sel, false);
        MolBond[] bonds = mol.getBondArray();

        //dismiss data sgroup from atoms connected to excluded bonds if possible
        for (int i = 0; i < bonds.length; i++) {
            // An excluded bond is dropped, and each of its end atoms is dropped too unless it
            // still has a bond of the wanted type in the copy. In a double-bond pass, a C–C single
            // bond next to a C=O keeps the carbonyl carbon but drops the other carbon.
            if (restrict && bonds[i].getType() != type) {
                mol.removeBond(bonds[i]);
                boolean removeable = true;
                for (int j = 0; j < bonds[i].getAtom1().getBondCount() &&
                        removeable; j++) {
                    if (mol.contains(bonds[i].getAtom1().getBond(j)) && bonds[i]
                            .getAtom1().getBond(j).getType() == type) {
                        removeable = false;
                    }
                }
                if (removeable) {
                    mol.removeAtom(bonds[i].getAtom1());
                }
                removeable = true;
                for (int j = 0; j < bonds[i].getAtom2().getBondCount() &&
                        removeable; j++) {
                    if (mol.contains(bonds[i].getAtom2().getBond(j)) && bonds[i]
                            .getAtom2().getBond(j).getType() == type) {
                        removeable = false;
                    }
                }
                if (removeable) {
                    mol.removeAtom(bonds[i].getAtom2());
                }
            }
        }
        // Re-read after the removals so only bonds still in the copy are turned into groups.
        bonds = mol.getBondArray();

        //create Sgroup from each not excluded bond
        for (int i = 0; i < bonds.length; i++) {
            // Each kept bond becomes its own group holding the bond and both end atoms, then all
            // three are taken out of the copy.
            if (!restrict || bonds[i].getType() == type) {
                MoleculeGraph molToAddData = new SelectionMolecule();
                molToAddData.add(bonds[i]);
                molToAddData.add(bonds[i].getAtom1());
                molToAddData.add(bonds[i].getAtom2());
                createSgroupForMol(molToAddData, context);
                mol.removeBond(bonds[i]);
                mol.removeAtom(bonds[i].getAtom1());
                mol.removeAtom(bonds[i].getAtom2());
            }
        }
    }

    /*
     * Creates new {@link DataSgroup} from the given selection.
     */
    private void createSgroupForMol(MoleculeGraph sel, EditorContext context) {
        // Needs at least one atom; the parent of the first atom owns the new group.
        Molecule p = (Molecule) sel.getAtom(0).getParent();
        DataSgroup sg = new DataSgroup(p);
        // Fields are copied before the group joins the hierarchy, so the placement below sees the
        // final detached setting.
        modifyDataSgroup(sg);
        SgroupUtilShadow.addToSgroupHierarchy(p, sg, sel, context);
        Vector<DPoint3> middles = new Vector<DPoint3>();

        // Midpoints of existing data groups are gathered for the overlap check further down.
        for (int i = 0; i < p.getSgroupCount(); i++) {
            if (p.getSgroup(i) instanceof DataSgroup) {
                DataSgroup dsg = (DataSgroup) p.getSgroup(i);
                DPoint3 mid = new DPoint3();
                dsg.getObjectsMiddle(mid);
                middles.add(mid);
            }
        }

        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        if (sg.isDataDetached()) {
            DPoint3 middle = new DPoint3();
            sg.getObjectsMiddle(middle);
            //measure how much distance we need to shift downward so that
            //it does not overlaps with the other sgroups already found
            double shift = 0;
            // Every gathered midpoint closer than 1 adds one unit of downward shift; with two
            // close neighbours the label ends up at y plus 1 minus 2, one unit below the middle.
            for (DPoint3 mid : middles) {
                if (middle.distance2D(mid) < 1) {
                    shift += 1;
                }
            }
            //caption is on the right of the actual data, so shift it with 
            //half of the calculated length
            middle.x += sg.getSgroupGraph().calcWidth() / 2.0;
            middle.y += 1 - shift;
            sg.setAbsoluteXY(middle);
        }
    }

    private SelectionMolecule[] getFragsKeepingMulticenter(MoleculeGraph mol) {
        // Splits the graph into SelectionMolecule fragments, passing 1 as the option to findFrags.
        return mol.findFrags(SelectionMolecule.class, 1);
    }
}
