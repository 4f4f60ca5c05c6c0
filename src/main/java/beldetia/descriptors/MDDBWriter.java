/*
 * Writes molecular descriptors of structures into the descriptor tables of one structure table.
 * Once both the table name and mdNames are set, a descriptor object is built for each name from
 * its stored type and settings. Each put generates every descriptor from a Molecule or a molecule
 * string, then inserts its data, or updates it in update mode, through one persistence object per
 * descriptor; these are created lazily and kept open. Changing the connection, table or names
 * closes those objects, and close() commits when auto-commit is off before closing them.
 */
package beldetia.descriptors;

import beldetia.jchem.base.persist.StructureCollectionMdData;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

public class MDDBWriter extends MDWriter {
	private String strucTableName=null;
	private Connection con=null;
	private ConnectionHandler conh=null;
	/**
	 * Slot i holds the persistence object for descriptor i; it is created on first write and set
	 * back to null when closed.
	 */
	private StructureCollectionMdData [] structureCollectionMdData=
	                                     new StructureCollectionMdData[20];
	private boolean updateMode=false;
	MolecularDescriptor [] descriptors=null;

	private boolean indexTable = false;
	
	/**
	 * Message of the SQLException that initDescriptors throws when a name has no stored type; the
	 * setters match it to stay quiet in that case.
	 */
	private static String MD_PROPERTY_NOT_FOUND = "MD property not found";
	    
	public MDDBWriter() {
	}
	
	public MDDBWriter(boolean indexTable) {
	    this.indexTable = indexTable;
	}
	
	public void setConnectionHandler(ConnectionHandler ch) {
		try {
			closeStructureCollectionMdData();
		} catch (Exception e){
			e.printStackTrace();
		}
		conh = ch;
		// The connection is taken here, and close() reads it, so this setter must run before
		// close().
		con = conh.getConnection();
	}
	
	public ConnectionHandler getConnectionHandler() {
		return conh;
	}

	public void setStructureTable(String strucTableName) {
		this.strucTableName=strucTableName;
		try {
			closeStructureCollectionMdData();
			initDescriptors();
		} catch(Exception e) {
		    // An unknown descriptor name leaves descriptors null without a stack trace; the next
		    // put retries initDescriptors and then reports the failure as MDWriterException.
		    if (!MD_PROPERTY_NOT_FOUND.equals(e.getMessage())) {
		        e.printStackTrace();
		    }
		}
	}

	public String getStructureTable() {
		return strucTableName;
	}

	public void setMDNames(String [] mdNames) {
		this.mdNames=mdNames;
		try {
			closeStructureCollectionMdData();
			initDescriptors();
		} catch (Exception e){
		    if (!MD_PROPERTY_NOT_FOUND.equals(e.getMessage())) {
                e.printStackTrace();
            }
		}
	}

	public String [] getMDNames() {
		return mdNames;
	}

	@Override
	public MDParameters getMDParameters(int id) {
		if (descriptors==null) {
			try {
				initDescriptors();
			} catch (Exception e){
				e.printStackTrace();
				return null;
			}
		}
		// id is the position in mdNames, not a cd_id.
		return descriptors[id].getParameters();
	}

	public void setUpdateMode(boolean updateMode) {
		this.updateMode=updateMode;
	}

	public void put(String molString, int cd_id) throws MDWriterException {
		put(molString,false,cd_id);
	}

	@Override
	public void put(Molecule mol, int cd_id) throws MDWriterException{
		put(mol, true, cd_id);
	}

	/**
	 * molRepIsMoculeObj picks the cast: true means Molecule, false means String. Every descriptor
	 * is generated before anything is written, so a generation failure writes nothing for this
	 * cd_id.
	 */
	private void put(Object molRep, boolean molRepIsMoculeObj, 
						int cd_id) throws MDWriterException{
        try {
			if (descriptors==null) {
				initDescriptors();
			}
			
			if (molRepIsMoculeObj) {
				for (int x=0; x<descriptors.length; x++) {
          descriptors[x].generate((Molecule)molRep);
        }
			} else {
				for (int x=0; x<descriptors.length; x++) {
          descriptors[x].generate((String)molRep);
        }
      }

      // Update mode stores the same data through updateMdData instead of insertMdData.
      if (updateMode) {
        update(cd_id);
        return;
      }
			
			for (int i=0; i<descriptors.length; i++) {
				if (structureCollectionMdData[i]==null) {
					structureCollectionMdData[i]=
					PersistenceObjectFactory.createStructureCollectionMdData(conh,
					MDTableHandler.getMDTableName(strucTableName,mdNames[i]));
				}
				structureCollectionMdData[i].insertMdData(cd_id,
                                                    descriptors[i].toData());
			}
		} catch (MDGeneratorException e){
			System.err.println("Descriptor generation error at cd_id: "+cd_id);
			e.printStackTrace();
			throw new MDWriterException(e.getMessage(), e);
		} catch (Exception e) {
			throw new MDWriterException(e.getMessage(), e);
		}
	}

	/**
	 * Leaves descriptors null when the names or the table are unset. If any name has no type, the
	 * descriptors built so far are discarded as well.
	 */
	private void initDescriptors() throws SQLException{
		if (mdNames==null || strucTableName==null) {
			descriptors=null;
			return;
		}
		MDTableHandler mdth = new MDTableHandler(conh,strucTableName, indexTable);
		descriptors=new MolecularDescriptor[mdNames.length];
		for (int x=0; x<descriptors.length; x++) {
			String type = mdth.getMDType(mdNames[x]);			
			if (type==null) {
				descriptors=null;
				throw new SQLException(MD_PROPERTY_NOT_FOUND);
			}
			String settings = mdth.getMDSettings(mdNames[x]);
			MolecularDescriptor descriptor =
				MolecularDescriptor.newInstance(type);
			descriptor.setParameters(settings);
			descriptors[x]=descriptor;
		}
	}
	
	private void update(int cd_id) throws MDWriterException {
		try {
			for (int i=0; i<descriptors.length; i++) {
				if (structureCollectionMdData[i]==null) {
					structureCollectionMdData[i]=
                        PersistenceObjectFactory.createStructureCollectionMdData(conh,
                        MDTableHandler.getMDTableName(strucTableName,mdNames[i]));
				}
				structureCollectionMdData[i].updateMdData(cd_id,
                                                    descriptors[i].toData());
			}
		} catch (Exception e){
			e.printStackTrace();
			throw new MDWriterException(e.getMessage(), e);
		}
	}


	@Override
	public void close() throws MDWriterException{
		try {
			// Commits only when auto-commit is off, then closes the persistence objects so a later
			// put creates new ones.
			if (!con.getAutoCommit()) {
				con.commit();
			}
			closeStructureCollectionMdData();
		} catch (Exception e){
			throw new MDWriterException(e.getMessage(), e);
		}
	}
	
	private void closeStructureCollectionMdData() throws Exception {
		for (int i=0; i<structureCollectionMdData.length; i++) {
			if (structureCollectionMdData[i]!=null) {
				structureCollectionMdData[i].close();
				// Clearing the slot makes the next put or update create a fresh persistence
				// object.
				structureCollectionMdData[i]=null;
			}
		}
	}
}
