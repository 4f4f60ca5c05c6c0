/*
 * Hashes molecules for screening, one fragment at a time or as a whole. For Markush libraries,
 * homologies are undone before the hash is taken.
 */
package beldetia.sss.search.tautomer;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.sss.screen.HashCode;
import beldetia.struc.Molecule;

import java.util.Arrays;

public class HashCodeUtil {
    public static int[] getFragmentWiseHash(Molecule molecule, StructureCollectionType structureCollectionType) {
        Molecule[] fragments = molecule.clone().convertToFrags();
        int[] hashCodes = new int[fragments.length];
        for (int i = 0; i < fragments.length; i++) {
            hashCodes[i] = getHashCode(fragments[i], structureCollectionType);
        }
        // Sorting makes the array independent of the order in which the fragments were found.
        Arrays.sort(hashCodes);
        return hashCodes;
    }

    public static int getHashCode(Molecule mol, StructureCollectionType collectionType) {
        if (collectionType == StructureCollectionType.MARKUSH_LIBRARIES) {
            // This edits mol in place; getFragmentWiseHash only passes fragments of a clone.
            HomologyConversionUtil.deconvertHomologies(mol, true);
        }
        return new HashCode().getHashCode(mol);

    }

    public static boolean hasOnlyMustFragmentForScreen(int tableType) {
        return tableType == 4
                || tableType == 2;
    }
}
