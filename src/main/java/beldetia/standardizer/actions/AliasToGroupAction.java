/*
 * Replaces alias atoms in a molecule with group structures, in two passes. First, if the whole
 * molecule reads as a chain of one- or three-letter amino acid aliases capped by terminal N, O or
 * H atoms, it is rebuilt in place by importing that alias sequence as a peptide. Then each real
 * atom with one bond and an alias found in the caller-set map, or else in the default abbreviation
 * store, is swapped for the first atom of a cloned group molecule. That atom is bonded to the same
 * neighbour. The amino acid sets are filled on first use and copied by clone.
 */
package beldetia.standardizer.actions;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.NoFreeAttachmentPointException;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Converts aliased group representations to real groups
 */
@StandardizerActionInfo(
        name = "Alias to Group",
        description = "Converts aliases to group where possible",
        actionStringToken = "aliastogroup",
        iconPath = "/beldetia/standardizer/actions/icons/alias_to_group24.png",
        xmlToken = "AliasToGroup",
        tags = "Data",
        helpText = "Converts aliases to group where possible")
public final class AliasToGroupAction extends AbstractStandardizerAction {

    /**
     * Null until initAminoAcidAbbreviationSets fills it; transient, so it is left out of Java
     * serialization and rebuilt on the next use.
     */
    private transient Set<String> oneLetterAminoAcidAbbreviations;
    private transient Set<String> threeLetterAminoAcidAbbreviations;

    public static final String ABBREV_GROUPS_KEY = "Groups";
    /**
     * Caller-supplied map from alias to group, checked before the default store, so an alias found
     * in both takes this map's group. When null, only the defaults are used.
     */
    private transient Map<String, Molecule> abbrevGroups;

    public AliasToGroupAction(Map<String, String> params) {
        super(params);
    }

    /**
     * Sets the map that contains the groups to be replaced.
     * For example:
     * {
     * "Ph"  : Molecule1,
     * "XXX" : Molecule2
     * }
     *
     * @param groups map from alias to group molecule
     */
    public void setGroups(Map<String, Molecule> groups) {
        // The map is stored as given, not copied, so later edits the caller makes to it change
        // what standardize1 replaces.
        this.abbrevGroups = groups;
        support.firePropertyChange(ABBREV_GROUPS_KEY, null, groups);
    }

    public Map<String, Molecule> getGroups() {
        return abbrevGroups;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        final Changes changes = new Changes(molecule);
        final AbbrevGroupStorage defaultAbbrevgroups = StandardizerUtility.getDefaultAbbrevgroups();
        // The peptide pass may clear and rebuild the molecule, so the atom count is read only
        // after it.
        convertPeptideAliasChainToMoleculeRepresentation(molecule);
        final int count = molecule.getAtomCount();
        for (int i = count - 1; i >= 0; i--) { // since atoms are removed
            final MolAtom atom = molecule.getAtom(i);
            // Only atoms with exactly one bond qualify, because the group atom receives a single
            // bond to that one ligand.
            if (StandardizerUtility.isRealAtom(atom) && (atom.getBondCount() == 1) && (atom.getAliasstr() != null)) {
                Molecule abbrevGroupMol = null;
                if (abbrevGroups != null && abbrevGroups.containsKey(atom.getAliasstr())) {
                    // The group is cloned so the stored template stays untouched. If the molecule
                    // has a nonzero dimension that differs from the group's, the clone is cleaned
                    // to the molecule's dimension, e.g. a 2D group going into a 3D molecule is
                    // cleaned in 3D.
                    abbrevGroupMol = abbrevGroups.get(atom.getAliasstr()).cloneMolecule();
                    if (molecule.getDim() != 0 && abbrevGroupMol.getDim() != molecule.getDim()) {
                        Cleaner.clean(abbrevGroupMol, molecule.getDim(), null);
                    }
                } else if (defaultAbbrevgroups.getAbbrevGroup(atom.getAliasstr()) != null) {
                    abbrevGroupMol = defaultAbbrevgroups.getAbbrevGroup(atom.getAliasstr()).cloneMolecule();
                    if (molecule.getDim() != 0 && abbrevGroupMol.getDim() != molecule.getDim()) {
                        Cleaner.clean(abbrevGroupMol, molecule.getDim(), null);
                    }
                    // Only groups from the default store are contracted and marked GUI-contracted;
                    // groups from the caller's map are inserted as they are.
                    abbrevGroupMol.contractSgroups();
                    abbrevGroupMol.setGUIContracted(true);
                }
                if (abbrevGroupMol != null) {
                    // The group molecule's first atom is cast to SgroupAtom and moved into the
                    // target molecule as the replacement.
                    final SgroupAtom sgroupAtom = (SgroupAtom) abbrevGroupMol.getAtom(0);

                    try {
                        molecule.add(sgroupAtom);
                        changes.addAtom(sgroupAtom, false);
                        // The new bond joins the group atom to the alias atom's only neighbour and
                        // carries the old bond's flags.
                        molecule.add(new MolBond(sgroupAtom, atom.getLigand(0), atom.getBond(0).getFlags()));
                        sgroupAtom.setLocation(atom.getLocation());
                        molecule.removeBond(atom.getBond(0));
                        molecule.removeAtom(atom);
                        changes.removeAtom(atom, false);
                    } catch (NoFreeAttachmentPointException ex) {
                        // When a step above throws NoFreeAttachmentPointException, the group atom
                        // is taken back out of the molecule and the loop continues with the next
                        // atom.
                        molecule.removeAtom(sgroupAtom);
                    }
                }
            }
        }
        return changes;
    }

    /**
     * Converts amino acids represented as abbreviations in a peptide chain
     * to the molecule representation of the same sequence.
     *
     * @param mol The structure data representation of the whole peptide
     */
    private void convertPeptideAliasChainToMoleculeRepresentation(Molecule mol) {
        // The abbreviation sets are built on the first call and reused afterwards.
        initAminoAcidAbbreviationSets();

        try {
            // One-letter aliases are tried first. A match returns early, so the three-letter pass
            // runs only when the one-letter check fails.
            if (isPeptideChain(mol, oneLetterAminoAcidAbbreviations)) {
                final String importablePeptideString = convertToImportablePeptideString(mol, oneLetterAminoAcidAbbreviations);
                // A null string means findNTerminal matched nothing, and the molecule is left
                // unchanged.
                if (importablePeptideString == null) {
                    // couldn't find nterminal, leaving molecule untouched
                    return;
                }

                // The molecule is cleared and refilled with the imported peptide, so the caller's
                // Molecule reference stays the same object.
                final Molecule peptide = MolImporter.importMol(importablePeptideString, "peptide:1");
                mol.clear();
                mol.fuse(peptide);
                return;
            }
        } catch (MolFormatException e) {
            // Import failures propagate as IllegalArgumentException wrapping the
            // MolFormatException.
            throw new IllegalArgumentException(e);
        }

        try {
            if (!isPeptideChain(mol, threeLetterAminoAcidAbbreviations)) {
                return;
            }

            final String importablePeptideString = convertToImportablePeptideString(mol, threeLetterAminoAcidAbbreviations);
            if (importablePeptideString == null) {
                // couldn't find nterminal, leaving molecule untouched
                return;
            }

            final Molecule peptide = MolImporter.importMol(importablePeptideString, "peptide:3");
            mol.clear();
            mol.fuse(peptide);
        } catch (MolFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void initAminoAcidAbbreviationSets() {
        // Both sets are rebuilt together whenever either one is missing.
        if (oneLetterAminoAcidAbbreviations == null || threeLetterAminoAcidAbbreviations == null) {
            final AminoAcidSource aas = AminoAcidSource.getInstance();
            oneLetterAminoAcidAbbreviations = new HashSet<String>();
            oneLetterAminoAcidAbbreviations.addAll(Arrays.asList(aas.getImportNamesWithOneLetter()));
            threeLetterAminoAcidAbbreviations = new HashSet<String>();
            threeLetterAminoAcidAbbreviations.addAll(Arrays.asList(aas.getImportNamesWithThreeLetters()));
        }
    }

    /**
     * Builds the alias sequence by walking the chain from the terminal atom, taking at each
     * two-bond atom the bond that does not lead back. For example, with alias atoms A–G–S and A
     * terminal, A is appended first. Then G is appended; its bond 0 leads back to A, so bond 1
     * leads on to S. S has one bond, so it is appended and the walk ends with "AGS".
     */
    private static String convertToImportablePeptideString(Molecule mol, Set<String> aminoAcidAbbreviations) {
        final MolAtom nTerminal = findNTerminal(mol, aminoAcidAbbreviations);
        if (nTerminal == null) {
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        // A terminal that is itself an amino acid alias opens the string; an N or H terminal
        // contributes nothing.
        if (aminoAcidAbbreviations.contains(nTerminal.getAliasstr())) {
            sb.append(nTerminal.getAliasstr()); // the terminal itself is an amino acid
        }
        String aliasString;
        final HashSet<MolAtom> visitedAtoms = new HashSet<MolAtom>();
        visitedAtoms.add(nTerminal);
        MolAtom next = nTerminal.getBond(0).getOtherAtom(nTerminal);
        // The walk stops at a null atom, an atom without an alias, or an atom without bonds. An
        // atom with one bond, or with more than two, is appended and then ends the walk.
        while (next != null && (aliasString = next.getAliasstr()) != null && next.getBondCount() >= 1) {
            visitedAtoms.add(next);
            sb.append(aliasString);
            if (next.getBondCount() == 2) {
                final MolAtom nextInChain = next.getBond(0).getOtherAtom(next);
                // Bond 0 may point back to an atom already visited; in that case bond 1 is
                // followed instead.
                if (visitedAtoms.contains(nextInChain)) {
                    next = next.getBond(1).getOtherAtom(next);
                } else {
                    next = nextInChain;
                }
            } else {
                next = null;
            }
        }
        return sb.toString();
    }

    /**
     * Runs three passes in order: a terminal nitrogen with a bond, then any hydrogen with one
     * bond, then a terminal amino acid alias atom that is neither hydrogen nor oxygen. The first
     * match in atom order wins, and null means no pass matched.
     */
    private static MolAtom findNTerminal(Molecule mol, Set<String> aminoAcidAbbreviations) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 7 && atom.isTerminalAtom() && atom.getBondCount() > 0) {
                return atom;
            }
        }

        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 1 && atom.getBondCount() == 1) {
                return atom;
            }
        }

        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom atom = mol.getAtom(i);
            if (atom.isTerminalAtom() && atom.getAtno() != 1 && atom.getAtno() != 8 && aminoAcidAbbreviations.contains(atom.getAliasstr())) {
                return atom;
            }
        }

        return null;
    }

    /**
     * Each atom must fall into a category; amino acid aliases are classed by bond count before the
     * pseudo-atom test is reached. An alias with more than two bonds, any other pseudo atom, or
     * any unmatched atom rejects at once. For example, terminal N, two two-bond aliases and
     * terminal O give chain 2, N 1, O 1, H 0, so the method returns true.
     */
    private static boolean isPeptideChain(Molecule mol, Set<String> aminoAcidAbbreviations) throws MolFormatException {
        final MolAtom[] atoms = mol.getAtomArray();

        int hydrogenCount = 0;
        int terminalNitrogenCount = 0;
        int terminalOxigenCount = 0;
        int chainAminoAcidCount = 0;
        int terminalAminoAcidCount = 0;

        for (MolAtom atom : atoms) {
            if (atom.getBondCount() == 2 && aminoAcidAbbreviations.contains(atom.getAliasstr())) {
                ++chainAminoAcidCount;
            } else if (atom.getBondCount() == 1 && aminoAcidAbbreviations.contains(atom.getAliasstr())) {
                ++terminalAminoAcidCount;
            } else if (atom.getBondCount() > 2 && aminoAcidAbbreviations.contains(atom.getAliasstr())) {
                return false;
                // every amino acid in the chain must be one of the other categories
            } else if (atom.isPseudo()) {
                return false;
            } else if (atom.getAtno() == 1) {
                ++hydrogenCount;
            } else if (atom.getAtno() == 7 && atom.isTerminalAtom()) {
                ++terminalNitrogenCount;
            } else if (atom.getAtno() == 8 && atom.isTerminalAtom()) {
                ++terminalOxigenCount;
            } else {
                return false;
            }
        }
        return chainAminoAcidCount > 0
                && terminalAminoAcidCount <= 1
                && terminalNitrogenCount <= 1
                && terminalOxigenCount <= 1
                && hydrogenCount <= 3
                && hydrogenCount + terminalNitrogenCount + terminalOxigenCount >= 1;
    }

    @Override
    public AliasToGroupAction clone() throws CloneNotSupportedException {
        AliasToGroupAction clone = (AliasToGroupAction) super.clone();
        // The sets and the map are copied so the clone can change them independently. The Molecule
        // values are shared between both maps, not cloned.
        if (oneLetterAminoAcidAbbreviations != null) {
            clone.oneLetterAminoAcidAbbreviations = new HashSet<String>(oneLetterAminoAcidAbbreviations);
        }
        if (threeLetterAminoAcidAbbreviations != null) {
            clone.threeLetterAminoAcidAbbreviations = new HashSet<String>(threeLetterAminoAcidAbbreviations);
        }
        if (this.abbrevGroups != null) {
            clone.abbrevGroups = new HashMap<String, Molecule>(abbrevGroups);
        }
        return clone;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder(super.toString());
        // Groups appear in the string only when a map has been set.
        if (abbrevGroups != null) {
            result.append("[groups=");
            result.append(abbrevGroups.toString());
            result.append("]");
        }
        return result.toString();
    }
}
