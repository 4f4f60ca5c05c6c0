package beldetia.standardizer.advancedactions;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerLogger;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Finds the groups of a {@link GroupList} in a molecule and contracts every occurrence into a
 * superatom S-group named by the group's abbreviation. Larger groups are looked for first; an
 * occurrence is taken only if its atoms are in no S-group yet and only its attachment atoms are
 * bonded to the rest of the molecule.
 */
public class GroupExtractor {

    private final List<GroupDefinition> groups;

    public GroupExtractor(GroupList groupList) {
        // getGroups returns a copy, so sorting here does not reorder the GroupList.
        groups = groupList.getGroups();
        groups.sort(new Comparator<GroupDefinition>() {
            @Override
            public int compare(GroupDefinition a, GroupDefinition b) {
                // Sorts by atom count, largest first. A 10-atom group therefore claims its atoms
                // before a 4-atom group inside it. The sort is stable, so ties keep the list
                // order.
                return b.getGroup().getAtomCount() - a.getGroup().getAtomCount();
            }
        });
    }

    /** Contracts the occurrences of the groups in the molecule and records the changed atoms. */
    public void createGroups(Molecule molecule, Changes changes) {
        // One aromatized substructure searcher is reused for every group.
        SimpleSearcher searcher = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL,
                new MolSearchOptions(SearchConstants.SUBSTRUCTURE));
        for (GroupDefinition group : groups) {
            searcher.setQuery(group.getGroup());
            searcher.setTarget(molecule);
            try {
                SearchHit hit;
                // Rejected hits let the search go on. Contracted atoms now belong to an S-group,
                // so hits on them are rejected later.
                while ((hit = searcher.findNextHit()) != null) {
                    if (contract(molecule, group, hit.getSingleHit(), changes)) {
                        // the atom indices changed: search the contracted molecule again
                        searcher.setTarget(molecule);
                    }
                }
            } catch (SearchException e) {
                // A failed search skips only the remaining hits of this group; later groups are
                // still searched.
                StandardizerLogger.getLogger().log(Level.WARNING, "Group search failed: " + group.getAbbreviation(), e);
            }
        }
    }

    private static boolean contract(Molecule molecule, GroupDefinition group, int[] hit, Changes changes) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int index : hit) {
            // A negative index means a query atom with no match, so the hit is not taken.
            if (index < 0) {
                return false;
            }
            MolAtom atom = molecule.getAtom(index);
            // Atoms already in an S-group, including ones contracted earlier in this run, are
            // never taken, so occurrences cannot overlap.
            if (molecule.findSgroupOf(atom) != null) {
                return false;
            }
            atoms.add(atom);
        }
        Set<MolAtom> inside = new HashSet<MolAtom>(atoms);
        // q is the query atom index, since hit[q] is the match of query atom q. If q allows 1
        // attachment and has 2 bonds leaving the occurrence, the hit is rejected; 0 means the atom
        // must have no outside bonds.
        for (int q = 0; q < atoms.size(); q++) {
            MolAtom atom = atoms.get(q);
            int external = 0;
            for (int i = 0; i < atom.getBondCount(); i++) {
                if (!inside.contains(atom.getLigand(i))) {
                    external++;
                }
            }
            if (external > group.getAttachCount(q)) {
                return false;
            }
        }
        SuperatomSgroup sg = new SuperatomSgroup(molecule);
        for (MolAtom atom : atoms) {
            sg.add(atom);
        }
        sg.setSubscript(group.getAbbreviation());
        // Explicit orders are used as given. An atom without orders gets the next number after the
        // highest order so far: if the first connection has orders {1,2}, an atom without orders
        // gets 3.
        int order = 1;
        for (Integer q : group.getConnectionAtoms()) {
            Collection<Integer> orders = group.getAttachmentPointOrders(q);
            if (orders.isEmpty()) {
                sg.addAttachmentPoint(atoms.get(q), order++);
            } else {
                for (Integer o : orders) {
                    sg.addAttachmentPoint(atoms.get(q), o);
                    order = Math.max(order, o + 1);
                }
            }
        }
        molecule.addSgroup(sg, true);
        sg.contract(0);
        changes.removeAllAtoms(atoms, false);
        changes.addAtom(sg.getSuperAtom(), false);
        return true;
    }
}
