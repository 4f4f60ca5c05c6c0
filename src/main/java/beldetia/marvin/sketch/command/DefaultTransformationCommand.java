/*
 * Applies the transform returned by getTransform to the selection, or to the whole document when
 * nothing is selected, pivoting it about a point in view coordinates. With exactly one structure
 * join atom, the whole document turns about that atom. Otherwise each fragment of the graph union
 * turns about its own center. Each matrix is composed as inverse view × transform about o ×
 * translation by -o × view, so the transform acts in screen space while coordinates stay in model
 * space. getTransform returns identity here, so coordinates are unchanged unless it is overridden.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.List;

public class DefaultTransformationCommand extends DefaultRunnableSketchCommand {
    
    /**
     * Command code, left at 0 by the no-argument constructor; only getCommand reads it.
     */
    private int cmd = 0;
    
    public DefaultTransformationCommand(final int cmd) {
        // Passed to doHistorize at the end of execute. The no-argument constructor leaves it at
        // the inherited value.
        this.isChemicalChange = false;
        this.cmd = cmd;
    }
    
    public DefaultTransformationCommand() {
    }
    
    /**
     * Returns a new instance on each call. execute calls it once and, in the single-atom branch,
     * mutates the result with setTranslation and mul, so an override that returned a shared
     * instance would have that instance changed.
     */
    public CTransform3D getTransform() {
        return new CTransform3D();
    }
    
    public int getCommand() {
        return cmd;
    }
    
    @Override
    public void execute(final EditorContext context) {
        MDocument doc = context.getDocument();
        // A non-empty selection takes the place of the document as the target.
        if (!context.getSelection().isEmpty()) {
            doc = context.getSelection();
        }
        if (!doc.isEmpty()) {
            final CTransform3D tr = context.getTransformations().getViewTransform();
            CTransform3D t = new CTransform3D();
            final MoleculeGraph molg = doc.getMainMoleculeGraph();
            final MoleculeGraph umol = molg.getGraphUnion();
            final CTransform3D flip = getTransform();
            final List<MolAtom> atoms = MoleculeRelatedUtilities.getStructureJoinAtoms(doc);
            final int na = atoms.size();
            
            // The count of join atoms chooses the pivot: exactly one means a single pivot at that
            // atom, while zero or several means a per-fragment pivot.
            if (na != 1) {
                final int fragC = umol.getFragCount(1);
                for (int i = 0; i < fragC; ++i) {
                    final MoleculeGraph frag = new SelectionMolecule();
                    umol.findFragById(i, 1, frag);
                    // The fragment center is moved into view coordinates, and t becomes a pure
                    // translation by -o. For example, o = (10,5,0) and a horizontal mirror send
                    // view point (12,5) to (2,0), then (-2,0), then back to (8,5).
                    final DPoint3 o = frag.calcCenter();
                    tr.transform(o);
                    t.setIdentity();
                    t.setTranslation(-o.x, -o.y, -o.z);
                    // Copying flip keeps the original untouched, so every fragment starts from the
                    // same transform.
                    CTransform3D flipi = new CTransform3D();
                    flipi.set(flip);
                    flipi.setTranslation(o);
                    flipi.mul(t);
                    flipi.mul(context.getTransformations().getViewTransform());
                    // t is replaced by inverse view × flipi, and frag.transform then moves only
                    // this fragment's atoms.
                    t = context.getTransformations().getInvViewTransform();
                    t.mul(flipi);
                    frag.transform(t);
                }
            } else {
                final DPoint3 o = atoms.get(0).getLocation();
                tr.transform(o);
                t.setTranslation(-o.x, -o.y, -o.z);
                // Unlike the loop, this branch mutates flip itself, which is safe because it is
                // used only once here.
                flip.setTranslation(o);
                flip.mul(t);
                flip.mul(context.getTransformations().getViewTransform());
                t = context.getTransformations().getInvViewTransform();
                t.mul(flip);
                doc.transform(t);
            }
            
            context.doHistorize(isChemicalChange);
        }
    }
    
}
