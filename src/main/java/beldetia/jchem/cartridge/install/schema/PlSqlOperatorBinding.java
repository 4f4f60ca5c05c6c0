/*
 * Describes one binding of an operator: its argument types, return type, implementing function and
 * optional index context clause. The constructor loads everything except the argument types from
 * the data dictionary, and PlSqlOperator appends those afterwards in position order. The text
 * forms build create, add and drop clauses. Equality and hashing use the full text, so the upgrade
 * diffs treat two bindings as the same only when all of these parts match.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class PlSqlOperatorBinding {
	
	private static final Logger logger = Logger.getLogger(PlSqlOperatorBinding.class.getName());

	private Schema schema;
	public String operatorName;
	/**
	 * Filled by PlSqlOperator after construction; until then argListString returns an empty
	 * string.
	 */
	public ArrayList<String> argumentTypes = new ArrayList<String>();
	public int bindingNo;
	public String functionName;
	public String returnType;
	public String contextClause;
	
	public PlSqlOperatorBinding(Schema schema, int bindingNo, String operatorName) throws SQLException {
		this.schema = schema;
		this.operatorName = operatorName;
		this.bindingNo = bindingNo;
		init(operatorName);
	}
	
	/**
	 * Expects exactly one dictionary row for owner, operator and binding number, and raises an
	 * exception for none or more than one. A return type owned by another schema is rejected.
	 */
	public void init(String operatorName) throws SQLException {
		String sql =
			"select function_name, return_schema, return_type, implementation_type, property" +
			" from all_opbindings where owner = upper(?) and operator_name = upper(?) and binding# = ?";
		PreparedStatement pstmt = schema.conn.prepareStatement(sql);
		
		try {
			pstmt.setString(1, schema.getUsername());
			pstmt.setString(2, operatorName);
			pstmt.setInt(3, bindingNo);

			ResultSet rs = pstmt.executeQuery();
			
			try {
				if (rs.next()) {
					String retSchema = rs.getString("return_schema");
					if (retSchema != null && !retSchema.equals(schema.getUsername())) {
						throw new RuntimeException("Return schema for operator " + operatorName + " is different from schema " + schema.getUsername());
					}
					functionName = rs.getString("function_name");
					returnType = rs.getString("return_type");
					String implementationType = rs.getString("implementation_type");
					String property = rs.getString("property");
					
					// The only property accepted is "WITH INDEX CONTEXT", turned into a clause
					// naming the implementation type, e.g. "with index context, scan context
					// IMPL_T".
					if (property != null) {
						if (!property.equals("WITH INDEX CONTEXT")) {
							throw new IllegalArgumentException("Unexpected operator binding property for " + schema.getUsername() + "." + operatorName + ": " + property);
						}
						contextClause = "with index context, scan context " + implementationType;
					}
				} else {
					throw new RuntimeException("No bindings returned for operator=" + operatorName);
				}
				if (rs.next()) {
					throw new RuntimeException("Too many bindings returned for operator=" + operatorName);
				}
			} finally {
				rs.close();
			}
		} finally {
			pstmt.close();
		}
	}
	
	/**
	 * Joins the types with commas and no spaces, e.g. [NUMBER, VARCHAR2] gives "NUMBER,VARCHAR2".
	 */
	protected String argListString() {
		StringBuffer argTypeBuffer = new StringBuffer();
		for (Iterator<String> iterator = argumentTypes.iterator(); iterator.hasNext();) {
			String type = iterator.next();
			if (argTypeBuffer.length() > 0) {
				argTypeBuffer.append(',');
			}
			argTypeBuffer.append(type);
		}
		return argTypeBuffer.toString();
	}
	
	public String toAddString() {
		return "add binding " + toString();
	}
	
	/**
	 * A drop identifies the binding by its argument list alone.
	 */
	public String toDropString() {
		return "drop binding (" + argListString() + ") force";
	}
	
	/**
	 * Builds e.g. "(NUMBER,VARCHAR2) return NUMBER with index context, scan context IMPL_T using
	 * F"; the context and using parts are left out when null.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("(").append(argListString()).append(") return ");
		buffer.append(returnType);
		if (contextClause != null) {
			buffer.append(" ").append(contextClause);
		}
		if (functionName != null) {
			buffer.append(" using ").append(functionName);
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Returning '" + buffer + "'...");
		}
		return buffer.toString();
	}
	
	public String toFullString() {
		return operatorName + toString();
	}
	
	/**
	 * Equality goes through toFullString, which includes the operator name, so bindings of
	 * different operators never match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PlSqlOperatorBinding)) {
			return false;
		}
		PlSqlOperatorBinding other = (PlSqlOperatorBinding)obj;
		return this.toFullString().equals(other.toFullString());
	}

	@Override
	public int hashCode() {
		return toFullString().hashCode();
	}
	
	

}
