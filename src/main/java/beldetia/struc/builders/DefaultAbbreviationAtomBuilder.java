package beldetia.struc.builders;

import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Adds an abbreviation, built by an {@link DefaultAbbreviationBuilder}, to a molecule: its atoms
 * and group are moved into the molecule and the group is contracted to its superatom.
 */
class DefaultAbbreviationAtomBuilder implements AbbreviationAtomBuilder<Integer> {

    final DefaultMoleculeBuilder owner;
    private final Molecule group;
    private String leftName;
    private String rightName;
    private boolean located;
    private double x;
    private double y;

    /**
     * @param group the molecule holding the abbreviation as its only S-group
     */
    DefaultAbbreviationAtomBuilder(DefaultMoleculeBuilder owner, Molecule group) {
        this.owner = owner;
        this.group = group;
    }

    @Override
    public void setLeftName(String name) {
        this.leftName = name;
    }

    @Override
    public void setRightName(String name) {
        this.rightName = name;
    }

    @Override
    public void setCoordinates(double x, double y) {
        this.x = x;
        this.y = y;
        located = true;
    }

    @Override
    public Integer add() {
        // The superatom is registered with the owner, and the owner's Integer id for it is
        // returned.
        return owner.register(place());
    }

    /** Moves the group into the molecule, contracts it and returns its superatom. */
    SgroupAtom place() {
        // Only the first S-group is examined. A group molecule with no S-groups, or whose first
        // group is not a superatom group, is rejected.
        Sgroup first = group.getSgroupCount() > 0 ? group.getSgroup(0) : null;
        if (!(first instanceof SuperatomSgroup)) {
            throw new IllegalArgumentException("The structure holds no abbreviated group");
        }
        SuperatomSgroup sg = (SuperatomSgroup) first;
        Molecule mol = owner.getMolecule();
        // The group is fused first, so its atoms belong to the molecule when the group is
        // contracted.
        mol.fuse(group);
        SgroupAtom sa = sg.getSuperAtom();
        // If contract returns false, the superatom is added to the molecule here instead.
        if (!sg.contract(0)) {
            mol.add(sa);
        }
        // Coordinates are applied only after a setCoordinates call. Otherwise the superatom keeps
        // the position it already had.
        if (located) {
            sa.setXYZ(x, y, 0);
        }
        // A null name leaves the superatom's own name unchanged.
        if (leftName != null) {
            sa.setLeftName(leftName);
        }
        if (rightName != null) {
            sa.setRightName(rightName);
        }
        return sa;
    }
}
