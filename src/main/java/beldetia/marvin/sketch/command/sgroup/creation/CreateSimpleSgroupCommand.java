/*
 * Creates an S-group whose type comes from the numeric command code cmd, over a selection that cmd
 * may extend. Brackets are drawn in style type, and the charge location is read from the last
 * character of arg.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.marvin.util.SgroupTypeExchanger;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.sgroup.SgroupBracketGenerator;

public class CreateSimpleSgroupCommand extends AbstractSgroupCreationCommand {

    private final String  arg;
    private final int cmd;
    private final int type;


    public CreateSimpleSgroupCommand(String arg, int cmd, int type) {

        this.arg = arg;
        this.cmd = cmd;
        this.type = type;
    }

    @Override
    boolean executeSpecificCommand(EditorContext context) {

        MSelectionDocument selection = context.getSelection();
        MoleculeGraph selGraph = selection.getMainMoleculeGraph();
        Molecule molecule = (Molecule) selGraph.getAtom(0).getParent();

        // cmd 28 or 30 extends the selection to whole fragments, cmd 26 extends it with
        // extendSgroupSelectionToSubgraph, and any other code keeps it as it is.
        if (cmd == 28 || cmd == 30) {
            SgroupUpdate.extendSgroupSelectionToWholeFragments(selGraph, selection, molecule);
        }
        else if (cmd == 26) {
            SgroupUpdate.extendSgroupSelectionToSubgraph(selGraph, selection, molecule);
        }

        // cmd is turned into a type by SgroupValidate.getSgroupType and then by
        // SgroupTypeExchanger.getType before the factory builds the group.
        Sgroup sg = SgroupFactory.createSgroup(molecule, SgroupTypeExchanger.getType(SgroupValidate.getSgroupType(cmd)));
        SgroupUtilShadow.addToSgroupHierarchy(molecule, sg, null, context);

        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom atom = selGraph.getAtom(i);
            molecule.setSgroupParent(atom, sg, true);
        }

        SgroupBracketGenerator.generateBracketCoords(
                sg,
                type,
                !context.getPainterCommon().getImplicitH().equals("off"));
        // Set unconditionally: for arg "ab3" the charge location is 3, and a non-digit last
        // character makes Integer.valueOf throw.
        sg.setChargeLocation(Integer.valueOf(arg.substring(arg.length() - 1, arg.length())));

        return true;
    }

}
