package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts explicit hydrogen atoms to implicit ones. A plain hydrogen (no charge, isotope,
 * radical, map, wedge; single bonded to a real atom) is always removed; each option also removes
 * one kind of special hydrogen: {@code bridgehead}, {@code charged}, {@code hconnected},
 * {@code isotopic}, {@code lonely}, {@code mapped}, {@code polymerendgroup}, {@code radical},
 * {@code sgroup}, {@code sgroupend}, {@code valenceerror}, {@code wedged}.
 */
@StandardizerActionInfo(
        name = "Remove Explicit Hydrogens",
        description = "Removes explicit hydrogens from the molecule",
        actionStringToken = "removeexplicith,dehydrogenize,implh",
        iconPath = "/beldetia/standardizer/actions/icons/dehydrogenize24.png",
        xmlToken = "RemoveExplicitH,Dehydrogenize,ImplH",
        helpText = "Converts explicit hydrogens to implicit ones",
        license = "no license")
public final class RemoveExplicitHydrogensAction extends AbstractStandardizerAction {

    @Persistent(alias = "Bridgehead")
    private boolean bridgehead;
    @Persistent(alias = "Charged")
    private boolean charged;
    @Persistent(alias = "HConnected")
    private boolean hconnected;
    @Persistent(alias = "Isotopic")
    private boolean isotopic;
    @Persistent(alias = "Lonely")
    private boolean lonely;
    @Persistent(alias = "Mapped")
    private boolean mapped;
    @Persistent(alias = "PolymerEndGroup")
    private boolean polymerendgroup;
    @Persistent(alias = "Radical")
    private boolean radical;
    @Persistent(alias = "Sgroup")
    private boolean sgroup;
    @Persistent(alias = "SgroupEnd")
    private boolean sgroupend;
    @Persistent(alias = "ValenceError")
    private boolean valenceerror;
    @Persistent(alias = "Wedged")
    private boolean wedged;

    /**
     * Each option is on when its key is given without a value (action string flag) or with the
     * value "true" (XML attribute).
     */
    public RemoveExplicitHydrogensAction(Map<String, String> params) {
        super(params);
        if (params != null) {
            bridgehead = flag(params, "bridgehead");
            charged = flag(params, "charged");
            hconnected = flag(params, "hconnected");
            isotopic = flag(params, "isotopic");
            lonely = flag(params, "lonely");
            mapped = flag(params, "mapped");
            polymerendgroup = flag(params, "polymerendgroup");
            radical = flag(params, "radical");
            sgroup = flag(params, "sgroup");
            sgroupend = flag(params, "sgroupend");
            valenceerror = flag(params, "valenceerror");
            wedged = flag(params, "wedged");
        }
    }

    private static boolean flag(Map<String, String> params, String key) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue() == null || e.getValue().isEmpty() || Boolean.parseBoolean(e.getValue());
            }
        }
        return false;
    }

    public boolean isBridgehead() {
        return bridgehead;
    }

    public boolean isCharged() {
        return charged;
    }

    public boolean isHconnected() {
        return hconnected;
    }

    public boolean isIsotopic() {
        return isotopic;
    }

    public boolean isLonely() {
        return lonely;
    }

    public boolean isMapped() {
        return mapped;
    }

    public boolean isPolymerendgroup() {
        return polymerendgroup;
    }

    public boolean isRadical() {
        return radical;
    }

    public boolean isSgroup() {
        return sgroup;
    }

    public boolean isSgroupend() {
        return sgroupend;
    }

    public boolean isValenceerror() {
        return valenceerror;
    }

    public boolean isWedged() {
        return wedged;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);
        List<MolAtom> removable = new ArrayList<MolAtom>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getAtno() == 1 && isRemovable(molecule, atom)) {
                removable.add(atom);
            }
        }
        for (MolAtom h : removable) {
            if (h.getBondCount() == 0) {
                molecule.removeAtom(h);
            } else {
                MolAtom other = h.getLigand(0);
                int implicit = Math.max(0, other.getImplicitHcount());
                molecule.removeAtom(h);
                other.setImplicitHcount(implicit + 1);
                changes.modifyAtom(other);
            }
            changes.removeAtom(h);
        }
        return changes;
    }

    /** Whether the options allow removing this hydrogen atom. */
    private boolean isRemovable(Molecule molecule, MolAtom h) {
        if (h.getBondCount() == 0) {
            return lonely && h.getCharge() == 0 && h.getRadical() == 0 && h.getMassno() == 0;
        }
        if (h.getBondCount() != 1) {
            return false;
        }
        MolBond bond = h.getBond(0);
        MolAtom other = h.getLigand(0);
        if (bond.getType() != MolBond.SINGLE || !StandardizerUtility.isRealAtom(other)) {
            return false;
        }
        if ((other.getAtno() == 1 && !hconnected)
                || (h.getMassno() != 0 && !isotopic)
                || (h.getCharge() != 0 && !charged)
                || (h.getRadical() != 0 && !radical)
                || (h.getAtomMap() != 0 && !mapped)
                || ((bond.getFlags() & StereoConstants.STEREO1_MASK) != 0 && !wedged)
                || (other.hasValenceError() && !valenceerror)
                || (isBridgehead(molecule, other) && !bridgehead)) {
            return false;
        }
        for (Sgroup sg : molecule.getSgroupArray()) {
            boolean hIn = sg.contains(h);
            boolean otherIn = sg.contains(other);
            if (hIn && sg.getAtomArray().length == 1 && !sgroup) {
                return false;
            }
            if (!hIn && otherIn && sg instanceof SuperatomSgroup && !sgroupend) {
                return false;
            }
            if (!hIn && otherIn && sg instanceof RepeatingUnitSgroup && !polymerendgroup) {
                return false;
            }
        }
        return true;
    }

    /** An atom with three or more ring bonds joins rings (a bridgehead or fusion atom). */
    private static boolean isBridgehead(Molecule molecule, MolAtom atom) {
        int ringBonds = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            int index = molecule.indexOf(atom.getBond(i));
            if (index >= 0 && molecule.isRingBond(index)) {
                ringBonds++;
            }
        }
        return ringBonds >= 3;
    }
}
