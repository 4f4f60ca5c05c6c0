package beldetia.marvin.sketch;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.iterator.IteratorFactory;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants
{
	private EditorTool currentTool;
    private int moveMode = 0;
    private boolean persistentMoveMode = false;

    private MDocument document;
  	private MSelectionDocument selectionDoc;
	
	private double stickdst;
  	private double mergedst;
  	private History history;
  	private MDocument curfrag;
  	private boolean isAxisSet;
	private MolJoin curfragJoin = null;
	private int rotation3DMode = -1;

	public void setFocus(MObject o)
	{
		MDocument doc = document;
		MObject old = doc.getFocus();
		// A text box left empty when focus moves away is dropped from both the document and the
		// selection. Clearing old here also skips the history step below.
		if (old != null && old != o && old instanceof MTextBox && old.isEmpty())
		{
			doc.removeObject(old);
          	getSelectionDoc().removeObject(old);
			old = null;
		}
		doc.setFocus(o);

		MTextBox t = (o!=null && o instanceof MTextBox) ? (MTextBox)o : null;
		doc.setObjectContainingSelection(t!=null && t.hasSelection() ? t : null);

		// Only a non-empty text box that lost focus reaches this block. A history step is recorded
		// unless the object at the same index in the previous history document is a text box with
		// equal text.
		if (old != null && old != o && old instanceof MTextBox)
		{
			String s = ((MTextBox)old).getText();
			int i = doc.indexOf(old);
      
      			// With no previous document, or no comparable text box at that index, the edit is
      			// always historized.
      			MDocument prevdoc = history.getPreviousDocument(1);
      			if (prevdoc != null) //get the previous document from history
      			{
        			if (i < prevdoc.getObjectCount())
        			{
          				if (prevdoc.getObject(i) instanceof MTextBox)
          				{
            	  				String prevs = ((MTextBox)prevdoc.getObject(i)).getText();
            	  				//if the text before the actual change differs from the after change
            	  				if (!prevs.equals(s))
            	    	  					historize(false);
          				}
          				else
          				{
            	  				historize(false);
          				}
        			}
        			else
        			{
          				historize(false);
        			}
      			}
      			else
      			{
        			historize(false);
      			}
    		}
	}

	private MTextBox getTheSelectedMTextBox()
	{
		MObject o = getTheSelectedMObject();
		return (o!=null && o instanceof MTextBox) ? (MTextBox)o : null;
	}

	public MObject getTheSelectedMObject()
	{
		int nm = 0;
		MObject o = null;

		// Returns the single selected non-structure object. Any non-empty structure, a second such
		// object, or two or more empty structures give null.
		for (int i = 0; i < getSelectionDoc().getObjectCount(); i++)
		{
			MObject mo = getSelectionDoc().getObject(i);

			if (mo instanceof MChemicalStruct)
			{
				if (!mo.isEmpty()) 
					return null;

				nm++;
			}
			else
			{
				if (o != null)
					return null;

				o = mo;
			}
		}
		return nm < 2 ? o : null;
	}


  	public MObject[] getSelectedMObjects()
  	{
    		return getMObjects(getSelectionDoc());
  	}
	
	public MObject[] getMObjects()
	{
		return getMObjects(document);
	}

	public static MObject[] getMObjects(MDocument document)
	{
		List<MObject> v = new ArrayList<MObject>();
		List<MObject> list = document.getAllObjects();
		
		// Walks backwards, so the result is in reverse order of getAllObjects. Structures and
		// internally selectable objects are left out.
		for (int i = list.size()-1; i >= 0; i--)
		{
			MObject o = list.get(i);
			if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable()) {
				v.add(o);
			}
		}
		MObject[] objs = new MObject[v.size()];
		v.toArray(objs);
		return objs;
	}


  	public MDocument join(MolJoin j, MDocument gdoc, int options)
  	{

		MoleculeGraph g = gdoc == null ? null : gdoc.getMainMoleculeGraph();

    // applies the MolJoin object as command on gdoc
		SelectionMolecule sg = j != null ? j.join(g, options) : null;
    
    // remove ungrouped sgroups from the selection
    SgroupUtilShadow.removeUngroupedSgroups(getContext());
    
    // sg can be null when more than one object is joined
		if (sg == null && gdoc != null && gdoc.getObjectCount() > 1)
      		sg = new SelectionMolecule();

    // builds a selection document from the joined atoms and the non-structure objects of gdoc
		if (sg != null && gdoc != null)
		{
			MDocument doc = new MSelectionDocument(sg);

			for (int i = 0; i < gdoc.getObjectCount(); i++)
			{
				MObject o = gdoc.getObject(i);

				if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable())
					doc.addObject(o);
			}

			MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();

			// removes each selection atom that is not in the mol
			Molecule mol = getMol();

			// Goes from the last index down so that removing an atom does not shift the atoms
			// still to be checked.
			for (int i = sel.getAtomCount()-1; i >= 0; i--)
			{
				if (!mol.contains(sel.getAtom(i)))
					sel.removeAtom(i);
			}
			return doc;
		}
    	// Also returned when gdoc is null, or when the join gave no selection and gdoc holds one
    	// object or none.
    	return null;
  	}

	// clears the object containing the selection if more than one object or any atom is selected
  	void rationalizeSelection()
  	{
    		MDocument seldoc = getSelectionDoc();
    		MoleculeGraph sel = seldoc.getMainMoleculeGraph();

    		if (seldoc.getObjectCount() > 1 || !sel.isEmpty())
    		{				
      			getDocument().setObjectContainingSelection(null);
            		getSelectionDoc().setObjectContainingSelection(null);
    		}
    
    		updateFocus();
  	}

  	public void unselectAtom(MolAtom a)
  	{
    		getSelectionDoc().removeAtomFromGraphs(a);
    		a.setSelected(false);
  	}

  	public DPoint3 getO()
  	{
		return document.getMainMoleculeGraph().getLocation();
	}

  	//the actual object which we hover over
  	public Object getObjectAtPointer()
  	{
    		PointedObject po = getPointedObject();
    		return (po != null) ? po.getContainedObject() : null;
  	}

  	public MPoint getMPointerPos()
  	{
		PointedObject po = getPointedObject();
		MPoint p = null;
		if (po != null)
		{
			p = po.getContainedObjectMPointerPos();
		}

		// Falls back to the raw pointer position when nothing is pointed at or it has no position
		// of its own.
		return p != null ? p : new MPoint(getPointerPos());
	}

	public int rgroupIdOf(MolAtom atom)
	{
        
		Molecule mol = getMol();
		if (mol instanceof RgMolecule && atom != null)
		{
	        	RgMolecule rmol = (RgMolecule)mol;
			synchronized (mol.getLock())
			{
				return rmol.rgroupIdOf(atom);
			}
		}
		// Also returned for a null atom or a molecule that is not an RgMolecule.
		return -1;
	}
	
	public Molecule getMol()
	{
        
    	Molecule mol = document!= null ? (Molecule)document.getMainMoleculeGraph() : null;
    
    	// if the R-group definition is not visible then only the root is returned
    	if (!getPainter().getCommon().isRgDefinitionVisible())
    	{
    		if (mol instanceof RgMoleculeGraphIface)
    		{
    			mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
    		}
    	}
    	return mol;
	}

	public MDocument getDocument()
	{
		return document;
	}

  
	public void setDocument(MDocument doc, boolean keepView)
	{
		// The view is reset before the swap, so passing the current document can still reset it.
		// The selection document is rebuilt only when the document really changes.
		if (!keepView || doc.isEmpty())
			setIdentityTransform();

		MDocument olddoc = document;
		if (olddoc != doc)
		{
			document = doc;
			MSelectionDocument sel = MoleculeRelatedUtilities.createSelectionDoc(doc);
			selectionDoc = sel;
			setNewKeyboardMotion(true);
		}
	}
    
    private List<MObject> removeExtraObjects(MDocument doc, Molecule mol)
    {
        List<MObject> list = new ArrayList<MObject>(); 
        for (MObject o : doc.getAllObjects())
        {
            // Each bracket also selects every bracket of its containing sgroup. A bracket with no
            // sgroup is always kept and returned.
            if (o instanceof MBracket)
            {	
                Sgroup sg = SgroupUtilShadow.findContainingSgroup((MBracket)o, mol); 
                if (sg != null)
                {
                    for (MBracket b : sg.getBrackets())
                    {
                        b.setSelected(true);
                    }
                }
                
                // remove the bracket from the clone document when its sgroup is not fully selected
                if (sg != null && !sg.isTotalSelected(mol))
                {
                    doc.removeObject(o);
                    continue;
                }
                list.add(o);
            }
        }
        return list;
    }
    
      //deselect a reaction arrow on a cloned document
  	private void deselectReactionArrow(Molecule mol)
  	{
    		if (mol instanceof RxnMolecule) 
		{
      			RxnMolecule rxnmol = (RxnMolecule)mol;
      			List<MRArrow> arrows = rxnmol.getReactionArrowList();
      			Iterator<MRArrow> sIter = arrows.iterator();
      			while (sIter.hasNext())
      			{
        			MPolyline arrow = sIter.next();
        			if (arrow != null)
            				arrow.setSelected(false);
      			}
    		}
  	}

    public Molecule getMolSelection() {
      	if (getSelectionDoc().isEmpty())
          return new Molecule();
      	// Works on a clone, so removing and deselecting below never touches the edited document.
      	// An empty selection gives a new empty Molecule.
      	MDocument cloneDoc = (MDocument)getDocument().clone();
        // Runs before removeUnselectedSgroup so the sgroups it looks up by bracket still exist in
        // the clone.
        List<MObject> extraObjects = removeExtraObjects(cloneDoc, cloneDoc.getPrimaryMolecule());
		
		// remove partial sgroups from the clone
		removeUnselectedSgroup(cloneDoc.getPrimaryMolecule());
	
		// simplify the reaction of the clone to a molecule where possible
      	Molecule m = setMolToRgOrRxn(cloneDoc.getPrimaryMolecule());
      	cloneDoc.setMainMoleculeGraph(m);
      
      	ColorSetUtil.copySets(cloneDoc, document);
      
        // remove the unselected objects from the temporary clone
        for (MObject o : cloneDoc.getAllObjects()) {
            // Kept: selected objects, structures, reaction arrows, and brackets returned above
            // except those of orientation 5.
            if (!o.isSelected() && !(o instanceof MChemicalStruct) && 
                    (!extraObjects.contains(o) || isSimpleGraphicalBracket(o)) && !(o instanceof MRArrow))
                cloneDoc.removeObject(o);
        }
        
		// remove the unselected atoms from the temporary clone
      	for (MolAtom a : cloneDoc.getMainMoleculeGraph().getAtomArray()) {
            // Selected atoms stay but lose their flag, so the returned molecule carries no
            // selection.
            if (!a.isSelected())
                cloneDoc.getMainMoleculeGraph().removeAtom(a);
            else
                a.setSelected(false);
        }
        
        //deselect the selected Objects of the cloneDoc 
        cloneDoc.selectAllObjects(false);
        
        //remove the unselected NoStructures
        NoStructure.removeUnSelectedFrom(cloneDoc);
             
        // deselect no structures
        NoStructure.unSelectInDocument(cloneDoc);
        
      	deselectReactionArrow(cloneDoc.getPrimaryMolecule());
        
        deselectObjects(cloneDoc.getAllObjects());
      
      	return cloneDoc.getPrimaryMolecule();
    }
    
    private boolean isSimpleGraphicalBracket(MObject o)
    {
        return o instanceof MBracket && 
             ((MBracket)o).getBracketOrientation() == 5;
    }
    
    private void deselectObjects(Iterable<MObject> objects)
    {
        for(MObject object : objects)
            object.setSelected(false);
    }
  
    private Molecule setMolToRgOrRxn(Molecule moleculeToChange) {
        Molecule mol = moleculeToChange;
        RgMolecule rgmol = null;
        RxnMolecule rxmol = null;
        
        if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule)m;
            }
        } else if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule)mol;
        }
        
        if (rxmol != null) {
            rxmol.removeEmptyComponents();

            boolean isAbs = getAbsoluteFlagFromReactionSelection(rxmol);
            // A single-step reaction whose arrow is not selected becomes a plain molecule. With an
            // R-group wrapper only the root is replaced and the wrapper is returned.
            if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null && !rxmol.getReactionArrow(false).isSelected()) {
                Molecule m = rxmol.simplifyToMolecule();
                // The simplified molecule gets the absolute stereo flag gathered from the selected
                // atoms.
                m.setAbsStereo(isAbs);    
                if (rgmol != null) {
                    rgmol.setRoot(m);
                } else {
                    mol = m;
                }
            } else if (!rxmol.isSingleStepReaction()) {               
                Molecule m = rxmol.simplifyToMolecule();
                m.setAbsStereo(isAbs);    
                if (mol instanceof RgMolecule) {
                    rgmol = (RgMolecule)mol;
                    if (rgmol.getRoot() instanceof RxnMolecule) {
                        rgmol.setRoot(m);
                    }
                } else if (mol instanceof RxnMolecule) {
                    mol = m;
                }
            } else if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null && rxmol.getReactionArrow(false).isSelected()) {
                //make the arrow deselected
                rxmol.getReactionArrow(false).setSelected(false);
            }
        }
        return mol;
    }
    
    public boolean getAbsoluteFlagFromReactionSelection(RxnMolecule rxmol) {
        boolean isAbs = false;
        // True if any selected atom lies in a fragment whose absolute stereo flag is set.
        for (Molecule molecule : rxmol.getAllFragments()) {
            for (MolAtom atom : molecule.getAtomArray()) {
                //if there is at least one selected and absolute atom return with true
                isAbs = isAbs || atom.isSelected() && molecule.isAbsStereo();
            }
        }
        return isAbs;
    }
    
    /**
     * Removes the unselected sgroups from the given molecule
     * @param molecule the molecule, with its R-group components if it is an RgMolecule
     */
    private void removeUnselectedSgroup(Molecule molecule)
    {
        if (molecule instanceof RgMolecule)
        {
            RgMolecule rgmol = (RgMolecule)molecule;
            Molecule m = rgmol.getRoot();
            removeSgroups(m);
            IteratorFactory.RgComponentIterator rci = (new IteratorFactory(molecule)).createRgComponentIterator();
            while (rci.hasNext())
            {
                removeSgroups(rci.next());
            }
        } else
        {
            removeSgroups(molecule);
        }
    }

    private void removeSgroups(Molecule m)
    {
        // Goes backwards because ungrouping removes the sgroup from the list being walked.
        for (int i = m.getSgroupCount()-1; i >= 0; i--)
        {
            Sgroup sg = m.getSgroup(i);
            // multiple, superatom and amino acid sgroups are kept, the others only if fully selected
            if (sg.getSgroupType() == SgroupType.MULTIPLE || 
                    sg.getSgroupType() == SgroupType.SUPERATOM || 
                    sg.getSgroupType() == SgroupType.AMINOACID ||
                    isSelectedSgroup(sg))
            {
                continue;
            }
            m.ungroupSgroup(sg, 0);
        }
    }
    
    private boolean isSelectedSgroup(Sgroup sg)
    {
        for (int i = sg.getAtomCount()-1; i >= 0; i--)
        {
            MolAtom a = sg.getAtom(i);
            if (! a.isSelected())
                return false;
        }
        // A multicenter sgroup also needs its central atom selected. An sgroup with no atoms
        // counts as selected.
        if (sg instanceof MulticenterSgroup)
        {
            MolAtom center = ((MulticenterSgroup)sg).getCentralAtom();
            if (center != null)
                return center.isSelected();            
        }
        return true;
    }
	
	public boolean isAllSelected()
	{
		MDocument doc = document;
		MDocument sel = getSelectionDoc();
		// Compares counts only: objects, atoms of the graph unions, and NoStructures.
		if (doc.getConnectedObjectCount() == sel.getObjectCount())
		{
			MoleculeGraph m = doc.getMainMoleculeGraph().getGraphUnion();
			MoleculeGraph sm = sel.getMainMoleculeGraph().getGraphUnion();
      		
			return
          			m.getAtomCount() == sm.getAtomCount()
          			&& NoStructure.getAllFromDocument(doc).size()== NoStructure.getAllFromDocument(sel).size()
			;
		}
		return false;
	}
	
	public void setCurfrag(MDocument doc)
	{
		MDocument old = curfrag;
		if (old != doc)
		{
			curfrag =  doc;
			// The replaced fragment is cleared, so the previous curfrag must not be null when a
			// different one is set.
			old.clear();
		}
		if (currentTool != null)
			currentTool.setCurrentFragment(curfrag);
	}
	
	public MDocument getCurfrag()
	{
		return curfrag;
	}
	
	public MolJoin getCurfragJoin()
	{
		return curfragJoin;
	}

	public void setCurfragJoin(MolJoin j)
	{
		curfragJoin = j;
	}

	public void setMoveMode(int mode, boolean persistent)
	{
		moveMode = mode;
		if (currentTool != null)
			currentTool.setMoveMode(mode);
		persistentMoveMode = persistent;
		// Mode 3 resets the 3D rotation angle and direction, and sets the axis only when exactly
		// two join atoms are selected.
		if (mode == 3)
		{
			// two join atoms define the rotation axis
			if (MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc()).size() == 2)
				setRotationAxisPoint();
			setActualRotate3dPhiX_Y(false);
			setRotate3direction(0);
		}
		if (mode == 0)
			set3DRotationMode(-1, false);
	}

	public boolean isMoveModePersistent()
	{
		return persistentMoveMode;
	}

	public int get3DRotationMode()
	{
		return rotation3DMode;
	}

	public void set3DRotationMode(int rot3dMode, boolean b)
	{
		rotation3DMode = rot3dMode;
		// Overwrites the persistence flag set by setMoveMode.
		persistentMoveMode = b;
		switch (rot3dMode)
		{
			case -1:
				// The axis is cleared only if it was not set explicitly.
				if (!isAxisSet)
					setRotationAxisPoint(null);
				break;
			case 0:
			{
				List<MolAtom> jal = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
				int na = jal.size();
				if (na == 1)
				{
					// a single join atom becomes the rotation origin
					setAtomSelectionMode(2);
					SelectionMolecule selmol = (SelectionMolecule)getSelectionDoc().getMainMoleculeGraph();
					MolAtom a = jal.get(0);
					MoleculeRelatedUtilities.selectAtom(a, selmol);
					setRotationOrigoPoint(a.getLocation());
					// setMoveMode(0) calls set3DRotationMode(-1, false). With zero or one join
					// atom the rotation mode therefore ends as -1 and not persistent.
					setMoveMode(0, false);
					setRotationAxisPoint(null);
					break;
				}
				if (na == 0)
				{
					setAtomSelectionMode(2);
					setMoveMode(0, false);
					setRotationAxisPoint(null);
					break;
				}
				if (na == 2)
				{
					// two join atoms define the origin and the axis
					setRotationOrigoPoint(jal.get(0).getLocation());
					setRotationAxisPoint(jal.get(1).getLocation());
					setActualRotate3dPhiX_Y(false);
				}
				break;
			}
			case 1:
				setRotationAxisPoint(null);
				setRotate3DPhiVector(1.0, 0.0);
				setRotate3direction(1);
				break;
			case 2:
				setRotationAxisPoint(null);
				setRotate3DPhiVector(0.0, 1.0);
				setRotate3direction(-1);
				break;
			case 3:
				// Sets moveMode directly instead of through setMoveMode, so the rotation mode and
				// the persistence flag given here stay.
				moveMode = 2;
				if (currentTool != null)
					currentTool.setMoveMode(moveMode);
				break;
			case 4:
			{
				List<MolAtom> jal = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
				if (jal.size() == 1)
					setRotationOrigoPoint(jal.get(0).getLocation());
				setRotationAxisPoint(null);
				break;
			}
			case 5:
				setActualRotate3dPhiX_Y(false);
				isAxisSet = false;
				break;
			default:
				break;
		}
	}
	
	public Rectangle2D calcMolBoundingRectangle()
	{
		double[] borders = getPainter().preCalcBounds(getDocument().getPrimaryMolecule());
        // With no bounds an empty rectangle at the origin is returned. Otherwise the width is
        // borders[3] - borders[0] and the height is borders[4] - borders[1].
        if (borders == null)
            return new Rectangle2D.Double(0,0,0,0);
	    
		//bounding rectangle in screen coordinate!!!
		return new Rectangle2D.Double(borders[0] + getCorner().x,
									  borders[1] + getCorner().y,
									  borders[3] - borders[0],
									  borders[4] - borders[1]);
	}
	
    
	//returns null for an empty document, otherwise the rotation center (point or atom)
	//and, if there is more than one point, the root mean square distance from it
	private Object[] calcRotGeom(MDocument doc)
	{
		double x = 0.0;
		double y = 0.0;
		double z = 0.0;
		MolAtom aa = null;
		// nrotc counts atoms that have at least one ligand outside their graph union. aa is the
		// last such atom.
		int nrotc = 0;
		int n = 0;
		int n2 = 0;
      
		for (int i = 0; i < doc.getObjectCount(); i++)
		{
			MObject o = doc.getObject(i);
			if (o instanceof MChemicalStruct)
			{
				MoleculeGraph m = ((MChemicalStruct)o).getMoleculeGraph();
				MoleculeGraph u = m.getGraphUnion();
				for (int j = 0; j < u.getAtomCount(); j++)
				{
					MolAtom a = u.getAtom(j);
					x += a.getX();
					y += a.getY();
					z += a.getZ();
					for (int k = a.getBondCount()-1; k >= 0; k--)
					{
						if (!u.contains(a.getLigand(k)))
						{
							aa = a;
							nrotc++;
							// Setting k to 0 ends the loop, so each atom is counted at most once.
							k = 0;
						}
					}
			  		n++;
			  		n2++;
				}
			}
			else
			{
				// A non-structure object adds its center once to the mean, but all its points to
				// n2.
				DPoint3 p = new DPoint3();
				o.calcCenter(p, null);
				x += p.x;
				y += p.y;
				z += p.z;
				n++;
				n2 += o.getPointCount();
			}
		}
      
      	// NoStructures 
      	List<NoStructure> structures = NoStructure.getAllFromDocument(doc);
      	for (NoStructure st : structures)
      	{
            x += st.getLocation().x;
            y += st.getLocation().y;
            z += st.getLocation().z;
            n++;
            n2++;
        }
		
		if (n==0)
			return null;
		
		// Plain mean. Atoms at (0,0,0) and (2,0,0) give the center (1,0,0).
		x /= n;
		y /= n;
		z /= n;

		// A single point yields only the center. Otherwise a second slot holds the distance, which
		// stays null when n2 is 0.
		Object[] g = new Object[n2 == 1 ? 1 : 2];
		// Exactly one atom bonded outside the union becomes the center itself. The distances below
		// are then measured from that atom.
		if (nrotc == 1 && aa != null)
		{
			x = aa.getX();
			y = aa.getY();
			z = aa.getZ();
			g[0] = aa;
		}
		else
			g[0] = new DPoint3(x, y, z);

		double x2 = 0.0;
		double y2 = 0.0;
		double z2 = 0.0;
		CTransform3D trot = getPainterViewTransform();
		CTransform3D tinvrot = getPainterInvViewTransform();

		for (int i = 0; i < doc.getObjectCount(); i++)
		{
			MObject o = doc.getObject(i);
			if (o instanceof MChemicalStruct)
			{
		  		MoleculeGraph m = ((MChemicalStruct)o).getMoleculeGraph();
		  		MoleculeGraph u = m.getGraphUnion();
				for (int j = 0; j < u.getAtomCount(); j++)
				{
					DPoint3 p = u.getAtom(j).getLocation();
					double dx = p.x-x;
					double dy = p.y-y;
					double dz = p.z-z;
					x2 += dx*dx;
					y2 += dy*dy;
					z2 += dz*dz;
				}
			}
			else
			{
		  		for (int j = 0; j < o.getPointCount(); j++)
		  		{
					// Points are taken through the view transform and mapped back with its
					// inverse, so they are compared in the same coordinates as the atoms.
					DPoint3 p = o.getPoint(j).getLocation(trot);
					tinvrot.transform(p);
					double dx = p.x-x;
					double dy = p.y-y;
					double dz = p.z-z;
					x2 += dx*dx;
					y2 += dy*dy;
					z2 += dz*dz;
		  		}
			}
		}
		// NoStructures
		for (NoStructure st : NoStructure.getAllFromDocument(doc))
		{
            DPoint3 p = st.getLocation();
			double dx = p.x-x;
			double dy = p.y-y;
			double dz = p.z-z;
			x2 += dx*dx;
			y2 += dy*dy;
			z2 += dz*dz;
		}

		// Root mean square distance. For the atoms at (0,0,0) and (2,0,0), x2 is 2 and the result
		// is sqrt(2/2) = 1.
		if (n2 > 1)
			g[1] = new Double(Math.sqrt((x2+y2+z2)/n2));
		return g;
	}
//----------------------------------------------------------------------	
	public boolean isEmpty()
	{
		// A null document counts as empty. Otherwise there must be no structure content, every
		// object must be connected, and there must be no NoStructure.
		return document == null 
			|| (document.isEmpty()
				&& document.getObjectCount() == document.getConnectedObjectCount() 
				&& NoStructure.getAllFromDocument(document).isEmpty());
	}
	
	public boolean hasSelection()
	{
		// NoStructures are checked separately from the selection document's isEmpty.
		return !getSelectionDoc().isEmpty() || !NoStructure.getAllFromDocument(getSelectionDoc()).isEmpty();
	}
//----------------------------------------------------------------------	
	public double getMergedst()
	{
		return mergedst;
	}
//----------------------------------------------------------------------	
	public double getStickdst()
	{
		return stickdst;
    }
}
