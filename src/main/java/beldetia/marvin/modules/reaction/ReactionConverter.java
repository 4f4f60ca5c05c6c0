/*
 * Turns a molecule whose document holds an arrow-like polyline into a reaction, and turns a
 * reaction back into a plain molecule with graphical arrow and '+' objects. The public
 * convertToReaction first clones the input, then finds its first arrow and builds a short-lived
 * instance holding the target document, an MRArrow and the arrow's end points. It then dispatches
 * on the main graph's type: Rgroup, existing reaction or plain molecule. Afterwards, reaction
 * components are merged around the centres of '+' text boxes, and those boxes are replaced with
 * computed MReactionSign objects. deconvertReactions and fixFragments use the same '+' handling in
 * the other direction or in place.
 */
package beldetia.marvin.modules.reaction;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.MoleculePaintingUtil;
import beldetia.marvin.paint.internal.graphics.mobject.ArrowRepresentationFactory;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MTextBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that provides methods to change MRArrow in an MDocument to
 * a RxnMolecule.
 *
 */
public class ReactionConverter {

    /**
     * With both corrections at zero, createPlusSignBox places each sign exactly at the computed
     * point.
     */
    private static final double PLUS_SIGN_CORRECTION_Y = 0D;
    private static final double PLUS_SIGN_CORRECTION_X = 0D;

    /**
     * Instance state is set once by the private constructor and read by convert and its three
     * helpers; instances are only created inside convertToReaction.
     */
    private MRArrow arrow;
    private MDocument doc;
    private DPoint3 start;
    private DPoint3 end;


    private ReactionConverter(MDocument md, MRArrow arrow, DPoint3 start, DPoint3 end) {
        this.doc = md;
        this.arrow = arrow;
        this.start = start;
        this.end = end;
    }
        
    /**
     * Creates a reaction from a molecule graph.
     * @param mol the Molecule[Graph] object that contains the molecule
     * @param arrow the arrow that already exists in the MDocument which is
     * associated with the MoleculeGraph object
     * @param start the start point of the arrow
     * @param end the end point of the arrow
     * @param type the type of the arrow
     * @return the converted MoleculeGraph object
     */
    public static MoleculeGraph convertToReaction(MoleculeGraph mol,
                                                  MPolyline arrow,
                                                  DPoint3 start,
                                                  DPoint3 end,
                                                  int type) {
        // The graph's own document is reused when present, so convert edits that document in
        // place.
        MDocument md = prepareDocument(mol);
        MRArrow mrArrow = prepareMRArrow(arrow, type);
        ReactionConverter rc = new ReactionConverter(md, mrArrow, start, end);
        return rc.convert();
    }
        

    /**
     * Converts a molecule to a reaction. If the molecule has an MPolyline 
     *  defining a reaction arrow, it will insert a reaction arrow
     * with the same properties (converting it into an MRArrow if necessary).
     *
     * @param mol the Molecule object that contains the molecule
     * @return the converted Molecule object or a copy of the
     * parameter if the parameter didn't have an arrow.
     */
    public static Molecule convertToReaction(Molecule mol) {
        return convertToReaction(mol, true);
    }

    private static Molecule convertToReaction(Molecule mol, boolean mergeIt) {
        // The conversion works on a document-level clone, so the caller's molecule and document
        // stay unchanged.
        Molecule clone = mol.cloneMoleculeWithDocument();
        MPolyline arrow = findFirstArrow(clone);
        if (arrow == null) {
            return clone;
        }
        // Type comes from the MRArrow itself or from the polyline's head flags; the first two
        // points give the arrow's direction.
        Molecule converted = (Molecule) convertToReaction(clone, arrow,
                arrow.getPoint(0).getLocation(), arrow.getPoint(1).getLocation(),
                getType(arrow));
        // Merging, '+' cleanup and arrow removal run only when the input was not already a
        // reaction and the conversion actually produced one.
        if (RxnMolecule.getReaction(mol) == null) {
            RxnMolecule rxmol = RxnMolecule.getReaction(converted);
            if (rxmol != null) {
                if (mergeIt) {
                    // Plus-sign centres are read before cleanMDocument deletes the boxes, because
                    // the merger needs them to group components.
                    ReactionComponentMerger.mergeRelatedComponents(rxmol, findPlusSignPositions(converted.getDocument()));
                }
                cleanMDocument(converted.getDocument());
                // A plain polyline arrow was copied into a new MRArrow, so the original graphic
                // would duplicate it.
                if (!(arrow instanceof MRArrow)) {
                    converted.getDocument().removeObject(arrow);
                }
                // Removed '+' text boxes are replaced by MReactionSign objects at positions
                // computed from the reaction's components.
                List<DPoint3> positions = MoleculePaintingUtil.calculateChargeSignPositions(rxmol);
                for (DPoint3 p : positions) {
                    rxmol.getDocument().addObject(createPlusSignBox(p));
                }
                // rxmol may be the root of an Rgroup molecule rather than the document's main
                // graph; callers wanting the top-level graph take its parent.
                return rxmol;
            }
        }
        return converted;
    }

    private static int getType(MPolyline arrow) {
        if (arrow instanceof MRArrow) {
            return ((MRArrow) arrow).getType();
        }
        return convertMPolyLineFlagToArrowType(arrow);
    }

    private static int convertMPolyLineFlagToArrowType(MPolyline arrow) {
        // Maps head flags to an arrow type: end flag 0 gives type 1 when the start flag is 1, else
        // 0; end flag 8 gives 2; end flag 16 gives 3; any other value gives 0.
        switch (arrow.getArrowFlags(1)) {
            case 0:
                if (arrow.getArrowFlags(0) == 1) {
                    return 1;
                }
                return 0;
            case 8:
                return 2;
            case 16:
                return 3;
            default:
                return 0;
        }
    }

    private static void cleanMDocument(MDocument document) {
        // Matches are gathered first and removed afterwards, because removing while indexing
        // through the document would shift later objects and skip some.
        List<MObject> objectsToRemove = collectObjectsToRemove(document);
        for (MObject o : objectsToRemove) {
            document.removeObject(o);
        }
    }

    private static List<MObject> collectObjectsToRemove(MDocument doc) {
        List<MObject> objectsToRemove = new ArrayList<>();
        if (doc == null) {
            return objectsToRemove;
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            if (isForbiddenMObject(mo)) {
                objectsToRemove.add(mo);
            }
        }
        return objectsToRemove;
    }


    private static boolean isForbiddenMObject(MObject mo) {
        return isPlusSign(mo);
    }


    public static boolean isPlusSign(MObject mo) {
        // Only a text box whose text is exactly "+" counts; reaction signs of other classes do not
        // match.
        return mo instanceof MTextBox && ((MTextBox) mo).getText().equals("+");
    }

    private static MPolyline findFirstArrow(MoleculeGraph mol) {
        ArrowCollection ac = new ArrowCollection(mol);
        return ac.getFirstArrow();
    }
        
    private static MRArrow prepareMRArrow(MPolyline arrow, int type) {
        MRArrow mrArrow = null;
        // For a shape that cannot be a reaction arrow, no MRArrow is built and null is returned.
        if (ArrowCollection.couldBeReactionArrow(arrow)) {
            if (arrow instanceof MRArrow) {
                mrArrow = (MRArrow) arrow;
            } else {
                // Only the two end points are carried over to the new MRArrow; the type is set
                // just below.
                mrArrow = new MRArrow(arrow.getPoint(0), arrow.getPoint(1));
            }
            mrArrow.setType(type);
        }
        return mrArrow;
    }
        
    private static MDocument prepareDocument(MoleculeGraph mol) {
        MDocument md;
        if (mol.getDocument() == null) {
            md = new MDocument(mol);
        } else {
            md = mol.getDocument();
        }
        return md;
    }
    
    private MoleculeGraph convert() {
        // RgMolecule is tested first so that an Rgroup wrapper is handled through its root instead
        // of as a simple molecule.
        MoleculeGraph mol = doc.getMainMoleculeGraph();
        DPoint3[] pos = {start, end};
        if (mol instanceof RgMolecule) {
            return convertRgMolecule(mol, pos);
        }
        if (mol instanceof RxnMolecule) {
            return convertRxnMolecule(mol, pos);
        }
        return convertSimpleMol(mol, pos);
    }

    
    private static List<DPoint3> findPlusSignPositions(MDocument document) {
        List<DPoint3> plusSignPositions = new ArrayList<>();
        if (document == null) {
            return plusSignPositions;
        }
        for (int i = 0; i < document.getObjectCount(); i++) {
            MObject mo = document.getObject(i);
            if (isPlusSign(mo)) {
                plusSignPositions.add(findPlusSignMidPointLocation((MTextBox) mo));
            }
        }
        return plusSignPositions;
    }

    private static DPoint3 findPlusSignMidPointLocation(MTextBox plusBox) {
        // Any '+' box not aligned with value 1 on both axes throws, aborting the whole position
        // scan.
        if (plusBox.getHorizontalAlignment() != 1
            || plusBox.getVerticalAlignment() != 1) {
            throw new IllegalArgumentException("The '+' sign text boxes should be aligned to the center.");
        }
        DPoint3 midPoint = new DPoint3();
        // The centre is written into the fresh midPoint; a centred "+" box therefore yields the
        // point the sign marks.
        plusBox.calcCenter(midPoint, null);
        return midPoint;
    }

    private MoleculeGraph convertSimpleMol(MoleculeGraph mol, DPoint3[] pos) {
        RxnMolecule rxmol = RxnMolecule.createReaction(mol,pos);
        rxmol.setReactionArrow(arrow);
        rxmol.setReactionArrowType(arrow.getType());
        MDocument md = mol.getDocument();
        if (md != null) {
            // NoStructure entries in the original document are replaced by those carried in the
            // new reaction's document.
            NoStructure.removeAllFromDocument(md);
            List<NoStructure> l = NoStructure.getAllFromDocument(rxmol.getDocument());
            for (NoStructure n : l) {
                NoStructure.storeInDocument(n, md);
            }
        }
        // The reaction becomes the main graph of the working document, so later document lookups
        // see it.
        doc.setMainMoleculeGraph(rxmol);
        return rxmol;
    }
        
    private MoleculeGraph convertRxnMolecule(MoleculeGraph mol, DPoint3[] pos){ 
        RxnMolecule rxmol = (RxnMolecule)mol;
        // An existing reaction is rebuilt in place around the new arrow positions, using the
        // incoming arrow's type.
        rxmol.rebuildStructures(pos, arrow.getType());
        return rxmol;           
    }
        
    private MoleculeGraph convertRgMolecule(MoleculeGraph mol, DPoint3[] pos) {
        RgMolecule rgmol = (RgMolecule) mol;
        Molecule m = rgmol.getRoot();
        if (m instanceof RxnMolecule) {
            RxnMolecule rxmol = (RxnMolecule) m;
            // A root that is already a reaction keeps its own arrow type and only regroups its
            // structures by the new positions.
            rxmol.rebuildStructures(pos, rxmol.getReactionArrowType());
        } else {
            RxnMolecule rxmol = RxnMolecule.createReaction(m, pos);
            rxmol.setReactionArrow(arrow);
            MDocument md = rgmol.getDocument();
            if (md != null) {
                NoStructure.removeAllFromDocument(md);
                List<NoStructure> l = NoStructure.getAllFromDocument(rxmol.getDocument());
                for (NoStructure n : l) {
                    NoStructure.storeInDocument(n, md);
                }
            }
            // The reaction replaces the root, so the Rgroup wrapper returned below is the same
            // object.
            rgmol.setRoot(rxmol);
        }
        return rgmol;
    }

    static Molecule convertToFragmentedReaction(Molecule mol) {
        // Merging is skipped here, so each disconnected component stays its own fragment.
        Molecule result = convertToReaction(mol, false);
        return (Molecule) (result.getParent() != null ? result.getParent() : result);
    }

    static Molecule deconvertReactions(Molecule molecule) {
        RxnMolecule rxn = RxnMolecule.getReaction(molecule);
        if (rxn == null) {
            return molecule;
        }
        // Objects move into a fresh document so that the reaction's document and its MRArrow are
        // not reused.
        MDocument md = new MDocument(new MoleculeGraph());

        MRArrow rxnArrow = rxn.getReactionArrow(false);
        // The MRArrow is rendered to a plain polyline with the same two end points; the factory
        // may yield no representation, and then no arrow is added.
        MPolyline arrow = createGraphicalArrow(rxnArrow);
        if (arrow != null) {
            md.addObject(arrow);
        }

        boolean hasCalculatedPlusSign = false;
        for (MObject mo : rxn.getDocument().getAllObjects()) {
            if (!(mo instanceof MChemicalStruct) && !(mo instanceof MRArrow)) {
                md.addObject(mo);
                // Tracks whether the reaction already carried sign objects, so computed '+' signs
                // are added only when none were copied.
                hasCalculatedPlusSign |= mo instanceof MReactionSign;
            }
        }
        if (!hasCalculatedPlusSign) {
            List<DPoint3> plusSignPositions = MoleculePaintingUtil.calculateChargeSignPositions(rxn);
            for (DPoint3 p : plusSignPositions) {
                MReactionSign mtb = createPlusSignBox(p);
                md.addObject(mtb);
            }
        }

        Molecule result = rxn.simplifyToMolecule();
        // The simplified molecule may sit inside a parent such as an Rgroup wrapper; that parent
        // becomes the main graph.
        result = (Molecule) (result.getParent() != null ? result.getParent() : result);
        md.setMainMoleculeGraph(result);
        return result;
    }

    public static Molecule fixFragments(Molecule mol) {
        // A non-reaction that is not an RxnMolecule is assumed to be an Rgroup molecule whose root
        // is the reaction.
        if (!mol.isReaction()) {
            return mol;
        }
        RxnMolecule rxnmol;
        if (mol instanceof RxnMolecule) {
            rxnmol = (RxnMolecule) mol;
        } else {
            rxnmol = (RxnMolecule) ((RgMolecule) mol).getRoot();
        }
        // '+' positions are read before splitting, so the merger can rejoin pieces that lie
        // between the same signs.
        List<DPoint3> plusSigns = findPlusSignPositions(rxnmol.getDocument());
        rxnmol.splitAllDisconnectedComponents();
        ReactionComponentMerger.mergeRelatedComponents(RxnMolecule.getReaction(rxnmol), plusSigns);
        return rxnmol;
    }

    private static MPolyline createGraphicalArrow(MRArrow rxnArrow) {
        if (rxnArrow == null) {
            return null;
        }
        ArrowRepresentation representation = ArrowRepresentationFactory.createFor(rxnArrow);
        if (representation == null) {
            return null;
        }
        MPolyline arrow = (MPolyline) representation.getMObject(new MolPainterTransformations());
        // The representation's own points are replaced with the MRArrow's start and end points.
        arrow.setPoints(new MPoint[] {rxnArrow.getPoint(0), rxnArrow.getPoint(1)});
        return arrow;
    }

    public static MReactionSign createPlusSignBox(DPoint3 p) {
        // Copies p so the caller's point is not altered by the corrections.
        DPoint3 p2 = new DPoint3(p);
        p2.x = (p.x - PLUS_SIGN_CORRECTION_X);
        p2.y = (p.y + PLUS_SIGN_CORRECTION_Y);
        return new MReactionSign(p2);
    }

    static void addPlusSignsIfNeeded(MDocument document) {
        if (((Molecule) document.getMainMoleculeGraph()).isReaction() == false) {
            return;
        }
        RxnMolecule rxnmol;
        if (document.getMainMoleculeGraph() instanceof RxnMolecule) {
            rxnmol = (RxnMolecule) document.getMainMoleculeGraph();
        } else {
            rxnmol = (RxnMolecule) ((RgMolecule) document.getMainMoleculeGraph()).getRoot();
        }
        List<DPoint3> plusSigns = findPlusSignPositions(document);
        // Signs are computed only when the document has no "+" boxes at all; existing boxes are
        // left as they are.
        if (plusSigns.isEmpty()) {
            List<DPoint3> positions = MoleculePaintingUtil.calculateChargeSignPositions(rxnmol);
            for (DPoint3 p : positions) {
                rxnmol.getDocument().addObject(createPlusSignBox(p));
            }
        }
    }

}
