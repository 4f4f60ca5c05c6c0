/*
 * Creates a RepeatingUnitSgroup for the selected atoms, parsing connectivity, subscript and, for
 * some commands, a charge digit out of arg. The numeric command code cmd picks the S-group type,
 * the sub-type and whether brackets are merged. Star atoms are added after membership is set. For
 * cmd 31 or 19, the brackets are merged when the selection's left and right bound edges are each
 * crossed by exactly two bonds.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.bounds.MoleculeBoundProvider;
import beldetia.marvin.paint.internal.bounds.MoleculeBoundProviderBuilder;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import java.awt.Rectangle;

public class CreatePolymerSgroupCommand extends AbstractSgroupCreationCommand {

    private final String  arg;
    private final int cmd;
    private final int type;


    public CreatePolymerSgroupCommand(String arg, int cmd, int type) {

        this.arg = arg;
        this.cmd = cmd;
        this.type = type;
    }

    @Override
    boolean executeSpecificCommand(EditorContext context) {

        int lenght = arg.length();

        MoleculeGraph selGraph = context.getSelection().getMainMoleculeGraph();
        Molecule molecule = (Molecule)selGraph.getAtom(0).getParent();
        // arg layout: three connectivity characters, then the subscript, and for cmd 28 or 30 a
        // final charge digit. For "abcde1" with cmd 28 the connectivity is "abc", the subscript
        // "de" and the charge location 1; with another cmd the subscript would be "de1".
        String connectivity = arg.substring(0, 3);

        RepeatingUnitSgroup sg = new RepeatingUnitSgroup(
            molecule,
            connectivity,
            SgroupValidate.getSgroupType(cmd));

        SgroupUtilShadow.addToSgroupHierarchy(molecule, sg, null, context);

        if ((cmd == 28 || cmd == 30)) {
            sg.setSubscript(arg.substring(3, lenght - 1));
        }
        else {
            sg.setSubscript(arg.substring(3));
        }

        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom atom = selGraph.getAtom(i);
            molecule.setSgroupParent(atom, sg, true);
        }

        sg.addStarAtoms();
        sg.setSubType(getSgroupSubType(cmd));

        // The selection bounds give x, y, width and height. Bonds crossing the left edge from (x,
        // y) to (x, y + height) form the head, and bonds crossing the right edge at x + width form
        // the tail.
        if (cmd == 31 || cmd == 19) {

            double[] rectangle = getRectangleOfSelection(context, selGraph);

            if (rectangle != null) {
                MolBond[] head = GeomUtil.getCrossingBonds(
                    sg.findCrossingBonds(),
                    new DPoint3(rectangle[0], rectangle[1], 0),
                    new DPoint3(rectangle[0], rectangle[1] + rectangle[3], 0),
                    true);
                MolBond[] tail = GeomUtil.getCrossingBonds(
                    sg.findCrossingBonds(),
                    new DPoint3(rectangle[0] + rectangle[2], rectangle[1], 0),
                    new DPoint3(rectangle[0] + rectangle[2], rectangle[1] + rectangle[3], 0),
                    true);

                if (head.length == 2 && tail.length == 2) {
                    sg.mergeBrackets(head[0], head[1]);
                    sg.mergeBrackets(tail[0], tail[1]);
                }
            }

        }

        SgroupBracketGenerator.generateBracketCoords(
            sg,
            type,
            !context.getPainterCommon().getImplicitH().equals("off"));

        if ((cmd == 28) || (cmd == 30)) {
            sg.setChargeLocation(Integer.valueOf(arg.substring(lenght - 1, lenght)));
        }

        return true;
    }

    /**
     * Maps cmd 22, 23 and 24 to sub-types 1, 3 and 2; any other code gives 0.
     */
    private int getSgroupSubType(int cmd) {

        switch (cmd) {
            case 22:
                return 1;
            case 23:
                return 3;
            case 24:
                return 2;
        }

        return 0;
    }

    /**
     * Bounds are measured with the context's current transformations and returned as {x, y, width,
     * height}.
     */
    private double[] getRectangleOfSelection(EditorContext context, MoleculeGraph selGraph) {

        MoleculeBoundProvider boundProvider = new MoleculeBoundProviderBuilder().withTransformations(context.getTransformations()).build();

        Rectangle r = boundProvider.getBoundsFor(selGraph).getBounds();
        return new double[] { r.getX(), r.getY(), r.getWidth(), r.getHeight() };
    }
}
