package beldetia.struc.builders;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Builds an S-group of the given type (of the class {@link SgroupFactory} gives for it) over
 * atoms of the molecule. Properties that do not apply to the type are ignored: the repeat count
 * to all but multiple groups, head and tail data to all but polymers, the central atom to all but
 * multicenter groups.
 */
class DefaultSgroupBuilder implements SgroupBuilder<Integer, Integer> {

    private final DefaultMoleculeBuilder owner;
    /** The group being built. */
    final Sgroup sgroup;

    DefaultSgroupBuilder(DefaultMoleculeBuilder owner, SgroupType type) {
        this.owner = owner;
        // The factory picks the concrete class from the type; the instanceof checks below depend
        // on that class.
        this.sgroup = SgroupFactory.createSgroup(owner.getMolecule(), type);
    }

    @Override
    public void addAtom(Integer atom) {
        sgroup.add(owner.atom(atom));
    }

    @Override
    public Integer setCentralAtom(Integer atom) {
        // This setter throws instead of ignoring the call as the others do, because it has to
        // return an atom identifier.
        if (!(sgroup instanceof MulticenterSgroup)) {
            throw new IllegalStateException("Only a multicenter group has a central atom");
        }
        MulticenterSgroup mc = (MulticenterSgroup) sgroup;
        // With an identifier, that existing atom becomes central and the same identifier is
        // returned.
        if (atom != null) {
            mc.setCentralAtom(owner.atom(atom));
            return atom;
        }
        // With null, the group makes its own central atom; register gives it an identifier without
        // adding it to the molecule again, so later bonds can name it.
        MolAtom c = mc.addCentralAtom();
        return owner.register(c);
    }

    @Override
    public void setLabel(String label) {
        sgroup.setSubscript(label);
    }

    @Override
    public void setRepeatCount(int count) {
        if (sgroup instanceof MultipleSgroup) {
            ((MultipleSgroup) sgroup).setMultiplier(count);
        }
    }

    @Override
    public void setConnectivity(Connectivity connectivity) {
        switch (connectivity) {
            case HEAD_TO_HEAD:
                sgroup.setConnectivity(Sgroup.SCN_HEAD_TO_HEAD);
                break;
            case HEAD_TO_TAIL:
                sgroup.setConnectivity(Sgroup.SCN_HEAD_TO_TAIL);
                break;
            // Every other value is stored as either/unknown.
            default:
                sgroup.setConnectivity(Sgroup.SCN_EITHER_UNKNOWN);
                break;
        }
    }

    @Override
    public void setFlipped(boolean flipped) {
        if (sgroup instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) sgroup).setFlipped(flipped);
        }
    }

    @Override
    public void setHeadCrossingBonds(Integer bond1, Integer bond2) {
        // Bond identifiers are looked up only for polymer groups; for other groups, even invalid
        // identifiers are ignored.
        if (sgroup instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) sgroup).setHeadCrossingBonds(bonds(bond1, bond2));
        }
    }

    @Override
    public void setTailCrossingBonds(Integer bond1, Integer bond2) {
        if (sgroup instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) sgroup).setTailCrossingBonds(bonds(bond1, bond2));
        }
    }

    private MolBond[] bonds(Integer bond1, Integer bond2) {
        return new MolBond[] {owner.bond(bond1), owner.bond(bond2)};
    }

    @Override
    public AttachedDataBuilder<Integer> createAttachedDataBuilder() {
        return new DefaultAttachedDataBuilder(owner, sgroup);
    }

    @Override
    public void add() {
        // Until add() is called, this builder has not added the group to the molecule.
        owner.getMolecule().addSgroup(sgroup, false);
    }
}
