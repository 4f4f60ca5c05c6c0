package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Removes fragments by size: keeps the largest or the smallest one, or removes the largest or the
 * smallest one ({@code method}), sizes measured by atom count, heavy atom count or molecular mass
 * ({@code measure}). Of equal fragments the first one counts; the last fragment is never removed.
 */
@StandardizerActionInfo(
        name = "Remove Fragment",
        description = "Removes fragments from the molecule",
        actionStringToken = "removefragment,removal,keepone",
        iconPath = "/beldetia/standardizer/actions/icons/remove_fragment24.png",
        xmlToken = "RemoveFragment,Removal,KeepOne",
        helpText = "Keeps or removes the largest or smallest fragment of the molecule")
public class RemoveFragmentAction extends AbstractStandardizerAction {

    public static final String METHOD_KEY = "method";
    public static final String MEASURE_KEY = "measure";

    /** Which fragments go. */
    public enum Method {
        KEEPLARGEST, KEEPSMALLEST, REMOVELARGEST, REMOVESMALLEST
    }

    /** How fragments are compared. */
    public enum Measure {
        ATOMCOUNT, HEAVYATOMCOUNT, MOLMASS
    }

    @Persistent(alias = "Method")
    private Method method = Method.KEEPLARGEST;

    @Persistent(alias = "Measure")
    private Measure measure = Measure.ATOMCOUNT;

    /** An unknown method or measure makes the action invalid. */
    public RemoveFragmentAction(Map<String, String> params) {
        super(params);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                String key = e.getKey().toLowerCase();
                // Keys match ignoring case. An unknown value parses to null and makes the action
                // invalid below.
                if (METHOD_KEY.equals(key)) {
                    method = parse(Method.class, e.getValue());
                } else if (MEASURE_KEY.equals(key)) {
                    measure = parse(Measure.class, e.getValue());
                } else if (e.getValue() == null && parse(Method.class, key) != null) {
                    method = parse(Method.class, key);
                } else if (e.getValue() == null && parse(Measure.class, key) != null) {
                    measure = parse(Measure.class, key);
                }
            }
        }
        setValid(method != null && measure != null);
    }

    /**
     * Names match ignoring case. A null value, or a value that matches no constant, gives null.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String value) {
        for (E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }

    public Method getMethod() {
        return method;
    }

    public Measure getMeasure() {
        return measure;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        // Reactions are left as they are, and no changes are recorded.
        if (molecule instanceof RxnMolecule) {
            return null;
        }
        Changes changes = new Changes(molecule);
        int[] ids = molecule.getFragIds(0);
        // The fragment count is the highest fragment id plus one.
        int count = 0;
        for (int id : ids) {
            count = Math.max(count, id + 1);
        }
        // With zero or one fragment nothing is removed, so the last fragment always stays.
        if (count < 2) {
            return changes;
        }
        double[] size = new double[count];
        for (int i = 0; i < ids.length; i++) {
            size[ids[i]] += measure(molecule.getAtom(i));
        }
        boolean largest = method == Method.KEEPLARGEST || method == Method.REMOVELARGEST;
        int chosen = 0;
        for (int f = 1; f < count; f++) {
            // The comparison is strict, so of equal sizes the earliest fragment is chosen: sizes
            // 3,5,5 pick fragment 1 as the largest.
            if (largest ? size[f] > size[chosen] : size[f] < size[chosen]) {
                chosen = f;
            }
        }
        boolean keep = method == Method.KEEPLARGEST || method == Method.KEEPSMALLEST;
        List<MolAtom> removed = new ArrayList<MolAtom>();
        for (int i = 0; i < ids.length; i++) {
            // Keep methods remove every atom outside the chosen fragment, and remove methods
            // remove the chosen fragment's atoms. Either way, with two or more fragments at least
            // one stays.
            if ((ids[i] == chosen) != keep) {
                removed.add(molecule.getAtom(i));
            }
        }
        // The atoms are collected first and removed afterwards, since removal shifts atom indices.
        for (MolAtom atom : removed) {
            molecule.removeAtom(atom);
        }
        changes.removeAllAtoms(removed, false);
        return changes;
    }

    private double measure(MolAtom atom) {
        switch (measure) {
            case HEAVYATOMCOUNT:
                // Only atoms with an atomic number above 1 count, so hydrogens add nothing.
                return atom.getAtno() > 1 ? 1 : 0;
            case MOLMASS:
                // Each implicit hydrogen adds 1.008, and a negative count counts as 0. A carbon
                // with 3 implicit hydrogens adds its mass plus 3.024.
                return atom.getMass() + Math.max(0, atom.getImplicitHcount()) * 1.008;
            default:
                return 1;
        }
    }

    @Override
    public String toString() {
        return super.toString() + "[method=" + method + ", measure=" + measure + "]";
    }
}
