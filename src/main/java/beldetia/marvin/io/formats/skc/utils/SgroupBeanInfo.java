package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of an S-group while the SKC export groups a fragment into segments: the atoms of
 * the group in each connected path of the fragment (path id to atoms), its child groups, and
 * whether it has been placed.
 */
public class SgroupBeanInfo {

    private Sgroup sgroup;
    /**
     * Path id to the group's atoms in that path; setPathes replaces the whole map.
     */
    private Map<Integer, List<MolAtom>> pathes = new HashMap<>();
    private final List<SgroupBeanInfo> children = new ArrayList<>();
    private boolean processed;

    public void setSgroup(Sgroup sgroup) {
        this.sgroup = sgroup;
    }

    public Map<Integer, List<MolAtom>> getPathes() {
        // This is the live map; changes by callers are kept.
        return pathes;
    }

    public void setPathes(Map<Integer, List<MolAtom>> pathes) {
        this.pathes = pathes;
    }

    public void addChildSgroupInfo(SgroupBeanInfo child) {
        children.add(child);
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    /** True when every child group has been placed (also when there are none). */
    public boolean isChildrenProcessed() {
        // Only direct children are checked, not their children.
        for (SgroupBeanInfo child : children) {
            if (!child.isProcessed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Follows a merge of paths: the group's atoms in the given paths are put together under the
     * new path id. Nothing changes if the group has no atoms in those paths.
     */
    public void connectPathes(Set<Integer> pathIds, int newPathId) {
        List<MolAtom> merged = new ArrayList<>();
        for (Integer id : pathIds) {
            // The old ids are always removed; ids without atoms add nothing.
            List<MolAtom> atoms = pathes.remove(id);
            if (atoms != null) {
                merged.addAll(atoms);
            }
        }
        // Nothing is written when no atoms were found. If newPathId is not among pathIds and
        // already holds atoms, its list is replaced.
        if (!merged.isEmpty()) {
            pathes.put(newPathId, merged);
        }
    }
}
