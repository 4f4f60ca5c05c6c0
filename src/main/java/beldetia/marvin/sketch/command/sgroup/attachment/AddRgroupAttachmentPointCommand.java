/*
 * Adds an R-group attachment point to a given atom, but only when that atom is still part of the
 * editor's contained molecule; a history step and a canvas reset follow either way.
 */
package beldetia.marvin.sketch.command.sgroup.attachment;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultCallableSketchCommand;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class AddRgroupAttachmentPointCommand extends DefaultCallableSketchCommand {

    private final MolAtom atom;


    public AddRgroupAttachmentPointCommand(MolAtom atom) {

        this.atom = atom;
    }

    @Override
    public SketchCommandWorker call(EditorContext context) {

        int i = indexOf(atom, context);
        if (i >= 0) {
            AtomActions.addRgroupAttachment(atom);
        }

        doHistorize(context);
        SketchCommandWorker worker = new SketchCommandWorker();
        worker.resetCanvas();
        return worker;
    }


    /**
     * Position of the atom in the molecule's graph union, read under the molecule lock; a negative
     * result means the atom is not there, and the add is skipped.
     */
    private int indexOf(MolAtom atom, EditorContext context) {
        Molecule m = context.getContainedMolecule();
        synchronized (m.getLock()) {
            return m.getGraphUnion().indexOf(atom);
        }
    }
}
