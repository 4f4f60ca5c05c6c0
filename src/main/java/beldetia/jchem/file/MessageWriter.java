/*
 * Declares callbacks that report a thrown error, a plain message or an SQL exception.
 */
package beldetia.jchem.file;

import java.sql.SQLException;

/**
 * Warning, info message writer.
 * 
 */
public interface MessageWriter {

    void showErrorMessage(Throwable throwable);

    void showMessage(String message);

    void showSQLMessage(SQLException sqlException);
}
