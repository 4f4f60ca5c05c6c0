package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes out the stoichiometry of fragments: a fragment carrying a data S-group of the given
 * field ({@code data}, "Stoichiometry" by default) with an integer value n is repeated so that it
 * occurs n times, and the data S-group is removed (2 HCl becomes HCl.HCl).
 */
@StandardizerActionInfo(
        name = "Expand",
        description = "Expands fragments according to their stoichiometry",
        actionStringToken = "expand",
        iconPath = "/beldetia/standardizer/actions/icons/expand24.png",
        xmlToken = "Expand",
        tags = "Data",
        helpText = "Expands multiple fragments according to stoichiometry data")
public class ExpandAction extends AbstractStandardizerAction {

    public static final String DATA_KEY = "data";
    public static final String DEFAULT_DATA = "Stoichiometry";

    @Persistent(alias = "Data")
    private String data = DEFAULT_DATA;

    public ExpandAction(Map<String, String> params) {
        super(params);
        // A missing or empty value keeps the default field name.
        if (params != null && params.get(DATA_KEY) != null && !params.get(DATA_KEY).isEmpty()) {
            data = params.get(DATA_KEY);
        }
    }

    public String getData() {
        return data;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);
        for (Sgroup sg : molecule.getSgroupArray()) {
            // Only data S-groups whose field name matches, ignoring case, are expanded.
            if (!(sg instanceof DataSgroup) || !data.equalsIgnoreCase(((DataSgroup) sg).getFieldName())) {
                continue;
            }
            int n;
            try {
                n = Integer.parseInt(((DataSgroup) sg).getData().trim());
            } catch (NumberFormatException | NullPointerException e) {
                continue;
            }
            // The fragment is taken while the S-group still lists its atoms, before it is
            // ungrouped.
            List<MolAtom> fragment = fragmentOf(molecule, sg);
            molecule.ungroupSgroup(sg);
            // A value n adds n-1 copies, so 3 adds copies 1 and 2. A value of 1 or less only
            // removes the S-group.
            for (int copy = 1; copy < n && !fragment.isEmpty(); copy++) {
                changes.addAllAtoms(copy(molecule, fragment, copy));
            }
        }
        return changes;
    }

    /** The atoms of the fragments that the S-group's atoms belong to. */
    private static List<MolAtom> fragmentOf(Molecule molecule, Sgroup sg) {
        // Fragment ids are below the atom count, so the wanted array can index every id.
        int[] ids = molecule.getFragIds(0);
        boolean[] wanted = new boolean[molecule.getAtomCount() + 1];
        for (MolAtom a : sg.getAtomArray()) {
            // Atoms of the S-group that are not in the molecule are skipped.
            int i = molecule.indexOf(a);
            if (i >= 0) {
                wanted[ids[i]] = true;
            }
        }
        List<MolAtom> result = new ArrayList<MolAtom>();
        for (int i = 0; i < ids.length; i++) {
            if (wanted[ids[i]]) {
                result.add(molecule.getAtom(i));
            }
        }
        return result;
    }

    /** Adds a copy of the atoms and their bonds, shifted to the right of the molecule. */
    private static List<MolAtom> copy(Molecule molecule, List<MolAtom> atoms, int k) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        for (MolAtom a : atoms) {
            minX = Math.min(minX, a.getX());
            maxX = Math.max(maxX, a.getX());
        }
        // Each copy is shifted from the original by k times (width + 2). For x from 0 to 3, copy 1
        // moves by 5 and copy 2 by 10, so the copies never overlap.
        double shift = k * (maxX - minX + 2.0);
        // Atoms are matched by identity, not by equals.
        Map<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        List<MolAtom> copies = new ArrayList<MolAtom>();
        for (MolAtom a : atoms) {
            MolAtom c = a.clone();
            c.setXYZ(a.getX() + shift, a.getY(), a.getZ());
            molecule.add(c);
            map.put(a, c);
            copies.add(c);
        }
        for (MolAtom a : atoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                // Each bond is cloned once, from its atom1 side, and only when both of its ends
                // are copied.
                if (b.getAtom1() == a && map.containsKey(b.getAtom2())) {
                    molecule.add(b.cloneBond(map.get(a), map.get(b.getAtom2())));
                }
            }
        }
        return copies;
    }
}
