package beldetia.jchem.cartridge.servlets.indexing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * List of all column definitions for a cartridge-created JC table.
 */
public class CtColDefList {

    /**
     * These names are checked as given for names with explicit column names, but upper-cased in
     * colnameExists, so the set is expected to hold upper-case names.
     */
    private Set<String> existingCtCols;

    private Set<String> newlyDefinedColNames = new HashSet<String>();

    private List<CtColDef> l = new ArrayList<CtColDef>();

    public CtColDefList() {
        this.existingCtCols = new HashSet<String>();

    }

    public CtColDefList(Set<String> existingCtCols) {
        this.existingCtCols = existingCtCols;
    }

    /**
     * Adds CT column definitions to the end of the list. 
     * 
     * @param defListStrings
     *            an array containing the string serialized form of all CT column definitions
     * @param hasColName
     *            if <code>TRUE</code> the input strings are of format what
     *            <code>{@link CtColDef#toString()}</code> generates, that is: "colName;colType;expression". If
     *            <code>FALSE</code> then the only colType;expression parts are expected to be present in each
     *            element and an internal col name generation mechanism is applied.
     */
    public void addDefListStrings(String[] defListStrings, boolean hasColName) {
        // Null or empty input adds nothing.
        if (defListStrings == null || defListStrings.length == 0) {
            return;
        }
        String colName = null;
        String colType = null;
        String expression = null;
        for (int j = 0; j < defListStrings.length; j++) {
            String ctDefString = defListStrings[j];
            if (hasColName) {
                StringTokenizer tzer = new StringTokenizer(ctDefString, ";");
                // Each element needs three ';' tokens; fewer throw NoSuchElementException. Tokens
                // after the third are dropped, so an expression that contains ';' is cut short.
                colName = tzer.nextToken();
                colType = tzer.nextToken();
                expression = tzer.nextToken();
                if (existingCtCols.contains(colName)) {
                    throw new IllegalArgumentException("CT Column name already exists: " + colName);
                }
                // Explicit names are checked against earlier explicit names only; generated names
                // are never added to newlyDefinedColNames.
                if (newlyDefinedColNames.contains(colName)) {
                    throw new IllegalArgumentException("Duplicate CT column name specification: " + colName);
                }
                // register CT col name
                newlyDefinedColNames.add(colName);
                l.add(new CtColDef(colName, colType, expression));
            } else {
                // Without a ';', end is -1 and substring throws StringIndexOutOfBoundsException.
                // Only the first ';' splits, so the expression may contain more.
                final int end = ctDefString.indexOf(';');
                colType = ctDefString.substring(0, end);
                expression = ctDefString.substring(end + 1);
                colName = generateNextColName();
                l.add(new CtColDef(colName, colType, expression));
            }
        }
    }

    /**
     * Generates a {@link String} of the format "chemtermX" where X is the smallest natural number
     * that is not in use by any of the column names.
     */
    private String generateNextColName() {
        // Stops after chemterm10001 is tried. For example, with chemterm1 and chemterm2 taken, the
        // result is chemterm3.
        final int sanityLimit = 10000;
        int i = 1;
        String colname = "chemterm" + i;
        while (colnameExists(colname)) {
            colname = "chemterm" + (++i);
            if (i > sanityLimit) {
                throw new RuntimeException("Could not generate column name after " + sanityLimit + " iterations already having: " + toString());
            }
        }
        return colname;
    }

    private boolean colnameExists(String colname) {
        // The existing names are matched in upper case, and the new list case-insensitively.
        if (existingCtCols.contains(colname.toUpperCase())) {
            return true;
        }
        Iterator<CtColDef> iter = l.iterator();
        while (iter.hasNext()) {
            final CtColDef ctColDef = iter.next();
            if (ctColDef.colName.equalsIgnoreCase(colname)) { // TODO: what does ignoreCase mean in Oracle?
                return true;
            }
        }
        return false;
    }

    /**
     * @return a string that can be used as CT col definition list for column creation by the JCC
     */
    public String toString() {
        // define cts
        StringBuffer b = new StringBuffer();
        CtColDef ctColDef;
        for (Iterator<CtColDef> iterator = l.iterator(); iterator.hasNext();) {
            ctColDef = iterator.next();
            if (b.length() > 0) {
                // Definitions are joined with "!!!" because each one already uses ';' between its
                // own fields.
                b.append("!!!");
            }
            b.append(ctColDef.toString());
        }
        return b.toString();
    }

    public static class CtColDef {

        private String colName;

        private String colType;

        private String expression;

        public CtColDef(String colName, String colType, String expression) {
            this.colName = colName;
            this.colType = colType;
            this.expression = expression;
        }

        public String toString() {
            return colName + ";" + colType + ";" + expression;
        }

        public String getColName() {
            return colName;
        }

        public String getColType() {
            return colType;
        }

        public String getExpression() {
            return expression;
        }
    }

    public CtColDef[] toArray() {
        CtColDef[] a = new CtColDef[l.size()];
        l.toArray(a);
        return a;
    }

    /**
     * @return all defined columns with the colname as key and the ctexpression as value.
     */
    public Map<String, String> toMap() {
        // A later definition with the same column name overwrites an earlier one.
        Map<String, String> ctMap = new HashMap<String, String>();
        for (CtColDef ctColDef : l) {
            ctMap.put(ctColDef.colName, ctColDef.expression);
        }
        return ctMap;
    }
}
