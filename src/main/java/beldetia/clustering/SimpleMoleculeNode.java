package beldetia.clustering;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Default implementation for MBaseNode in case of beldetia.struc.Molecule
 * objects.<BR>
 * The molecule structure of the node will be saved using
 * beldetia.struc.StaticMolecule (binary copy of the interpreted structure).
 * The properties of the node will be saved using
 * beldetia.struc.MPropertyContainer.
 */
public class SimpleMoleculeNode extends MBaseNode
{
	/**
	 * representation of the structure in static molecule
	 * format (binary format saving all the interpreted structure).
	 */
	protected StaticMolecule sm = null;
	/**
	 * Working copy of the structure built by getMolecule, kept in object
	 * format for fast access.
	 */
	protected Molecule mol = null;
	/**
	 * properties of the node which will be stored in a
	 * beldetia.struc.MPropertyContainer
	 */
	protected MPropertyContainer properties;

	/**
	 * Default constructor for deserialization only.<br>
	 * Not recommended to use.
	 */
	public SimpleMoleculeNode()
	{
	}

	/**
	 * constructor from a molecule.<br>
	 * Constructor creates the representation of the structure and saves the
	 * properties known by the molecule.
	 * @param m the structure and its properties in beldetia.struc.Molecule
	 *            representation.
	 */
	public SimpleMoleculeNode(Molecule m)
	{
		// The structure is converted to its static form once, here, and the molecule's properties
		// are cloned, so later edits to m do not reach this node.
		createRepresentation(m);
	}

	/**
	 * copy constructor.
	 * @param n another SimpleMoleculeNode to copy.
	 */
	public SimpleMoleculeNode(SimpleMoleculeNode n)
	{
		// The static structure is shared with the source node, not copied. The working molecule is
		// not taken over, so the copy rebuilds its own on its first getMolecule call.
		this.sm = n.sm;
		// Properties are cloned so that setting a property on one node leaves the other unchanged.
		this.properties = n.properties.clone();
	}

	/**
	 * constructor from a beldetia.struc.StaticMolecule.
	 * @param m the structure in static representation; the node starts
	 *            without properties.
	 */
	public SimpleMoleculeNode(StaticMolecule m)
	{
		// The given object is kept as is, not copied, so the caller should not change it
		// afterwards.
		this.sm = m;
		this.properties = new MPropertyContainer();
	}

	/**
	 * constructor from a molecule.<br>
	 * Constructor creates the representation of the structure and saves the
	 * properties known by the molecule.
	 * @param m the structure and its properties in beldetia.struc.Molecule
	 *            representation.
	 * @param g the graph containing this node (hint: for advanced usage
	 *            only!!!).
	 */
	public SimpleMoleculeNode(Molecule m, MGraph g)
	{
		super(g);
		createRepresentation(m);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		super.finalize();
		sm = null;
		mol = null;
	}

	/**
	 * automatically creates the representation of the structure and saves
	 * properties know by the molecule.
	 * @param m the structure to represent (beldetia.struc.Molecule)
	 */
	private void createRepresentation(Molecule m)
	{
		// Only the structure goes into the static form; the properties are kept separately in the
		// container below.
		sm = new StaticMolecule(m, false);
		properties = m.properties().clone();
	}

	/**
	 * Returns the representation of this MBaseNode.
	 * Warning: changing this object has no effect on this node; it has been
	 * introduced for faster access only.
	 * @return representation of this MBaseNode.
	 */
	public Object getContent()
	{
		return sm;
	}

	/**
	 * MBaseNode to molecule converter
	 * @return converts the selected node data into a beldetia.struc.Molecule
	 *         type structure.
	 */
	public Molecule getMolecule()
	{
		// The same cached molecule is returned on every call. Changes a caller makes to it are
		// seen by later callers but never reach sm, so they are lost on save or copy.
		if (mol != null) //mol store contains a working copy of a graph
			return mol; //"working copy" is returned
		// The molecule is built and cleaned only once per node instance, on the first call.
		mol = sm.toMolecule();
		Cleaner.clean(mol, 2, null); //secondary-type structure is needed
		return mol;
	}

	/**
	 * MBaseNode to molecule converter
	 * @return converts the representation of the MBaseNode into a
	 *         beldetia.struc.Molecule type structure then inserts the MBaseNode
	 *         properties into it.
	 */
	public Molecule getMoleculeWithProperty()
	{
		// The cached molecule is cloned so that the properties added below do not end up in the
		// shared working copy.
		Molecule tmpmol = getMolecule().cloneMolecule();
		for (int i = 0; i < getPropertyCount(); i++)
		{
			tmpmol.setPropertyObject(getPropertyKey(i), getPropertyObject(getPropertyKey(i)));
		}
		return tmpmol;
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#getPropertyCount()
	 */
	public int getPropertyCount()
	{
		return properties.size();
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#getPropertyKey(int)
	 */
	public String getPropertyKey(int i)
	{
		return properties.getKey(i);
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#getProperty(java.lang.String)
	 */
	public String getProperty(String key)
	{
		return properties.getString(key);
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#getPropertyObject(java.lang.String)
	 */
	public Object getPropertyObject(String key)
	{
		return properties.getObject(key);
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#setProperty(java.lang.String, java.lang.String)
	 */
	public void setProperty(String key, String value)
	{
		properties.setString(key, value);
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#setPropertyObject(java.lang.String, java.lang.Object)
	 */
	public void setPropertyObject(String key, Object value)
	{
		properties.setObject(key, value);
	}

	/* (non-Javadoc)
	 * @see beldetia.clustering.MBaseNode#convertPropertiesToStringProperties()
	 */
	public void convertPropertiesToStringProperties()
	{
		String propKey;
		for (int j = 0; j < properties.size(); j++)
		{
			propKey = properties.getKey(j);
			// Every value that is not a String is replaced by its toString text, except the one
			// stored under the key "CFDATA", which keeps its object form.
			if (!(properties.getObject(propKey) instanceof String))
				if (!"CFDATA".equals(propKey))
					properties.setString(propKey, properties.getObject(propKey).toString());
		}
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#loadNodeData(java.io.ObjectInputStream, java.util.Vector)
	 */
	protected void loadNodeData(ObjectInputStream in, Vector multiNodes)
			throws IOException, ClassNotFoundException
	{
		super.loadNodeData(in, multiNodes);
		// The read order must match the write order in saveNodeData: base data first, then the
		// structure, then the properties.
		sm = (StaticMolecule) in.readObject();
		properties = (MPropertyContainer) in.readObject();
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#saveNodeData(java.io.ObjectOutputStream, java.util.Vector, java.lang.Integer)
	 */
	public void saveNodeData(ObjectOutputStream out, Vector multiNodes,
			Integer actualSerialForMultiNodes) throws IOException
	{
		super.saveNodeData(out, multiNodes, actualSerialForMultiNodes);
		// Null fields are written as empty objects, so loadNodeData always finds two objects to
		// read. A node saved without a structure therefore loads with an empty structure rather
		// than null.
		out.writeObject((sm == null ? new StaticMolecule() : sm));
		out.writeObject((properties == null ? new MPropertyContainer() : properties));
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#copy()
	 */
	public MBaseNode copy()
	{
		return new SimpleMoleculeNode(this);
	}

}
