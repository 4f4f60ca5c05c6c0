package beldetia.checkers;

import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reports abbreviated groups (superatom S-groups), contracted ones, expanded ones or both as set,
 * leaving out the excluded abbreviations. The error type says what was found:
 * {@link StructureCheckerErrorType#ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED} or
 * {@link StructureCheckerErrorType#ABBREVIATED_GROUP_WITH_ONLY_EXPANDED} when all found groups
 * are in one state, {@link StructureCheckerErrorType#ABBREVIATED_GROUP} otherwise.
 */
@CheckerInfo(name = "Abbreviated Group Checker", localMenuName = "Abbreviated Group",
        description = "Detects abbreviated groups",
        noErrorMessage = "No abbreviated group found",
        oneErrorMessage = "abbreviated group found",
        moreErrorMessage = "abbreviated groups found",
        actionStringToken = "abbreviatedgroup,abbrevgroup",
        editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.AbbreviatedGroupCheckerEditor",
        helpText = "Checker detects contracted and/or expanded abbreviated groups")
public class AbbreviatedGroupChecker extends AbstractStructureChecker {

    /**
     * These keys are the property names in the change events fired by the setters below.
     */
    public static final String PROPERTY_KEY_SEARCH_CONTRACTED = "searchContracted";
    public static final String PROPERTY_KEY_SEARCH_EXPANDED = "searchExpanded";
    public static final String PROPERTY_KEY_EXCLUDED = "excluded";

    @Persistent(alias = "contracted")
    private boolean searchContracted = true;

    @Persistent(alias = "expanded")
    private boolean searchExpanded = true;

    @Persistent(alias = "excluded")
    private Abbreviations excluded = new Abbreviations();

    public AbbreviatedGroupChecker() {
        super(StructureCheckerErrorType.ABBREVIATED_GROUP);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<Sgroup> groups = new ArrayList<>();
        // Insertion order is kept, and an atom shared by several groups is listed once.
        Set<MolAtom> atoms = new LinkedHashSet<>();
        boolean anyContracted = false;
        boolean anyExpanded = false;
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            Sgroup sg = molecule.getSgroup(i);
            // Non-superatom groups and excluded abbreviations are skipped whatever their state.
            if (!(sg instanceof SuperatomSgroup) || excluded.contains(sg.getSubscript())) {
                continue;
            }
            SuperatomSgroup group = (SuperatomSgroup) sg;
            boolean contracted = group.isContracted();
            // The group's state picks which flag applies, so a contracted group is dropped when
            // contracted groups are not searched, and an expanded one likewise.
            if (contracted ? !searchContracted : !searchExpanded) {
                continue;
            }
            groups.add(group);
            if (contracted) {
                anyContracted = true;
                // A contracted group is marked by its superatom, and only while that atom is still
                // in the molecule; otherwise the group is counted with no atom marked.
                if (group.getSuperAtom() != null && molecule.indexOf(group.getSuperAtom()) >= 0) {
                    atoms.add(group.getSuperAtom());
                }
            } else {
                anyExpanded = true;
                // An expanded group marks every atom it holds.
                Collections.addAll(atoms, group.getAtomArray());
            }
        }
        // Also reached when both search flags are off.
        if (groups.isEmpty()) {
            return null;
        }
        // Every found group contracted gives ONLY_CONTRACTED, every one expanded gives
        // ONLY_EXPANDED, and a mixture gives the general type.
        StructureCheckerErrorType type = anyContracted && anyExpanded ? StructureCheckerErrorType.ABBREVIATED_GROUP
                : anyContracted ? StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED
                : StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED;
        // The count in the message is the number of groups, not atoms: for example, two groups
        // over seven atoms give "2 abbreviated groups found".
        return new SgroupCheckerResult(this, new ArrayList<>(atoms), new ArrayList<MolBond>(), type, molecule,
                getErrorDescription(groups.size()), groups, getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

    /** The groups are checked as they stand, so the result names the molecule's own groups. */
    @Override
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        return molecule;
    }

    public boolean isSearchContracted() {
        return searchContracted;
    }

    public void setSearchContracted(boolean searchContracted) {
        boolean old = this.searchContracted;
        this.searchContracted = searchContracted;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_CONTRACTED, old, searchContracted);
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchExpanded) {
        boolean old = this.searchExpanded;
        this.searchExpanded = searchExpanded;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_EXPANDED, old, searchExpanded);
    }

    /** The abbreviations that are not reported. */
    public Abbreviations getExcluded() {
        return excluded;
    }

    public void setExcluded(Abbreviations excluded) {
        Abbreviations old = this.excluded;
        // Null becomes an empty set, so nothing is excluded and contains is never called on null.
        this.excluded = excluded == null ? new Abbreviations() : excluded;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_EXCLUDED, old, this.excluded);
    }

    /**
     * A set of abbreviation names, written and parsed as a comma-separated list ("Ph, Me, COOH").
     */
    public static class Abbreviations {

        private final Set<String> names = new LinkedHashSet<>();

        public Abbreviations() {
        }

        /** Reads a comma-separated list of names; blanks around the names are dropped. */
        public static Abbreviations parse(String text) {
            Abbreviations a = new Abbreviations();
            if (text != null) {
                // Blank entries are dropped and repeats collapse, so "Ph, , Me, Ph" gives {Ph,
                // Me}. Null text gives an empty set.
                for (String name : text.split(",")) {
                    if (!name.trim().isEmpty()) {
                        a.names.add(name.trim());
                    }
                }
            }
            return a;
        }

        /** Whether the name is in the set. */
        public boolean contains(String name) {
            // The query is trimmed like the stored names, so " Ph" matches "Ph". The match is
            // case-sensitive, and null is never contained.
            return name != null && names.contains(name.trim());
        }

        public Set<String> getNames() {
            // A read-only view, so the set changes only through parse.
            return Collections.unmodifiableSet(names);
        }

        @Override
        public String toString() {
            // The output parses back into the same set.
            return String.join(", ", names);
        }
    }
}
