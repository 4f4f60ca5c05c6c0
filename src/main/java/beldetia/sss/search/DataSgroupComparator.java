package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares the data S-groups of one field name on the matched atoms. Mode 1: a query value
 * requires the same value on the target; mode 2 (exact): the values must be equal on both
 * sides, a missing value counting as a value.
 */
public class DataSgroupComparator extends MolComparator {

    private final int mode;
    private final String fieldName;

    public DataSgroupComparator(int mode, String fieldName) {
        this.mode = mode;
        this.fieldName = fieldName;
    }

    @Override
    public boolean compareHit(int[] hit) {
        Map<MolAtom, List<String>> qValues = values(query);
        Map<MolAtom, List<String>> tValues = values(target);
        for (int i = 0; i < hit.length; i++) {
            // Unmatched query atoms (negative hit entries) are not compared.
            if (hit[i] < 0) {
                continue;
            }
            // An atom without a data S-group of this field gets an empty list. In mode 1 it then
            // requires nothing; in mode 2 the target atom must have none either.
            List<String> q = qValues.getOrDefault(query.getAtom(i), Collections.emptyList());
            List<String> t = tValues.getOrDefault(target.getAtom(hit[i]), Collections.emptyList());
            // Any mode other than 2 uses containment. containsAll ignores counts: query [a, a]
            // passes against target [a]. The sorted lists make mode 2 independent of S-group
            // order.
            if (mode == 2 ? !q.equals(t) : !t.containsAll(q)) {
                return false;
            }
        }
        return true;
    }

    private Map<MolAtom, List<String>> values(Molecule mol) {
        // Keyed by identity, so atoms are told apart as objects, not by equals.
        Map<MolAtom, List<String>> r = new IdentityHashMap<>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof DataSgroup && fieldName.equals(((DataSgroup) sg).getFieldName())) {
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    r.computeIfAbsent(sg.getAtom(j), k -> new ArrayList<>()).add(((DataSgroup) sg).getData());
                }
            }
        }
        for (List<String> l : r.values()) {
            Collections.sort(l);
        }
        return r;
    }
}
