/*
 * Applies edited settings to an existing Sgroup: type, subtype, charge location, subscript label,
 * bracket type and, for polymers, connectivity and flip. A change of type or subtype builds a new
 * Sgroup over the same atom graph, moves or regenerates its brackets and swaps it into the parent
 * molecule. Every later step then works on that replacement. A single ungroup flag gathers the
 * changes that alter the structure, and when it is set the ancestors of the edited group are
 * ungrouped at the end. Star atoms are removed before the type change and added back after the
 * label step.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.marvin.util.SgroupTypeExchanger;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;

/**
 * Command object for modifying an existing SGroup.
 */
public class ReplaceSgroupCommand extends AbstractSgroupCreationCommand {

    private final Sgroup sg;
    private final int newType;
    private final int newSubType;
    private final String newSubscript;
    private final String newSuperscript;
    private final int newCharge;
    private final int newBrackets;

    public ReplaceSgroupCommand(Sgroup sgroup, int type, int subtype, String subscript, String superscript, int chargePos, int bracketType) {
    	sg = sgroup;
    	newType = type;
    	newSubType = subtype;
    	newSubscript = subscript;
    	newSuperscript = superscript;
    	// Compared against getChargeLocation, so this holds a charge location, not a charge value.
    	newCharge = chargePos;
    	newBrackets = bracketType;
        // Marks this command as an edit rather than a creation for the inherited handling.
        isCreation = false;
    }

    boolean executeSpecificCommand(EditorContext context) {
        Sgroup sgroup = sg;
        String subscript = newSubscript;
		Molecule parent = sgroup.getParentMolecule();
		SgroupType newSgroupType = SgroupTypeExchanger.getType(newType);
	    // Set by any step that changes the structure; it is read only at the end to ungroup
	    // ancestors.
	    boolean ungroup = false;
		// A type change forces ungrouping if either the old or the new type is structure changing;
		// a subtype-only change looks at the old type only.
		if (sgroup.getSgroupType() != newSgroupType) {
		    ungroup = SgroupValidate.isStructureChanging(newSgroupType) ||
		              SgroupValidate.isStructureChanging(sgroup.getSgroupType());
		} else if (sgroup.getSubType() != newSubType) {
		    ungroup = SgroupValidate.isStructureChanging(sgroup.getSgroupType());
		}

		// change STAR atoms
		if (sgroup instanceof RepeatingUnitSgroup)
		    ((RepeatingUnitSgroup) sgroup).removeStarAtoms();

		// change type
		if (sgroup.getSgroupType() != newSgroupType || sgroup.getSubType() != newSubType) {
		    // Type or subtype differs, so a fresh Sgroup of the new type is built over the old
		    // group's atom graph.
		    Sgroup newSgroup = null;
		    newSgroup = SgroupFactory.createSgroup(parent, newSgroupType);
	        newSgroup.setSgroupGraph(sgroup.getSgroupGraph());
	        if (newSgroup.getSgroupType() == SgroupType.MULTIPLE) {
	            // For a multiple group every member atom is marked as a repeating unit atom.
	            for (int i = 0; i < newSgroup.getAtomCount(); i++) {
	                MolAtom a = newSgroup.getAtom(i);
	                ((MultipleSgroup) newSgroup).setRepeatingUnitAtom(a, true);
	            }
	        }
	        if (newSgroup.getSgroupType() == SgroupType.SUPERATOM)
	            ((SuperatomSgroup) newSgroup).calculateAttachmentPoints();

	        // brackets handling
	        if (canHaveSameBrackets(sgroup, newSgroup)) {
	            // Existing brackets are carried over only when canHaveSameBrackets allows it;
	            // otherwise new coordinates are generated below.
	            ArrayList<MBracket> list = sgroup.getBrackets();
	            for (int i = 0; i < sgroup.getBracketCount(); i++)
	                newSgroup.addBracket(list.get(i));
	        } else {
	            // For a repeating unit, crossing bonds are split by the left and right edges of
	            // the group's enclosing box; only when exactly two bonds cross each edge are they
	            // merged into one bracket pair per side.
	            if (newSgroup instanceof RepeatingUnitSgroup){
                    MolBond[] crossingBonds = newSgroup.findCrossingBonds();
                    DPoint3[] corners = sgroup.getSgroupGraph().getEnclosingCube();
                    DPoint3 cornerBottomLeft = corners[0];
                    DPoint3 cornerTopRight = corners[1];
                    DPoint3 cornerBottomRight = new DPoint3(cornerTopRight.x, cornerBottomLeft.y, 0);
                    DPoint3 cornerTopLeft = new DPoint3(cornerBottomLeft.x, cornerTopRight.y, 0);
                    MolBond[] head = GeomUtil.getCrossingBonds(crossingBonds, cornerBottomLeft, cornerTopLeft, true);
                    MolBond[] tail = GeomUtil.getCrossingBonds(crossingBonds, cornerBottomRight, cornerTopRight, true);
                    if (head.length == 2 && tail.length == 2){
                        ((RepeatingUnitSgroup)newSgroup).mergeBrackets(head[0], head[1]);
                        ((RepeatingUnitSgroup)newSgroup).mergeBrackets(tail[0], tail[1]);
                    }
                }
        		SgroupBracketGenerator.generateBracketCoords(newSgroup, 1);
	        }
	        // From here on sgroup refers to the replacement, so the charge, label and bracket
	        // steps act on the new group.
	        parent.replaceSgroup(sgroup, newSgroup);
	        sgroup = newSgroup;
		}

		// charge handling
	    if (sgroup.getChargeLocation() != newCharge) {
	        // A changed charge location always forces ungrouping.
	        sgroup.setChargeLocation(newCharge);
	        ungroup = true;
	    }

		// suffix handling
	    if (sgroup.getSgroupType() == SgroupType.COMPONENT) {
	        // Component labels get a "c" prefix; "none" becomes just "c" and "5" becomes "c5".
	        subscript = "c" + (subscript.equals("none") ? "" : subscript);
	    }
        // this stxd is used only for deformatting the value
		ShortTeXDocument stxd = new ShortTeXDocument(subscript);
		String formattedLabel = null;
		if (sgroup.getSgroupType() == SgroupType.SUPERATOM) {
			formattedLabel = (String) ((SuperatomSgroup) sgroup).getSuperAtom()
					.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());
		}
		// The label is rewritten when the group can have a subscript and either its deformatted
		// text differs, no formatted label exists (the case for every non-superatom), or the
		// formatted label differs from the new subscript.
		if (SgroupValidate.canHaveSubScript(sgroup) &&
			(!sgroup.getSubscript().equals(stxd.getDeFormattedContent())
			||  formattedLabel == null
					|| !formattedLabel.equals(subscript))) {
		    SgroupUtilShadow.addSuperAtomLabel(subscript, sgroup);
	        ungroup = true;
		}

		// star atom handling
		if (sgroup instanceof RepeatingUnitSgroup)
		    ((RepeatingUnitSgroup) sgroup).addStarAtoms();

		// Bracket type
	    int bracketType = newBrackets;
        // The requested bracket type is applied to every bracket the group now has.
        ArrayList<MBracket> brackets = sgroup.getBrackets();
        for (int i = 0; i < sgroup.getBracketCount(); i++) {
            brackets.get(i).setType(bracketType);
        }

		// Superscript handling (connectivity & isFlipped)
        if (SgroupValidate.canHavePolymerSuperScript(sgroup.getSgroupGraph(), sgroup.getSgroupType())){
            String connectivity = newSuperscript;
            RepeatingUnitSgroup rsgroup = ((RepeatingUnitSgroup)sgroup);
            int newConnectivity = rsgroup.getConnectivity();
            // The prefix selects connectivity: "ht" gives 2, "hh" gives 1 and "eu" gives 0; any
            // other prefix keeps the current value. For example "hhf" sets 1 and flips the unit.
            if (connectivity.startsWith("ht")) {
                newConnectivity = 2;
            } else if (connectivity.startsWith("hh")) {
                newConnectivity = 1;
            } else if (connectivity.startsWith("eu")) {
                newConnectivity = 0;
            }
            if (rsgroup.getConnectivity() != newConnectivity) {
                rsgroup.setConnectivity(newConnectivity);
                ungroup = true;
            }
            // A trailing "f" sets flipped and a trailing "n" clears it; other endings leave the
            // flip state as it is.
            if (connectivity.endsWith("f") && !rsgroup.isFlipped()){
                rsgroup.setFlipped(true);
                ungroup = true;
            }
            if (connectivity.endsWith("n") && rsgroup.isFlipped()){
                rsgroup.setFlipped(false);
                ungroup = true;
            }
        }

        if (ungroup) {
            // Ungrouping starts at the parent Sgroup of the edited group, not at the group itself.
            SgroupUtilShadow.ungroupAncestors(sgroup.getParentSgroup(), parent, context);
        }
        return true;
	}

    /**
     * Brackets are shared only when neither group is a superatom, a non-repeating group does not
     * inherit from a repeating one unless that has exactly one bracket, and a repeating group
     * never inherits from a non-repeating one.
     */
    private boolean canHaveSameBrackets(Sgroup oldSgroup, Sgroup newSgroup) {
        if (newSgroup.getSgroupType() != SgroupType.SUPERATOM &&
            oldSgroup.getSgroupType() != SgroupType.SUPERATOM) {
            if (!(newSgroup instanceof RepeatingUnitSgroup) &&
                (oldSgroup instanceof RepeatingUnitSgroup) && oldSgroup.getBracketCount() != 1) {
                return false;
            }
            if ((newSgroup instanceof RepeatingUnitSgroup) &&
                    !(oldSgroup instanceof RepeatingUnitSgroup)) {
                return false;
            }
            return true;
        }
        return false;
    }
}
