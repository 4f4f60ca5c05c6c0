/*
 * Replaces the selected atoms with a new R-group whose number is parsed from arg. When the
 * contained molecule is not yet an RgMolecule, it is wrapped in one first. The selection is grown
 * through findFrag on the graph union, and a one-atom molecule carries the R-group number into
 * changeSelection. The command reports a change but clears the isChemicalChange flag.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

public class CreateRgroupCommand extends AbstractSgroupCreationCommand {

    private final String arg;


    public CreateRgroupCommand(String arg) {

        this.arg = arg;
    }

    @Override
    boolean executeSpecificCommand(EditorContext context) {

        MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
        Molecule molecule = (Molecule) sel.getAtom(0).getParent();
        extendMolGraph(sel, molecule);
        MolAtom atom = new MolAtom(134);
        // arg "R" gives number 0, "R3" gives 3 once the prefix is stripped, and a bare "7" gives
        // 7; any other text makes parseInt throw NumberFormatException.
        int rgid = 0;
        if (!arg.equals("R")) {
            String s = (arg.startsWith("R")) ? arg.substring(1) : arg;
            rgid = Integer.parseInt(s);
        }
        atom.setRgroup(rgid);
        Molecule m = new Molecule(null, atom);
        changeSelection(m, context);
        isChemicalChange = false;

        return true;
    }

    private void extendMolGraph(MoleculeGraph molGraph, Molecule molecule) {

        MoleculeGraph umol = molecule.getGraphUnion();
        // getAtomCount is re-read on every pass, so any atoms findFrag adds to molGraph are
        // visited too.
        for (int i = 0; i < molGraph.getAtomCount(); i++) {
            umol.findFrag(umol.indexOf(molGraph.getAtom(i)), 1, molGraph);
        }

    }

    public boolean changeSelection(Molecule m, EditorContext context) {

        if (m.isValenceCheckEnabled()) {
            ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
            builder.setLocalAromaticChecking(false);
            m.setValenceCheckOptions(builder.build());
        }
        MolAtom aa = m.getAtom(0);
        RgMolecule rgmol = null;
        Molecule mol = context.getContainedMolecule();
        if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
        }
        SelectionMolecule sel = context.getSelection().getMainMoleculeGraph();
        // The selection's absolute-stereo flag is copied from the root when the root contains it;
        // otherwise it comes from each R-group member containing it, and the last such member
        // wins.
        if (rgmol != null) {
            if (rgmol.getRoot().contains(sel)) {
                sel.setAbsStereo(rgmol.isAbsStereo());
            }
            else {
                int n = rgmol.getRgroupCount();
                for (int i = 0; i < n; i++) {
                    int k = rgmol.getRgroupMemberCount(i);
                    for (int j = 0; j < k; j++) {
                        if (rgmol.getRgroupMember(i, j).contains(sel)) {
                            sel.setAbsStereo(rgmol.getRgroupMember(i, j).isAbsStereo());
                        }
                    }
                }
            }
        }
        // A plain molecule becomes the root of a new RgMolecule that replaces the document's main
        // graph, so the replacement below always has an RgMolecule to work on.
        if (rgmol == null) {
            rgmol = new RgMolecule();
            rgmol.setRoot(mol);
            context.getDocument().setMainMoleculeGraph(rgmol);
            mol = rgmol;
        }
        rgmol.replaceAtomsWithNewRgroup(sel, aa.getRgroup());
        return true;
    }
}
