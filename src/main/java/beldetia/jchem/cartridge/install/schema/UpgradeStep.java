/*
 * Holds one SQL statement for one schema object and runs it against a target schema until it
 * succeeds once. perform executes the SQL, then passes the object's name to
 * PlSqlLoader.checkErrors, and only after both marks the step done. toString shows the statement's
 * first lines for plans and logs.
 */
package beldetia.jchem.cartridge.install.schema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/*********************************************************************
<code>UpgradeStep</code> is the smallest atom of the upgrade process, which
encapsulates the steps to perform in order the DB can be upgraded.
**********************************************************************/
class UpgradeStep {
	private static final Logger logger = Logger.getLogger(UpgradeStep.class.getName());

	private final SchemaObjectId dbObjectId;
	private Schema targetSchema;
	private String sql;
	private boolean done;

	public UpgradeStep(Schema targetSchema, SchemaObjectId dbObjectId, String sql) {
		this.dbObjectId = dbObjectId;
		this.targetSchema = targetSchema;
		this.sql = sql;
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Upgrade step created for " + dbObjectId + ": " + sql);
			// Only when FINE is on and the object is this one function is a stack trace of the
			// creating call logged at FINEST.
			if (dbObjectId.getType().equals("FUNCTION") && dbObjectId.getName().equals("EXEC_FUNCB"))
				logger.log(Level.FINEST, "...", new Exception());
		}

	}

	public void perform(int stepId) throws SQLException {
		// A step performed a second time returns at once without running its SQL again.
		if (done) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("upgrade step#" + " " + stepId + ", " + this + " already done");
			return;
		}
		try {
			targetSchema.executeSql(sql);
		} catch (SQLException sqlException) {
			if (logger.isLoggable(Level.SEVERE))
				logger.severe("upgrade step#" + " " + stepId + ", failed with \"" + sqlException.getMessage() + "\": " + sql);
			throw sqlException;
		}

		PlSqlLoader.checkErrors(targetSchema.conn, targetSchema.getUsername(), dbObjectId.getName(), null);

		// Set only after both the SQL and the error check succeed, so a step that threw is run
		// again by the next perform.
		done = true;
	}

	/**
	 * Joins at most i lines with the platform line separator: for "a\nb\nc\nd" and i = 3 it gives
	 * a, b and c on three lines, and an empty string gives an empty result.
	 */
	private String getFirstLines(String s, int i) {
		String ls = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new StringReader(s));
		try {
			String line = br.readLine();
			int ix = 0;
			while (ix < i && line != null) {
				if (sb.length() > 0)
					sb.append(ls);
				sb.append(line);

				line = br.readLine();
				ix++;
			}
			return sb.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public String toString() {
		// The marker is appended even when the SQL has three lines or fewer.
		return getFirstLines(sql, 3) + "[...]";
	}
}
