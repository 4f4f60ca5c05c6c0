package beldetia.struc.builders;

import beldetia.core.builders.BondBuilder;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

/**
 * Collects the properties of a bond and adds it as a {@link MolBond}. An end that is the
 * superatom of an abbreviated group is bound to the attachment point of the given order (or, for
 * order 0, to the first free one), and the leaving group of that point is removed.
 */
class DefaultBondBuilder implements BondBuilder<Integer> {

    private final DefaultMoleculeBuilder owner;
    private final MolAtom atom1;
    private final MolAtom atom2;
    private final int order1;
    private final int order2;
    private BondType type = BondType.SINGLE;
    private int stereo;
    private int doubleBondStereo;
    private boolean stereoCare;
    private int reactingCenter;
    private int topology;

    DefaultBondBuilder(DefaultMoleculeBuilder owner, MolAtom atom1, int order1, MolAtom atom2, int order2) {
        this.owner = owner;
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.order1 = order1;
        this.order2 = order2;
    }

    @Override
    public void setType(BondType type) {
        this.type = type;
    }

    @Override
    public void setStereo(int stereo) {
        this.stereo = stereo;
    }

    @Override
    public void setDoubleBondStereo(int stereo) {
        this.doubleBondStereo = stereo;
    }

    @Override
    public void setReactingCenter(int center) {
        this.reactingCenter = center;
    }

    @Override
    public void setTopology(int topology) {
        this.topology = topology;
    }

    @Override
    public void setStereoSearch() {
        this.stereoCare = true;
    }

    @Override
    public Integer add() {
        MolBond b = new MolBond(atom1, atom2, flags());
        decorate(b);
        // The bond is added to the molecule before either end is bound to a superatom group.
        int id = owner.addBond(b);
        bindToGroup(atom1, order1, b);
        bindToGroup(atom2, order2, b);
        return id;
    }

    /** Returns the bond flags of the properties set. */
    int flags() {
        // The bond type fills the low bits through its ordinal, so reordering BondType changes the
        // stored flags. Wedge and cis/trans values are masked to their own bits.
        int f = type.ordinal() | (stereo & StereoConstants.STEREO_MASK)
                | (doubleBondStereo & (StereoConstants.CIS | StereoConstants.TRANS));
        if (stereoCare) {
            f |= StereoConstants.STEREO_CARE;
        }
        if (reactingCenter != 0) {
            // NOT_CENTER is stored as code 15. Other values are shifted in unchanged; for example,
            // 15 << 12 = 61440, which is then cut to the reacting center field.
            int code = reactingCenter == BondPropertyType.ReactingCenter.NOT_CENTER ? 15 : reactingCenter;
            f |= (code << 12) & MolBond.REACTING_CENTER_MASK;
        }
        // Topology starts at bit 10; for example, topology 1 gives 1 << 10 = 1024. Bits outside
        // the topology mask are dropped.
        f |= (topology << 10) & MolBond.TOPOLOGY_MASK;
        return f;
    }

    /** Sets how the new bond is drawn; nothing for a non-graphical builder. */
    void decorate(MolBond b) {
    }

    /** Returns the group of a superatom, null for other atoms. */
    static SuperatomSgroup groupOf(MolAtom a) {
        return a instanceof SgroupAtom ? ((SgroupAtom) a).getSgroup() : null;
    }

    /**
     * This ties an end that lies on a superatom to its group. An end on any other atom is left
     * alone.
     */
    private static void bindToGroup(MolAtom end, int order, MolBond b) {
        SuperatomSgroup sg = groupOf(end);
        if (sg == null) {
            return;
        }
        // An order above 0 names an attachment point. Order 0, or an order with no such point,
        // falls back to the group's attach atom.
        AttachmentPoint ap = order > 0 ? sg.getAttachmentPoint(order) : null;
        if (ap != null) {
            // The bond is recorded as the crossing bond of that point, and then tied to the
            // point's atom.
            sg.setCrossingBond(order, b);
            SuperatomSgroupUtil.addCrossingBond(sg, ap.getAtom(), b);
        } else {
            MolAtom attach = sg.findAttachAtom();
            // If no attach atom is found, no crossing bond is recorded.
            if (attach != null) {
                SuperatomSgroupUtil.addCrossingBond(sg, attach, b);
            }
        }
    }
}
