/*
 * Changes an attachment point on an atom through the SgroupAttachmentStrategy passed in. It first
 * ungroups whatever ungroupSgroupOfAPO finds for the atom, then records history without a flag and
 * returns a worker that resets the canvas.
 */
package beldetia.marvin.sketch.command.sgroup.attachment;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultCallableSketchCommand;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

public class SgroupAttachmentPointCommand extends DefaultCallableSketchCommand {

    protected final MolAtom                                      atom;
    private final SgroupAttachmentStrategy  strategy;


    public SgroupAttachmentPointCommand(MolAtom atom, SgroupAttachmentStrategy strategy) {
        this.atom = atom;
        this.strategy = strategy;
    }

    @Override
    public SketchCommandWorker call(EditorContext context) {

        SgroupUtilShadow.ungroupSgroupOfAPO(atom, true, context);

        // The strategy runs only when the atom's attach-parent S-group is a SuperatomSgroup;
        // otherwise the command just records history and resets the canvas.
        Sgroup sg = atom.getAttachParentSgroup();
        if (sg instanceof SuperatomSgroup) {
            strategy.applyAttachmentAction((SuperatomSgroup)sg, atom);
        }

        context.doHistorize(false);
        SketchCommandWorker worker = new SketchCommandWorker();
        worker.resetCanvas();
        return worker;
    }

}
