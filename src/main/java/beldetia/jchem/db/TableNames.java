package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A program element to retrieve structure table names.
 * 
 */
public class TableNames {

    /* iterates over structure table names only */
    static class TableNameIterator implements Iterator<String> {

        private final Iterator<String> tableNames;
        private final ProgressWriter pw;

        TableNameIterator(ConnectionHandler conh) throws SQLException {
            this(conh, null);
        }
        
        /**
         * All names are fetched once, here. Tables created or dropped later are not seen by this
         * iterator. The progress maximum is the number of names.
         */
        TableNameIterator(ConnectionHandler conh, ProgressWriter pw) throws SQLException {
            this.pw = pw;
            List<String> names = new DatabaseProperties(conh, false).getStructureTableNames();
            if (pw != null) {
                pw.reset();
                pw.setMaximum(names.size());
            }
            tableNames = names.iterator();

        }

        @Override
        public String next() throws NoSuchElementException {
            // Cancellation makes next throw NoSuchElementException, matching hasNext returning
            // false, so the calling loop stops. Progress is advanced before the name is taken.
            if (pw != null) {
                if (pw.isCanceled()) {
                    throw new NoSuchElementException();
                }
                pw.incProgress();
            }
            return tableNames.next();
        }

        @Override
        public boolean hasNext() {
            // A cancelled progress writer ends iteration even when names remain.
            return tableNames.hasNext() &&
                   (pw == null || !pw.isCanceled());
        }

        @Override
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();

        }
    }


    /**
     * Gives back all structure table names in the connected database.
     * 
     * @param  conh the connection handler
     * @return an iterator to traverse over the structure table names, cannot be null
     */
    public static Iterator<String> iterator(ConnectionHandler conh) throws SQLException {
      return iterator(conh, null);
    }

    public static Iterator<String> iterator(ConnectionHandler conh, ProgressWriter pw) throws SQLException {
        return new TableNameIterator(conh, pw);
    }

}
