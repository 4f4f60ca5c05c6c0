/*
 * Reads the dependencies among one schema's own objects from Oracle's all_dependencies view into a
 * graph, and turns that graph into an order of upgrade steps in which each object comes after
 * everything it depends on. build fills flat with one Node per object, and topDependents with the
 * nodes that nothing else depends on. getUpgradeSteps then walks from those tops depth first,
 * taking each object's steps from the given list exactly once. build must run before
 * getUpgradeSteps, and the walk empties the graph's lists, so each build serves one walk.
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

public class SchemaObjectDependencies {

	private static final Logger logger = Logger.getLogger(SchemaObjectDependencies.class.getName());

	/**
	 * One row of the query: pendent is the object that does the referencing, and pendee is the
	 * object it references.
	 */
	private static class DependencyPair {
		private SchemaObjectId pendent;
		private SchemaObjectId pendee;

		@Override
		public String toString() {
			return "DependencyPair[dpendent=" + pendent + 
				",dpendee=" + pendee + "]"; 
		}
	} 

	/**
	 * Graph vertex for one object. dependees holds the nodes it references, and planned marks that
	 * its steps are already in the sequence, so a shared dependee is emitted only once.
	 */
	private static class Node {
		private SchemaObjectId o;
		
		private List<Node> dependees;
			
		public boolean planned;

		public Node(SchemaObjectId o, Node dependee) {
			this.dependees = new ArrayList<Node>();

			if (o == null)
				throw new IllegalArgumentException("Schema object id must not be null");
			this.o = o;

			if (dependee != null)  
				dependees.add(dependee);
		}

		@Override
		public String toString() {
			return "PlSqlProgramDependencies.Node[o=" + o +
				"dependees=" + dependees + "]";
		}

		@Override
		public int hashCode() {
			return o.hashCode();
		}

		/**
		 * Equality by id alone is what lets topDependents.remove drop the node that matches a
		 * given object.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;

			if (obj == this)
				return true;

			if (obj.getClass() != getClass())
				return false;

			Node other = (Node) obj;
			return o.equals(other.o);
		}
	}

	/**
	 * Every node built so far; find scans it linearly, so each pair costs one pass over this list.
	 */
	private List<Node> flat;

	/**
	 * Nodes seen as dependents but not yet as dependees; these are the roots the walk starts from.
	 */
	private List<Node> topDependents;

	public SchemaObjectDependencies() {
		this.flat = new ArrayList<Node>();
		this.topDependents = new ArrayList<Node>();
	}

	public void build(Schema schema) throws SQLException {
		List<DependencyPair> pairList = buildPairList(schema);
		build(pairList);
		if (logger.isLoggable(Level.FINEST))
			logTop();
	}

	private List<DependencyPair> buildPairList(Schema schema) throws SQLException {
		List<DependencyPair> list = new ArrayList<DependencyPair>();
		// Keeps only rows where both objects belong to the schema's user, and leaves out
		// references to non-existent objects and Java classes.
		String sql = "select type, name, referenced_type, referenced_name from all_dependencies where " + 
			"referenced_owner = owner and owner = ? " +
			"and referenced_type <> 'NON-EXISTENT' " +
			"and type!='JAVA CLASS' and referenced_type!='JAVA CLASS' ";	
		PreparedStatement stmt = schema.getConnection().prepareStatement(sql);
		try {
			// Upper-cased because Oracle stores unquoted owner names in upper case.
			stmt.setString(1, schema.getUsername().toUpperCase());
			ResultSet rs = stmt.executeQuery();
			try {
				while (rs.next()) {
					DependencyPair pair = new DependencyPair();

					pair.pendent = new SchemaObjectId(rs.getString("type"), rs.getString("name"));
					pair.pendee = new SchemaObjectId(rs.getString("referenced_type"), rs.getString("referenced_name"));

					list.add(pair);
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return list;
	}

	private void build(List<DependencyPair> pairs) {
		for (DependencyPair pair: pairs) {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("pair=" + pair);

			// Worked case: the pairs (VIEW V, TABLE T) then (PROCEDURE P, VIEW V). The first pair
			// creates V with dependee T and puts V in topDependents. The second creates P, finds
			// V, drops V from topDependents through checkCreatePendee, and leaves P as the only
			// top, with dependee V.
			Node pendent = find(pair.pendent, flat);
			Node pendee = find(pair.pendee, flat);

			// A new dependent enters topDependents and a known one keeps its place, so a node
			// first met as a dependee never becomes a top.
			if (pendent == null) {
				pendee = checkCreatePendee(pendee, pair.pendee);

				pendent = new Node(pair.pendent, pendee);
				
				flat.add(pendent);
				topDependents.add(pendent);
			} else {
				pendee = checkCreatePendee(pendee, pair.pendee);
				
				pendent.dependees.add(pendee);
			}
			if (logger.isLoggable(Level.FINEST))
				logTop();
		}
	}

	// Creates the pendee node if unknown; otherwise it is no longer a top dependent.
	private Node checkCreatePendee(Node pendee, SchemaObjectId pendeeSpec) {
		
		if(logger.isLoggable(Level.FINEST) && pendeeSpec.getName().equals("JCC_IDX_STATS"))
			logger.finest("pendee=" + pendeeSpec);
		
		if (pendee == null) {
		
			pendee = new Node(pendeeSpec, null);

			flat.add(pendee);
		} else {
			boolean found = topDependents.remove(pendee);

			if (logger.isLoggable(Level.FINEST) && pendeeSpec.getName().equals("JCC_IDX_STATS"))
				logger.finest((found ? "" : "NOT ") + "found in topDendependts");
		}
		
		return pendee;
	}
		
	private Node find(SchemaObjectId id, List<Node> list) {
		for (Node n: list) 
			if (n.o.equals(id)) return n;
		return null;
	}

	public List<UpgradeStep> getUpgradeSteps(List<? extends SchemaObject> objList) throws Exception {
		List<UpgradeStep> seq = new ArrayList<UpgradeStep>();
		// Works on a copy because findSteps removes each object it uses. Objects the graph never
		// names stay in the copy and are appended last, in list order.
		List<SchemaObject> cpy = new ArrayList<SchemaObject>();
		cpy.addAll(objList);
		
		if (logger.isLoggable(Level.FINEST))
			logger.finest("Object list copy: " + cpy);

		recurse(topDependents, seq, cpy);

		for (SchemaObject so: cpy)
			seq.addAll(so.getUpgradeSteps());
		
		return seq;
	}

	private void recurse(List<Node> list, List<UpgradeStep> seq, List<? extends SchemaObject> objList) throws Exception {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("list=" + list);

		// Dependees are recursed into before the node's own steps are added, so the example above
		// yields T, then V, then P.
		for (Node n: list) {
			recurse(n.dependees, seq, objList);
			if (!n.planned) {
				List<UpgradeStep> steps = findSteps(n.o, objList);
				if (logger.isLoggable(Level.FINEST))
					logger.finest("Object list copy: " + objList);
				seq.addAll(steps);
				n.planned = true;
			}
		}

		// Emptying the list empties topDependents and every dependee list, so a second call
		// without a new build returns every object's steps in plain list order.
		list.clear();
	}

	/**
	 * Removing the matched object keeps it from being appended again at the end. A graph node with
	 * no matching object in the list stops the whole plan with a RuntimeException.
	 */
	private List<UpgradeStep> findSteps(SchemaObjectId o, List<? extends SchemaObject> objList) throws Exception {
		for (Iterator<? extends SchemaObject> iter = objList.iterator(); iter.hasNext(); ) {
			SchemaObject ol = iter.next();
			if (ol.id.equals(o)) {
				iter.remove();
				return ol.getUpgradeSteps();
			}
		}
		throw new RuntimeException(o + " could not be found in " +  objList);
	}
		
	private void logTop() {
		StringBuilder b = new StringBuilder();
		for (Node n: topDependents) {
			if (b.length() > 0)
				b.append(",");
			b.append(n.o);
		}
		if (logger.isLoggable(Level.FINEST))
			logger.finest("top=" + b.toString());
	}

	/**
	 * Builds the graph against one fixed connection; with FINEST logging on, the top dependents
	 * are printed.
	 */
	public static void main(String[] args) throws SQLException {
		Schema schema = new Schema(null, null, "jdbc:oracle:thin:@localhost:1521/devdb", "SCRATCH", "devuser", "SCRATCH", false, "URL");
		SchemaObjectDependencies sod = new SchemaObjectDependencies();
		sod.build(schema);
	}
}
