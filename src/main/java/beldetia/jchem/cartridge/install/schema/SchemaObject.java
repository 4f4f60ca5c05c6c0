package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

 /************************************************************************
 *  Abstract class reperesenting an object in a database schema.  * 
 ************************************************************************/
abstract class SchemaObject {

	/************************************************************************
	* The schema in which this object is located in.                  * 
	************************************************************************/   
	final Schema schema;   

	/************************************************************************
	* This object's unique id.                                        * 
	************************************************************************/   
	protected SchemaObjectId id;

	/************************************************************************
	* Upgrade steps required to perform for this object to be 
	* successfully upgraded to the target state.                      * 
	************************************************************************/   
	protected List<UpgradeStep> upgradeEarlyDropSteps; 

	protected List<UpgradeStep> upgradeSteps; 

	public SchemaObject(Schema schema, String type, String name) throws SQLException {

		// Both lists start empty, so executeUpgradeSteps does nothing until a prepare method has
		// added steps.
		this.upgradeEarlyDropSteps = new ArrayList<UpgradeStep>();
		this.upgradeSteps = new ArrayList<UpgradeStep>();

		this.schema = schema;   
		this.id = new SchemaObjectId(type, name);
	}   


	// Currently always returns an empty string.
	public String insertSchemaQualif(String strProgramText) {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	/************************************************************************
	* Prepares the steps to create this object in <code>targetSchema</code>. *
	************************************************************************/   
	public abstract void prepareCreatePlan(Schema targetSchema) throws SQLException;

	/************************************************************************
	* Prepares this object's upgrade plan based on                          *
	* <code>targetSchemaObject</code> (i.e., the way this object should     *
	* look like to function properly).                                      *
	************************************************************************/   
	public abstract void prepareUpgradePlan(SchemaObject targetSchemaObject) throws SQLException;

	/************************************************************************
	* Prepares the steps to remove this object from the database.           *
	************************************************************************/   
	public void prepareDropPlan() throws SQLException {
		// The statement is built from the id's type and name as given, with no quoting, so it runs
		// exactly as "drop <type> <name>".
		createUpgradeStep("drop " + id.getType() + " " + id.getName());
	}

	/************************************************************************
	* Performs the upgrade: the early drop steps first, then the rest.      * 
	************************************************************************/   
	public void executeUpgradeSteps() throws SQLException {
		// One counter runs across both lists, so numbering in the logs keeps rising past the early
		// drop steps rather than restarting at 1.
		int s = 0;
		// Early drop steps always run before any regular step, whatever order they were added in.
		for (UpgradeStep step: upgradeEarlyDropSteps)
			step.perform(++s);

		for (UpgradeStep step: upgradeSteps) 
			step.perform(++s);
	}

	/**
	 * Returns the live list, not a copy; SchemaObjectDependencies appends its contents straight
	 * into the overall plan.
	 */
	public List<UpgradeStep> getUpgradeSteps() throws Exception {
		return upgradeSteps;
	}

	public List<UpgradeStep> getUpgradeEarlyDropSteps() throws Exception {
		return upgradeEarlyDropSteps;
	}

	protected void createUpgradeStep(String sql) {
		createUpgradeStep(schema, sql);
	}

	protected void createUpgradeStep(Schema targetSchema, String sql) {
		// Regular steps go to upgradeSteps, which SchemaObjectDependencies orders by dependency;
		// early drop steps are not collected there.
		upgradeSteps.add(new UpgradeStep(targetSchema, id, sql));
	}

	protected void createUpgradeEarlyDropStep(Schema targetSchema, String sql) {
		upgradeEarlyDropSteps.add(new UpgradeStep(targetSchema, id, sql));
	}

	/************************************************************************
	* @return <code>id.toString()</code>
	************************************************************************/ 
	public String toString() {
		return id.toString();
	}

	/************************************************************************
	* @return <code>id.hashCode()</code>
	************************************************************************/ 
	public int hashCode() {
		return id.hashCode();
	}

	/************************************************************************
	* @return <code>id.equals(((SchemaObject) obj).id)</code>
	************************************************************************/ 
	public boolean equals(Object _o) {
		// Objects are equal when their ids match, whatever the concrete subclass is; hashCode
		// keeps to the same rule.
		if (!(_o instanceof SchemaObject)) return false;
		SchemaObject p = (SchemaObject) _o;
		return id.equals(p.id);
	}

	public static void main(String[] args) {
		String s1 = "TRUE";
		String s2 = "true";
		// Compares references, not content, so it can print false even though the next line prints
		// true.
		System.out.println(s1.toLowerCase() == s2);
		System.out.println(s1.toLowerCase().equals(s2));
	}
}
