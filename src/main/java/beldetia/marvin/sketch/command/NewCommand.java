/*
 * Resets the editor to an empty document. It clears the document and selection, resets the editor
 * and its transform, and fires the selection-changed event. It then runs
 * AbsoluteStereoCommand(false) without history and reuses that command's worker for the tool reset
 * and later flags. Next it blanks the contained molecule's name and property values, and resets
 * the page settings when multi-page is on. Finally it disables scrollbars, clears the file, and
 * records one history step.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

public class NewCommand extends DefaultCallableSketchCommand {
    
    @Override
    public SketchCommandWorker call(EditorContext context) {
        context.getDocument().clear();
        context.getSelection().clear();
        context.resetEditor();
        context.setIdentityTransform();
        
        context.invokeSelectionChangedEvent();
        context.clearLastSelectionToPrepareHistorizing();
        
        AbsoluteStereoCommand cmd = new AbsoluteStereoCommand(false);
        // The sub-command must not add its own history entry, because this command historizes once
        // at the end.
        cmd.shouldHistorize = false;
        SketchCommandWorker worker = null;
        worker = cmd.call(context);
        worker.resetTool();
        
        MDocument doc = context.getDocument();
        Molecule molecule = context.getContainedMolecule();
        if (doc != null) {
            if (molecule != null) {
                molecule.setName("");
                // Each property is kept by key but its value is set to null.
                for (int i = 0; i < molecule.getPropertyCount(); i++) {
                    final String key = molecule.getPropertyKey(i);
                    molecule.setProperty(key, null);
                }
            }
            PageSettings ps = doc.getPageSettings();
            // Page settings are reset only in multi-page mode, and only then is a status bar
            // update requested.
            if (ps.isMultiPageEnabled()) {
                ps.reset();
                worker.setStatusbarUpdate();
            }
        }
        if (molecule != null) {
            worker.setValenceCheck(molecule);
        }
        worker.enableScrollbars(false);
        worker.setFile(null);
        
        doHistorize(context);
        return worker;
    }
    
}
