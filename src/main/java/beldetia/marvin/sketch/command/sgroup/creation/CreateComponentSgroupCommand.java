/*
 * Builds an S-group of a caller-given type over the selected atoms. The selection is first
 * extended to whole fragments, then the subscript, optional charge location, atom membership and
 * bracket coordinates are set in that order.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.util.SgroupTypeExchanger;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.sgroup.SgroupBracketGenerator;

public class CreateComponentSgroupCommand extends AbstractSgroupCreationCommand {

    private final String  arg;
    private final int type;
    private final boolean hasCharge;
    private final int bracketType;


    public CreateComponentSgroupCommand(int type, String arg, boolean hasCharge, int bracketType) {

        this.type = type;
        this.arg = arg;
        this.hasCharge = hasCharge;
        this.bracketType = bracketType;
    }

    @Override
    boolean executeSpecificCommand(EditorContext context) {

        int length = arg.length();

        MSelectionDocument selection = context.getSelection();

        MoleculeGraph selGraph = selection.getMainMoleculeGraph();
        // The molecule is taken from the first selected atom, so the selection must hold at least
        // one atom.
        Molecule molecule = (Molecule)selGraph.getAtom(0).getParent();

        SgroupUpdate.extendSgroupSelectionToWholeFragments(selGraph, selection, molecule);

        Sgroup sg = SgroupFactory.createSgroup(molecule, SgroupTypeExchanger.getType(type));
        SgroupUtilShadow.addToSgroupHierarchy(molecule, sg, null, context);

        // arg packs the subscript and a trailing charge digit: for arg "n2" the subscript is "n"
        // and, with hasCharge, the charge location is Integer.valueOf("2") = 2. The last character
        // is dropped from the subscript even when hasCharge is false.
        if (length > 0) {
            sg.setSubscript(arg.substring(0, length - 1));
        }

        if (hasCharge) {
            sg.setChargeLocation(Integer.valueOf(arg.substring(length - 1, length)));
        }

        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom atom = selGraph.getAtom(i);
            molecule.setSgroupParent(atom, sg, true);
        }
        // Implicit hydrogens are taken into account for bracket placement unless the painter's
        // implicit-H setting equals "off".
        SgroupBracketGenerator.generateBracketCoords(
            sg,
            bracketType,
            !context.getPainterCommon().getImplicitH().equals("off"));

        return true;
    }

}
