package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Removes the covalent bonds between metal atoms and atoms other than carbon, turning them into
 * ions: each removed bond of order n moves n charges, the metal becomes more positive, its partner
 * more negative (sodium methoxide C-O-Na becomes C[O-].[Na+]). Coordinate bonds are removed
 * without charges. Bonds of metals to carbon (organometallics) and between metals stay.
 */
@StandardizerActionInfo(
        name = "Disconnect Metal Atoms",
        description = "Removes covalent bonds between metals and non-carbon atoms",
        actionStringToken = "disconnectmetalatoms",
        iconPath = "/beldetia/standardizer/actions/icons/disconnect_metal24.png",
        xmlToken = "DisconnectMetalAtoms",
        helpText = "Removes covalent bonds between metals and non-carbons")
public class DisconnectMetalAtomsAction extends AbstractStandardizerAction {

    public DisconnectMetalAtomsAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);
        // The bonds are collected first and removed afterwards, since removing while looping by
        // index would shift the bond indices.
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond b = molecule.getBond(i);
            MolAtom metal = metalEnd(b);
            if (metal != null) {
                MolAtom other = b.getOtherAtom(metal);
                // Bonds to carbon, to atoms that are not real atoms and to other metals are kept,
                // so metalEnd below finds the same metal end again.
                if (other.getAtno() != 6 && StandardizerUtility.isRealAtom(other) && !PeriodicSystem.isMetal(other.getAtno())) {
                    bonds.add(b);
                }
            }
        }
        for (MolBond b : bonds) {
            MolAtom metal = metalEnd(b);
            MolAtom other = b.getOtherAtom(metal);
            // A coordinate bond moves no charge. Other bond types are clamped to 1..3, so a double
            // bond Mg=O makes Mg +2 and O -2.
            int order = b.getType() == MolBond.COORDINATE ? 0 : Math.max(1, Math.min(3, b.getType()));
            molecule.removeBond(b);
            metal.setCharge(metal.getCharge() + order);
            other.setCharge(other.getCharge() - order);
            changes.modifyAtom(metal);
            changes.modifyAtom(other);
        }
        return changes;
    }

    /**
     * Returns the first end that is a metal, atom1 before atom2, or null when neither end is one.
     */
    private static MolAtom metalEnd(MolBond b) {
        if (PeriodicSystem.isMetal(b.getAtom1().getAtno())) {
            return b.getAtom1();
        }
        return PeriodicSystem.isMetal(b.getAtom2().getAtno()) ? b.getAtom2() : null;
    }
}
