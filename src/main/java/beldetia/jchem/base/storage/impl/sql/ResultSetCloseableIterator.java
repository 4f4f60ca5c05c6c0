package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.storage.acceptor.ColumnAcceptor;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.LookAheadIterator;
import beldetia.util.DatabaseTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Closeable iterator, that takes care of adopting (e.g. UPPER CASE the column names)
 * the querified storage field names and returns an appropriate
 * beldetia.jchem.base.storage.update.StructureRecord instance.
 */
public abstract class ResultSetCloseableIterator extends LookAheadIterator<StructureRecord> {
    private static final Logger LOGGER = Logger.getLogger(ResultSetCloseableIterator.class.getName());


    /**
     * Rows are pulled forward by lookAhead; the owner of this iterator is expected to close the
     * result set, since no close call appears here.
     */
    private final ResultSet rs;

    /**
     * LOB fields are separated. They are queried for at the end of the lookAhead method.
     */
    private final Map<String, Integer> normalFieldColumnIds;
    /**
     * Maps each upper-cased, transformed column label back to the field name the caller asked for,
     * so records are keyed by the caller's original names.
     */
    private final Map<String, String> origColumnNames;
    private final Map<String, Integer> lobFieldColumnIds;

    private final ColumnAcceptor acceptor;

    /**
     * Constructor, that assumes that there is no need for idAcceptor to filter out
     * certain rows.
     */
    public ResultSetCloseableIterator(ResultSet rs, List<String> fieldNameList) throws SQLException {
        this(rs, fieldNameList, null);
    }

    /**
     * Constructor.
     * @param rs the rs to iterate through. Assumed to contain structure ids meeting
     *           the filter criteria
     * @param fieldNameList field names to iterate through,
     * @param acceptor a column acceptor - may be {@code null}. If null, it assumed to be everything accepted
     */
    public ResultSetCloseableIterator(ResultSet rs, List<String> fieldNameList, ColumnAcceptor acceptor) throws
            SQLException {
        this.rs = rs;
        this.acceptor = acceptor;

        List<String> expectedFieldNameList = new ArrayList<String>();

        this.origColumnNames = new HashMap<String, String>();
        for (String fieldName : fieldNameList) {
            String transformedName;

            // A dot marks either a numeric-prefixed molecule property or an index molecule
            // property; plain names are only upper-cased.
            int dotIndex = fieldName.indexOf("."); //check if it is (maybe)
            // a structure identifier of a molecule that is in a chem table or molecule property name

            if (dotIndex == -1) { //no dot found
                transformedName = fieldName.toUpperCase();
            } else {
                String start = fieldName.substring(0, dotIndex);
                boolean startsWithInteger;
                try {
                    Integer.parseInt(start);
                    startsWithInteger = true;
                } catch (NumberFormatException nfe) {
                    startsWithInteger = false;
                }
                if (startsWithInteger) { //molecule (that is in an other chem table of yes or no) molecule property
                    // For example "12.logP" becomes "A12_LOGP", matching the column alias the
                    // query is expected to use.
                    transformedName = "a".toUpperCase() + start + "_" + fieldName.substring(dotIndex + 1).toUpperCase();
                } else { //Index molecule property. Format is like: <index molecule property>.<molecule index>.Idx_<name of the molecule property in the molecule>

                    int lastDotIndex = fieldName.lastIndexOf(".");
                    // Only the part after the last dot is kept, with quotes removed;
                    // "prop.idx.\"Mass\"" becomes "IDX_MASS".
                    transformedName = "idx".toUpperCase() + "_" +
                            fieldName.substring(lastDotIndex + 1).replace("\"", "").toUpperCase(); // remove quotation marks
                }
            }

            // Two field names that transform to the same label collide here; the later one wins
            // and the earlier is no longer reported.
            this.origColumnNames.put(transformedName, fieldName);
            expectedFieldNameList.add(transformedName);
        }

        this.normalFieldColumnIds = new HashMap<String, Integer>();
        this.lobFieldColumnIds = new HashMap<String, Integer>();

        // Column labels are upper-cased so they compare equal to the transformed names regardless
        // of how the driver reports case.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            String columnName = rs.getMetaData().getColumnLabel(i).toUpperCase();
            int columnType = rs.getMetaData().getColumnType(i);

            //someone might want to iterate over of the n fields in this DB update structure
            if (expectedFieldNameList.contains(columnName)) {
                // LOB-like columns are read as bytes after the ordinary columns, since some
                // drivers require them to be read last in a row.
                if (columnType == Types.CLOB || columnType == Types.BLOB || columnType == Types.LONGVARBINARY) {
                    lobFieldColumnIds.put(columnName, i);
                } else {
                    normalFieldColumnIds.put(columnName, i);
                }
            }
        }
    }

    @Override
    protected StructureRecord lookAhead() throws Exception {
        long timerStart = System.nanoTime();
        boolean hasMoreValidRows = rs.next();
        final long rsNextTime = System.nanoTime() - timerStart;

        // Row filtering is skipped when no acceptor is given or it accepts everything, so every
        // result set row becomes a record.
        if (acceptor != null && !acceptor.getIdAcceptor().isEverythingAccepted()) {
            // Only read after a successful next(); the -1 never reaches the id acceptor.
            long testedValue = -1;

            if (hasMoreValidRows) {
                testedValue = rs.getLong(acceptor.getColumnName());
            }

            // Rejected rows are skipped inside a single lookAhead call, so one call may advance
            // the result set many times.
            while (hasMoreValidRows && !acceptor.getIdAcceptor().isAccepted(testedValue)) {
                hasMoreValidRows = rs.next();
                if (hasMoreValidRows) {
                    testedValue = rs.getInt(acceptor.getColumnName());
                }
            }
        }

        if (hasMoreValidRows) {
            StructureRecord structureRecord = new StructureRecordImpl();

            for (String columnName : normalFieldColumnIds.keySet()) {
                int columnIndex = normalFieldColumnIds.get(columnName);
                String origColumnName = origColumnNames.get(columnName);

                structureRecord.setValue(origColumnName, rs.getObject(columnIndex), false);
            }

            for (String columnName : lobFieldColumnIds.keySet()) {
                int columnIndex = lobFieldColumnIds.get(columnName);
                String origColumnName = origColumnNames.get(columnName);

                structureRecord.setValue(origColumnName, DatabaseTools.readBytes(rs, columnIndex), false);
            }

            if (LOGGER.isLoggable(Level.FINEST)) {
                long time = System.nanoTime() - timerStart;
                // Only builds slower than one millisecond are logged, to keep FINEST output to the
                // outliers.
                if (time > 1000000) {
                    LOGGER.finest("rsNext(): " + rsNextTime / 1000000 + " millisec, structBuild: "
                            + (time - rsNextTime) / 1000 + " microsec");
                }
            }

            return structureRecord;
        } else {
            // Marks the iterator as finished; no record is returned once the result set has no
            // more accepted rows.
            return setExhausted();
        }
    }
}
