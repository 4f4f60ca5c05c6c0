package beldetia.core.util.differ;

import beldetia.struc.MolBond;
import beldetia.struc.StereoConstants;

import java.util.Objects;

/**
 * Compares bonds by type and by the property groups of their flags; each group can be left out
 * with its {@code ignore...} switch. The wedge (stereo 1) of a bond is compared as seen from
 * the bond's first atom.
 */
public class DefaultBondDiffer extends BondDiffer {

    /**
     * A true flag means the group is skipped. All flags start false, so every group is compared by
     * default.
     */
    private boolean bold;
    private boolean dynamicType;
    private boolean hashed;
    private boolean queryString;
    private boolean reactingCenter;
    private boolean stereo1;
    private boolean stereo2;
    private boolean stereoQuery;

    public void ignoreBoldProperty(boolean b) {
        bold = b;
    }

    /**
     * Switches off the comparison of query bond types (those above aromatic, such as single or
     * double, that stand for several types): a query type then equals any type.
     */
    public void ignoreDynamicType(boolean b) {
        dynamicType = b;
    }

    public void ignoreHashedProperty(boolean b) {
        hashed = b;
    }

    /** Switches off the query string and the ring/chain topology query. */
    public void ignoreQueryStringProperties(boolean b) {
        queryString = b;
    }

    public void ignoreReactingCenterProperties(boolean b) {
        reactingCenter = b;
    }

    /** Switches off the wedges (up, down, either). */
    public void ignoreStereo1Properties(boolean b) {
        stereo1 = b;
    }

    /** Switches off the stored cis/trans flags. */
    public void ignoreStereo2Properties(boolean b) {
        stereo2 = b;
    }

    /** Switches off the stereo care flag. */
    public void ignoreStereoQueryProperties(boolean b) {
        stereoQuery = b;
    }

    @Override
    public boolean isEqual(MolBond b1, MolBond b2) {
        int f1 = b1.getFlags();
        int f2 = b2.getFlags();
        // The type is always compared, whatever the switches. Flag bits outside the listed masks
        // are never compared.
        return sameType(b1.getType(), b2.getType())
                && (bold || b1.isBold() == b2.isBold())
                && (hashed || b1.isHashed() == b2.isHashed())
                && (queryString || Objects.equals(b1.getQuerystr(), b2.getQuerystr())
                        && (f1 & MolBond.TOPOLOGY_MASK) == (f2 & MolBond.TOPOLOGY_MASK))
                && (reactingCenter || (f1 & MolBond.REACTING_CENTER_MASK) == (f2 & MolBond.REACTING_CENTER_MASK))
                && (stereo1 || (f1 & StereoConstants.STEREO1_MASK) == (f2 & StereoConstants.STEREO1_MASK))
                && (stereo2 || (f1 & StereoConstants.STEREO2_MASK) == (f2 & StereoConstants.STEREO2_MASK))
                && (stereoQuery || (f1 & StereoConstants.STEREO_CARE) == (f2 & StereoConstants.STEREO_CARE));
    }

    private boolean sameType(int t1, int t2) {
        if (t1 == t2) {
            return true;
        }
        // This is reached only for different types. With the switch on, a pair still matches if
        // either type is above AROMATIC or either is ANY. With it off, only identical types match.
        return dynamicType && (t1 > MolBond.AROMATIC || t2 > MolBond.AROMATIC || t1 == MolBond.ANY || t2 == MolBond.ANY);
    }
}
