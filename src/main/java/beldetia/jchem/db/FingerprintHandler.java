/*
 * Builds fingerprint generators configured from the properties stored for a structure table, and
 * computes a molecule's combined fingerprints with such a generator. The three-argument
 * getCombinedFingerprint reads the structural column count, the chemical hashed column count and
 * the standardizer, then the overload reads structural keys, number of ones and number of edges.
 * Each lookup opens its own DatabaseProperties. Bad or missing values surface as SQLException
 * naming the table and property table, except the structural column count, which falls back to 0.
 */
package beldetia.jchem.db;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.CombinedFingerprintGenerator;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.tautomer.HashCodeUtil;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import com.beldetia.util.BinaryDataUtil;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Handles fingerprint handling methods.
 */
public final class FingerprintHandler {

    //Gives the size of the screening vector.
    private static int getNumberOfBits(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            return prop.getTableIntProperty(tableName, "fingerprint.numberOfBits");
        } catch (IllegalArgumentException e) {
            throw new SQLException("The table \"" + tableName + "\" "
                    + "doesn't exist or size of fingerprint is not "
                    + "properly set in property table \"" + conh.getPropertyTable() + "\".", e);
        }
    }

    //Gives the number of structural fingerprint columns.
    //This is 0 if the property is not set.
    @Deprecated
    private static int getNumberOfStructuralFPColumns(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            return prop.getTableIntProperty(tableName, "fingerprint.numberOfStrucFPCols");
        } catch (NumberFormatException e) {
            throw new SQLException("The number of structural fingerprint columns is not "
                    + "properly set for table \"" + tableName + "\" "
                    + "in property table \"" + conh.getPropertyTable() + "\".", e);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    @Deprecated
    private static int getNumberOfChemicalHashedFPColumns(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        int  numberOfBits = getNumberOfBits(conh, tableName, indexTable);
        // Integer.MIN_VALUE is checked as a marker of absent fingerprint information and turned
        // into an SQLException that points at the table properties.
        if (numberOfBits == Integer.MIN_VALUE) {
                    throw new java.sql.SQLException("No fingerprint information for " + tableName + "\n" +
                            " Run \"jcman -t\" or check the JChemProperties table" +
                            " for structure tables");
        }
        // The generator takes the chemical hashed size as a count of int columns, so the stored
        // bit count is converted before use.
        return BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
    }

    /**
     * Creates a fingerprint generator based to the fingerprint of the given table.
     */
    public static CombinedFingerprintGenerator getCombinedFingerprint(ConnectionHandler conh, String tableName, boolean indexTable)
            throws IOException, SQLException {
        // Arguments are evaluated left to right, so the structural column count, the bit count and
        // the standardizer are all read before the overload runs; reactionFP is false, so reaction
        // strings are not handled here.
        return getCombinedFingerprint(conh, tableName, indexTable,
                getNumberOfStructuralFPColumns(conh, tableName, indexTable),
                getNumberOfChemicalHashedFPColumns(conh, tableName, indexTable),
                TableInfo.getStandardizer(conh, tableName, indexTable), false);
    }


    /**
     * Creates a fingerprint generator base on the fingerprint size of the given table.
     *
     * @param reactionFP if true, creates fingerprints for reaction strings
     */
    public static CombinedFingerprintGenerator getCombinedFingerprint(ConnectionHandler conh, String tableName,
                boolean indexTable, int numStrucFPCols, int numCFPCols, Standardizer standardizer, boolean reactionFP)
                throws IOException, SQLException {
        // Three further property reads; a failure in number of ones or edges stops generator
        // creation with SQLException before the constructor runs.
        String structuralKeys = getStructuralKeys(conh, tableName, indexTable);
        int numberOfOnes = getNumberOfOnes(conh, tableName, indexTable);
        int numberOfEdges = getNumberOfEdges(conh, tableName, indexTable);

        return new CombinedFingerprintGenerator(numStrucFPCols, structuralKeys, standardizer, numCFPCols,
                numberOfEdges, numberOfOnes, reactionFP);
    }

    /**
     * Calculates the fingerprints of a molecule.
     * @param mol The molecule to screen
     * @param cfpgenGenerator Generate the screening information
     * @param tableType The table type
     * @param withRings passed to the fingerprint generator
     * @param withBranchCalculation passed to the fingerprint generator
     * @param markushToDB Holds Markush information about molecules
     * @return the fingerprint
     */
    public static CombinedFingerprint getFingerprints(Molecule mol,
            CombinedFingerprintGenerator cfpgenGenerator,
            int tableType, boolean withRings, boolean withBranchCalculation, CDMarkushToDB markushToDB) {
        // With Markush information, mol is not screened: searchable data is fingerprinted from its
        // supergraph, a missing supergraph gives the generator's black fingerprints, and
        // non-searchable data gets the fingerprint of an empty Molecule.
        if (markushToDB != null) {
            if (markushToDB.isSearchable()) {
                Supergraph sg = markushToDB.getSupergraph();
                if (sg == null) return cfpgenGenerator.getBlackFingerprints();

                return cfpgenGenerator.getCombinedFingerprints(sg, null, false, false, true, false);
            } else {
                int[] f = cfpgenGenerator.getFingerprint(new Molecule());
                // The same array fills both parts of the combined fingerprint.
                return new CombinedFingerprint(f, f, false, false);
            }
        } else {
            // For table types that screen only the must fragment, only that fragment of mol is
            // fingerprinted; withRings and withBranchCalculation take effect only on this path.
            Molecule molToScreen = HashCodeUtil.hasOnlyMustFragmentForScreen(tableType) ? SearchUtil.getMustFragment(mol) : mol;
            return cfpgenGenerator.getCombinedFingerprints(molToScreen, null, false, false, withRings, withBranchCalculation);
        }
    }

    //Gets the description of the structural keys set.
    @Deprecated
    private static String getStructuralKeys(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        return prop.getTableProperty(tableName, "fingerprint.structuralKeys");
    }

    private static int getNumberOfOnes(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            // Same rule as the bit count: any IllegalArgumentException, including a malformed
            // number, becomes SQLException.
            return prop.getTableIntProperty(tableName, "fingerprint.numberOfOnes");
        } catch (IllegalArgumentException e) {
            throw new SQLException("The table \"" + tableName + "\" "
                    + "doesn't exist or number of ones in fingerprint is not "
                    + "properly set in property table \"" + conh.getPropertyTable() + "\".", e);
        }
    }

    private static int getNumberOfEdges(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            // Follows the number-of-ones pattern; the edge count is passed to the generator
            // constructor beside the number of ones.
            return prop.getTableIntProperty(tableName, "fingerprint.numberOfEdges");
        } catch (IllegalArgumentException e) {
            throw new SQLException("The table \"" + tableName + "\" "
                    + "doesn't exist or number of edges in fingerprint is not "
                    + "properly set in property table \"" + conh.getPropertyTable() + "\".", e);
        }
    }
}
