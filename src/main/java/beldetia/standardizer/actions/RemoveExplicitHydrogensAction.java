package beldetia.standardizer.actions;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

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
        // With null parameters every option stays off, so only plain hydrogens are removed.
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

    /**
     * Keys match ignoring case, and the first matching key decides. A null or empty value means
     * the option was given as a flag and turns it on. Otherwise only "true", in any case, turns it
     * on.
     */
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

    /** The options as flags of {@link Hydrogenize#convertExplicitHToImplicit}. */
    public int getFlags() {
        // Each option adds its own bit. Zero asks for plain hydrogens only.
        int flags = 0;
        flags |= lonely ? Hydrogenize.LONELY_H : 0;
        flags |= isotopic ? Hydrogenize.ISOTOPIC_H : 0;
        flags |= charged ? Hydrogenize.CHARGED_H : 0;
        flags |= radical ? Hydrogenize.RADICAL_H : 0;
        flags |= mapped ? Hydrogenize.MAPPED_H : 0;
        flags |= wedged ? Hydrogenize.WEDGED_H : 0;
        flags |= hconnected ? Hydrogenize.H_CONNECTED_H : 0;
        flags |= polymerendgroup ? Hydrogenize.POLYMERENDGROUP_H : 0;
        flags |= sgroupend ? Hydrogenize.SGROUPEND_H : 0;
        flags |= valenceerror ? Hydrogenize.VALENCE_ERROR_H : 0;
        flags |= sgroup ? Hydrogenize.SGROUP_H : 0;
        flags |= bridgehead ? Hydrogenize.BRIDGEHEAD_H : 0;
        return flags;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);
        // The removable hydrogens are found once, before any of them is removed.
        for (MolAtom h : Hydrogenize.findRemovableHydrogens(molecule, null, getFlags())) {
            // A hydrogen without bonds has no neighbour to take it over as an implicit hydrogen.
            if (h.getBondCount() == 0) {
                molecule.removeAtom(h);
            } else {
                MolAtom other = h.getLigand(0);
                // The count is read before the hydrogen is removed, and a negative count counts as
                // 0. A neighbour with 2 implicit hydrogens ends with 3.
                int implicit = Math.max(0, other.getImplicitHcount());
                molecule.removeAtom(h);
                other.setImplicitHcount(implicit + 1);
                changes.modifyAtom(other);
            }
            // The removal is recorded both for bonded and for unbonded hydrogens.
            changes.removeAtom(h);
        }
        return changes;
    }
}
