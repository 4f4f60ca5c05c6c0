/*
 * Creates a MultipleSgroup over the selection after extending it with
 * extendSgroupSelectionToSubgraph, using arg unchanged as the subscript and type as the bracket
 * style.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

public class CreateMultipleSgroupCommand extends AbstractSgroupCreationCommand {

    private final String arg;
    private final int type;


    public CreateMultipleSgroupCommand(String arg, int type) {

        this.arg = arg;
        this.type = type;
    }

    @Override
    boolean executeSpecificCommand(EditorContext context) {

        MSelectionDocument selection = context.getSelection();
        MoleculeGraph selGraph = selection.getMainMoleculeGraph();
        // Requires a non-empty selection, since the owning molecule comes from its first atom.
        Molecule molecule = (Molecule) selGraph.getAtom(0).getParent();

        SgroupUpdate.extendSgroupSelectionToSubgraph(selGraph, selection, molecule);

        MultipleSgroup sg = new MultipleSgroup(molecule, false);
        SgroupUtilShadow.addToSgroupHierarchy(molecule, sg, null, context);
        sg.setSubscript(arg);

        // Membership is assigned to every selected atom before any atom is marked as part of the
        // repeating unit, in two separate passes.
        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom atom = selGraph.getAtom(i);
            molecule.setSgroupParent(atom, sg, true);
        }

        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom atom = selGraph.getAtom(i);
            sg.setRepeatingUnitAtom(atom, true);
        }

        // Brackets are generated after membership and repeating-unit flags are set; implicit H
        // counts unless the painter setting is "off".
        SgroupBracketGenerator.generateBracketCoords(
            sg,
            type,
            !context.getPainterCommon().getImplicitH().equals("off"));
        return true;
    }

}
