package beldetia.struc.builders;

import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Gives an attachment point of a superatom group its leaving group: a {@link LeavingGroupAtom}
 * of the group, bonded to the attachment atom, that a bond formed at the point replaces. A point
 * already bound to a crossing bond only gets the crossing bond type.
 */
class DefaultLeavingGroupBuilder implements LeavingGroupBuilder {

    /** Distance of the leaving atom from the attachment atom. */
    private static final double BOND_LENGTH = 1.54;

    private final Molecule mol;
    private final SuperatomSgroup group;
    private final AttachmentPoint ap;
    private int atno = 1;
    private String name;
    private BondType crossingBondType = BondType.SINGLE;

    DefaultLeavingGroupBuilder(Molecule mol, SuperatomSgroup group, AttachmentPoint ap) {
        this.mol = mol;
        this.group = group;
        this.ap = ap;
    }

    @Override
    public void setAtomicNumber(int atno) {
        this.atno = atno;
    }

    @Override
    public void setAlternativeName(String name) {
        this.name = name;
    }

    @Override
    public void setCrossingBondType(BondType type) {
        this.crossingBondType = type;
    }

    @Override
    public void add() {
        // The crossing bond type is stored on the point before the free check, so a point already
        // bound still gets it.
        ap.setCrossingBondType(crossingBondType.ordinal());
        if (!ap.isFree()) {
            return;
        }
        MolAtom attach = ap.getAtom();
        LeavingGroupAtom lg = new LeavingGroupAtom(atno, name);
        // The atom is placed before its bond to attach is added, so it is not among the neighbours
        // it is pushed away from.
        place(lg, attach);
        mol.add(lg);
        group.add(lg);
        // The crossing bond type's ordinal is used as the bond type.
        mol.add(new MolBond(attach, lg, crossingBondType.ordinal()));
        ap.setLeavingGroupAtom(lg);
    }

    /** Puts the leaving atom one bond length from the attachment atom, away from its neighbours. */
    private static void place(MolAtom lg, MolAtom attach) {
        // dx, dy sum the vectors from each neighbour to the attachment atom. Example: attach at
        // (0,0) with neighbours (-1,0) and (0,-1) gives (1,1), so the leaving atom goes to about
        // (1.09, 1.09).
        double dx = 0;
        double dy = 0;
        for (int i = 0; i < attach.getLigandCount(); i++) {
            MolAtom n = attach.getLigand(i);
            dx += attach.getX() - n.getX();
            dy += attach.getY() - n.getY();
        }
        double len = Math.hypot(dx, dy);
        // With no neighbours, or neighbours that cancel out (e.g. (-1,0) and (1,0)), the sum is
        // near zero; the atom then goes along +x instead of dividing by zero.
        if (len < 1e-6) {
            dx = 1;
            dy = 0;
            len = 1;
        }
        lg.setXYZ(attach.getX() + BOND_LENGTH * dx / len, attach.getY() + BOND_LENGTH * dy / len,
                attach.getZ());
    }
}
