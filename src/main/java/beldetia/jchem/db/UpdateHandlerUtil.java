package beldetia.jchem.db;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Helper class with static (public) methods.
 * These methods does not require a DB connection, they only check the prerequisites for storing a molecule
 * in a structure collection.
 */
public class UpdateHandlerUtil {

    /**
     * Determines if a structure can be inserted in the table with the given type
     * (molecule, reaction, sa).
     * For performance reasons only a few characteristics are tested in the
     * molecule object.
     *
     * @param mol The molecule that should be inserted.
     * @param tableType The type of the table (which: TABLE_TYPE_*)
     * @param tableName The name of the table. This is used in the error message only.
     * @param emptyStructuresAllowed Empty structures are allowed.
     * @return <code>null</code> If can be inserted, otherwise an error message.
     */
    public static String testIfInsertable(Molecule mol, int tableType, String tableName, boolean emptyStructuresAllowed) {
        // An empty structure has zero atoms. A reaction stored with no atoms also counts as empty
        // here.
        boolean emptyStructure = mol.getAtomCount() == 0;

        //checking if table type allows queries and markush structures
        boolean isMarkush = Supergraph.isMarkushMolecule(mol);
        // The empty check comes first, so an empty structure is rejected with this message before
        // any type test when empties are not allowed.
        if (!emptyStructuresAllowed && emptyStructure) {
            return "Empty structure";
        }
        // Plain molecule and reaction tables reject query and Markush input. Any structures,
        // Markush and query tables accept them here.
        if ((TableTypeConstants.TABLE_TYPE_MOLECULES == tableType || TableTypeConstants.TABLE_TYPE_REACTIONS == tableType)
                && (mol.isQuery() || isMarkush)) {
            return "Inserting a query or Markush structure is not allowed for table: (" +  tableName + ") with type: " + tableType;
        }

        boolean isReaction = mol.isReaction();

        //testing molecule type
        if (isReaction && tableType != TableTypeConstants.TABLE_TYPE_REACTIONS && tableType != TableTypeConstants.TABLE_TYPE_ANY_STRUCTURES &&
                tableType != TableTypeConstants.TABLE_TYPE_QUERY_STRUCTURES) {
            return "Inserting reactions is not allowed for table: \"" + tableName +
                   "\". The table is not a reaction table.";
        }
        // An empty structure is let through for a reaction table, provided empty structures passed
        // the check above.
        if (TableTypeConstants.TABLE_TYPE_REACTIONS == tableType && !isReaction && !emptyStructure) {
            return "Only reactions can be stored in reaction table: \"" + tableName + "\". The structure is not a reaction.";
        }
        if (TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES == tableType) {
            // A null result means the structure has a valid Markush representation; any other
            // value is the reason it fails.
            String errorText = Supergraph.errorInSupergraphRepresentation(mol);
            if (errorText != null) {
                return "Structure is not valid for table: \"" + tableName + "\" of type Markush.\n" + errorText;
            }
            // Checked after the Markush validation, so a structure failing both reports the
            // validation error.
            if (hasStarAtom(mol)) {
                return "Structure with star atom is not allowed for markush table.\n";
            }
        }
        // Null means insertable. Callers must treat any non-null result as a rejection message.
        return null;
    }

     /**
     * check whether a molecule has a star atom.
     *
     * @param molecule molecule to be examined.
     * @return true, if molecule has a star atom, false otherwise.
     */
    public static boolean hasStarAtom(Molecule molecule) {
        MolAtom[] atomsOfMolecule = molecule.getAtomArray();
        // Stops at the first match. An atom-less molecule returns false.
        for (MolAtom atom : atomsOfMolecule){
            // 133 is the atomic number of the star (any) atom
            if (atom.getAtno() == MolAtom.STAR){
                return true;
            }
        }
        return false;
    }
}
