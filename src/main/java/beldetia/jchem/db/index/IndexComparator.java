/*
 * Compares the search-structure bytes of two index entries.
 */
package beldetia.jchem.db.index;

import java.util.Arrays;

public class IndexComparator {

     public static boolean searchStructureEquals(MolIndexEntry entry1, MolIndexEntry entry2) {
         byte[] lv = entry1.getSearchStructure();
         byte[] rv = entry2.getSearchStructure();
         // Unlike Arrays.equals, two null arrays give false here; only two non-null arrays with
         // equal contents match.
         if (lv != null && rv != null) {
             return Arrays.equals(lv, rv);
         }
         return false;
     }
}
