/*
 * Turns peptide names written as three-letter amino acid codes, run together or dash-separated,
 * into a molecule and tags it with type peptide. convert picks a branch from the length and the
 * character at index 3; convertDash strips the dashes and hands the result to convertNoDash, which
 * checks the letter case pattern before calling MolImporter with the peptide:3 format. A null
 * result means the name is not in this form.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PeptideConverter implements NameConverter {
    @Override
    public Molecule convert(String name) throws NameFormatException {
        int len = name.length();
        // A bare code such as Ala is rejected with FilteredCase when group conversion is off,
        // before the length check would return null for it.
        if (len == 3 && isAminoAcid(name) && !N2S.getOptions().convertGroups) {
            throw new NameFormatException.FilteredCase("Amino acid " + name + " not converted because "
                    + "the option -groups was used");
        }
        if (len <= 5)
            return null;
        Molecule res;
        // The dash test is needed because a length divisible by 3 can also be dashed:
        // Ala-Gly-Pro-Leu has 15 characters and a dash at index 3, so it goes to convertDash.
        if (len % 3 == 0 && (len < 4 || name.charAt(3) != '-')) {
            res = convertNoDash(name);
        } else {
            res = convertDash(name);
        }
        if (res != null) {
            res.setProperty("type", "peptide");
        }
        return res;
    }

    private Molecule convertNoDash(String name) throws NameFormatException {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i % 3 == 0) {
                if (c < 'A' || c > 'Z')
                    return null;
            } else {
                if (c < 'a' || c > 'z')
                    return null;
            }
        }
        try {
            return MolImporter.importMol(name, "peptide:3");
        } catch (MolFormatException ex) {
            throw new NameFormatException("Not a peptide: " + name, ex);
        }
    }

    private Molecule convertDash(String name) throws NameFormatException {
        int len = name.length();
        // A dashed name of n codes is 4n-1 long; for Ala-Gly that is 7, giving blocks = 2 and the
        // dash-free AlaGly.
        if (len % 4 != 3 || name.charAt(3) != '-') {
            return null;
        }
        int blocks = (len + 1) / 4;
        StringBuilder noDash = new StringBuilder(blocks * 3);
        for (int cur = 0; cur < len; cur += 4) {
            // The last block has no dash after it, and cur + 4 < len skips the check there.
            if (cur + 4 < len && name.charAt(cur + 3) != '-') {
                return null;
            }
            noDash.append(name, cur, cur + 3);
        }
        return convertNoDash(noDash.toString());
    }

    /**
     * Built once at class load; isAminoAcid compares exact strings, so case must match.
     */
    private static final Set<String> threeLetterAminoAcids =
            new HashSet<String>(Arrays.asList(AminoAcidSource.getInstance().getImportNamesWithThreeLetters()));

    public static boolean isAminoAcid(String name) {
        return threeLetterAminoAcids.contains(name);
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
