/*
 * Models a user-defined operator and its bindings, read from the data dictionary at construction.
 * The constructor also publishes the binding list in the schema's allOperatorBindings map, keyed
 * by operator name, where IndexType resolves its operator signatures. The plan methods turn the
 * bindings into create, alter or drop statements. Upgrading diffs the bindings against a newer
 * version, adds the new ones and drops the missing ones, keeping at least one binding on the
 * operator throughout.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class PlSqlOperator extends SchemaObject {
	
	private static final Logger logger = Logger.getLogger(PlSqlOperator.class.getName());
	
	/**
	 * Holds the same Schema that was passed to the superclass constructor.
	 */
	private final Schema schema;
	private ArrayList<PlSqlOperatorBinding> bindings;
	
	public PlSqlOperator(Schema schema, String name) throws SQLException {
		super(schema, "OPERATOR", name);
		this.schema = schema;
		
		bindings = collectOpBindings();
	}
	
	/**
	 * Rows come ordered by binding number and then argument position, and a new binding object
	 * starts whenever the number changes. E.g. rows (1,NUMBER), (1,VARCHAR2), (2,CLOB) give
	 * binding 1 with NUMBER,VARCHAR2 and binding 2 with CLOB. Each new binding object runs its own
	 * query for its return type and function.
	 */
	private ArrayList<PlSqlOperatorBinding> collectOpBindings() throws SQLException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Collecting bindings for " + id.getName());
		}
		ArrayList<PlSqlOperatorBinding> result = new ArrayList<PlSqlOperatorBinding>();
		String sql =
			"select binding#, argument_type " +
			"from all_oparguments where owner = upper(?) and operator_name = upper(?) " +
			"order by binding#, position";
		PreparedStatement pstmt = schema.conn.prepareStatement(sql);
		
		try {
			int paramIdx = 1;
			
			pstmt.setString(paramIdx++, schema.getUsername());
			pstmt.setString(paramIdx++, id.getName());
			
			ResultSet rs = pstmt.executeQuery();
			PlSqlOperatorBinding currentBinding = null;
			
			try {
				while (rs.next()) {
					int bindingNo = rs.getInt("binding#");
					String argType = rs.getString("argument_type");
					
					if (currentBinding == null || currentBinding.bindingNo != bindingNo) {
						if (currentBinding != null) {
							result.add(currentBinding);
						}
						currentBinding = new PlSqlOperatorBinding(schema, bindingNo, id.getName());
					}
					currentBinding.argumentTypes.add(argType);
				}
			} finally {
				rs.close();
			}
			// The last group is only flushed here, after the loop; with no rows the result stays
			// empty.
			if (currentBinding != null) {
				result.add(currentBinding);
			}
		} finally {
			pstmt.close();
		}
		schema.allOperatorBindings.put(id.getName(), result);
		return result;
	}

	@Override
	public void prepareCreatePlan(Schema targetSchema) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("create or replace operator ");
		buffer.append(targetSchema.getUsername()).append(".").append(id.getName());
		buffer.append(" binding\n");
		// Everything past headerLength is binding text, so a comma goes before every binding but
		// the first.
		int headerLength = buffer.length();
		
		for (Iterator<PlSqlOperatorBinding> iterator = bindings.iterator(); iterator.hasNext();) {
			if (buffer.length() > headerLength) {
				buffer.append(",");
			}
			PlSqlOperatorBinding binding = iterator.next();
			buffer.append(binding);
		}
		createUpgradeStep(targetSchema, buffer.toString());
		targetSchema.add(this);
	}

	@Override
	public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
		PlSqlOperator newOpVersion = (PlSqlOperator)newVersion;
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Upgrading operator " + id.getName() + ". Number of current bindings: " + bindings.size() + ", number of new bindings: " + newOpVersion.bindings.size());
		}
		// currentBindingSize counts the bindings still on the operator, and dropping one while it
		// is 1 would leave none. E.g. current {(NUMBER)} and new {(CLOB)}: a dummy (VARCHAR2)
		// binding is added, (NUMBER) is dropped, (CLOB) is added, then the dummy is dropped.
		boolean dummyBindingAdded = false;
		int currentBindingSize = bindings.size();

		for (Iterator<PlSqlOperatorBinding> currentIterator = bindings.iterator(); currentIterator.hasNext();) {
			PlSqlOperatorBinding currentBinding = currentIterator.next();
			
			// Removing each match from the new version's list leaves only the bindings to add for
			// the second loop.
			if (!newOpVersion.bindings.remove(currentBinding)) {
				if (currentBindingSize == 1) {
					// add dummy binding, because there must be at least one
					addDummyBinding();
					dummyBindingAdded = true;
				}
				dropBinding(currentBinding);
				currentBindingSize--;
			}
		}

		for (Iterator<PlSqlOperatorBinding> iterator = newOpVersion.bindings.iterator(); iterator.hasNext();) {
			PlSqlOperatorBinding newBinding = iterator.next();
			String stmt = "alter operator " + schema.getUsername() + "." + id.getName() + " " + newBinding.toAddString();
			createUpgradeStep(schema, stmt);
			// The dummy is dropped right after the first new binding is added, so the operator is
			// not left without a binding.
			if (dummyBindingAdded) {
				dropDummyBinding();
				dummyBindingAdded = false;
			}
		}
	}

	/**
	 * Uses createUpgradeEarlyDropStep, the same path as dropBinding, and is called before
	 * dropBinding in the loop above.
	 */
	private void addDummyBinding() {
		String sql =
			"alter operator " + this.getQName() + " add binding (VARCHAR2) RETURN VARCHAR2 " +
			"WITH INDEX CONTEXT, SCAN CONTEXT jc_idxtype_im USING  Formula_Func";
		createUpgradeEarlyDropStep(schema, sql);
	}
	
	/**
	 * Drops by argument list alone; the dummy is the binding with a single VARCHAR2 argument.
	 */
	private void dropDummyBinding() {
		String sql = "alter operator " + this.getQName() + " drop binding (VARCHAR2)";
		createUpgradeStep(sql);
	}
	
	private void dropBinding(PlSqlOperatorBinding currentBinding) throws SQLException {
		String stmt = "alter operator " + this.getQName() + " " + currentBinding.toDropString();
		createUpgradeEarlyDropStep(schema, stmt);
	}
	
	private String getQName() {
		return schema.getUsername() + "." + id.getName();
	}
	
	@Override
	public void prepareDropPlan() throws SQLException {
		createUpgradeStep(schema, "drop operator " + schema.getUsername() + "." + id.getName() + " force");
	}

	/**
	 * Operators are equal when their names match; their bindings are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PlSqlOperator)) {
			return false;
		}
		PlSqlOperator other = (PlSqlOperator)obj;
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Comparing " + this + " with " + other);
		}
		return other.id.getName().equals(this.id.getName());
	}

	@Override
	public String toString() {
		return "PlSqlOperator[" + id.getName() + ", " + bindings;
	}

	
	
}
