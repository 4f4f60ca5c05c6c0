package beldetia.sss.search.rg;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * An R-group query taken apart for {@link RgSearchComplex}: the root structure without its
 * R-atoms (searched on its own), the R-atoms as {@link RgNode}s, the R-group definitions as
 * {@link RgGroup}s indexed by id - 1, and the constraints that involve R-atoms and so cannot be
 * checked by the root search: substitution counts, chirality centers and cis/trans double bonds
 * next to R-atoms. Root atoms are referred to by ID: root index + 1.
 */
public class RgSearchQuery {

    private final Molecule original;
    private final Molecule root;
    private final int[] query2Root;
    private final List<RgNode> rgnodes = new ArrayList<>();
    private final RgGroup[] rgroups;
    private final int[] sCounts;
    private final List<int[]> chirality = new ArrayList<>();
    private final boolean explicitH;

    public RgSearchQuery(RgMolecule query) {
        original = query.getRoot();
        int n = original.getAtomCount();
        root = original.clone();
        query2Root = new int[n];
        int[] nodeOf = new int[n];
        int next = 0;
        for (int i = 0; i < n; i++) {
            boolean r = original.getAtom(i).getAtno() == MolAtom.RGROUP;
            // Root indexes are given in order, skipping R-atoms. For example, atoms C, R, C map to
            // 0, -1, 1.
            query2Root[i] = r ? -1 : next++;
            nodeOf[i] = -1;
            if (r) {
                nodeOf[i] = rgnodes.size();
                RgNode node = new RgNode();
                node.atomIndex = i;
                node.groupID = original.getAtom(i).getRgroup();
                rgnodes.add(node);
            }
        }
        // Atoms are removed from the highest index down, so the indexes still to be removed are
        // not shifted.
        for (int i = n - 1; i >= 0; i--) {
            if (query2Root[i] < 0) {
                root.removeAtom(i);
            }
        }
        // The array is sized by the largest id on R-atoms or definitions. An R-atom whose group
        // has no definition still gets a slot, which stays null.
        int maxId = 0;
        for (RgNode node : rgnodes) {
            maxId = Math.max(maxId, node.groupID);
        }
        for (int g = 0; g < query.getRgroupCount(); g++) {
            maxId = Math.max(maxId, query.getRgroupId(g));
        }
        rgroups = new RgGroup[maxId];
        // explicitH is true when any hydrogen atom appears in the root or in any member.
        boolean h = hasHydrogen(original);
        for (int g = 0; g < query.getRgroupCount(); g++) {
            int logic = query.getRlogic(g);
            // The if-then dependency id is read from bits 16 to 30 of the logic value, and only
            // when the IF_THEN flag is set.
            int dependency = (logic & RgMolecule.RLOGIC_IF_THEN) != 0 ? (logic >> 16) & 0x7fff : 0;
            RgGroup group = new RgGroup(query.getRlogicRange(g), dependency, (logic & RgMolecule.RLOGIC_REST_H) != 0);
            for (int m = 0; m < query.getRgroupMemberCount(g); m++) {
                Molecule member = query.getRgroupMember(g, m);
                h |= hasHydrogen(member);
                group.addMember(new RgMember(member));
            }
            // This assumes definition ids start at 1. An id of 0 would index -1.
            rgroups[query.getRgroupId(g) - 1] = group;
        }
        explicitH = h;
        // Connections need nodeOf to be complete for R-atom neighbours, so they are built only
        // after every node exists.
        for (RgNode node : rgnodes) {
            initConnections(node, nodeOf);
        }
        // sCounts is sized to the root after R-atom removal and indexed by root index.
        sCounts = new int[root.getAtomCount()];
        for (int i = 0; i < n; i++) {
            if (query2Root[i] >= 0 && hasRNeighbour(original.getAtom(i))) {
                initSubstitutionCount(i);
                initChirality(i, nodeOf);
            }
        }
    }

    private void initConnections(RgNode node, int[] nodeOf) {
        MolAtom r = original.getAtom(node.atomIndex);
        int c = r.getBondCount();
        node.connectionCount = c;
        node.outerAtomID = new int[c];
        node.connectingBondType = new int[c];
        for (int j = 0; j < c; j++) {
            MolAtom outer = r.getLigand(j);
            int o = original.indexOf(outer);
            // Examples of IDs: root index 4 gives 5, and R-node 2 gives -3. Zero is never
            // produced.
            node.outerAtomID[j] = query2Root[o] >= 0 ? query2Root[o] + 1 : -(nodeOf[o] + 1);
            node.connectingBondType[j] = r.getBond(j).getType();
            List<int[]> rootCT = new ArrayList<>();
            List<int[]> rNodeCT = new ArrayList<>();
            if (query2Root[o] >= 0) {
                for (int b = 0; b < outer.getBondCount(); b++) {
                    MolBond db = outer.getBond(b);
                    MolAtom p = outer.getLigand(b);
                    int pi = original.indexOf(p);
                    // Only double bonds from the outer atom to another root atom can carry a
                    // constraint here.
                    if (db.getType() != 2 || query2Root[pi] < 0) {
                        continue;
                    }
                    for (int k = 0; k < p.getBondCount(); k++) {
                        MolAtom q = p.getLigand(k);
                        int qi = original.indexOf(q);
                        // The outer atom is p's partner on the double bond, so it cannot serve as
                        // p's reference ligand.
                        if (q == outer) {
                            continue;
                        }
                        int ct = original.getStereo2(node.atomIndex, o, pi, qi);
                        // Only definite cis (1) or trans (2) values become constraints.
                        if (ct != 1 && ct != 2) {
                            continue;
                        }
                        if (query2Root[qi] >= 0) {
                            rootCT.add(new int[] {ct, query2Root[o] + 1, query2Root[pi] + 1, query2Root[qi] + 1});
                            // The scan stops at the first root reference ligand. R-atom references
                            // met before it have already been kept.
                            break;
                        } else if (q != r) {
                            rNodeCT.add(new int[] {ct, query2Root[o] + 1, query2Root[pi] + 1, nodeOf[qi] + 1,
                                connectionIndex(q, p)});
                        }
                    }
                }
            }
            node.rootCT.add(rootCT);
            node.rNodeCT.add(rNodeCT);
        }
    }

    private static int connectionIndex(MolAtom rAtom, MolAtom outer) {
        for (int j = 0; j < rAtom.getBondCount(); j++) {
            if (rAtom.getLigand(j) == outer) {
                return j;
            }
        }
        return -1;
    }

    /** A substitution count query property ("s") of a root atom next to R-atoms is checked here. */
    private void initSubstitutionCount(int i) {
        MolAtom a = original.getAtom(i);
        Object s = a.getQProp("s");
        if (s == null) {
            return;
        }
        int heavy = 0;
        int rCount = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            int z = a.getLigand(j).getAtno();
            if (z == MolAtom.RGROUP) {
                rCount++;
            } else if (z != 1) {
                heavy++;
            }
        }
        // "*" requires the current number of heavy neighbours, with hydrogens and R-atoms not
        // counted. A number requires that value minus the R-atom neighbours, because members
        // supply those. For example, s=3 with one R neighbour leaves 2.
        int count = "*".equals(s) ? heavy : a.getQPropAsInt("s") - rCount;
        // When the count is 0 or less, the property stays on the root atom and sCounts keeps 0.
        if (count > 0) {
            sCounts[query2Root[i]] = count;
            // The property is removed from the root so the root search, which sees no R-atoms,
            // does not check it.
            root.getAtom(query2Root[i]).setQProp("s", null);
        }
    }

    /** A stereo center with R-atom ligands; R-node ligands are -(node index) - 1000 * connection. */
    private void initChirality(int i, int[] nodeOf) {
        MolAtom a = original.getAtom(i);
        int par = original.getLocalParity(i);
        // Only a definite parity (1 or 2) on an atom with 3 or 4 ligands is recorded.
        if ((par != 1 && par != 2) || a.getBondCount() < 3 || a.getBondCount() > 4) {
            return;
        }
        int[] ch = new int[10];
        int[] qIdx = new int[4];
        ch[0] = query2Root[i] + 1;
        for (int l = 0; l < 4; l++) {
            if (l >= a.getBondCount()) {
                // Integer.MAX_VALUE stands for the missing fourth ligand, both in the reference
                // and in the index passed to paritySign.
                ch[l + 1] = Integer.MAX_VALUE;
                qIdx[l] = Integer.MAX_VALUE;
                continue;
            }
            MolAtom lig = a.getLigand(l);
            int li = original.indexOf(lig);
            qIdx[l] = li;
            // An R-atom ligand is encoded from its node and connection. For example, node 2
            // through its connection 1 gives -2 - 1000 = -1002.
            ch[l + 1] = query2Root[li] >= 0 ? query2Root[li] + 1 : -nodeOf[li] - 1000 * connectionIndex(lig, a);
        }
        ch[5] = par;
        ch[6] = MolAtom.paritySign(qIdx[0], qIdx[1], qIdx[2], qIdx[3]);
        ch[7] = RgSearchComplex.getAtomStereo(a, par);
        ch[8] = a.getStereoGroupType();
        ch[9] = a.getStereoGroupNumber();
        chirality.add(ch);
    }

    private static boolean hasRNeighbour(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getLigand(j).getAtno() == MolAtom.RGROUP) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasHydrogen(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() == 1) {
                return true;
            }
        }
        return false;
    }

    /** The root structure as given, with its R-atoms. */
    public Molecule getOriginalQuery() {
        return original;
    }

    /** The query whose atoms R-nodes and rest-H checks refer to (the original root). */
    public Molecule getQuery() {
        return original;
    }

    /** The root without R-atoms, searched by the root searcher. */
    public Molecule getRoot() {
        return root;
    }

    /** Index in the root of each original query atom, -1 for R-atoms. */
    public int[] getQuery2RootMap() {
        return query2Root;
    }

    public List<RgNode> getRgnodes() {
        return rgnodes;
    }

    /** R-group definitions indexed by id - 1; null for an id without a definition. */
    public RgGroup[] getRgroups() {
        return rgroups;
    }

    public int getMaxRGroupId() {
        return rgroups.length;
    }

    /** Per root atom (by ID - 1): the heavy-atom substitution count to check, 0 if none. */
    public int[] getSCounts() {
        return sCounts;
    }

    /**
     * Chirality centers next to R-atoms: {center ID, four ligand references (root ID, R-node
     * reference, or Integer.MAX_VALUE for implicit H), query parity, parity sign of the ligand
     * list, query atom stereo, enhanced stereo group type, group number}.
     */
    public List<int[]> getChirality() {
        return chirality;
    }

    public boolean hasExplicitH() {
        return explicitH;
    }
}
