/*
 * Models a stored PL/SQL program unit whose source text is read from all_source at construction.
 * Creating and upgrading both emit "create or replace" followed by that text. An upgrade does so
 * only when the text differs from the newer version's.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

class PlSqlProgram extends SchemaObject {
	
	private static final Logger logger = Logger.getLogger(PlSqlProgram.class.getName());

	/**
	 * Null when the dictionary has no source lines for this object.
	 */
	protected String source;
	
	public PlSqlProgram(Schema schema, String type, String name) throws SQLException {
		super(schema, type, name);
		source = getSource();
	}
	
	@Override
	public void prepareCreatePlan(Schema targetSchema) throws SQLException {
		if (source == null) {
			throw new RuntimeException("No source for " + id + " (" + getClass().getName() + ")");
		}
		createUpgradeStep(targetSchema, "create or replace " + source);
		targetSchema.add(this);
	}

	@Override
	public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
		PlSqlProgram newProgram = (PlSqlProgram)newVersion;
		
		// Takes over the new text so that later comparisons and statements use it.
		if (!source.equals(newProgram.source)) {
			source = newProgram.source;
			createUpgradeStep("create or replace " + source);
		}
	}

	/**
	 * Concatenates the unit's source lines in line order. No lines gives null rather than an empty
	 * string, and prepareCreatePlan rejects that.
	 */
	protected String getSource() throws SQLException {
		StringBuffer buffer = new StringBuffer();
		String sql =
			"select text from all_source where " + 
				"owner = upper(?) " +
				"and name = upper(?) " +
				"and type = upper(?) " +
				"order by line";
		PreparedStatement pstmt = schema.conn.prepareStatement(sql);
		
		try {
			int paramIdx = 1;
			
			pstmt.setString(paramIdx++, schema.getUsername());
			pstmt.setString(paramIdx++, id.getName());
			pstmt.setString(paramIdx++, id.getType());
			
			ResultSet rs = pstmt.executeQuery();
			
			try {
				while (rs.next()) {
					buffer.append(rs.getString(1));
				}
			} finally {
				rs.close();
			}
		} finally {
			pstmt.close();
		}

		if (buffer.length() == 0) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(
						schema.getUsername() + " could not find definition for " + id.getType() + ": " +
						schema.getUsername() + "." + id.getName() + ". Skipping..."
				);
			}
			return null;
		}

		return buffer.toString();
	}


}
