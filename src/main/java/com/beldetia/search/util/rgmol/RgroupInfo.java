package com.beldetia.search.util.rgmol;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One R-group of a molecule: its id, the R-atoms referring to it (in the root and in members
 * of other R-groups), its members, the R-groups whose members refer to it, and, for a bridge,
 * the two R-groups it bridges.
 */
public class RgroupInfo {

    private final int id;
    private final List<MolAtom> atoms = new ArrayList<>();
    private final List<Molecule> members = new ArrayList<>();
    private final List<RgroupInfo> parentRgroups = new ArrayList<>();
    private RgroupInfo bridged1;
    private RgroupInfo bridged2;
    /**
     * Every group starts valid, and only setValid changes that.
     */
    private boolean valid = true;

    RgroupInfo(int id) {
        this.id = id;
    }

    /** Collects the R-groups referred to or defined in the molecule. */
    public static Collection<RgroupInfo> collectRgroups(Molecule mol) {
        // Keyed by R-group id. The insertion order keeps first-seen order: root references, then
        // definitions and their members, then bridges.
        Map<Integer, RgroupInfo> infos = new LinkedHashMap<>();
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            collectRatoms(rg.getRoot(), null, infos);
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                // A definition without any referring R-atom still gets an info, as does an R-atom
                // that refers to an undefined id.
                RgroupInfo info = infos.computeIfAbsent(rg.getRgroupId(i), RgroupInfo::new);
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    Molecule member = rg.getRgroupMember(i, j);
                    info.members.add(member);
                    // R-atoms inside this member record this group as their parent.
                    collectRatoms(member, info, infos);
                }
            }
            // The info of the bridge's own id gets the two bridged groups. Either of them is
            // created here if not seen before.
            for (RgroupBridgeId b : rg.getRgroupBridgeIds()) {
                RgroupInfo info = infos.computeIfAbsent(rg.getRgroupId(b), RgroupInfo::new);
                info.bridged1 = infos.computeIfAbsent(b.getRgroupId1(), RgroupInfo::new);
                info.bridged2 = infos.computeIfAbsent(b.getRgroupId2(), RgroupInfo::new);
            }
        } else {
            // A plain molecule yields only R-atom references, with no members, parents or bridges.
            collectRatoms(mol, null, infos);
        }
        return infos.values();
    }

    private static void collectRatoms(MoleculeGraph g, RgroupInfo parent, Map<Integer, RgroupInfo> infos) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP) {
                RgroupInfo info = infos.computeIfAbsent(a.getRgroup(), RgroupInfo::new);
                info.atoms.add(a);
                // The parent is added once, however many atoms of its members refer to this group.
                // Root atoms add no parent.
                if (parent != null && !info.parentRgroups.contains(parent)) {
                    info.parentRgroups.add(parent);
                }
            }
        }
    }

    /** The ids of the R-groups marked invalid. */
    public static List<Integer> collectInvalidRgroupIds(Collection<RgroupInfo> infos) {
        List<Integer> r = new ArrayList<>();
        for (RgroupInfo i : infos) {
            if (!i.valid) {
                r.add(i.id);
            }
        }
        return r;
    }

    public int getId() {
        return id;
    }

    public List<MolAtom> getAtoms() {
        return atoms;
    }

    public List<Molecule> getMembers() {
        return members;
    }

    public List<RgroupInfo> getParentRgroups() {
        return parentRgroups;
    }

    public boolean isBridge() {
        // Only bridged1 is tested here, because collectRgroups sets both bridged groups together.
        return bridged1 != null;
    }

    public RgroupInfo getBridgedRgroup1() {
        return bridged1;
    }

    public RgroupInfo getBridgedRgroup2() {
        return bridged2;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
