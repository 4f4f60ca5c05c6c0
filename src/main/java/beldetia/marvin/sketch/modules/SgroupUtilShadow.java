/*
 * Static helpers carry out S-group edits on the molecule held by an EditorContext: contracting,
 * expanding and ungrouping groups, placing a new S-group in the parent/child hierarchy, and
 * finding S-groups by bracket or by atom set. Most public actions work on the selected atoms when
 * there is a selection, and on the whole molecule otherwise. contractAll, expandAll and ungroupAll
 * record the molecule centre first and shift the molecule back to it afterwards, so the drawing
 * stays in place. Actions that ungroup through the molecule end with removeUngroupedSgroups, so
 * the context holds no pointed S-group that is no longer in the molecule.
 */
package beldetia.marvin.sketch.modules;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.util.validation.ValidateSgroups;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * implements sgroup operations on the API level 
 *
 */
public class SgroupUtilShadow
{

    /**
     * contracts all expandable Sgroups
     * 
     * @param context the context of the action
     */
    public static boolean contractAll(EditorContext context) {
        // With a selection, only the expanded Expandable S-groups that hold selected atoms are
        // contracted; otherwise contraction is dispatched by molecule kind, and the result is true
        // if anything changed.
        Molecule mol = context.getContainedMolecule();
        boolean changed = false;
        // Contracting changes the atoms and their coordinates, so the centre is taken now and
        // restored by translateMoleculeToNewCenter at the end.
        DPoint3 center_before = mol.calcCenter();
        if (context.hasSelection()) {
        	MoleculeGraph selection = context.getSelection().getMainMoleculeGraph();
            Expandable[] expandables = getSelectedNonContractedSgroups(mol, selection);
            for (int i = 0; i < expandables.length; i++) {
                // contract(0) is written before || so it runs for every S-group; with changed
                // first, the call would be skipped once changed became true.
                changed = expandables[i].contract(0) || changed;
            }
        }
        else {
       		changed = contractSgroups(mol);
        }

        // Example: a centre of (1,2,0) before and (3,2,0) after gives a shift of (-2,0,0), which
        // puts the centre back at (1,2,0).
        translateMoleculeToNewCenter(mol, center_before);
        return changed;
    }

    /**
     * Each branch assigns success, so the initial true is never returned; reactions and R-group
     * molecules are split into parts that come back here, and a plain molecule is handled
     * directly.
     */
    private static boolean contractSgroups(Molecule mol) {
        boolean success = true;
        if (mol instanceof RxnMolecule) {
            success = contractRXNParts((RxnMolecule)mol);
        } else if (mol instanceof RgMolecule) {
            success = contractRgParts((RgMolecule)mol);
        } else {
            success = contractAllInSimpleMol(mol);
        }       
        return success;
    }

    /**
     * Returns false when the molecule has no Expandable S-group, or when none of them reports a
     * successful contraction.
     */
    private static boolean contractAllInSimpleMol(Molecule mol) {
        boolean success = false;
        for (int i=0;i<mol.getSgroupCount();i++)
        {
            // S-groups that are not Expandable, such as groups that cannot be shown in contracted
            // form, are skipped.
            if (mol.getSgroup(i) instanceof Expandable) {
                // The |= makes success true once any Expandable S-group contracts, while the
                // remaining S-groups are still attempted.
                success |= contractSgroup(mol.getSgroup(i), mol);
            }
        }
        return success;
    }

    private static boolean contractRgParts(RgMolecule rgmol) {
        boolean success = false;
        // The root comes first, then every member of every R-group. Because each part goes through
        // contractSgroups, a member of any molecule kind is dispatched the same way.
        success |= contractSgroups(rgmol.getRoot());   
        for (int i =0; i<rgmol.getRgroupCount(); i++) {
            for (int j =0; j<rgmol.getRgroupMemberCount(i); j++) {
                success |= contractSgroups(rgmol.getRgroupMember(i, j));         
            }
        }
        return success;
    }

    /**
     * Component lists 0, 1 and 2 are processed in turn, and each component goes through
     * contractSgroups on its own.
     */
    private static boolean contractRXNParts(RxnMolecule rxn) {
        boolean success = false;                    
        for (int i=0;i<rxn.getComponentCount(0);i++)
        {
            success |= contractSgroups(rxn.getComponent(0,i));
        }        
        for (int i=0;i<rxn.getComponentCount(1);i++)
        {
            success |= contractSgroups(rxn.getComponent(1,i));
        }
        for (int i=0;i<rxn.getComponentCount(2);i++)
        {
            success |= contractSgroups(rxn.getComponent(2,i));
        }
        return success;
    }

    /**
     * Returns with the list of selected non-contracted S-groups.
     * These objects implement {@link beldetia.struc.sgroup.Expandable} interface
     * 
     * @param mol    the molecule
     * @param selectionGraph the MoleculeGraph of the selection
     * @return the list with non-contracted S-groups.
     */
    private static Expandable[] getSelectedNonContractedSgroups(Molecule mol, MoleculeGraph selectionGraph)
    {
        // Collects S-groups that are Expandable and currently expanded. The contains check keeps
        // one entry per S-group when several selected atoms share it, and the order follows the
        // first selected atom of each group.
        ArrayList<Sgroup> toExpand = new ArrayList<Sgroup>();
        for (int i = 0; i < selectionGraph.getAtomCount(); ++i)
        {
            MolAtom a = selectionGraph.getAtom(i);
            // Only the S-group that findSgroupContaining returns for the atom is checked here; its
            // parents and children are not.
            Sgroup sg = mol.findSgroupContaining(a);
            if (sg != null && (sg instanceof Expandable && ((Expandable)sg).isExpanded()) && !toExpand.contains(sg))
                toExpand.add(sg);
        }
        // Gives an empty array when nothing qualifies, so the loop in contractAll does nothing and
        // reports no change.
        return toExpand.toArray(new Expandable[0]);
    }    
    
    /*
     * sub-method of expandall atom:
     * called recursively to expand all SG atoms 
     * returns with nothing if atomSet==null
     */
    private static boolean preexpand(SgroupAtom a, HashSet<MolAtom> atomSet)
    {
        // The cast requires that the S-group behind an SgroupAtom is Expandable. The group is
        // expanded first, and then its atoms are walked. Member SgroupAtoms are expanded
        // recursively and plain atoms go into atomSet. Example: a superatom holding another
        // superatom expands both and collects the plain atoms of both.
        Sgroup sg = a.getSgroup();
        Expandable expandable = (Expandable) sg;       
        boolean changed = expandable.expand(0);
        // With a null atomSet only this group is expanded and nested groups are left alone;
        // callExpandOnAllAtoms uses it that way.
        if (atomSet != null)
        {
            MolAtom[] arr = sg.getAtomArray();
            for (int j = 0; j < arr.length; j++)
                if (arr[j] instanceof SgroupAtom)
                    changed |= preexpand((SgroupAtom)arr[j], atomSet);
                else
                    atomSet.add(arr[j]);
        }
        return changed;
    }

    /**
     * 
     * expand all Sgroups
     * 
     * @param context the context of the action
     * @return true if something is expanded, false otherwise
     */
    public static boolean expandAll(EditorContext context) {
        // Either branch gives true only if some S-group actually expanded; the molecule is then
        // moved back to its original centre.
        boolean changed = false;
        Molecule mol = context.getContainedMolecule();
        DPoint3 center_before = mol.calcCenter();
        if (context.hasSelection())
            changed = expandSelection(context);
        else
            changed = mol.expandSgroups(0);        
        translateMoleculeToNewCenter(mol, center_before);
        return changed;
    }    

    private static boolean expandSelection(EditorContext context) {
        boolean changed = false;
        // expandSelection is only reached when a selection exists, so this set holds the selected
        // atoms.
        Set<MolAtom> selatoms = getSetOfAllOrSelectedAtoms(context);
        Iterator<MolAtom> it = selatoms.iterator();
        HashSet<MolAtom> atomSet = new HashSet<MolAtom>();
        while (it.hasNext())
            changed |= collectAllAtomsExpanded(it.next(), atomSet);
        return changed;
    }

    /**
     * Applies the translation that takes the current centre back to center_before. If the centre
     * did not move, the shift is zero and nothing changes.
     */
    private static void translateMoleculeToNewCenter(Molecule mol,
            DPoint3 center_before) {
        DPoint3 center_after = mol.calcCenter();
        CTransform3D t = new CTransform3D();
        t.setTranslation(center_before.x - center_after.x, center_before.y - center_after.y, center_before.z - center_after.z);
        mol.transform(t);
    }

    /**
     * A plain atom is only recorded, while an SgroupAtom is expanded recursively through
     * preexpand. The return value reports only whether an expansion happened.
     */
    private static boolean collectAllAtomsExpanded(MolAtom atom, HashSet<MolAtom> atomSet) {
        boolean changed = false;
        if (atom instanceof SgroupAtom)
            changed |= preexpand((SgroupAtom)atom, atomSet);
        else
            atomSet.add(atom);
        return changed;
    }

    /**
     * Ungroups all Sgroups in the context.
     * 
     * @param context the context of the action
     * @return true if something is ungrouped, false otherwise
     */
    public static boolean ungroupAll(EditorContext context) {
        // S-groups are first collected, with any needed expansion, and only then ungrouped, so the
        // scan over atoms ends before any S-group is removed.
        Molecule mol = context.getContainedMolecule();
        DPoint3 center_before = mol.calcCenter();
        ArrayList<Sgroup> toUngroup = new ArrayList<Sgroup>();
        boolean changed = collectSgroupsToUngroup(mol, toUngroup, context);
        Iterator<Sgroup> iter = toUngroup.iterator();
        while (iter.hasNext()) {
            mol.ungroupSgroup(iter.next());
            // Any ungrouped S-group makes the result true, even when the collection step reported
            // no change.
            changed = true;
        }
        // Ungrouping can leave parts of a reaction component disconnected, so the reaction, if
        // any, splits those apart afterwards.
        handleReactionSplit(mol);
        translateMoleculeToNewCenter(mol, center_before);
        return changed;
    }

    /**
     * First, R-group atoms among the affected atoms are un-R-grouped. With no selection and no
     * R-group change, everything is expanded and each atom's S-group is queued. Otherwise the
     * affected atoms are expanded recursively and the S-groups of the collected plain atoms are
     * queued.
     */
    private static boolean collectSgroupsToUngroup(Molecule mol, ArrayList<Sgroup> toUngroup,
            EditorContext context) {
        boolean changed = false;
        Set<MolAtom> selatoms = getSetOfAllOrSelectedAtoms(context);
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            // unRgroupAtoms returns a count, and any nonzero count counts as a change.
            changed |= rgmol.unRgroupAtoms(selatoms) != 0;
        }
        // After an R-group change the else branch runs even without a selection; selatoms then
        // holds every atom of the molecule.
        if (!context.hasSelection() && !changed) {
            changed |= mol.expandSgroups();
            // After the molecule-wide expansion, any SgroupAtom that is still present is expanded
            // individually as well.
            changed |= callExpandOnAllAtoms(mol);
            for (int i = 0; i < mol.getAtomCount(); i++)
                addSgroupsOfAtomToUngroupCollection(mol.getAtom(i), mol, toUngroup);
        } else {
            Iterator<MolAtom> it = selatoms.iterator();
            HashSet<MolAtom> atomSet = new HashSet<MolAtom>();
            while (it.hasNext()) {
                changed |= collectAllAtomsExpanded(it.next(), atomSet);
            }  
            it = atomSet.iterator();  // atomset is already updated here:
            while (it.hasNext()) {
                MolAtom a = it.next();           
                addSgroupsOfAtomToUngroupCollection(a, mol, toUngroup);
                // Before ungrouping, the atom's own S-group is expanded if it is contracted;
                // multicenter and data groups are left untouched.
                Sgroup sg = mol.findSgroupContaining(a);
                if (isSgroupAllowedToTouch(sg)) {
                    changed |= expandSgroupIfNotExpanded(sg);
                }
            }
        }
        return changed;
    }
    
    private static void handleReactionSplit(Molecule mol) {
        // getReaction gives null when the molecule is not part of a reaction, and then no split is
        // done.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null)
            rxn.splitAllDisconnectedComponents();
    }
    
    /**
     * Only the top-level groups behind SgroupAtoms are expanded, because preexpand gets a null set
     * and does not recurse.
     */
    private static boolean callExpandOnAllAtoms(Molecule mol) {
        boolean changed = false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a instanceof SgroupAtom)
                changed |= preexpand((SgroupAtom)a, null);           
        }   
        return changed;
    }
    
    
    /**
     * Queues the atom's S-group once, along with every descendant S-group that contains the same
     * atom. Multicenter and data groups, and atoms outside any S-group, add nothing.
     */
    private static void addSgroupsOfAtomToUngroupCollection(MolAtom a, Molecule mol,
            ArrayList<Sgroup> toUngroup) {
        Sgroup sg = mol.findSgroupContaining(a);
        if (sg != null && isSgroupAllowedToTouch(sg) && !toUngroup.contains(sg)) {
            toUngroup.add(sg);
            addChildSgroups(sg, toUngroup, a);
        }
    }

    /**
     * Returns true only when a contracted Expandable group was expanded here; an already expanded
     * group or a non-Expandable group gives false.
     */
    private static boolean expandSgroupIfNotExpanded(Sgroup sg)
    {
        if (sg instanceof Expandable && !((Expandable)sg).isExpanded()) {
            ((Expandable)sg).expand(0);
            return true;            
        }
        return false;
    }

    /**
     * Null, MULTICENTER and DATA S-groups are excluded from expansion and ungrouping in this
     * class.
     */
    private static boolean isSgroupAllowedToTouch(Sgroup sg) { 
        return (sg != null) && (sg.getSgroupType() != SgroupType.MULTICENTER) && (sg.getSgroupType() != SgroupType.DATA);    
    }
    

    /**
     * Children are visited from the highest index down. The recursion goes into every child even
     * when that child is not added. Example: if child B lacks the atom but grandchild C has it, C
     * is still queued.
     */
    private static void addChildSgroups(Sgroup sg, ArrayList<Sgroup> ungroupedV, MolAtom a) {
        for (int i = sg.getChildSgroupCount() - 1; i >= 0; i--) {
            Sgroup csg = sg.getChildSgroup(i);
            if (!ungroupedV.contains(csg) && csg.indexOf(a) > -1) {
                ungroupedV.add(csg);
            }
            addChildSgroups(csg, ungroupedV, a);
        }
    }

    /**
     * Expands the Sgroup
     *  
     * @param sg the Sgroup
     * @param mol the molecule
     * @return true if it was expanded, false otherwise
     */
    public static boolean expandSgroup(Sgroup sg, Molecule mol) {
        // An expanded MultipleSgroup parent is ungrouped first. The result is then exactly what
        // expand(0) returns.
        ungroupParentIfNeeded(sg, mol);
        Expandable expandable = (Expandable)sg;        
        if (!expandable.expand(0)) {
            return false;
        }
        return true;
    }

    public static boolean contractSgroup(Sgroup sg, Molecule mol) {

        // Before contracting, the electrons of every atom in the group's parent molecule are
        // removed from the document that holds the atom.
        Molecule parentMol = sg.getParentMolecule();
        for(MolAtom atom : parentMol.getAtomArray()) {
            MDocument mdoc = MDocumentUtil.getDocumentOfAtom(atom);
            mdoc.removeElectronsOf(atom);
        }

        ungroupParentIfNeeded(sg, mol);
        // superatom and amino acid Sgroups are contracted only if they are visible
        if (sg.getSgroupType() != SgroupType.SUPERATOM && sg.getSgroupType() != SgroupType.AMINOACID || sg.isVisible()) {  
            // The cast requires sg to be Expandable, and the result is the one contract(0)
            // reports.
            Expandable expandable = (Expandable) sg;        
            if (!expandable.contract(0)) {
                return false;
            }
            return true;
        }    
        return false;
    }

    /**
     * Removes the Sgroup 
     * 
     * @param sg the Sgroup
     * @param mol the molecule
     */
    public static void ungroupSgroup(Sgroup sg, Molecule mol) {
        ungroupParentIfNeeded(sg, mol);        
        // -1 marks that no reaction component was recorded. sg.getAtom(0) requires the group to
        // have at least one atom whenever the molecule belongs to a reaction.
        long componentID = -1;
        // remember the reaction component so that it can be split after ungrouping
        RxnMolecule rxn = RxnMolecule.getReaction(mol);         
        if (rxn != null) {
            componentID = rxn.getComponentID(sg.getAtom(0));
        }
        if (sg instanceof Expandable) {
            Expandable expandable = (Expandable) sg;
            if (!expandable.isExpanded()) {
                // A contracted group is expanded before removal, so its atoms are in expanded form
                // when the S-group is dropped.
                expandable.expand(0);
            }
        }
        if (sg instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) sg).removeStarAtoms();
        }
        mol.ungroupSgroup(sg);
        // The split happens only when a reaction component was recorded.
        if (componentID != -1 && rxn != null)
            rxn.splitDisconnectedComponent(componentID);        
    }

    /**
     * Ungroups the parent Sgroup of Sg if it's an expanded multiple Sgroup
     * 
     * @param sg the child Sg
     * @param mol the molecule
     */
    private static void ungroupParentIfNeeded(Sgroup sg, Molecule mol) {
        // Only the direct parent is checked, and only an expanded MultipleSgroup triggers action.
        // Because ungroupSgroup calls back here, an expanded multiple grandparent is handled in
        // turn.
        Sgroup psg = sg.getParentSgroup();
        if (psg != null && psg instanceof MultipleSgroup) {
            MultipleSgroup mpsg = (MultipleSgroup) psg;            
            if (mpsg.isExpanded()) {
                ungroupSgroup(mpsg, mol);
            }
        }
    }
    
    /**
     * Every atom of the group is taken out of the selection and then out of the molecule. For a
     * superatom group, its SgroupAtom is removed from both as well.
     */
    public static void removeSgroup(Sgroup sg, Molecule mol, MoleculeGraph selection) {
        MolAtom[] arr = sg.getAtomArray();                
        for (int j = 0; j < arr.length; j++) {
            selection.removeAtom(arr[j]);
            mol.removeAtom(arr[j]);          
        }        

        if (sg instanceof SuperatomSgroup) {
            SgroupAtom sa = ((SuperatomSgroup)sg).getSuperAtom();
            selection.removeAtom(sa);
            mol.removeAtom(sa);                  
        }
    }
    
    private static Set<MolAtom> getSetOfAllOrSelectedAtoms(EditorContext context) {
        Set<MolAtom> set = new HashSet<MolAtom>();
        // Without a selection, the graph union of the contained molecule gives every atom. The set
        // removes any duplicate atoms.
        MoleculeGraph g = context.hasSelection() ? context.getSelection().getMainMoleculeGraph() : context.getContainedMolecule().getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {          
            set.add(g.getAtom(i));
        }   
        return set;
    }

    /**
     * checks whether a group depends on the selected atoms, or on all atoms
     * if nothing is selected
     * 
     * @return true if a group depends on any of these atoms, false otherwise
     */
    public static boolean hasUngroupableGroup(EditorContext context) {
        // Delegates with the selected atoms, or with every atom when nothing is selected.
        Set<MolAtom> set = getSetOfAllOrSelectedAtoms(context);
        return hasUngroupableGroup(set, context);
    }

    /**
     * checks whether a group (Sgroup, SGroupatom or an R-group) depends on the atoms 
     * 
     * @param atoms collection of the atoms to check
     * @return true if a group depends on any of the atoms, otherwise false
     */
    public static boolean hasUngroupableGroup(Set<MolAtom> atoms, EditorContext context) {
        // The R-group check comes first. Then the first SgroupAtom, or the first atom inside an
        // S-group other than a data or multicenter one, gives true. An empty set in a molecule
        // that is not an RgMolecule gives false.
        Molecule mol = context.getContainedMolecule();
        if (mol instanceof RgMolecule && ((RgMolecule)mol).hasRgroupContainedBy(atoms))
            return true;
        Iterator<MolAtom> it = atoms.iterator();
        while (it.hasNext()) {
            MolAtom a = it.next();
            if (a instanceof SgroupAtom)
                return true;
            Sgroup sg = mol.findSgroupContaining(a);
            if (sg != null && !(sg instanceof DataSgroup) && !(sg instanceof MulticenterSgroup))
                return true;
        }
        return false;
    }

    /**
     * Returns the first S-group in index order that has a bracket equal to the given one. A null
     * bracket, or no match, gives null.
     */
    public static Sgroup findContainingSgroup(MBracket connectedObject, Molecule mol) {
        if (connectedObject == null) return null;        
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);  
            ArrayList<MBracket> brackets = sg.getBrackets();
            if ( brackets != null ) {
                for ( int j = 0; j < brackets.size(); j++ ) {
                    if ( brackets.get( j ).equals( connectedObject )) {
                    	return sg;
                    }
                }
        	}
        }
        return null;
    }

    /**
     * Candidates are S-groups whose atom count equals atoms.length and that contain every given
     * atom. Among them, a group with a null bond array wins over one with bonds; otherwise the one
     * with fewer bonds wins. Example: candidates with 3 and 1 bonds give the 1-bond group.
     */
    public static Sgroup findContainingSgroup(MolAtom[] atoms, Molecule mol) {
        List<Sgroup> sgroups = new ArrayList<Sgroup>();
        Sgroup smallestSgroup = null;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getAtomCount() == atoms.length){
                boolean contains = true;
                // The loop stops at the first atom that is missing from the group.
                for(int j=0; j < atoms.length && contains; j++) {
                    contains &= sg.indexOf(atoms[j]) >= 0;
                }
                if (contains) {
                   sgroups.add(sg);
                }
            }
        }
        // The first candidate is kept unless a later one is strictly smaller, so ties keep the
        // earlier S-group.
        if (!sgroups.isEmpty()) smallestSgroup = sgroups.get(0);
        for (int i = 1; i < sgroups.size() && smallestSgroup != null; i++) {
            Sgroup group = sgroups.get(i);
            if ((group.getBondArray() == null && smallestSgroup.getBondArray() != null)||
                (group.getBondArray() != null && smallestSgroup.getBondArray() != null && group.getBondArray().length < smallestSgroup.getBondArray().length)) {
                smallestSgroup = group;
            }
        }
        return smallestSgroup;
    }


    /**
     * With one selected object, returns the single selected atom or, failing that, the single
     * selected bond. With two objects, returns a bracket that belongs to an S-group when no atoms
     * are selected, or else the parent rectangle of a rectangle point. Any other count, or a null
     * selection, gives null.
     */
    public static Object getDataSgroupObject(MSelectionDocument selection, Molecule mol) {
        Object selobject = null;
        if (selection != null) {            
            MoleculeGraph molGraph = selection.getMainMoleculeGraph();        
            switch (selection.getObjectCount()) {
            case 1:
                if (molGraph.getAtomCount() == 1){
                    selobject = molGraph.getAtom(0);
                }
                else if (molGraph.getBondCount() == 1) {
                    selobject = molGraph.getBond(0);
                }        
                break;
            case 2:
                // Only the object at index 1 is examined in the two-object case.
                MObject selectionObject = selection.getObject(1);
                if (isValidBracket(mol, molGraph, selectionObject)) {
                    selobject = selectionObject;
                }
                else if (selectionObject instanceof MRectanglePoint){
                    MRectanglePoint rectpoint = (MRectanglePoint) selectionObject;
                    selobject = rectpoint.getParentRect();
                }
                break;
            }
        }
        return selobject;
    }
    
    /**
     * True only for an MBracket, with no selected atoms, that findContainingSgroup maps to some
     * S-group of the molecule.
     */
    private static boolean isValidBracket(Molecule mol, MoleculeGraph molGraph, MObject selectionObject) {
        return (selectionObject instanceof MBracket
                && molGraph.getAtomCount()==0 && (findContainingSgroup((MBracket) selectionObject, mol) != null));
    }

    /**
     * Gives an empty list unless the atom's attach-parent S-group is a SuperatomSgroup.
     */
    public static List<Integer> getFreeAttachmentPoints(MolAtom atom) {
        List<Integer> attachmentPointOrders = new ArrayList<Integer>();
        Sgroup sg = atom.getAttachParentSgroup();
        if (sg instanceof SuperatomSgroup) {
            SuperatomSgroup superSg = (SuperatomSgroup) sg;
            attachmentPointOrders = superSg.getFreeAttachmentPointOrders(atom);
        } 
        return attachmentPointOrders;
    }

    /**
     * Uses the passed selection when one is given, and otherwise the context's main selection
     * graph, which must then exist.
     */
    public static void addToSgroupHierarchy(Molecule mol, Sgroup sg, MoleculeGraph selection, EditorContext context) {
        MoleculeGraph molSelection;        
        if (selection != null) {
            molSelection = selection;            
        }
        else {
            molSelection = context.getSelection().getMainMoleculeGraph();
        }
        int nSgroups = mol.getSgroupCount();
        // find the innermost sgroup which is partly selected
        Sgroup parent = null;
        // A later part-selected group replaces the current choice only if it descends from it, so
        // the result depends on index order. Example: with parent A and child B, A then B gives B;
        // B then A also keeps B.
        for (int i = 0; i < nSgroups; i++) {
            Sgroup psg = mol.getSgroup(i);
            if (psg.isPartSelected(molSelection)) {
                if ((parent == null) || psg.isDescendantOf(parent)) {
                    parent = psg;
                }
            }
        }
        // if the new sgroup is a structure-changing sgroup
        // expand the hierarchy and add the new sgroup at the top.
        if ((parent != null) && SgroupValidate.isStructureChanging(sg.getSgroupType())) {
            // Superatom ancestors and expanded multiple ancestors are removed, and parent becomes
            // the nearest ancestor that survives, or null.
            parent = ungroupAncestors(parent, mol, context);
        }
        // The count is read again because ungroupAncestors may have removed S-groups.
        nSgroups = mol.getSgroupCount();
        // if a proper parent is found, add it and adjust the parent's children
        if (parent != null) {
            // After a child is removed the index steps back, since the later children shift down
            // one place.
            for (int i = 0; i < parent.getChildSgroupCount(); i++) {
                Sgroup child = parent.getChildSgroup(i);
                if (child.isTotalSelected(molSelection)) {
                    if ((sg.getSgroupType() != SgroupType.MULTICENTER) ||
                            (child.getSgroupType() != SgroupType.MULTICENTER)) {
                        // a multicenter sgroup shall not become 
                        // the child of a multicenter sgroup
                        parent.removeChildSgroup(child);
                        sg.addChildSgroup(child);
                        i--;
                    }
                }
            }
            // A multicenter group is never placed under a multicenter parent; it goes to the
            // grandparent instead, and it gets no parent when there is none.
            if ((sg.getSgroupType() == SgroupType.MULTICENTER) &&
                    (parent.getSgroupType() == SgroupType.MULTICENTER)) {
                parent = parent.getParentSgroup();
                if (parent != null) {
                    parent.addChildSgroup(sg);
                }
            }
            else {
                parent.addChildSgroup(sg);
            }
        }
        // otherwise the new sgroup will become the parent of all totally
        // selected sgroups that do not have totally selected parent
        else {
            // Only totally selected groups whose own parent is not totally selected are adopted,
            // so each selected subtree is attached by its top group.
            for (int i = 0; i < nSgroups; i++) {
                Sgroup psg = mol.getSgroup(i);
                if (psg.isTotalSelected(molSelection)) {
                    Sgroup psgParent = psg.getParentSgroup();
                    if ((psgParent == null) || !psgParent.isTotalSelected(molSelection)) {
                        if ((sg.getSgroupType() != SgroupType.MULTICENTER) ||
                                (psg.getSgroupType() != SgroupType.MULTICENTER)) {
                            // a multicenter sgroup shall not become 
                            // the child of a multicenter sgroup
                            sg.addChildSgroup(psg);
                        }
                    }
                }
            }
        }
    }

    /**
     * The walk goes from the given group up to the root. The next ancestor is read before
     * ungrouping, so the chain is still known after the group is removed.
     */
    public static Sgroup ungroupAncestors(Sgroup parentSgroup, Molecule molecule, EditorContext context) {
        // ungroup superatom and expanded multiple ancestors
        Sgroup parent = parentSgroup;
        boolean ungroupped = false;
        Sgroup ancestorParent;
        for(Sgroup ancestor = parent; ancestor != null; ancestor = ancestorParent) {
            ancestorParent = ancestor.getParentSgroup();
            if (ancestor.getSgroupType() == SgroupType.SUPERATOM 
                    || ancestor.getSgroupType() == SgroupType.MULTIPLE && ((MultipleSgroup)ancestor).isExpanded()) {                     
                // parent moves up only while the groups being removed are consecutive from the
                // start. Example: superatom P under expanded multiple Q under plain R returns R; a
                // plain P returns P even if higher ancestors are removed.
                if (parent == ancestor) {
                    parent = ancestorParent;
                }
                molecule.ungroupSgroup(ancestor, 0);
                ungroupped = true;
            }
        }
        // Stale pointed references are only cleared when at least one ancestor was actually
        // ungrouped.
        if (ungroupped) {
            removeUngroupedSgroups(context);
        }
        return parent;
    }

    public static void ungroupSgroups(Set<Sgroup> sgroups, EditorContext context) {
    	// Each group is ungrouped with option 0, and stale pointed references are cleared once
    	// after the loop.
    	Molecule mol = context.getContainedMolecule();
        for (Sgroup group: sgroups) {
        	mol.ungroupSgroup(group, 0);
        }
        removeUngroupedSgroups(context);
    }

    /**
     * An S-group counts as gone when mol.indexOf gives a negative value. A gone pointed object is
     * reset to null, and gone groups are dropped from the pointed set through the iterator, which
     * avoids modifying the set during iteration.
     */
    public static void removeUngroupedSgroups(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        PointedObject po = context.getPointedObject();
        if (po != null && po instanceof SgroupPO) {
            Sgroup sg = ((SgroupPO)po).getSgroup(); 
            if ( mol.indexOf(sg) < 0) context.setPointedObject(null);
        }
        Iterator<Sgroup> it = context.getPointedSgroups().iterator();
        while (it.hasNext() ) {
           if (mol.indexOf(it.next()) < 0) {
        	  it.remove();
           }
        }
    }

    public static void addSuperAtomLabel(String arg, Sgroup sgroup) {

        // For a formatted label on a SUPERATOM group, the formatted text is stored on the super
        // atom and the subscript gets the deformatted content. Otherwise the raw text becomes the
        // subscript and any stored formatted label is removed.
        ShortTeXDocument stxd = new ShortTeXDocument(arg);
        if (stxd.isFormatted() && sgroup.getSgroupType() == SgroupType.SUPERATOM) {
            ((SuperatomSgroup)sgroup).getSuperAtom().putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString(), stxd.toString());
            sgroup.setSubscript(stxd.getDeFormattedContent());
        } else {
            sgroup.setSubscript(arg);
            if ( sgroup instanceof SuperatomSgroup) {
                ((SuperatomSgroup)sgroup).getSuperAtom().removeProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());            	
            } 
        }
    }


    /**
     * Ungroups all the sgroup of the atom
     * 
     * @param a the atom
     */
    public static boolean ungroupSgroupOf(MolAtom a, boolean ungroupMC, EditorContext context) {
        // Ungroups the removable S-groups of the atom and, if asked, its multicenter group. The
        // result is true only when the removable array is not null, so ungrouping a multicenter
        // group alone still gives false.
        Molecule mol = context.getContainedMolecule();
        Sgroup[] removableSgroups = ValidateSgroups.getRemovableSgroups(a, null, mol);
        if (removableSgroups!=null)
            ValidateSgroups.ungroupSgroupOf(removableSgroups);            
        if (ungroupMC) {
            Sgroup sg = mol.findContainingMulticenterSgroup(a);
            if (sg!=null)
                mol.ungroupSgroup(sg);            
        }
        removeUngroupedSgroups(context);  
        // now there is at least one removed sgroup
        return removableSgroups!=null;
    }

    /**
     * Builds the same set of groups that ungroupSgroupOf would remove, without changing the
     * molecule. The set collapses any duplicate between the two sources.
     */
    public static Set<Sgroup> getRemovableSgroupOf(MolAtom a, boolean ungroupMC, EditorContext context) {
    	Set<Sgroup> removableSgroups = new HashSet<Sgroup>();
    	Molecule mol = context.getContainedMolecule();
    	Sgroup[] removableGroupArray = ValidateSgroups.getRemovableSgroups(a, null, mol);
    	if(removableGroupArray != null ) {
    		removableSgroups.addAll(Arrays.asList(removableGroupArray));    		
    	}
    	if(ungroupMC) {
    		Sgroup sg=mol.findContainingMulticenterSgroup(a);
    		if(sg!=null) {
    			removableSgroups.add(sg);
    		}
    	}
    	return removableSgroups;
    }
    
    /**
     * Acts only when the atom belongs to a Molecule and its smallest containing S-group is
     * MULTIPLE; otherwise nothing changes and false is returned.
     */
    public static boolean ungroupSgroupOfAPO(MolAtom a, boolean ungroupMC, EditorContext context) {
        
    	MoleculeGraph parent = a.getParent();
        if(parent instanceof Molecule) {
            Molecule mol = (Molecule)parent;
            Sgroup sg = mol.findSmallestSgroupContaining(a);
            if(sg != null && sg.getSgroupType()==SgroupType.MULTIPLE)
                return ungroupSgroupOf(a, ungroupMC, context);
         }
        
    	return false;
    }
    
    /**
     * Ungroups all the sgroup of the bond and its atoms
     * 
     * @param bond the bond
     */

    public static void ungroupSgroupOf(MolBond bond, EditorContext context) {
        // The bond is passed along with each end atom, so the removable groups are looked up with
        // respect to it. Stale pointed references are cleared once, after both atoms are done.
        MolAtom atom1=bond.getAtom1();
        MolAtom atom2=bond.getAtom2();
        ungroupSgroupOf(atom1, bond, context);
        ungroupSgroupOf(atom2, bond, context);
        removeUngroupedSgroups(context);    
    }
    
    /**
     * Ungroups all the sgroup of the atom
     * Takes bond as a parameter , because every field of 
     * an sgroup containing the bond is to be cleared
     * 
     * @param atom the atom
     * @param bond the bond
     */
    private static void ungroupSgroupOf(MolAtom atom, MolBond bond, EditorContext context) {

        // Does not clear pointed references itself; the public caller does that after both atoms.
        Molecule mol = context.getContainedMolecule();
        Sgroup[] removableSgroups = ValidateSgroups.getRemovableSgroups(atom, bond, mol);
        if (removableSgroups!=null)
            ValidateSgroups.ungroupSgroupOf(removableSgroups);            
    }
    
    
    public static void removeBrokenSgroup(MolAtom a){    
        // Only atoms whose parent is a Molecule are handled.
        MoleculeGraph cg = a.getParent();
        if (cg!=null&&cg instanceof Molecule) {
            Molecule mol = (Molecule)cg;
            // For atomic number 137 the containing multicenter group is ungrouped. For other
            // atoms, the smallest containing group is ungrouped only if it is a multicenter group
            // with exactly one atom.
            if(a.getAtno()==137) {
                MulticenterSgroup sg = mol.findContainingMulticenterSgroup(a);
                mol.ungroupSgroup(sg);
            } else {
                Sgroup sg = mol.findSmallestSgroupContaining(a);
                if((sg instanceof MulticenterSgroup)&&(sg.getAtomCount()==1)){
                    mol.ungroupSgroup(sg);
                }
            }
        }
    }

	public static boolean isBracketMergePossible(EditorContext context) {
		// Only brackets with orientation 4 are counted, so exactly two such brackets are needed to
		// go further.
		ArrayList<MBracket> bcList = getBrackets(context);
		if (bcList.size() != 2) {
			return false;
		}
		Sgroup sg1 = findContainingSgroup(bcList.get(0), context.getContainedMolecule());
		Sgroup sg2 = findContainingSgroup(bcList.get(1), context.getContainedMolecule());
		// Merging needs exactly two selected brackets with this orientation that belong to the
		// same SRU S-group. Two brackets with no S-group give false.
		return (sg1 != null && sg1 == sg2 && sg1.getSgroupType() == SgroupType.SRU);
	}
	
	public static ArrayList<MBracket> getBrackets(EditorContext context) {
		// Needs a selection in the context. Selected objects that are not brackets, or that have
		// another orientation, are ignored, and an empty selection gives an empty list.
		List<MObject> objectList = context.getSelection().getAllObjects();
		ArrayList<MBracket> bracketList = new ArrayList<MBracket>();
		if( objectList.size()!=0 ) {
			for (int i = 0; i < objectList.size(); i++) {
				if ((objectList.get(i) instanceof MBracket) && (((MBracket)objectList.get(i)).getBracketOrientation() == 4)) {
					bracketList.add((MBracket)objectList.get(i));
				}
			}
		}
		return bracketList;
	}

}
