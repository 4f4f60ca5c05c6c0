/*
 * Wraps every atom of the current main selection in one new superatom Sgroup that carries the
 * label given to the constructor. The group is created on the parent molecule of the first
 * selected atom and is put into the Sgroup hierarchy and labelled. Each selected atom is then made
 * a member of it and linked to it in the document's graphic objects. Attachment points are
 * computed last, once all members are known.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Creates a {@link SuperatomSgroup} Sgroup with the specified label.
 *
 */
public class CreateSuperatomSgroupCommand extends AbstractSgroupCreationCommand {

    private final String arg;

    public CreateSuperatomSgroupCommand(String arg) {
        this.arg = arg;
    }

    @Override
    boolean executeSpecificCommand(EditorContext context) {
        MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
        // Needs at least one selected atom; the parent of the first atom must be a Molecule and
        // becomes the owner of the group for all selected atoms.
        Molecule p = (Molecule) sel.getAtom(0).getParent();

        MDocument doc = MDocumentUtil.getDocumentOfAtom(sel.getAtom(0));
        SuperatomSgroup sg = new SuperatomSgroup(p);
        // The group joins the hierarchy before any atom is assigned to it, and null is passed
        // where a member graph could be given.
        SgroupUtilShadow.addToSgroupHierarchy(p, sg, null, context);
        SgroupUtilShadow.addSuperAtomLabel(arg, sg);
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
            addSGroupToMobjects(doc, a, sg);
        }
        // Runs after the loop because attachment points depend on the full member set.
        sg.calculateAttachmentPoints();
        return true;
    }

    private void addSGroupToMobjects(MDocument doc, MolAtom a, SuperatomSgroup sg) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            // Chemical structure and molecule movie objects are skipped, as is any object that
            // does not contain the atom, so only the remaining objects holding the atom are
            // linked.
            if (((mo instanceof MChemicalStruct) || (mo instanceof MMoleculeMovie))
                    || !mo.containsAtom(a)) {
                continue;
            }
            mo.connectToSgroupOfAtom(sg, a);
        }
    }
}
