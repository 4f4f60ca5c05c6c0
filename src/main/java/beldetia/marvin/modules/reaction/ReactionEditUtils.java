package beldetia.marvin.modules.reaction;

import beldetia.marvin.paint.internal.MoleculePaintingUtil;
import beldetia.marvin.paint.internal.graphics.mobject.ArrowRepresentationFactory;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MObjectContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MTextBox;

import java.util.LinkedList;
import java.util.List;

/**
 * An utility class that contains useful methods required for editing reactions.
 * 
 *
 */
public class ReactionEditUtils {

    private ReactionEditUtils() {
    }

    /**
     * Adds or removes the {@link RxnMolecule} wrapping on the <code>molecule</code>
     * depending on the reaction arrow count and the reaction wrapping. If more
     * or less reaction arrows are detected in the {@link RxnMolecule} the
     * reaction is converted back to a regular molecule. If the reaction has
     * exactly one arrow, the <code>automaticFragmentation</code> parameter
     * decides how it is fixed; without automatic fragmentation only
     * <code>fixFragments</code> is called on it.
     * @param molecule the {@link Molecule} that contains the reaction
     * @param automaticFragmentation splits the non-connected components of a 
     * reaction to separate fragments based on the location of + signs
     * @return a good quality {@link RxnMolecule} or the input molecule
     */
    public static Molecule fixReaction(Molecule molecule, boolean automaticFragmentation) {
        // Branches on the reaction wrapping and the arrow count, with exactly one arrow being the
        // only case that keeps a reaction as such.
        if (molecule.isReaction() && reactionArrowCount(molecule.getDocument()) == 1) {
            if (!automaticFragmentation) {
                // Manual mode keeps the user's "+" boxes and uses them to regroup fragments.
                ReactionConverter.fixFragments(molecule);
            } else {
                // In automatic mode, old "+" boxes are dropped before rebuilding. Signs are then
                // regenerated from the new component layout.
                removePlusSigns(molecule.getDocument());
                RxnActions.rebuildReaction(molecule);
                List<DPoint3> positions = MoleculePaintingUtil.calculateChargeSignPositions(RxnMolecule.getReaction(molecule));
                for (DPoint3 p : positions) {
                    molecule.getDocument().addObject(ReactionConverter.createPlusSignBox(p));
                }
                // Clears the MRArrow duplicates that rebuilding can leave in the document.
                fixCleanAndArrange(molecule);
            }
            return molecule;
        } else if (molecule.isReaction() && reactionArrowCount(molecule.getDocument()) > 1) {
            // deconvert the reaction
            Molecule m = ReactionConverter.deconvertReactions(molecule);
            // The old signs and arrows are removed, then the deconverted document's signs and
            // polylines (including the redrawn arrow) are copied back.
            removeReactionObjects(molecule.getDocument());
            copyReactionObjects(molecule, m);
            molecule.getDocument().setMainMoleculeGraph(m);
            return m;
        } else if (molecule.isReaction() && reactionArrowCount(molecule.getDocument()) == 0) {
            // deconvert the reaction
            Molecule m = ReactionConverter.deconvertReactions(molecule);
            // Unlike the branch above, nothing is copied back, so the signs created during
            // deconversion are dropped.
            removeReactionObjects(molecule.getDocument());
            molecule.getDocument().setMainMoleculeGraph(m);
            return m;
        } else if (!molecule.isReaction() && reactionArrowCount(molecule.getDocument()) == 1) {
            // convert to reaction
            Molecule m = molecule;
            if (automaticFragmentation) {
                m = ReactionConverter.convertToFragmentedReaction(molecule);
            } else {
                m = ReactionConverter.convertToReaction(molecule);
                // Returns the wrapper when the reaction has one, as convertToFragmentedReaction
                // does.
                m = (Molecule) (m.getParent() != null ? m.getParent() : m);
            }
            removeReactionObjects(molecule.getDocument());
            copyReactionObjects(molecule, m);
            molecule.getDocument().setMainMoleculeGraph(m);
            return m;
            // no arrow in automatic mode and empty molecule --> remove the leftover + signs
        } else if (automaticFragmentation && molecule.isEmpty() && reactionArrowCount(molecule.getDocument()) == 0) {
            removePlusSigns(molecule.getDocument());
            return molecule;
        } else {
            return molecule;
        }
    }

    /**
     * Keeps the last MRArrow found in the main graph and removes every other MRArrow. If the main
     * graph is not a container, all of them are removed.
     */
    private static void fixCleanAndArrange(Molecule molecule) {
        // if we have the arrow in the main molecule and in the document, the one in the main molecule must win
        MObject mainGraphArrow = null;
        if (molecule.getDocument().getMainMoleculeGraph() instanceof MObjectContainer) {
            for (MObject mo : ((MObjectContainer) molecule.getDocument().getMainMoleculeGraph()).getAllObjects()) {
                if (mo instanceof MRArrow) {
                    mainGraphArrow = mo;
                }
            }
        }
        for (MObject mo : molecule.getDocument().getAllObjects()) {
            if (mo instanceof MRArrow && mainGraphArrow != mo) {
                molecule.getDocument().removeObject(mo);
            }
        }
    }

    /*
     * Copies reaction signs and polylines from source to target, skipping
     * analysis boxes.
     */
    private static void copyReactionObjects(Molecule target, Molecule source) {
        for (MObject mo : source.getDocument().getAllObjects()) {
            if (mo instanceof MReactionSign || mo instanceof MPolyline) {
                if (mo instanceof MAnalysisBox) {
                    continue;
                }
                target.getDocument().addObject(mo);
            }
        }
    }

    /**
     * Prepares the two <code>Molecule</code>s for joining. If the
     * <code>host</code> and the <code>guest</code> are both reactions then
     * they are transformed back to regular molecules.
     * @param host the host molecule
     * @param guest the guest molecule
     */
    public static void prepareForJoin(Molecule host, Molecule guest) {
        // When both are reactions, the guest is deconverted before the host.
        List<Molecule> toConvert = new LinkedList<>();
        if (host.isReaction() && guest.isReaction()) {
            toConvert.add(guest);
            toConvert.add(host);
        } else if (reactionArrowCount(host.getDocument()) >= 1 && guest.isReaction()) {
            toConvert.add(guest);
        } else if (reactionArrowCount(guest.getDocument()) >= 1 && host.isReaction()) {
            toConvert.add(host);
        } else if (!host.isReaction() && guest.isReaction()) {
            // A plain host becomes a reaction using the guest's arrow and arrow type. Nothing is
            // deconverted.
            convertBoardMolecule(host, guest);
        }
        for (Molecule molToConvert : toConvert) {
            Molecule m = ReactionConverter.deconvertReactions(molToConvert);
            removeReactionObjects(molToConvert.getDocument());
            copyReactionObjects(molToConvert, m);
            molToConvert.getDocument().setMainMoleculeGraph(m);
        }
    }

    private static void convertBoardMolecule(Molecule host, Molecule guest) {
        RxnMolecule pieceRxn = RxnMolecule.getReaction(guest);
        if (host instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) host;
            Molecule m = rgmol.getRoot();
            RxnMolecule rxmol = RxnMolecule.createReaction(m, pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
            rgmol.setRoot(rxmol);
        } else {
            RxnMolecule rxmol = RxnMolecule.createReaction(host, pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
            host.getDocument().setMainMoleculeGraph(rxmol);
        }
    }

    private static void removeReactionObjects(MDocument doc) {
        if (doc == null) {
            return;
        }
        for (MObject o : doc.getAllObjects()) {
            if (o instanceof MTextBox && ((MTextBox) o).getText().equals("+")) {
                doc.removeObject(o);
            }
            // Every object whose arrow representation can serve a reaction is removed, not just
            // MRArrow instances.
            ArrowRepresentation representation = ArrowRepresentationFactory.createFor(o);
            if (representation != null && representation.isAvailableForReaction()) {
                doc.removeObject(o);
            }
        }
    }

    private static void removePlusSigns(MDocument doc) {
        if (doc == null) {
            return;
        }
        for (MObject o : doc.getAllObjects()) {
            if (o instanceof MTextBox && ((MTextBox) o).getText().equals("+")) {
                doc.removeObject(o);
            }
        }
    }

    private static int reactionArrowCount(MDocument document) {
        int arrowCount = 0;
        int mrArrowCount = 0;
        for (MObject o : document.getAllObjects()) {
            if (o instanceof MRArrow) {
                mrArrowCount++;
            } else if (isReactionArrow(o)) {
                arrowCount++;
            }
        }
        // All MRArrows together count as one. Each other reaction-capable arrow counts separately,
        // so 3 MRArrows plus 1 polyline arrow give 2.
        return arrowCount + Math.min(mrArrowCount, 1);
    }

    private static boolean isReactionArrow(MObject o) {
        ArrowRepresentation representation = ArrowRepresentationFactory.createFor(o);
        return representation != null && representation.isAvailableForReaction();
    }

    public static void initOldDocuments(MDocument document, boolean isAutomatic) {
        // Only manual mode adds missing plus signs; automatic mode leaves the document unchanged.
        if (!isAutomatic) {
            ReactionConverter.addPlusSignsIfNeeded(document);
        }
    }
}
