/*
 * Ungroups each given data Sgroup from the contained molecule, then clears the editor's current
 * data Sgroup, pointed Sgroups and selection so none of them refers to a removed group. The change
 * is recorded in history as a non-chemical one.
 */
package beldetia.marvin.sketch.command.sgroup.data;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;

/**
 * Deletes the given {@link DataSgroup}s.
 *
 */
public class DeleteDataCommand extends DefaultRunnableSketchCommand {

    private final DataSgroup[] sgroups;

    public DeleteDataCommand(DataSgroup[] sgroups) {
        this.sgroups = sgroups;
    }

    public void execute(EditorContext context) {
        for (int i = 0; i < sgroups.length; i++) {
            SgroupUtilShadow.ungroupSgroup(sgroups[i], context.getContainedMolecule());
        }
        // Reset after ungrouping, so no stale group stays current, pointed or selected.
        context.setDataSgroupObject(null);
        context.setPointedSgroups(new ArrayList<>());
        context.unselect();
        isChemicalChange = false;
        doHistorize(context);
    }
}
