package beldetia.marvin.sketch.modules;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;

/**
 * Keeps the edited reaction consistent with what is drawn: components follow the arrow, and a
 * reaction whose arrow is gone becomes a plain molecule again.
 */
public class RxnActions {

    /**
     * Reassigns the fragments of the reaction to reactants, agents and products by their position
     * relative to the reaction arrow. No effect on a molecule that is not a reaction.
     */
    public static void rebuildReaction(Molecule m) {
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        // Without an arrow there is nothing to place the fragments against, so the reaction is
        // left as it is.
        if (rxn != null && rxn.getReactionArrow() != null) {
            rxn.rebuildStructures();
        }
    }

    /**
     * Turns the edited reaction back into a plain molecule when its document holds no reaction
     * arrow any more (the arrow was deleted).
     */
    public static void restoreNonReactionIfPossible(EditorContext context) {
        Molecule m = context.getContainedMolecule();
        // This applies only to a reaction that sits in a document.
        if (m == null || !m.isReaction() || m.getDocument() == null) {
            return;
        }
        if (!hasArrow(m.getDocument())) {
            ReactionEditUtils.fixReaction(m, false);
        }
    }

    /**
     * Drops the reaction wrapping of a reaction without components: the document then holds an
     * empty molecule (the graphical objects stay).
     */
    public static void simplifyToMolecule(EditorContext context) {
        Molecule m = context.getContainedMolecule();
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        if (rxn == null || m.getDocument() == null) {
            return;
        }
        // Reactants, products and agents are all counted, so this applies only to a reaction with
        // no components at all.
        int n = rxn.getComponentCount(RxnMolecule.REACTANTS)
                + rxn.getComponentCount(RxnMolecule.PRODUCTS)
                + rxn.getComponentCount(RxnMolecule.AGENTS);
        // The reaction is replaced only when it has no arrow either, so a reaction with a drawn
        // arrow but no components stays a reaction.
        if (n == 0 && !hasArrow(m.getDocument())) {
            m.getDocument().setMainMoleculeGraph(new Molecule());
        }
    }

    private static boolean hasArrow(MDocument doc) {
        // An arrow drawn among the document's objects counts first.
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MRArrow) {
                return true;
            }
        }
        // An arrow held only by the main reaction also counts.
        MRArrow a = RxnMolecule.getReaction(doc.getMainMoleculeGraph()) != null
                ? RxnMolecule.getReaction(doc.getMainMoleculeGraph()).getReactionArrow(false) : null;
        return a != null;
    }
}
