/*
 * Flags atoms with atomic number 134 in a molecule and, when it is an RgMolecule, in each of its
 * R-group members, according to five boolean search options. check1 collects matches from the
 * top-level atoms with nested matching off, then from every R-group member with nested matching
 * on, and wraps them in one result whose error count is the number of flagged atoms. The options
 * start all true, can be read from a string map, and each setter fires a property change under its
 * public property ID.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checker that detects molecules that contain an R-atom.
 */
@CheckerInfo(name = "R-atom Checker", localMenuName = "R-atom", description = "Detects molecules containing R-atoms",
        noErrorMessage = "No R-atom found", oneErrorMessage = "R-atom found", moreErrorMessage = "R-atoms found",
        actionStringToken = "ratom", editorClassName="beldetia.marvin.sketch.swing.modules.checker.editors.RatomCheckerEditor",
        helpText = "Checker searches for R-atoms:<table>" +
                "<tr>" +
                "<td>&loz; All</td>" +
                "<td>&loz; Disconnected</td>" +
                "<td>&loz; Generic</td>" +
                "</tr>" +
                "<tr>" +
                "<td>&loz; Linker</td>" +
                "<td>&loz; Nested</td>" +
                "</tr>" +
                "</table>")
public class RatomChecker extends AbstractStructureChecker {

    /**
     * Short aliases under which the option fields are persisted and the keys the map constructor
     * reads; they differ from the public PROPERTY_KEY_SEARCH_* IDs used for change events.
     */
    private static final String PROPERTY_KEY_GENERIC = "generic";
    private static final String PROPERTY_KEY_NESTED = "nested";
    private static final String PROPERTY_KEY_LINKER = "linker";
    private static final String PROPERTY_KEY_DISCONNECTED = "disconnected";
    private static final String PROPERTY_KEY_ALL = "all";

    // property IDs
    public static final String PROPERTY_KEY_SEARCH_ALL = "searchAll";
    public static final String PROPERTY_KEY_SEARCH_DISCONNECTED = "searchDisconnected";
    public static final String PROPERTY_KEY_SEARCH_GENERIC = "searchGeneric";
    public static final String PROPERTY_KEY_SEARCH_LINKER  = "searchLinker";
    public static final String PROPERTY_KEY_SEARCH_NESTED  = "searchNested";

    @Persistent(alias = PROPERTY_KEY_ALL)
    private boolean searchAll;
    @Persistent(alias = PROPERTY_KEY_DISCONNECTED)
    private boolean searchDisconnected;
    @Persistent(alias = PROPERTY_KEY_GENERIC)
    private boolean searchGeneric;
    @Persistent(alias = PROPERTY_KEY_LINKER)
    private boolean searchLinker;
    @Persistent(alias = PROPERTY_KEY_NESTED)
    private boolean searchNested;

    /**
     * With every option on, any atom with atomic number 134 is flagged, since searchAll alone
     * already matches in checkAtom.
     */
    public RatomChecker() {
        super(StructureCheckerErrorType.RATOM);
        searchAll = true;
        searchDisconnected = true;
        searchGeneric = true;
        searchLinker = true;
        searchNested = true;
    }

    /**
     * Reads each option by its short key, such as "all" rather than "searchAll"; a missing key
     * gives null, which Boolean.parseBoolean turns into false, so an empty map disables every
     * option and check1 then returns null.
     */
    public RatomChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.RATOM);
        searchAll = Boolean.parseBoolean(params.get(PROPERTY_KEY_ALL));
        searchDisconnected = Boolean.parseBoolean(params.get(PROPERTY_KEY_DISCONNECTED));
        searchLinker = Boolean.parseBoolean(params.get(PROPERTY_KEY_LINKER));
        searchNested = Boolean.parseBoolean(params.get(PROPERTY_KEY_NESTED));
        searchGeneric = Boolean.parseBoolean(params.get(PROPERTY_KEY_GENERIC));
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        // With every option off no atom can match in checkAtom, so the scan is skipped.
        if ((!searchAll) && (!searchDisconnected) && (!searchLinker) && (!searchNested) && (!searchGeneric)) {
            return null;
        }

        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < molecule.getAtomCount(); ++i) {
            MolAtom atom = molecule.getAtom(i);
            // Top-level atoms are tested with checkNested false, so searchNested alone never flags
            // them.
            if (checkAtom(atom, false)) {
                atoms.add(atom);
            }
        }

        // Only an RgMolecule exposes R-group members; for other molecules only the top-level atoms
        // are scanned. Member matches are appended after the top-level ones, walked by group index
        // i and member index j.
        if (molecule instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule) molecule;
            for (int i = 0; i < rmol.getRgroupCount(); ++i) {
                for (int j = 0; j < rmol.getRgroupMemberCount(i); ++j) {
                    Molecule rmember = rmol.getRgroupMember(i, j);
                    checkMemberAtoms(atoms, rmember);
                }
            }
        }

        // The result lists atoms in scan order with no bonds; e.g. two top-level matches and one
        // member match give an error count of 3.
        if (!atoms.isEmpty()) {
            return new DefaultStructureCheckerResult(
                    this,
                    atoms,
                    new ArrayList<MolBond>(),
                    StructureCheckerErrorType.RATOM,
                    molecule,
                    getErrorDescription(atoms.size()),
                    getName(),
                    getLocalMenuName(),
                    getHelpText(),
                    getIcon(),
                    atoms.size());
        }
        return null;
    }

    /**
     * Appends to the caller's list instead of returning a new one, testing with checkNested true.
     */
    private void checkMemberAtoms(List<MolAtom> atoms, Molecule rmember) {
        for (int k = 0; k < rmember.getAtomCount(); ++k) {
            MolAtom atom = rmember.getAtom(k);
            if (checkAtom(atom, true)) {
                atoms.add(atom);
            }
        }
    }

    /**
     * The atomic number is tested first, so no other atom is ever flagged. Then it matches if
     * searchAll is set or a selected category fits: disconnected means no bonds, linker more than
     * one bond, generic getRgroup() equal to 0. E.g. a member atom with one bond and R-group 2
     * fails all of those, yet matches when checkNested and searchNested are both true.
     */
    private boolean checkAtom(MolAtom atom, boolean checkNested) {
        if (atom.getAtno() == 134) {
            if (searchAll ||
                    (searchDisconnected && atom.getBondCount() == 0) ||
                    (searchLinker && atom.getBondCount() > 1) ||
                    (searchGeneric && atom.getRgroup() == 0)) {
                return true;
            }
            if (checkNested && searchNested) {
                return true;
            }
        }
        return false;
    }

    // getter and setter methods

    public boolean isSearchAll() {
        return searchAll;
    }

    public boolean isSearchDisconnected() {
        return searchDisconnected;
    }

    public boolean isSearchGeneric() {
        return searchGeneric;
    }

    public boolean isSearchLinker() {
        return searchLinker;
    }

    public boolean isSearchNested() {
        return searchNested;
    }

    /**
     * The new value is stored before firing, so listeners read the updated state.
     */
    public void setSearchAll(boolean searchAll) {
        boolean oldValue = this.searchAll;
        this.searchAll = searchAll;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_ALL, oldValue, searchAll);
    }

    public void setSearchDisconnected(boolean searchDisconnected) {
        boolean oldValue = this.searchDisconnected;
        this.searchDisconnected = searchDisconnected;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_DISCONNECTED, oldValue, searchDisconnected);
    }

    public void setSearchGeneric(boolean searchGeneric) {
        boolean oldValue = this.searchGeneric;
        this.searchGeneric = searchGeneric;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_GENERIC, oldValue, searchGeneric);
    }

    public void setSearchLinker(boolean searchLinker) {
        boolean oldValue = this.searchLinker;
        this.searchLinker = searchLinker;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_LINKER, oldValue, searchLinker);
    }

    public void setSearchNested(boolean searchNested) {
        boolean oldValue = this.searchNested;
        this.searchNested = searchNested;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_NESTED, oldValue, searchNested);
    }
}
