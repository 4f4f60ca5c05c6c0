package beldetia.jchem.base.search.structurerecord;

import beldetia.jchem.base.storage.AdditionalColumn;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.jep.ChemJEP;
import beldetia.nfunk.jep.ParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StructureRecordMakerUtil {

    /**
     * @return <code>true</code> if the table is neither enumerable nor a Markush table
     */
    static boolean isWeightAndFormulaNeeded(boolean isEnumerable, boolean isMarkushTable) {
        // For example, enumerable=false and markush=false gives true; any true flag gives false.
        return !isMarkushTable && !isEnumerable;
    }

    /**
     * Checks whether additional column names are equal to Chemical Terms column names, and throws
     * an {@code IllegalArgumentException} if any of them is.
     */
    static void checkIfChemTermsAreUnique(List<AdditionalColumn> additionalColumns, String[] chemTermColumnNames) {
        // Comparison ignores case, so "LogP" and "logp" collide. This check runs over every pair
        // of names, so the cost is the product of the two list sizes.
        for (String columnName : chemTermColumnNames) {
            for (AdditionalColumn additionalColumn : additionalColumns) {
                if (additionalColumn.getCollectionFieldType().getName().equalsIgnoreCase(columnName)) {
                    // Fails on the first clash found, so only one offending name is reported.
                    throw new IllegalArgumentException(
                            "additionalColumns cannot contain columns which will be assigned pre-computed values based on Chemical Terms expressions. "
                                    + "(Offending column name: " + columnName + ".)");
                }
            }
        }
    }

    /**
     * Compiles ChemJEP expressions for each column which has a pre-calculated value based on JEP.
     * @return the expressions by column name, or <code>null</code> if there are no Chemical Terms columns
     */
    static Map<String, String> initChemTermColumns(UpdateHandlerMetaData updateHandlerMetaData,
                                                   List<AdditionalColumn> additionalColumns) {
        String[] chemTermColumnNames = updateHandlerMetaData.getChemTermColumns();
        // Both a null and an empty array mean no Chemical Terms columns, and callers get null
        // rather than an empty map.
        if (chemTermColumnNames == null || chemTermColumnNames.length == 0) {
            return null;
        }
        // Clashing names are rejected before any expression is compiled.
        checkIfChemTermsAreUnique(additionalColumns, chemTermColumnNames);
        Map<String, String> chemTermColumnsConfig = new HashMap<String, String>();
        try {
            for (int i = 0; i < chemTermColumnNames.length; i++) {
                String columnName = chemTermColumnNames[i];
                String expression = updateHandlerMetaData.getChemTermForColumn(columnName);
                // Compiling here makes an invalid expression fail during initialization instead of
                // on the first record.
                ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
                // just to check if expression is a valid ChemJEP expression
                ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                chemTermColumnsConfig.put(columnName, expression);
            }
        } catch (ParseException parseException) {
            // Every failure, parse error or otherwise, is turned into an unchecked
            // IllegalArgumentException. Only the message is kept, not the cause.
            throw new IllegalArgumentException(
                    "An exception occurred while initializing Chemical Term expressions: " + parseException.getMessage());
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "An exception occurred while initializing Chemical Term expressions: " + e.getMessage());
        }

        return chemTermColumnsConfig;
    }
}
