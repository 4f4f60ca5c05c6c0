package beldetia.marvin.sketch.command.sgroup.creation;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import org.junit.Test;

/** The brackets of a new component S-group. */
public class CreateComponentSgroupCommandTest {

    /** With implicit hydrogens off, the brackets get no extra room for H labels. */
    @Test
    public void bracketsLeaveNoRoomForHiddenHydrogens() {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, 0, 0, 0);
        MolAtom b = new MolAtom(8, 1.54, 0, 0);
        m.add(a);
        m.add(b);
        m.add(new MolBond(a, b, 1));
        new MDocument(m);
        MolEditor ed = new MolEditor(new MolPainter(new MolPainterCommon()));
        ed.setMol(m);
        ed.getContext().getPainterCommon().setImplicitH("off");
        ed.getSelectionDoc().getMainMoleculeGraph().add(ed.getMol().getAtom(0));

        new CreateComponentSgroupCommand(13, "c1", false, 1).execute(ed.getContext());

        Sgroup sg = ed.getMol().getSgroup(0);
        double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE;
        for (MPoint p : sg.getBrackets().get(0).getPoints()) {
            minx = Math.min(minx, p.getLocation().x);
            maxx = Math.max(maxx, p.getLocation().x);
        }
        // the atoms span 1.54 and the margin is 0.5 on each side
        assertEquals(2.54, maxx - minx, 1e-6);
    }
}
