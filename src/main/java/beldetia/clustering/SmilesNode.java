package beldetia.clustering;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Default implementation for MBaseNode in case of beldetia.struc.Molecule
 * objects.<BR>
 * The molecule structure of the node will be saved using smiles format.<br>
 * The properties of the node will be saved using
 * beldetia.struc.MPropertyContainer.
 */
public class SmilesNode extends MBaseNode
{

	/**
	 * smiles representation of the structure.
	 */
	protected String smilesRepresent = null;
	/**
	 * all the properties saved in a beldetia.struc.MPropertyContainer object.
	 */
	protected MPropertyContainer propertyContainer;

	/**
	 * Default constructor for deserialization only.<br>
	 * Not recommended to use.
	 */
	public SmilesNode()
	{
	}

	/**
	 * constructor from a molecule.<br>
	 * Constructor creates the smiles representation of the structure and saves the
	 * properties known by the molecule.
	 * @param m the structure and its properties in beldetia.struc.Molecule
	 *            representation.
	 */
	public SmilesNode(Molecule m)
	{
		// The structure is stored only as SMILES text, and the properties are cloned, so later
		// edits to m do not reach this node.
		createRepresentation(m);
	}

	/**
	 * constructor from a molecule.<br>
	 * Constructor creates the smiles representation of the structure and saves the
	 * properties known by the molecule.
	 * @param m the structure and its properties in beldetia.struc.Molecule
	 *            representation.
	 * @param g the graph containing this node (hint: for advanced usage
	 *            only!!!)
	 */
	public SmilesNode(Molecule m, MGraph g)
	{
		super(g);
		createRepresentation(m);
	}

	/**
	 * creates the smiles representation of the structure and copies the
	 * properties of the molecule.
	 */
	private void createRepresentation(Molecule m)
	{
		smilesRepresent = m.toFormat("smiles");
		propertyContainer = (m.properties())
				.clone();
	}

	/**
	 * Returns the representation of this MBaseNode.
	 * Warning: changing this object has no effect on this node; it has been
	 * introduced for faster access only.
	 * @return representation of the molecule.
	 */
	public Object getContent()
	{
		return smilesRepresent;
	}

	/**
	 * MBaseNode to molecule converter
	 * @return converts the selected node data into a beldetia.struc.Molecule
	 *         type structure.
	 */
	public Molecule getMolecule()
	{
		try
		{
			// The SMILES text is parsed again on every call, so each caller gets a new molecule
			// and nothing is cached. If the text cannot be parsed, null is returned instead of an
			// exception.
			return MolImporter.importMol(smilesRepresent);
		} catch (MolFormatException e)
		{
			return null;
		}
	}

	/**
	 * MBaseNode to molecule converter
	 * @return converts the representation of the MBaseNode into a
	 *         beldetia.struc.Molecule type structure then inserts the MBaseNode
	 *         properties into it.
	 */
	public Molecule getMoleculeWithProperty()
	{
		// No clone is needed here, because getMolecule already returns a new molecule on each
		// call.
		Molecule tmpmol = getMolecule();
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
		return propertyContainer.size();
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#getPropertyKey(int)
	 */
	public String getPropertyKey(int i)
	{
		return propertyContainer.getKey(i);
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#getProperty(java.lang.String)
	 */
	public String getProperty(String key)
	{
		return propertyContainer.getString(key);
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#getPropertyObject(java.lang.String)
	 */
	public Object getPropertyObject(String key)
	{
		return propertyContainer.getObject(key);
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#setProperty(java.lang.String, java.lang.String)
	 */
	public void setProperty(String key, String value)
	{
		propertyContainer.setString(key, value);
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#setPropertyObject(java.lang.String, java.lang.Object)
	 */
	public void setPropertyObject(String key, Object value)
	{
		propertyContainer.setObject(key, value);
	}

	/* (non-Javadoc)
	 * @see beldetia.clustering.MBaseNode#convertPropertiesToStringProperties()
	 */
	public void convertPropertiesToStringProperties()
	{
		String propKey;
		for (int j = 0; j < propertyContainer.size(); j++)
		{
			propKey = propertyContainer.getKey(j);
			// Every value that is not a String is replaced by its toString text, except the one
			// stored under the key "CFDATA", which keeps its object form.
			if (!(propertyContainer.getObject(propKey) instanceof String))
				if (!"CFDATA".equals(propKey))
					propertyContainer.setString(propKey, propertyContainer.getObject(propKey)
							.toString());
		}
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#loadNodeData(java.io.ObjectInputStream, java.util.Vector)
	 */
	protected void loadNodeData(ObjectInputStream in, Vector multiNodes)
			throws IOException, ClassNotFoundException
	{
		super.loadNodeData(in, multiNodes);
		// The read order must match saveNodeData: base data, then the SMILES text, then the
		// properties.
		smilesRepresent = (String) in.readObject();
		propertyContainer = (MPropertyContainer) in.readObject();
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#saveNodeData(java.io.ObjectOutputStream, java.util.Vector, java.lang.Integer)
	 */
	public void saveNodeData(ObjectOutputStream out, Vector multiNodes,
			Integer actualSerialForMultiNodes) throws IOException
	{
		super.saveNodeData(out, multiNodes, actualSerialForMultiNodes);
		// A null SMILES is written as an empty string, so after loading, the field is "" rather
		// than null.
		out.writeObject((smilesRepresent == null ? new String() : smilesRepresent));
		out.writeObject((propertyContainer == null ? new MPropertyContainer() : propertyContainer));
	}

	/* (non-Javadoc) 
	 * @see beldetia.clustering.MBaseNode#copy()
	 */
	public MBaseNode copy()
	{
		SmilesNode copy = new SmilesNode();
		// The properties are cloned so the two nodes can be changed independently. The string is
		// shared, which is harmless because strings are immutable.
		copy.propertyContainer = (propertyContainer)
				.clone();
		copy.smilesRepresent = smilesRepresent;
		return copy;
	}

}
