package beldetia.core.util.differ;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Compares atoms property by property; each group of properties can be left out with its
 * {@code ignore...} switch. The element (atomic number, mass number, list, R-group number,
 * pseudo label) goes with {@link #ignoreAtomicNumber}.
 */
public class DefaultAtomDiffer extends AtomDiffer {

    /**
     * Each axis is checked on its own against this tolerance. For example, x values 1.0 and
     * 1.0000005 are equal, while 1.0 and 1.000002 differ.
     */
    private static final double EPS = 1e-6;

    /**
     * A true flag means the group is skipped. All flags start false, so a new differ compares
     * every group.
     */
    private boolean aliasString;
    private boolean atomMap;
    private boolean atomStereo;
    private boolean atomicNumber;
    private boolean bicycloStereo;
    private boolean charge;
    private boolean chirality;
    private boolean coordinates;
    private boolean electronProperty;
    private boolean extraLabel;
    private boolean extraLabelColor;
    private boolean hybridizationState;
    private boolean implicitHCount;
    private boolean labelCenter;
    private boolean leftName;
    private boolean nonQueryImplicitHCount;
    private boolean parity;
    private boolean properties;
    private boolean queryProperties;
    private boolean queryString;
    private boolean radical;
    private boolean radicalCount;
    private boolean reactionStereo;
    private boolean rightName;
    private boolean selection;
    private boolean setSeq;
    private boolean stereoGroupNumber;
    private boolean stereoGroupType;
    private boolean valenceProperty;

    public void ignoreAliasString(boolean b) {
        aliasString = b;
    }

    public void ignoreAtomMap(boolean b) {
        atomMap = b;
    }

    /** Switches off the stereo care flag. */
    public void ignoreAtomStereo(boolean b) {
        atomStereo = b;
    }

    public void ignoreAtomicNumber(boolean b) {
        atomicNumber = b;
    }

    public void ignoreBicycloStereoDescriptors(boolean b) {
        bicycloStereo = b;
    }

    public void ignoreCharge(boolean b) {
        charge = b;
    }

    /** Switches off the R/S chirality of the atom in its molecule. */
    public void ignoreChirality(boolean b) {
        chirality = b;
    }

    public void ignoreCoordinates(boolean b) {
        coordinates = b;
    }

    public void ignoreElectronProperty(boolean b) {
        electronProperty = b;
    }

    public void ignoreExtraLabel(boolean b) {
        extraLabel = b;
    }

    /** Switches off the colour of the extra label, taken from the document by the atom's set. */
    public void ignoreExtraLabelColor(boolean b) {
        extraLabelColor = b;
    }

    public void ignoreHybridizationState(boolean b) {
        hybridizationState = b;
    }

    public void ignoreImplicitHCount(boolean b) {
        implicitHCount = b;
    }

    /** Switches off the placement of the atom's charge label (the charge angle). */
    public void ignoreLabelCenter(boolean b) {
        labelCenter = b;
    }

    public void ignoreLeftName(boolean b) {
        leftName = b;
    }

    public void ignoreNonQueryImplicitHCount(boolean b) {
        nonQueryImplicitHCount = b;
    }

    /** Switches off the parity of the atom in its molecule. */
    public void ignoreParity(boolean b) {
        parity = b;
    }

    public void ignoreProperties(boolean b) {
        properties = b;
    }

    public void ignoreQueryProperties(boolean b) {
        queryProperties = b;
    }

    public void ignoreQueryString(boolean b) {
        queryString = b;
    }

    public void ignoreRadical(boolean b) {
        radical = b;
    }

    public void ignoreRadicalCount(boolean b) {
        radicalCount = b;
    }

    public void ignoreReactionStereo(boolean b) {
        reactionStereo = b;
    }

    public void ignoreRightName(boolean b) {
        rightName = b;
    }

    public void ignoreSelection(boolean b) {
        selection = b;
    }

    public void ignoreSetSeq(boolean b) {
        setSeq = b;
    }

    public void ignoreStereoGroupNumber(boolean b) {
        stereoGroupNumber = b;
    }

    public void ignoreStereoGroupType(boolean b) {
        stereoGroupType = b;
    }

    public void ignoreValenceProperty(boolean b) {
        valenceProperty = b;
    }

    /**
     * Each term is "ignored || equal", so any compared group that differs makes the result false.
     * Evaluation stops at the first difference.
     */
    @Override
    public boolean isEqual(MolAtom a1, MolAtom a2) {
        // The element group compares atomic number, mass number, atom list, R-group and pseudo
        // flag together. The charge angle is compared only when both atoms have it set; when it is
        // unset, its stored value is never read.
        return (atomicNumber || a1.getAtno() == a2.getAtno() && a1.getMassno() == a2.getMassno()
                        && Arrays.equals(a1.getList(), a2.getList()) && a1.getRgroup() == a2.getRgroup()
                        && a1.isPseudo() == a2.isPseudo())
                && (charge || a1.getCharge() == a2.getCharge())
                && (radical || a1.getRadical() == a2.getRadical())
                && (radicalCount || a1.getRadicalCount() == a2.getRadicalCount())
                && (coordinates || Math.abs(a1.getX() - a2.getX()) < EPS && Math.abs(a1.getY() - a2.getY()) < EPS
                        && Math.abs(a1.getZ() - a2.getZ()) < EPS)
                && (aliasString || Objects.equals(a1.getAliasstr(), a2.getAliasstr()))
                && (atomMap || a1.getAtomMap() == a2.getAtomMap())
                && (atomStereo || a1.getStereoCare() == a2.getStereoCare())
                && (bicycloStereo || Objects.equals(a1.getBicycloStereo(), a2.getBicycloStereo()))
                && (chirality || graphValue(a1, true) == graphValue(a2, true))
                && (parity || graphValue(a1, false) == graphValue(a2, false))
                && (electronProperty || a1.getElectronProp() == a2.getElectronProp())
                && (extraLabel || Objects.equals(a1.getExtraLabel(), a2.getExtraLabel()))
                && (extraLabelColor || extraLabelRGB(a1) == extraLabelRGB(a2))
                && (hybridizationState || a1.getHybridizationState() == a2.getHybridizationState())
                && (implicitHCount || a1.getImplicitHcount() == a2.getImplicitHcount())
                && (nonQueryImplicitHCount || a1.getNonQueryImplicitHcount() == a2.getNonQueryImplicitHcount())
                && (labelCenter || a1.isChargeAngleSet() == a2.isChargeAngleSet()
                        && (!a1.isChargeAngleSet() || a1.getChargeAngle() == a2.getChargeAngle()))
                && (leftName || Objects.equals(a1.getLeftName(), a2.getLeftName()))
                && (rightName || Objects.equals(a1.getRightName(), a2.getRightName()))
                && (properties || atomProperties(a1).equals(atomProperties(a2)))
                && (queryProperties || queryProperties(a1).equals(queryProperties(a2)))
                && (queryString || Objects.equals(a1.getQueryString(), a2.getQueryString()))
                && (reactionStereo || a1.getReactionStereo() == a2.getReactionStereo())
                && (selection || a1.isSelected() == a2.isSelected())
                && (setSeq || a1.getSetSeq() == a2.getSetSeq())
                && (stereoGroupNumber || a1.getStereoGroupNumber() == a2.getStereoGroupNumber())
                && (stereoGroupType || a1.getStereoGroupType() == a2.getStereoGroupType())
                && (valenceProperty || a1.getValenceProp() == a2.getValenceProp());
    }

    /** Chirality or parity of the atom in its molecule; 0 without a molecule. */
    private static int graphValue(MolAtom a, boolean chir) {
        // An atom outside any molecule, or not found in its parent, gives 0. So two detached atoms
        // always agree in chirality and parity.
        MoleculeGraph g = a.getParent();
        int i = g == null ? -1 : g.indexOf(a);
        if (i < 0) {
            return 0;
        }
        return chir ? g.getChirality(i) : g.getParity(i);
    }

    /** The extra label colour of the atom's set in its document; -1 without a document. */
    private static int extraLabelRGB(MolAtom a) {
        MoleculeGraph g = a.getParent();
        MDocument doc = g == null ? null : g.getDocument();
        // Gives -1 when there is no document, or when the atom's set number is not below the
        // number of extra label sets. Two atoms without a colour therefore compare equal.
        if (doc == null || a.getSetSeq() >= doc.getExtraLabelSetSize()) {
            return -1;
        }
        return doc.getExtraLabelSetRGBs(a.getSetSeq());
    }

    /**
     * The properties are copied into a map so that the comparison does not depend on key order.
     * Values are compared with their own equals.
     */
    private static Map<String, Object> atomProperties(MolAtom a) {
        Map<String, Object> m = new HashMap<>();
        for (String k : a.propertyKeySet()) {
            m.put(k, a.getProperty(k));
        }
        return m;
    }

    private static Map<String, Object> queryProperties(MolAtom a) {
        Map<String, Object> m = new HashMap<>();
        for (String k : a.getQPropNameSet()) {
            m.put(k, a.getQProp(k));
        }
        return m;
    }
}
