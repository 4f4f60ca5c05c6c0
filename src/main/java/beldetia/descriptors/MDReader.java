/*
 * Base for readers that hand out descriptor sets one by one through next, ending with null, and
 * keep a running id counter, a template MDSet and options for cloning results and taking tags.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract descriptor reader.
 */
public abstract class MDReader {
	protected int id = 1;
	protected int firstId = 1;
	protected boolean generateId = false;
	protected boolean generateDescriptor = false;
	protected Molecule lastReadMolecule = null;
	protected MDSet mdSet = null;
	protected boolean cloneResult = true;
	protected List<String> takeTags = null;	
	protected String idTagName = null;
		
	protected MDReader(MDSet origin) {		
		mdSet = origin;		
		takeTags = new ArrayList<String>();
		generateDescriptor = true;
	}
		
	protected MDReader() {		
		generateDescriptor = false;
	}
		
	public void setGenerateId(boolean generateId) {
		this.generateId = generateId;
	}
	
	/**
	 * List.add with an index inserts and shifts later entries, so components are expected in order
	 * starting at zero.
	 */
	public void setTakeTag(int cdSetComponent, String tagName) {
		takeTags.add(cdSetComponent, tagName);
	}
	
	public void setIdTagName(String tagName) {
		idTagName = tagName;
	}
	
	public void setFirstId(int firstId) {
		
		this.firstId = firstId;
		id = firstId;
		
	}
	
	public void setCloneResult(boolean clone) {
		cloneResult = clone;
	}
	
	public boolean getCloneResult() {
		return cloneResult;
	}
		
	public MDSet getMDSet() {
		return mdSet;
	}
		
	/**
	 * Rewinds the counter only when ids are generated.
	 */
	public void reset() throws MDReaderException {
		if (generateId) {
			id = firstId;
		}
	}
	
	public abstract MDSet next() throws MDReaderException;
		
	public Molecule getMolecule() throws MDReaderException {
		return null;
	}
		
	public abstract void close() throws MDReaderException;
		
	/**
	 * Puts a freshly built descriptor of the named class into the template set; needs the template
	 * from the MDSet constructor.
	 */
	protected void createMDSetComponent(int paramIndex, String className, String params) throws MDParametersException {
		MolecularDescriptor md = MolecularDescriptor.newInstance(className);
		md.setParameters(params);
		mdSet.setDescriptor(paramIndex, md);
	}
}
