/*
 * Models a database index type for the schema installer. The constructor reads which operator
 * bindings the index type supports from the data dictionary. It resolves each one, by operator
 * name and binding number, against the bindings that PlSqlOperator objects have already registered
 * in the schema, so those operators must be loaded first. create() emits a full create statement
 * from those bindings. prepareUpgradePlan diffs them against a newer version and emits alter
 * statements, holding the drop statement back so that getDropBindingsSteps can hand it out
 * separately.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class IndexType extends SchemaObject {
	
	private static final Logger logger = Logger.getLogger(IndexType.class.getName());
	
	private String implementationName;
	/**
	 * Bindings resolved in the constructor, in query order; create() and the upgrade diff both
	 * read this list.
	 */
	private ArrayList<PlSqlOperatorBinding> operatorBindings = new ArrayList<PlSqlOperatorBinding>();
	/**
	 * Either null or "RANGE"; create() rejects any other value.
	 */
	private String partitioning;
	/**
	 * Set by dropAndAddBindings when something has to be dropped, and cleared once
	 * getDropBindingsSteps returns it.
	 */
	private UpgradeStep dropBindingsStep;
	
	public IndexType(Schema schema, String name, String implementationName, String partitioning) throws SQLException {
		super(schema, "INDEXTYPE", name);
		
		this.implementationName = implementationName;
		this.partitioning = partitioning;
		
		// Owner and operator schema are both bound to the current schema user, so only operators
		// owned by the same schema are found.
		String sql =
			"select operator_name, binding# from all_indextype_operators " +
			"where owner = upper(?) " +
			"and indextype_name = upper(?) " +
			"and operator_schema = upper(?)";
		
		PreparedStatement pstmt = schema.conn.prepareStatement(sql);
		
		try {
			int paramIdx = 1;
			pstmt.setString(paramIdx++, schema.getUsername());
			pstmt.setString(paramIdx++, name);
			pstmt.setString(paramIdx++, schema.getUsername());
			
			ResultSet rs = pstmt.executeQuery();
			
			try {
				while (rs.next()) {
					String operatorName = rs.getString("operator_name");
					int bindingNo = rs.getInt("binding#");
					
					putSignature(operatorName, bindingNo);
				}
			} finally {
				rs.close();
			}
		} finally {
			pstmt.close();
		}
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Operator " + schema.getUsername() + "." + name + " has " + operatorBindings.size() + " operator binding(s) assigned to it");
		}
		
	}
	
	/**
	 * Looks up the binding list that PlSqlOperator registered under this operator name and keeps
	 * the entry with the matching binding number. An operator with no registered list raises an
	 * exception, while a list without that number adds nothing.
	 */
	private void putSignature(String operatorName, int bindingNo) {
		List<PlSqlOperatorBinding> bindings = schema.allOperatorBindings.get(operatorName);
		if (bindings == null) {
			throw new RuntimeException("Bindings for " + operatorName + " not found amongst " + operatorBindings.size() + " bindings.");
		}
		for (Iterator<PlSqlOperatorBinding> iterator = bindings.iterator(); iterator.hasNext();) {
			PlSqlOperatorBinding binding = iterator.next();
			
			if (bindingNo == binding.bindingNo) {
				operatorBindings.add(binding);
				return;
			}
		}
	}
	
	public void create() throws SQLException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create or replace indextype ");
		sqlBuilder.append(schema.getUsername()).append(".").append(id.getName());
		sqlBuilder.append(" for ");
		
		// The flag puts a comma before every entry but the first; e.g. two bindings give "for
		// \nOP1(NUMBER),\nOP2(VARCHAR2,NUMBER)".
		boolean startSigList = true;
		for (Iterator<PlSqlOperatorBinding> iter = operatorBindings.iterator(); iter.hasNext();) {
			PlSqlOperatorBinding signature = iter.next();
			
			if (startSigList) {
				startSigList = false;
			} else {
				sqlBuilder.append(",");
			}
			sqlBuilder.append("\n").append(signature.operatorName);
			// Appends only the binding's argument list inside the parentheses.
			sqlBuilder.append("(").append(signature.argListString()).append(")");
		}
		sqlBuilder.append("using ");
		sqlBuilder.append(implementationName).append("\n");
		// Null means no partitioning clause; "RANGE" adds a local range partition clause.
		if (partitioning != null) {
			if (!partitioning.equals("RANGE")) {
				throw new IllegalArgumentException("Unexpected partitioning scheme: " + partitioning);
			}
			sqlBuilder.append("with local range partition");
		}
		// The statement becomes an upgrade step, and the index type is registered with its schema.
		createUpgradeStep(schema, sqlBuilder.toString());
		schema.add(this);
	}
	
	@Override
	public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
		ArrayList<PlSqlOperatorBinding> dropList = new ArrayList<PlSqlOperatorBinding>();
		ArrayList<PlSqlOperatorBinding> addList = new ArrayList<PlSqlOperatorBinding>();
		
		// Matching relies on PlSqlOperatorBinding.equals, which compares operator name, argument
		// types, return type, context clause and function, so changing any of these turns a
		// binding into one drop plus one add.
		IndexType newIdxTypVersion = (IndexType)newVersion;
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Upgrading index type " + this.id.getName() + ". Number of current operator signatures: " + operatorBindings.size() + ", number of new operator signatures: " + newIdxTypVersion.operatorBindings.size());
		}
		
		// Bindings present in both versions are kept (and removed from the new list); the rest are dropped
		for (Iterator<PlSqlOperatorBinding> iterator = operatorBindings.iterator(); iterator.hasNext();) {
			PlSqlOperatorBinding currentBinding = iterator.next();
			
			if (!newIdxTypVersion.operatorBindings.remove(currentBinding)) {
				dropList.add(currentBinding);
			} else if (logger.isLoggable(Level.FINEST)) {
				logger.finest(currentBinding + " needs not to be dropped.");
			}
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Index type " + id.getName() + ". Number of current operator signatures: " + operatorBindings.size() + ", number of new operator signatures: " + newIdxTypVersion.operatorBindings.size());
		}
		// Whatever the loop above left in the new list is new; e.g. current {A(NUMBER),
		// B(VARCHAR2)} and new {A(NUMBER), C(CLOB)} give drop {B} and add {C}.
		for (Iterator<PlSqlOperatorBinding> newIterator = newIdxTypVersion.operatorBindings.iterator(); newIterator.hasNext();) {
			PlSqlOperatorBinding newBinding = newIterator.next();
			addList.add(newBinding);
		}
		dropAndAddBindings(dropList, addList);
	}
	
	private void dropAndAddBindings(ArrayList<PlSqlOperatorBinding> dropList, ArrayList<PlSqlOperatorBinding> addList) throws SQLException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("dropList size=" + dropList.size() + ", addList size=" + addList.size());
		}
		// With nothing to change, no step is created and dropBindingsStep keeps whatever value it
		// already had.
		if (dropList.size() == 0 && addList.size() == 0) {
			return;
		}
		
		String dropString = dropOrAddList(dropList, "drop");
		String addString = dropOrAddList(addList, "add");
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("dropString=" + dropString + ", addString=" + addString);
		}
		StringBuilder sqlBuilder = new StringBuilder();
		// Drop bindings already in database due to changes in signature
		sqlBuilder.append("alter indextype ").append(id.getName()).append("\n");
		
		// The drop statement is not passed to createUpgradeStep; it is kept in dropBindingsStep so
		// that getDropBindingsSteps can return it.
		if (dropString.length() > 0) {
			sqlBuilder.append(dropString);
			dropBindingsStep = new UpgradeStep(schema, id, sqlBuilder.toString());
		}
		
		// Add bindings with new signatures
		sqlBuilder = new StringBuilder();
		sqlBuilder.append("alter indextype ");
		sqlBuilder.append(schema.getUsername()).append(".").append(id.getName()).append("\n");
		
		// The add statement, by contrast, goes through createUpgradeStep, like the statement from
		// create().
		if (addString.length() > 0) {
			sqlBuilder.append(addString);
			createUpgradeStep(schema, sqlBuilder.toString());
		}
	}
	
	/**
	 * Builds the clause list separated by a comma and newline, e.g. "drop USER.OP1(NUMBER),\ndrop
	 * USER.OP2(CLOB)". An empty list gives an empty string, which dropAndAddBindings tests to skip
	 * the statement.
	 */
	private String dropOrAddList(ArrayList<PlSqlOperatorBinding> dropOrAddList, String dropOrAddCmd) {
		StringBuilder sqlBuilder = new StringBuilder();
		
		for (Iterator<PlSqlOperatorBinding> iter = dropOrAddList.iterator(); iter.hasNext();) {
			PlSqlOperatorBinding binding = iter.next();

			if (sqlBuilder.length() > 0) {
				sqlBuilder.append(",\n");
			}
			sqlBuilder.append(dropOrAddCmd).append(" ");
			sqlBuilder.append(schema.getUsername()).append(".").append(binding.operatorName);
			sqlBuilder.append("(").append(binding.argListString()).append(")");
		}
		return sqlBuilder.toString();
	}
	
	/**
	 * Returns the pending drop step at most once: the field is cleared, so a second call returns
	 * an empty list until another upgrade plan sets it again.
	 */
	public List<UpgradeStep> getDropBindingsSteps() throws Exception {
		List<UpgradeStep> steps = new ArrayList<UpgradeStep>();
		if (dropBindingsStep != null) {
			steps.add(dropBindingsStep);
			dropBindingsStep = null;
		}
		return steps;
	}

	/**
	 * Index types are only built through create(); this upgrade entry point refuses to create one.
	 */
	@Override
	public void prepareCreatePlan(Schema targetSchema) throws SQLException {
		throw new UnsupportedOperationException(
				"Index type could not be upgraded. Creation during upgrade process is not " +
				"supported. Schema: " + schema + ", implementation name: " + implementationName);
	}
	
}
