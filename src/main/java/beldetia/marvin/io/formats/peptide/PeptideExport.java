/*
 * Writes a molecule as one line of amino acid names, in one-letter or three-letter codes chosen by
 * a single option character. convert picks one of three routes. A chain of contracted amino acid
 * groups is read group by group from the groups' own names. A chain of over 100 atoms made of
 * contracted superatom groups is named by dictionary lookup per group. Anything else is cloned,
 * expanded to plain atoms and searched for amide backbones and amino acid templates, and the
 * matched residues are then chained from the N-terminus. All routes append to the inherited
 * stringBuffer, which convert empties first, so each result is a fresh string.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.common.util.IntVector;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.dictionaries.AminoAcidDictionary;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.util.moleculeutil.SequenceRecognizer;

import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

public class PeptideExport extends MolExportModule {

    /**
     * Set by parseOption: true for '1' (one-letter codes), false for '3'.
     * Dictionaries.getAminoAcidDictionary is always called with the inverse of this flag.
     */
    private boolean toOneLetterName;

    /**
     * Modes for checkMatch: general overlap pruning for amide hits, or pruning by the names of the
     * one-letter or three-letter dictionary.
     */
    private static final int GENERAL_MATCH_MODE = 0;
    private static final int ONE_LETTER_MODE = 1;
    private static final int THREE_LETTER_MODE = 2;

    @Override
    protected void getOptionDescriptors(String fmtname,
                                        String optnames,
                                        List<OptionDescriptor> l) {
        ResourceBundle rc = LocaleUtil.getResourceBundle(PeptideExport.class.getName(), null);
        getOptionDescriptors(rc, fmtname, null, l);
    }

    /**
     * Converts the specified molecule to a string representation
     * according to the options set.
     * The molecule is not modified during the conversion.
     *
     * @param mol a molecule
     * @return String
     * @throws MolExportException if the exporter encounters an error.
     *                            The molecule itself may be used to hold error information.
     */
    @Override
    public Object convert(final Molecule mol)
            throws MolExportException {

        // The buffer is shared by every export route and keeps its content between calls, so it
        // must be emptied before anything is appended.
        stringBuffer.setLength(0);

        // An empty molecule yields an empty string rather than the "not recognized" exception
        // thrown further down.
        if (mol.getAtomCount() == 0) {
            return "";
        }

        Molecule molToConvert = mol;
        if (SequenceRecognizer.isAbbreviationMolecule(mol)) {
            // Contracted amino acid groups already carry their names, so these molecules need no
            // structure search.
            if (SequenceRecognizer.isContractedAminoAcidSgroupSequence(molToConvert) || isSingleContractedAminoAcid(molToConvert)) {
                return exportWithoutRecognition(molToConvert);
            }
            /* residue recognition is only used for larger molecules */
            if (molToConvert.getAtomCount() > 100) {
                // Smaller superatom chains, and any case not caught here, fall through to full
                // template recognition.
                if (SequenceRecognizer.isContractedSuperatomSgroupSequence(molToConvert)) {
                    return exportWithResidueRecognition(molToConvert);
                }
            }
        }

        // The recognition route ungroups, cleans and valence-checks its molecule, so it works on a
        // clone and leaves the caller's molecule unchanged.
        molToConvert = mol.clone();
        exportWithPeptideRecognition(molToConvert);

        // The buffer stays empty when no backbone or N-terminal match is found, or when
        // removeDanglingAAs cleared the matches.
        if (stringBuffer.length() == 0) {
            throw new MolExportException("Molecule is not recognized as peptide.");
        }

        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    /**
     * True when the only S-group is a contracted amino acid group and the molecule holds at most
     * that group's atom plus one atom per attachment point. For example, two attachment points
     * allow up to 3 atoms.
     */
    private boolean isSingleContractedAminoAcid(final Molecule molToConvert) {
        if (molToConvert.getSgroupCount() == 1 && molToConvert.getSgroup(0) instanceof AminoAcidSgroup) {
            AminoAcidSgroup aasg = (AminoAcidSgroup) molToConvert.getSgroup(0);
            if (aasg.isContracted() && molToConvert.getAtomCount() <= aasg.getAttachmentPointCount() + 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the chain from its first group atom and looks up each group in the dictionary for the
     * chosen code. The first group with no dictionary name aborts the export, with its subscript
     * in the message.
     */
    private String exportWithResidueRecognition(final Molecule mol)
            throws MolExportException {

        SgroupAtom atom = findFirstSgroupAtom(mol);
        SgroupAtom previousAtom = null;
        while (atom != null) {
            final String name = ResidueRecognizer.getNameInDictionary(Dictionaries.getAminoAcidDictionary(!toOneLetterName), atom.getSgroup());
            if (name == null) {
                throw new MolExportException("Molecule can not be exported to peptide sequence format, " +
                        "abbreviation " + atom.getSgroup().getSubscript() + " is not an amino acid.");
            }
            stringBuffer.append(name);

            // Passing the previous atom keeps the walk from stepping back. The walk ends when an
            // atom has no further group-atom neighbour.
            final SgroupAtom nextAtom = findSgroupAtomNeighbour(atom, previousAtom);
            previousAtom = atom;
            atom = nextAtom;
        }

        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    /**
     * @param mol single contracted amino acid or molecule contracted to sequence of contracted amino acids.
     * @return  names of contracted amino acids, one or three letter code depending on toOneLetterName flag.
     */
    private String exportWithoutRecognition(final Molecule mol) {
        // If no chain start qualifies, atom is null and only the newline is returned.
        SgroupAtom atom = findFirstSgroupAtom(mol);
        SgroupAtom previousAtom = null;

        final AminoAcidDictionary aaDict = Dictionaries.getAminoAcidDictionary(!toOneLetterName);
        while (atom != null) {
            final AminoAcidSgroup group = (AminoAcidSgroup) atom.getSgroup();
            String name;
            // When the group has no name in the requested code, its name in the other code is
            // translated through the dictionary.
            if (toOneLetterName) {
                name = group.getOneLetterName();
                if (name.length() == 0) {
                    name = aaDict.getOtherAACode(group.getThreeLetterName());
                }
            } else {
                name = group.getThreeLetterName();
                if (name.length() == 0) {
                    name = aaDict.getOtherAACode(group.getOneLetterName());
                }
                // A three-letter name of "Try" is written as "Trp".
                if ("Try".equals(name)) {
                    name = "Trp";
                }
            }
            stringBuffer.append(name);

            final SgroupAtom nextAtom = findSgroupAtomNeighbour(atom, previousAtom);
            previousAtom = atom;
            atom = nextAtom;
        }

        stringBuffer.append('\n');

        return stringBuffer.toString();
    }

    /**
     * Returns the first ligand that is a group atom other than previousAtom, or null when there is
     * none.
     */
    private SgroupAtom findSgroupAtomNeighbour(final SgroupAtom atom, final SgroupAtom previousAtom) {
        for (MolAtom neighbour : atom.getLigands()) {
            if (neighbour instanceof SgroupAtom) {
                if (neighbour != previousAtom) {
                    return (SgroupAtom) neighbour;
                }
            }
        }

        return null;
    }

    private SgroupAtom findFirstSgroupAtom(final Molecule mol) {
        /* the first atom of the chain is the one whose first attachment point is not bound to a heavy atom */
        for (MolAtom atom : mol.getAtomArray()) {
            // With leaving groups allowed, the attachment point's own free flag decides. Otherwise
            // the point counts as free when it has no bond or its bond leads to a hydrogen (atomic
            // number 1).
            if (FeatureSwitcher.isLeavingGroupAllowed) {
                if (atom instanceof SgroupAtom && ((SgroupAtom) atom).getSgroup().getAttachmentPoint(1).isFree()) {
                    return (SgroupAtom) atom;
                }
            } else {
                if (atom instanceof SgroupAtom) {
                    final SgroupAtom sa = (SgroupAtom) atom;
                    final AttachmentPoint ap = sa.getSgroup().getAttachmentPoint(1);
                    final MolBond b = ap.getBond();
                    if (b == null || b.getOtherAtom(sa).getAtno() == 1) {
                        return (SgroupAtom) atom;
                    }
                }
            }
        }
        // Reached when no group atom qualifies. With assertions off, the null return makes both
        // callers append only a newline.
        assert false;

        return null;
    }

    protected void exportWithPeptideRecognition(final Molecule molToConvert) throws MolExportException {

        final EnumSet<SgroupType> sgroupTypes = EnumSet.of(SgroupType.AMINOACID, SgroupType.SUPERATOM);

        /* Sgroups are expanded so that matching works on plain atoms.
         * We do not export if the molecule contains atoms that are not part of any matching pattern. */
        molToConvert.ungroupSgroups(sgroupTypes);
        // the residue templates are 2D: a molecule without coordinates gets its wedges from its parities
        if (molToConvert.getDim() == 0) {
            molToConvert.clean(2, null);
        }

        // Valence checking is switched on and run on the prepared molecule before any substructure
        // search below.
        molToConvert.setValenceCheckEnabled(true);
        molToConvert.valenceCheck();

        final Vector<int[]> amideAtoms = findAmides(molToConvert);
        IntVector backbone = findBackbone(amideAtoms, molToConvert);
        // A null backbone (no terminal nitrogen candidate) or an empty one appends nothing, and
        // convert then throws.
        if (backbone != null) {
            if (backbone.size() > 0) {
                // Templates are matched over the whole molecule. removeDanglingAAs then keeps only
                // the matches anchored on the backbone.
                Hashtable<int[], String> matched = matchAminoacids(molToConvert, toOneLetterName);
                matched = removeDanglingAAs(molToConvert, backbone, matched);
                // Any unmatched atom heavier than hydrogen, other than N or O, aborts the export
                // here.
                if (!isMissingIgnorable(matched, molToConvert)) {
                    throw new MolExportException("Unmatched atoms in peptide chain. Likely amino acid template mismatch.");
                }
                buildPeptideString(matched, molToConvert, backbone);
            }
        }
    }

    /* drops amino acids whose nitrogen is not on the backbone; clears all if the backbone does not fit the matches */
    private Hashtable<int[], String> removeDanglingAAs(Molecule m, IntVector backbone, Hashtable<int[], String> matched) {
        final Vector<int[]> aasToRemove = new Vector<int[]>();
        for (int[] aa : matched.keySet()) {
            boolean isNinBB = false;
            // A match is kept as soon as one of its nitrogens lies on the backbone; its other
            // atoms are not checked.
            for (int i = 0; i < aa.length && !isNinBB; i++) {
                MolAtom a = m.getAtom(aa[i]);
                if (a.getAtno() == 7) {
                    isNinBB = backbone.contains(aa[i]);
                }
            }
            if (!isNinBB) {
                aasToRemove.add(aa);
            }
        }
        for (int[] aaToRemove : aasToRemove) {
            matched.remove(aaToRemove);
        }
        // Consistency check: the backbone must hold exactly one nitrogen per kept match and at
        // most one oxygen. For example, 3 backbone nitrogens against 2 kept matches clears
        // everything, so convert reports no peptide.
        int nCount = 0;
        int oCount = 0;
        for (int i = 0; i < backbone.size(); i++) {
            MolAtom a = m.getAtom(backbone.get(i));
            if (a.getAtno() == 7) {
                nCount++;
            }
            if (a.getAtno() == 8) {
                oCount++;
            }
        }
        if (oCount > 1 || nCount != matched.size()) {
            matched.clear();
        }

        return matched;
    }

    /**
     * Returns the longest path from a candidate N-terminal nitrogen to the farthest amide atom
     * reachable through amide atoms. Returns null when no nitrogen qualifies.
     */
    private IntVector findBackbone(Vector<int[]> amideAtoms, Molecule cmol) {
        // Ring atoms are gathered so that a ring nitrogen, which has two heavy neighbours, can
        // still count as a terminal candidate.
        final int[][] sssr = cmol.getSSSR();
        final IntVector ringAtoms = new IntVector();
        for (int[] ring : sssr) {
            for (int ringAtom : ring) {
                if (!ringAtoms.contains(ringAtom)) {
                    ringAtoms.add(ringAtom);
                }
            }
        }
        final IntVector termNs = new IntVector();
        final IntVector bbIdx = new IntVector();
        for (int i = 0; i < amideAtoms.size(); i++) {
            final int[] chunk = amideAtoms.elementAt(i);
            for (int aChunk : chunk) {
                MolAtom a = cmol.getAtom(aChunk);
                // A nitrogen qualifies if it has exactly one bond besides its explicit hydrogens,
                // or if it sits in a ring.
                if (a.getAtno() == 7 && (a.getBondCount() - a.getExplicitHcount() == 1 || ringAtoms.contains(aChunk))) {
                    termNs.add(aChunk);
                }
                if (!bbIdx.contains(aChunk)) {
                    bbIdx.add(aChunk);
                }
            }
        }
        IntVector longestWalk = null;
        for (int i = 0; i < termNs.size(); i++) {
            IntVector bfsWalk = bfs(termNs.get(i), cmol, bbIdx);
            IntVector sp = shortestPath(bfsWalk, cmol);
            // The strict comparison keeps the first of several equally long paths.
            if (longestWalk == null || sp.size() > longestWalk.size()) {
                longestWalk = sp;
            }
        }

        return longestWalk;
    }

    private Vector<int[]> findAmides(Molecule cmol) {
        final Vector<int[]> bbV = new Vector<int[]>();
        final SssSearchOptions searchOpts = new SssSearchOptions.Builder()
                .chargeMatching(true)
                .queryPropertyMatching(true)
                .implicitHMatchingEnabled(true)
                .build();

        final SubstructureSearch sss = new SubstructureSearch(searchOpts);
        final SmilesImport si = new SmilesImport();
        final Molecule query = new Molecule();
        try {
            Hashtable<int[], String> backboneAmides = new Hashtable<int[], String>();
            // Two backbone motifs are searched. The first is N, one sp3 carbon, then a carbonyl;
            // the second is N, three sp3 carbons, then a carbonyl. The SMILES strings are only
            // labels, since findAmides returns just the atom sets.
            String[] smarts = {"[N;X3][C;X4][C;X3]=[O;X1]", "[N;X3][C;X4][C;X4][C;X4][C;X3]=[O;X1]"};
            final String[] smiles = {"NCC=O", "NCCCC=O"};
            for (int i = 0; i < smarts.length; i++) {
                si.readMol(smarts[i], query);
                sss.setQuery(query);
                sss.setTarget(cmol);
                while (sss.hasNextHit()) {
                    final int[] hit = sss.nextHit();
                    // Sorting makes hits over the same atoms equal arrays. Hashtable still
                    // compares int[] keys by identity, so such hits are stored separately until
                    // generalMatch keeps one.
                    Arrays.sort(hit);
                    backboneAmides.put(hit, smiles[i]);
                }
            }
            backboneAmides = checkMatch(backboneAmides, GENERAL_MATCH_MODE);
            for (int[] amideAtoms : backboneAmides.keySet()) {
                bbV.add(amideAtoms);
            }
        } catch (java.io.IOException ioex) {
            // On a read error the trace is printed and an empty list is returned, because bbV is
            // filled only after all searches succeed. No backbone is then found.
            ioex.printStackTrace();
        }

        return bbV;
    }

    /**
     * Starts at the match that contains the backbone's first atom and appends its name. It then
     * moves to a remaining match bonded to any atom of the current one. It stops when no match is
     * left or none is bonded, so matches that cannot be reached this way are not written.
     */
    private void buildPeptideString(Hashtable<int[], String> idxHash, Molecule molToConvert, IntVector backbone) {
        final Vector<int[]> idxVect = new Vector<int[]>();
        for (int[] idx : idxHash.keySet()) {
            idxVect.add(idx);
        }
        int[] terminal = findNTerminal(idxHash, backbone);
        final int[][] ctab = molToConvert.getCtab();
        while (terminal != null && terminal.length > 0 && idxVect.size() > 0) {
            final String aaStr = idxHash.get(terminal);
            stringBuffer.append(aaStr);
            // Vector.remove compares arrays by identity, which works because terminal is always
            // one of the stored keys.
            idxVect.remove(terminal);
            final IntVector termV = new IntVector(terminal);
            boolean foundNeighbour = false;
            for (int i = 0; i < terminal.length && !foundNeighbour; i++) {
                final int[] neighbours = ctab[terminal[i]];
                for (int j = 0; j < neighbours.length && !foundNeighbour; j++) {
                    if (!termV.contains(neighbours[j])) {
                        //search through known peptide atom indices
                        for (int k = 0; k < idxVect.size() && !foundNeighbour; k++) {
                            final int[] nextTerminal = idxVect.elementAt(k);
                            final IntVector nextTermV = new IntVector(nextTerminal);
                            if (nextTermV.contains(neighbours[j])) {
                                terminal = nextTerminal;
                                foundNeighbour = true;
                            }
                        }
                    }
                }
            }
            if (!foundNeighbour) {
                terminal = null;
            }
        }
    }

    private int[] findNTerminal(Hashtable<int[], String> idxHash, IntVector backbone) {
        // The first backbone element is the BFS root, the terminal nitrogen. If several matches
        // contain it, the last in key order wins; with none, null is returned and nothing is
        // written.
        int nIdx = backbone.firstElement();
        int[] terminalAA = null;
        for (int[] aaIdx : idxHash.keySet()) {
            final IntVector idxV = new IntVector(aaIdx);
            if (idxV.contains(nIdx)) {
                terminalAA = aaIdx;
            }
        }

        return terminalAA;
    }

    private Hashtable<int[], String> matchAminoacids(Molecule mol, boolean toOneLetterName) {
        final AminoAcidDictionary aaDict = Dictionaries.getAminoAcidDictionary(!toOneLetterName);
        final Map<String, Molecule> kekule = aaDict.getAminoAcidMolecules(false);
        // The "Try" template is dropped from both maps, so no hit carries that name.
        kekule.remove("Try");
        final Map<String, Molecule> arom = aaDict.getAminoAcidMolecules(true);
        arom.remove("Try");
        Hashtable<int[], String> aaIndices = new Hashtable<int[], String>();
        // Kekulé templates are matched first, then aromatic ones, into the same table. checkMatch
        // then prunes hits contained in others, in the mode of the requested code.
        matchStructures(mol, kekule, aaIndices);
        matchStructures(mol, arom, aaIndices);
        aaIndices = checkMatch(aaIndices, toOneLetterName ? ONE_LETTER_MODE : THREE_LETTER_MODE);

        return aaIndices;
    }

    private void matchStructures(Molecule mol, Map<String, Molecule> aminoAcidMolecules,
                                 Hashtable<int[], String> aaIndices) {
        // Unlike findAmides, this search matches query atoms and bonds exactly, leaves implicit
        // hydrogens unmatched and checks stereo through the custom matcher.
        final SssSearchOptions searchOpts = new SssSearchOptions.Builder()
                .chargeMatching(true)
                .queryPropertyMatching(true)
                .implicitHMatchingEnabled(false)
                .exactQueryAtomMatching(true)
                .exactQueryBondMatching(true)
                .customMatching(new StereoSSSMatcherFactory())
                .build();
        final SubstructureSearch sss = new SubstructureSearch(searchOpts);
        for (String aaAbbrev : aminoAcidMolecules.keySet()) {
            final Molecule queryAA = aminoAcidMolecules.get(aaAbbrev);
            sss.setQuery(queryAA);
            sss.setTarget(mol);
            while (sss.hasNextHit()) {
                final int[] nextHit = sss.nextHit();
                Arrays.sort(nextHit);
                // A hit counts only if its atoms and the template agree on containing atom number
                // 128, so templates with and without that atom do not match each other.
                // A hit over atoms already stored (a symmetric side chain matched twice) is left
                // out, else the two would cover each other and both be dropped.
                if (MoleculeUtil.hasAtom(mol, nextHit, 128) == MoleculeUtil.hasAtom(queryAA, 128)
                        && !hasHitOn(aaIndices, nextHit)) {
                    aaIndices.put(nextHit, aaAbbrev);
                }
            }
        }
    }

    /**
     * Scans with Arrays.equals because Hashtable finds int[] keys by identity, so a lookup with a
     * new array of the same atoms would miss.
     */
    private static boolean hasHitOn(Hashtable<int[], String> aaIndices, int[] atoms) {
        for (int[] hit : aaIndices.keySet()) {
            if (Arrays.equals(hit, atoms)) {
                return true;
            }
        }
        return false;
    }

    /* unmatched atoms are tolerated only if they are hydrogen, oxygen or nitrogen */
    private boolean isMissingIgnorable(Hashtable<int[], String> matched, Molecule mol) {
        final IntVector matchedAtoms = new IntVector();
        for (int[] res : matched.keySet()) {
            matchedAtoms.addAll(new IntVector(res));
        }
        boolean isDanglingAllowedAtom = true;
        for (int i = 0; i < mol.getAtomCount() && isDanglingAllowedAtom; i++) {
            if (!matchedAtoms.contains(i)) {
                MolAtom a = mol.getAtom(i);
                int atno = a.getAtno();
                // Atomic numbers 1 and below are passed over. The loop stops at the first other
                // unmatched atom, so a single unmatched carbon returns false.
                if (atno > 1) {
                    isDanglingAllowedAtom = atno == 8 || atno == 7;
                }
            }
        }

        return isDanglingAllowedAtom;
    }

    private static Hashtable<int[], String> checkMatch(Hashtable<int[], String> res, int mode) {

        // Unknown modes fall through to general matching. The one-letter mode uses the dictionary
        // fetched with false, following the inverse-flag convention used elsewhere.
        switch (mode) {

            case ONE_LETTER_MODE:
                res = peptideNameMatch(res, Dictionaries.getAminoAcidDictionary(false).keySet());
                break;
            case THREE_LETTER_MODE:
                res = peptideNameMatch(res, Dictionaries.getAminoAcidDictionary(true).keySet());
                break;
            case GENERAL_MATCH_MODE:
            default:
                res = generalMatch(res);
                break;
        }

        return res;
    }

    /**
     * For each dictionary name found among the hits, every hit of that name whose atoms all lie in
     * another hit of equal or larger size is marked. Marked hits are removed only after the scan.
     * Hits whose names are not dictionary keys are never pruned.
     */
    private static Hashtable<int[], String> peptideNameMatch(Hashtable<int[], String> res, Set<String> aas) {

        final Vector<int[]> entriesToRemove = new Vector<int[]>();
        for (String aaName : aas) {
            if (res.containsValue(aaName)) {
                for (int[] aaIdx : res.keySet()) {
                    final String hashAAName = res.get(aaIdx);
                    if (hashAAName.equals(aaName) && !entriesToRemove.contains(aaIdx)) {
                        entriesToRemove.addAll(matchIndices(res, aaIdx));
                    }
                }
            }
        }
        for (int i = 0; i < entriesToRemove.size(); i++) {
            res.remove(entriesToRemove.elementAt(i));
        }

        return res;
    }

    /**
     * Removes every hit whose atoms all lie in another hit of equal or larger size. For example,
     * {1,2,3,4} is removed when {1,2,3,4,5,6} exists, but not the reverse. A hit already marked
     * cannot mark others, so of several identical atom sets exactly one survives.
     */
    private static Hashtable<int[], String> generalMatch(Hashtable<int[], String> res) {
        // cycle through matched residues
        final Vector<int[]> entriesToRemove = new Vector<int[]>();
        for (int[] aaIdx : res.keySet()) {
            // check other residues
            for (int[] otherAA : res.keySet()) {
                final IntVector otherV = new IntVector(otherAA);
                if (otherAA != aaIdx && otherAA.length >= aaIdx.length && !entriesToRemove.contains(otherAA)) {
                    boolean allCoveredByOther = true;
                    for (int i = 0; i < aaIdx.length && allCoveredByOther; i++) {
                        allCoveredByOther = otherV.contains(aaIdx[i]);
                    }
                    if (allCoveredByOther && !entriesToRemove.contains(aaIdx)) {
                        entriesToRemove.add(aaIdx);
                    }
                }
            }
        }
        for (int i = 0; i < entriesToRemove.size(); i++) {
            res.remove(entriesToRemove.elementAt(i));
        }

        return res;
    }

    /**
     * Returns a list holding aaIdx if another hit of at least its size contains all of aaIdx's
     * atoms, and an empty list otherwise. The entriesToRemove checks inside only see this local
     * list.
     */
    private static Vector<int[]> matchIndices(Hashtable<int[], String> res, int[] aaIdx) {

        final Vector<int[]> entriesToRemove = new Vector<int[]>();

        for (int[] otherAA : res.keySet()) {
            final IntVector otherV = new IntVector(otherAA);
            if (otherAA != aaIdx && otherAA.length >= aaIdx.length && !entriesToRemove.contains(otherAA)) {
                boolean allCoveredByOther = true;
                for (int i = 0; i < aaIdx.length && allCoveredByOther; i++) {
                    allCoveredByOther = otherV.contains(aaIdx[i]);
                }
                if (allCoveredByOther && !entriesToRemove.contains(aaIdx)) {
                    entriesToRemove.add(aaIdx);
                }
            }
        }

        return entriesToRemove;
    }


    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        // Reads one option character: '1' selects one-letter codes, '3' three-letter codes, and
        // anything else throws with the position in the message. The return value 1 is the count
        // of characters read.
        String c = opts.substring(i, i + 1);
        if (c.equals("1")) {
            toOneLetterName = true;
        } else if (c.equals("3")) {
            toOneLetterName = false;
        } else {
            throw new IllegalArgumentException("Unknown option : " + i);
        }

        return 1;
    }

    /**
     * Breadth-first search from the tree's root to its last atom, restricted to atoms in the tree,
     * then backtracking through the recorded parents. For tree [5,6,7] with bonds 5-6-7: path
     * becomes [5,7,6] and parents [5,6,5]. Backtracking goes 7→6→5, and the reversed result is
     * [5,6,7]. An empty tree gives an empty path.
     */
    private IntVector shortestPath(IntVector tree, Molecule cmol) {
        IntVector path = new IntVector();
        IntVector parents = new IntVector();
        if (tree != null && tree.size() > 0) {
            final int[][] ctab = cmol.getCtab();
            final int root = tree.firstElement();
            final int target = tree.lastElement();
            // state is indexed by position in tree. Position 0, the root, is never marked, and the
            // idx > 0 test keeps both the root and atoms outside the tree (index -1) out of the
            // queue.
            boolean[] state = new boolean[tree.size()];
            for (int i = 1; i < state.length; i++) {
                state[i] = false;
            }
            final IntVector queue = new IntVector();
            final IntVector parentQueue = new IntVector();
            queue.add(root);
            boolean targetFound = false;
            int current, cparent = root;
            parentQueue.add(cparent);
            int neighbour;
            while (!queue.isEmpty() && !targetFound) {
                current = queue.firstElement();
                cparent = parentQueue.firstElement();
                queue.removeElement(current);
                parentQueue.removeElement(cparent);
                final int[] neighbours = ctab[current];
                for (int i = 0; i < neighbours.length; i++) {
                    neighbour = neighbours[i];
                    int idx = tree.indexOf(neighbour);
                    if (idx > 0 && !state[idx]) {
                        state[idx] = true;
                        if (!queue.contains(neighbour)) {
                            queue.add(neighbour);
                            parentQueue.add(current);
                        }
                        // On reaching the target, it is recorded with its parent before the
                        // current atom, so the backtrack can find it.
                        if (neighbour == target) {
                            targetFound = true;
                            path.add(target);
                            parents.add(current);
                            break;
                        }
                    }
                }
                // Every dequeued atom is recorded with its parent. path and parents are parallel
                // lists, and the root is recorded as its own parent.
                path.add(current);
                parents.add(cparent);
            }
            IntVector sp = new IntVector();
            int node = target;
            // Follows parents from the target back to the root. Each step looks up the first
            // position of the node in path.
            while (node != root) {
                sp.add(node);
                int parentIdx = path.indexOf(node);
                node = parents.get(parentIdx);
            }
            sp.add(root);
            path = new IntVector();
            for (int i = sp.size() - 1; i >= 0; i--) {
                path.add(sp.get(i));
            }
        }

        return path;
    }

    /**
     * Returns the breadth-first visit order from rootnode over atoms in subset, root first, or an
     * empty list when the root is not in subset. The last element is an atom at the greatest bond
     * distance from the root, which shortestPath uses as its target.
     */
    private IntVector bfs(int rootnode, Molecule cmol, IntVector subset) {
        final IntVector walk = new IntVector();
        if (subset.contains(rootnode)) {
            final int[][] ctab = cmol.getCtab();
            final IntVector queue = new IntVector();
            queue.add(rootnode);
            walk.add(rootnode);
            int node;
            while (!queue.isEmpty()) {
                node = queue.firstElement();
                queue.removeElement(node);
                final int[] neighbours = ctab[node];
                for (int i = 0; i < neighbours.length; i++) {
                    int nextNode = neighbours[i];
                    if (!walk.contains(nextNode) && subset.contains(nextNode)) {
                        queue.add(nextNode);
                        walk.add(nextNode);
                    }
                }
            }
        }

        return walk;
    }

}
