/*
 * Turns peptide text in one- or three-letter notation into molecule structure. convert validates
 * the text and normalizes it with orderName and createEndings, so the sequence starts at its H-
 * end and each residue is followed by a hyphen. It then strips the added ends, splits the rest
 * through SequenceReader and merges the result into the caller's molecule. The
 * threeLetterStrToSgroup overloads add residues to an existing molecule, through convert or
 * through a single dictionary lookup, and return their superatom atoms.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.structure.Sequence;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.formats.dictionaries.AminoAcidDictionary;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.struc.DefaultSequenceBuilderFactory;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.SequenceReader;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

/**
 * Reads peptide in three-letter or one-letter notation.
 *
 */
public class PeptideReader {
    /**
     * Codes accepted by setConfiguration; DL clears chirality flags instead of flipping them.
     */
    public static final int STEREO_L = 1;
    public static final int STEREO_D = 2;
    public static final int STEREO_DL = 0;


    public SgroupAtom [] threeLetterStrToSgroup(Molecule molecule, String peptideStr)
    throws MolFormatException {
        Molecule mol = new Molecule();
        this.convert(mol, peptideStr, false);
        // The first and last atoms are left out, so with 4 atoms the array holds the atoms at
        // indices 1 and 2, each cast to SgroupAtom.
        SgroupAtom[] atomlist = new SgroupAtom[mol.getAtomCount()-2];
        for (int i = 1; i < mol.getAtomCount()-1; i++) {
            atomlist[i-1] = (SgroupAtom)mol.getAtom(i);
        }
        molecule.fuse(mol);
        return atomlist;
    }

    public SgroupAtom threeLetterStrToSgroup(Molecule molecule, String peptideStr,
                                             int configuration)
    throws MolFormatException {
        // The name is looked up directly, so peptideStr must be a single three-letter dictionary
        // key, not a sequence.
        Molecule mol = buildSinglePeptide(peptideStr, false);
        // The group is expanded so setConfiguration can reach the chirality of its inner atoms,
        // then contracted again before atom 0 is taken.
        mol.expandSgroups();
        setConfiguration(mol, STEREO_L, configuration);
        mol.contractSgroups();
        SgroupAtom atom = (SgroupAtom)mol.getAtom(0);
        molecule.fuse(mol);
        return atom;
    }


    private Molecule buildSinglePeptide(String abbrev, boolean isOneLetter)
    throws MolFormatException {
        SuperatomSgroup superatomSgroup;
        Molecule mol;
        // !isOneLetter picks the three-letter dictionary when isOneLetter is false; an unknown
        // name gives a MolFormatException.
        superatomSgroup = Dictionaries.getAminoAcidDictionary(!isOneLetter).get(abbrev);
        if (superatomSgroup == null) {
            throw new MolFormatException("Incorrect peptide format: " + abbrev +
                    "\n Use " + "all uppercase for one letter peptides and \"AlaTyrGly\"" +
                    " format for three-letter notation."
            );
        }
        mol = superatomSgroup.createMolecule();
        // Leaving groups are removed from the first S-group, and query properties are cleared on
        // every atom.
        SuperatomSgroupUtil.removeLeavingGroups(
            (SuperatomSgroup)mol.getSgroup(0)
        );
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).clearQProps();
        }
        return mol;
    }


    public void convert(Molecule mol, String peptideStr, boolean isOneLetter)
            throws MolFormatException {
        // Null and empty strings go to the error branch, where a null is printed as null.
        boolean isCorrectFormat =  peptideStr != null && !peptideStr.equals("");
        if (isCorrectFormat) {
            if(isOneLetter) {
                isCorrectFormat = PeptideRecognizer.canBe1LetterPeptide(peptideStr);
            } else {
                isCorrectFormat = PeptideRecognizer.canBe3LetterPeptide(peptideStr);
            }
        }
        if (isCorrectFormat) {
            String orderedPeptideStr = orderName(peptideStr, isOneLetter);
            boolean orderOK = orderedPeptideStr != null;
            if (orderOK) {
                DefaultSequenceBuilderFactory factory = new DefaultSequenceBuilderFactory();
                AminoAcidDictionary dict = Dictionaries.getAminoAcidDictionary(!isOneLetter);
                SequenceReader<MoleculeForBuilder, AbbreviationForBuilder<Integer>> reader =
                        new SequenceReader<MoleculeForBuilder, AbbreviationForBuilder<Integer>>(factory, dict);
                // strip the "H-" prefix and "-OH" suffix added by orderName
                orderedPeptideStr = orderedPeptideStr.substring(2, orderedPeptideStr.length()-3);
                Sequence<MoleculeForBuilder, AbbreviationForBuilder<Integer>> sequence =
                        reader.read(orderedPeptideStr, "-+(?![-\\w]*\\))");
                Molecule m = (Molecule) sequence.getStructure();
                m.setDim(0);
                mol.setDim(0);
                // With leaving groups allowed, the sequence is fused as it is; otherwise
                // MoleculeUtil.createTerminalGroups merges it.
                if (FeatureSwitcher.isLeavingGroupAllowed) {
                    MoleculeUtil.fuse(mol, m);
                } else {
                    MoleculeUtil.createTerminalGroups(mol, m);
                }
                return;
            } else {
                throw new MolFormatException("Could not reorder peptide string " + peptideStr);
            }
        } else {
            String errorString;
            int maxReportLength = 50;
            // Long input is cut to 50 characters plus ... in the message.
            if (peptideStr != null && peptideStr.length() > maxReportLength) {
                errorString =  peptideStr.substring(0, maxReportLength) + "...";
            } else {
                errorString = peptideStr;
            }
            throw new MolFormatException("Incorrect peptide format: " + errorString +
                    "\n Use " + "all uppercase for one letter peptides and \"AlaTyrGly\"" +
                    " format for three-letter notation."
            );
        }
    }


    /**
     * Returns the name with H- at the start, -OH at the end and a hyphen after each residue, or
     * null if a reversed name cannot be cut into whole residues.
     */
    private String orderName(String inputName, boolean isOneLetter) {
        String orderedName;
        String name;
        int letterNum = isOneLetter ? 1 : 3;
        boolean reversed = false;

        name = inputName;

        if ((name.startsWith("H-")) || (name.startsWith("h-"))) {
            name = name.substring(2);
        }
        // An OH- or HO- prefix, or an -H suffix, marks a name written from the other end, so it is
        // reversed below; H- and -OH ends are just dropped.
        if (name.startsWith("OH-") || name.startsWith("oh-") || name.startsWith("HO-") || name.startsWith("ho-")) {
            name = name.substring(3);
            reversed = true;
        }
        if (name.endsWith("-H") || name.endsWith("-h")) {
            name = name.substring(0, name.length()-2);
            reversed = true;
        }

        if (name.endsWith("-OH") || name.endsWith("-oh") || name.endsWith("-HO") || name.endsWith("-ho")) {
            name = name.substring(0, name.length()-3);
        }

        orderedName = name;
        if (reversed) {
            orderedName = "";
            try {
                // Walks back one residue at a time and keeps single hyphens: OH-Gly-Ala-H leaves
                // Gly-Ala, i=7 takes Ala, finds the hyphen at index 3 and moves i to 6, then i=3
                // takes Gly, which gives Ala-Gly.
                for (int i = name.length(); i > 0; i -= letterNum){
                    orderedName += name.substring(i-letterNum, i);
                    if ((i - letterNum > 0) && (name.charAt(i-letterNum-1) == '-')) {
                        orderedName += "-";
                        i--;
                    }
                }
            } catch (Exception e) {
                // A length that is not a whole number of residues makes substring fail, as GlyAl
                // does in three-letter mode at i=2.
                return null;
            }

        }
        orderedName = createEndings(orderedName);

        if (letterNum == 1) {
            int ci;
            char ch;
            // Only the text between the added H- and -OH is rewritten.
            int start = orderedName.indexOf('-') + 1;
            int end = orderedName.lastIndexOf('-');
            StringBuilder newName = new StringBuilder();
            newName.append(orderedName.substring(0, start));
            for (ci = start; ci< end; ci++) {
                ch = orderedName.charAt(ci);
                // A bracketed X(...) residue is copied whole, and each other letter becomes one
                // residue followed by a hyphen: H-AG-OH becomes H-A-G-OH, and H-A-G-OH becomes
                // H-A--G-OH.
                if (ch == 'X' & orderedName.charAt(ci + 1) == '(') {
                    // copy the bracketed residue up to and including ')'
                    while (true) {
                        newName.append(ch);
                        if (ch == ')') {
                            break;
                        }
                        ci++;
                        ch = orderedName.charAt(ci);
                        if (ci >= end) {
                            break;
                        }
                    }
                    newName.append("-");

                } else {
                    if (ch != '-') {
                        newName.append(ch);
                        newName.append("-");
                    } else {
                       newName.append(ch);
                    }
                }
            }
            newName.append(orderedName.substring(end+1));
            orderedName = newName.toString();
        } else {
            int ci;
            char ch;
            int start = orderedName.indexOf('-') + 1;
            int end = orderedName.lastIndexOf('-');
            StringBuilder newName = new StringBuilder(orderedName.substring(0, start));

            for (ci = start; ci< end; ci++) {
                ch = orderedName.charAt(ci);
                // Each non-hyphen character starts a three-character residue and the index skips
                // its other two characters, so H-AlaGly-OH becomes H-Ala-Gly-OH; an X( group is
                // copied up to ')' or the last hyphen.
                if (ch == 'X' && ci<end-1 && orderedName.charAt(ci + 1) == '(') {
                    newName.append(ch);
                    do {
                        ci++;
                        ch = orderedName.charAt(ci);
                        newName.append(ch);
                    } while  ((ch != ')') && (ci < end));
                    newName.append("-");

                } else {
                    if (ch != '-') {
                        newName.append(ch);
                        ci++;
                        newName.append(orderedName.charAt(ci));
                        ci++;
                        newName.append(orderedName.charAt(ci));
                        newName.append("-");
                    } else {
                       newName.append(ch);
                    }
                }
            }
            newName.append(orderedName.substring(end+1));
            orderedName = newName.toString();
        }
        return orderedName;
    }


    private static String createEndings(String str) {
        String ret = str;
        // Only uppercase H- and -OH are checked, so AlaGly becomes H-AlaGly-OH, and text already
        // ending in -OH gets no second one.
        if ((str.length() < 3) || (!str.substring(str.length()-3).equals("-OH"))) {
            ret += "-OH";
        }
        if ((str.length() < 2) || (!str.substring(0, 2).equals("H-"))) {
            ret = "H-" + ret;
        }
        return ret;
    }


    private void setConfiguration(Molecule mol, int oldConfig, int newConfig) {
        // oldConfig only decides whether anything changes: any other target flips 8 and 16 the
        // same way, DL clears them, and an unknown target leaves the molecule unchanged.
        if (oldConfig == newConfig) return;
        if (newConfig != STEREO_L &&
            newConfig != STEREO_D &&
            newConfig != STEREO_DL) return;
        // 8 and 16 are the two opposite chirality flags, 0 means no chirality
        for (int i=0; i<mol.getAtomCount(); i++) {
            // Atoms with any other chirality value, such as 0, are skipped.
            if (mol.getChirality(i) == 8) {
                int stereo = (newConfig == STEREO_DL) ?
                            0 : 16;
                mol.setChirality(i, stereo);
            } else if (mol.getChirality(i) == 16) {
                int stereo = (newConfig == STEREO_DL) ?
                            0 : 8;
                mol.setChirality(i, stereo);
            }
        }
    }
}
