package beldetia.marvin.sketch;
import beldetia.marvin.io.util.ImportUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.edit.InverseSelection;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.AtomMapper;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.AtomProperty;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MolEditor implements Serializable, StereoConstants {
    private MDocument document;

    private List<Integer> elements = null;
    private Set<Integer> queryAtoms = null;
    private Set<Integer> atomStrings = null;
    private boolean lpEnabled = true;
    private boolean starEnabled = true;
    private boolean reactionSupported = true;
    private int chiralitySupport = 1;
    private double stickdst;
    private double mergedst;
    private transient int mappingMethod = 27;
    private History history;
    private MolPainter painter;
    public boolean bondDrawMode;
    public int lastBondFlags;
    public String lastQueryBondString = null;
    private boolean historizeEnabled = true;
    private boolean documentEdited = false;

    /**
     * Decides whether an atom may stay in the structure under the element, query-atom and
     * atom-string restrictions. A null restriction set allows everything of that kind. Number
     * codes come from getAtnoOf, not from getAtno directly.
     */
    private final boolean isAllowedAtom(MolAtom a)
    {
        int atno = getAtnoOf(a);
        // A code-0 atom is allowed at once if it has a charge, an electron property other than -3,
        // a monovalent or no radical, or a stereo group. Otherwise it falls through to the
        // query-atom check below, since 0 is outside the element range.
        if (atno == 0)
        {
            if (a.hasCharge())
            {
                // allow charges on any atom
                return true;
            }
            if (a.getElectronProp() != -3)
            {
                return true;
            }
            if (a.getRadicalValue() == AtomProperty.Radical.MONOVALENT
                    || a.getRadicalValue() == AtomProperty.Radical.NO_RADICAL)
            {
                return true;
            }
            if (a.getStereoGroupType() != 0)
            {
                return true;
            }
        }
        else if (atno == 130)
        {
            return lpEnabled;
        }
        else if (atno == 133)
        {
            return starEnabled;
        }
        else if (atno == 138)
        {
            return true;
        }
        else if (atno == 209)
        {
            return true;
        }
        else if (atno == 210)
        {
            return true;
        }
        if (atno > 0 && atno <= PeriodicSystem.getElementCount())
        {
            return elements == null || elements.contains(atno);
        }
        else if (a.getAliasstr() == null && a.getQueryString() == null && a.getExtraLabel() == null)
        {
            return queryAtoms == null || queryAtoms.contains(atno);
        }
        else if (atno == 136)
        {
            // && binds tighter than ||, so when atomStrings is null any atno-136 atom passes and
            // its alias string is never checked; otherwise both the set and isAllowed must accept
            // it.
            return atomStrings == null || atomStrings.contains(atno) && isAllowed(a.getAliasstr());
        }
        return atomStrings == null || atomStrings.contains(atno);
    }

    /**
     * Maps an atom to a single code. The checks run in a fixed order and the first match wins, so
     * reordering them changes the code of atoms that carry several query properties. A carbon with
     * a query string is reported as 207 before its atomic number is considered. Any other nonzero
     * atno is returned unchanged. "rb", "h" and "D" all share 212. The result is 0 when nothing
     * matches.
     */
    private final int getAtnoOf(MolAtom a)
    {
        int atno = a.getAtno();
        if (atno == 6 && a.getQueryString() != null)
        {
            return 207;
        }
        if (atno != 0)
        {
            return atno;
        }
        if (a.getQProp("H") != null)
        {
            return 200;
        }
        if (a.getValenceProp() >= 0)
        {
            return 201;
        }
        if (a.getQProp("X") != null)
        {
            return 202;
        }
        if (a.getQProp("R") != null)
        {
            return 203;
        }
        if (a.getQProp("r") != null)
        {
            return 204;
        }
        if (a.getQProp("u") != null)
        {
            return 213;
        }
        if (a.getQProp("s") != null)
        {
            return 211;
        }
        if (a.getQProp("rb") != null)
        {
            return 212;
        }
        if (a.getQProp("h") != null)
        {
            return 212;
        }
        if (a.getQProp("D") != null)
        {
            return 212;
        }
        if (a.getQueryAromaticity() == 2)
        {
            return 205;
        }
        if (a.getQueryAromaticity() == 1)
        {
            return 206;
        }
        if (a.getAliasstr() != null)
        {
            return 208;
        }
        if (a.getExtraLabel() != null)
        {
            // 209 is returned for a label-only atom, and isAllowedAtom accepts 209
            // unconditionally.
            return 209;
        }
        return 0;
    }

    public Point getCorner()
    {
        return getPainter().getCorner();
    }

    /**
     * The corner is recorded in history only when both addToHist and historizeEnabled are true.
     * Selection H points are refreshed in every case, under the painter's common lock.
     */
    public void setCorner(Point2D corner, boolean addToHist)
    {
        getPainter().setCorner(corner);
        if (addToHist && historizeEnabled)
        {
            history.setCorner(getCorner());
        }
        synchronized (getPainter().getCommon())
        {
            updateSelectionHPoints();
        }
    }

    /**
     * Returns the painter associated with the editor
     *
     * @return painter reference
     */
    public MolPainter getPainter()
    {
        return painter;
    }

    /**
     * Associates the given painter to the editor
     *
     * @param newPainter painter reference
     */
    public void setPainter(MolPainter newPainter)
    {
        painter = newPainter;
    }

    public void setReactionSupported(boolean supported)
    {
        this.reactionSupported = supported;
    }

    public boolean isReactionSupported()
    {
        return reactionSupported;
    }

    public void setChiralitySupport(int level)
    {
        chiralitySupport = level;
    }

    public int getChiralitySupport()
    {
        return chiralitySupport;
    }

    public int getLastBondFlags()
    {
        return lastBondFlags;
    }

    public MolBond getLastBond(MolAtom a1, MolAtom a2)
    {
        // A stored query bond string takes precedence over the last bond flags.
        if (lastQueryBondString == null)
        {
            return new MolBond(a1, a2, getLastBondFlags());
        }
        return new QueryBond(a1, a2, lastQueryBondString);
    }

    /**
     * Locks this editor and then the molecule, so other callers must take the two locks in the
     * same order. The selection commands 13, 14 and 15 return without historizing. The other
     * commands add a history step only when they report a change. A cmd with no case returns
     * false.
     */
    public synchronized boolean edit(int cmd)
    {
        MDocument doc = document;
        Molecule mol = getMol();
        boolean changed = false;
        synchronized (mol.getLock())
        {
            switch (cmd)
            {
            case 13:
                clearSelection();
                MSelectionDocument selDoc = getSelectionDoc();
                MoleculeGraph selMol = getSelectionDoc().getMainMoleculeGraph();
                for (Iterator i = doc.getAllObjects().iterator(); i.hasNext();)
                {
                    MObject o = (MObject) i.next();
                    if (o instanceof MChemicalStruct)
                    {
                        MoleculeGraph molGraph = ((MChemicalStruct) o).getMoleculeGraph();
                        MoleculeGraph union;
                        // When R-group definitions are hidden, only the root graph of an R-group
                        // molecule is selected, so hidden definitions stay unselected.
                        if (!getPainter().getCommon().isRgDefinitionVisible() &&
                                molGraph instanceof RgMoleculeGraphIface)
                        {
                            union = ((RgMoleculeGraphIface) molGraph).getRootG();
                        }
                        else
                        {
                            union = molGraph.getGraphUnion();
                        }
                        selMol.fuse(union);
                    }
                    else
                    {
                        // Non-structure objects join the selection document directly and are
                        // notified of their new owner.
                        selDoc.addObject(o);
                        o.addNotify(selDoc);
                    }
                }
                for (NoStructure s : NoStructure.getAllFromDocument(getDocument()))
                {
                    s.setSelected(true);
                }
                NoStructure.addToSelection(getDocument(), getSelectionDoc());
                select();
                invokeSelectionChangedEvent();
                setLastSelectionToPrepareHistorizing();
                return true;
            case 14:
                unselect();
                select();
                invokeSelectionChangedEvent();
                clearLastSelectionToPrepareHistorizing();
                return true;
            case 15:
                // Fetched before clearSelection so it can be re-added afterwards as the only
                // selected object.
                MObject t = getTheSelectedMTextBox();
                clearSelection();
                getSelectionDoc().setObjectContainingSelection(getDocument().getObjectContainingSelection());
                if (t != null)
                {
                    getSelectionDoc().addObject(t);
                }
                getDocument().selectAllObjects(false);
                getSelectionDoc().selectAllObjects(true);
                setLastSelectionToPrepareHistorizing();
                return true;
            case 25:
                AtomMapper mapper = new AtomMapper();
                MoleculeGraph mg = getSelectionDoc().getMainMoleculeGraph();
                // Maps the selection when it has atoms, otherwise the whole molecule.
                changed = mapper.mapAtoms(mg != null && !mg.isEmpty() ? mg : getMol(), mappingMethod);
                break;
            case 26:
                mapper = new AtomMapper();
                changed = mapper.unmapAtoms(getMol(), getSelectionDoc());
                break;
            case 27:
            case 28:
            case 29:
                // selects the automapping algorithm
                mappingMethod = cmd;
                break;
            case 34:
                changed = plane3DFragment();
                break;
            case 35:
                changed = doDirectedMerge();
                break;
            }
        }
        if (changed)
        {
            historize(changed);
        }
        return changed;
    }

    public void inverseSelection()
    {
        Molecule mol = getMol();
        synchronized (mol.getLock())
        {
            InverseSelection inverseSelection = new InverseSelection(getDocument(), getSelectionDoc());
            inverseSelection.invoke();
            invokeSelectionChangedEvent();
            setLastSelectionToPrepareHistorizing();
        }
    }

    public synchronized void fullReset()
    {
        // Clears the fragment being drawn before unselecting, resetting the editor and notifying
        // listeners.
        clearCurrentFragment();
        edit(14);
        resetEditor();
        invokeSelectionChangedEvent();
    }

    public synchronized void clearCurrentFragment()
    {
        clearCurfrag();
        bondDrawMode = false;
    }

    public boolean hasMappedAtom()
    {
        boolean enable = false;
        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        MoleculeGraph m = (sel != null && !sel.isEmpty()) ? sel : getMol();
        // Only a map number above 0 counts as mapped. The loop stops at the first hit.
        for (int i = 0; !enable && i < m.getAtomCount(); i++)
        {
            if (m.getAtom(i).getAtomMap() > 0)
            {
                enable = true;
            }
        }
        return enable;
    }

    /**
     * contract=true asks whether something expanded can be contracted, and false whether something
     * contracted can be expanded. Without a selection the whole molecule is searched. With one,
     * only its atoms count: a selected SgroupAtom counts as contracted, and only Expandable groups
     * are considered.
     */
    public boolean hasContractableOrExpandableSgroup(boolean contract)
    {
        boolean enable = false;
        Molecule mol = getMol();
        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        if (mol.getSgroupCount() != 0)
        {
            if (sel.isEmpty())
            {
                boolean cg = mol.findExpandableSgroup() != null;
                boolean xg = mol.findContractableSgroup() != null;
                enable = (cg && !contract) || (xg && contract);
            }
            else
            {
                boolean cg = false;
                boolean xg = false;
                for (int j = 0; j < sel.getAtomCount(); j++)
                {
                    MolAtom a = sel.getAtom(j);
                    if (a instanceof SgroupAtom)
                    {
                        cg = true;
                    }
                    else
                    {
                        Sgroup g = mol.findSgroupContaining(a);
                        if (g != null)
                        {
                            if (g instanceof Expandable)
                            {
                                cg |= !((Expandable) g).isExpanded();
                            }
                            if (g instanceof Expandable)
                            {
                                xg |= ((Expandable) g).isExpanded();
                            }
                        }
                    }
                }
                enable = (cg && !contract) || (xg && contract);
            }
        }
        return enable;
    }

    private ArrayList<MBracket> getBrackets()
    {
        List<MObject> list = getSelectionDoc().getAllObjects();
        ArrayList<MBracket> bcList = new ArrayList<MBracket>();
        if (list.size() != 0)
        {
            for (int i = 0; i < list.size(); i++)
            {
                // Only brackets with orientation 4 are collected.
                if (list.get(i) instanceof MBracket && ((MBracket) list.get(i)).getBracketOrientation() == 4)
                {
                    bcList.add((MBracket) list.get(i));
                }
            }
        }
        return bcList;
    }

    public boolean isBracketMergePossible()
    {
        ArrayList<MBracket> bcList = getBrackets();
        // Requires exactly two such brackets, both belonging to the same SRU group.
        if (bcList.size() != 2)
        {
            return false;
        }
        Sgroup sg1 = SgroupUtilShadow.findContainingSgroup(bcList.get(0), getMol());
        Sgroup sg2 = SgroupUtilShadow.findContainingSgroup(bcList.get(1), getMol());
        return sg1 == sg2 && sg1.getSgroupType() == SgroupType.SRU;
    }

    public boolean isAutoAtomMappingPossible()
    {
        return true;
    }

    public DataSgroup getCurrentDataSgroup()
    {
        // The selection takes precedence over the pointer.
        DataSgroup result = getSelectedDataSgroup();
        if (result == null)
        {
            result = getPointedDataSgroup();
        }
        return result;
    }

    /**
     * Lookup order: a data S-group at the pointer position, then the pointed atom, the pointed
     * S-group, and finally the pointed bond's first and then second atom.
     */
    public DataSgroup getPointedDataSgroup()
    {
        Molecule mol = getMol();
        DPoint3 pointerPos = getPointerPos();
        Sgroup s = findSgroupAt(pointerPos.x, pointerPos.y);
        if (s instanceof DataSgroup)
        {
            return (DataSgroup) s;
        }
        PointedObject po = getPointedObject();
        DataSgroup dsg;
        if (po instanceof AtomPO)
        {
            AtomPO apo = (AtomPO) po;
            MolAtom ma = apo.getAtom();
            dsg = getDataSgroupOfAtom(ma, mol);
            if (dsg != null)
            {
                return dsg;
            }
        }
        else if (po instanceof SgroupPO)
        {
            SgroupPO sgpo = (SgroupPO) po;
            if (sgpo.getSgroup() instanceof DataSgroup)
            {
                return (DataSgroup) sgpo.getSgroup();
            }
        }
        else if (po instanceof BondPO)
        {
            BondPO bpo = (BondPO) po;
            dsg = getDataSgroupOfAtom(bpo.getBond().getAtom1(), mol);
            if (dsg != null)
            {
                return dsg;
            }
            dsg = getDataSgroupOfAtom(bpo.getBond().getAtom2(), mol);
            if (dsg != null)
            {
                return dsg;
            }
        }
        return null;
    }

    public DataSgroup getSelectedDataSgroup()
    {
        Molecule mol = getMol();
        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        DataSgroup dsg;
        for (int j = 0; j < sel.getAtomCount(); j++)
        {
            dsg = getDataSgroupOfAtom(sel.getAtom(j), mol);
            if (dsg != null)
            {
                return dsg;
            }
        }
        return null;
    }

    /**
     * An SgroupAtom never yields a group. Otherwise the first data S-group in index order that
     * contains the atom is returned.
     */
    private DataSgroup getDataSgroupOfAtom(MolAtom a, Molecule mol)
    {
        if (!(a instanceof SgroupAtom))
        {
            for (int i = 0; i < mol.getSgroupCount(); i++)
            {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup instanceof DataSgroup && sgroup.indexOf(a) != -1)
                {
                    return (DataSgroup) sgroup;
                }
            }
        }
        return null;
    }


    public boolean canSetAbsStereo(boolean abs)
    {
        Molecule mol = getMol();
        SelectionMolecule sel = (SelectionMolecule) getSelectionDoc().getMainMoleculeGraph();
        // An empty selection is passed as null so that every part of the structure is considered.
        return canSetAbsStereoInSelection(mol, sel.isEmpty() ? null : sel, abs);
    }

    /**
     * A null sel means the whole structure. Returns true as soon as any target's abs-stereo flag
     * differs from abs. With R-groups, the reaction components or the root are checked first, and
     * every R-group member is still checked if those do not qualify.
     */
    private boolean canSetAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean abs)
    {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface rgmol = (mol instanceof RgMoleculeGraphIface) ? (RgMoleculeGraphIface) mol : null;
        if (rgmol != null && rgmol.getRgroupCount() > 0)
        {
            MoleculeGraph rootmol = rgmol.getRootG();
            if (rxmol != null)
            {
                if (canSetAbsStereoForReactionComponent(rxmol, sel, abs))
                {
                    return true;
                }
            }
            else
            {
                if ((sel == null || sel.contains(rootmol)) && (rootmol.isAbsStereo() != abs))
                {
                    return true;
                }
            }
            int n = rgmol.getRgroupCount();
            MoleculeGraph rgroup;
            int k;
            for (int i = 0; i < n; i++)
            {
                k = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < k; j++)
                {
                    rgroup = rgmol.getRgroupMemberG(i, j);
                    if ((sel == null || sel.contains(rgroup)) && (rgroup.isAbsStereo() != abs))
                    {
                        return true;    // we will set abs stereo in one of the Rgroups
                    }
                }
            }
            return false;
        }

        if (rxmol != null)
        {
            return canSetAbsStereoForReactionComponent(rxmol, sel, abs);
        }
        if (sel == null || sel.contains(mol))
        {
            return mol.isAbsStereo() != abs;    // here we will set abs stereo
        }
        return false;
    }

    private boolean canSetAbsStereoForReactionComponent(RxnMolecule rxmol, SelectionMolecule sel, boolean abs)
    {
        // Walks the three component lists, indexed 0 to 2, of the reaction.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < rxmol.getComponentCount(i); j++)
            {
                Molecule m = rxmol.getComponent(i, j);
                if ((sel == null || sel.contains(m)) && (m.isAbsStereo() != abs))
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * These command numbers are separate from the edit(int) numbering. Distances are stored
     * without a history step.
     */
    public synchronized void edit(int cmd, double arg)
    {
        switch (cmd)
        {
        case 12:
            mergedst = arg;
            break;
        case 13:
            stickdst = arg;
            break;
        }
    }

    public synchronized void setMol(Molecule mol)
    {
        // The document is set before abbreviations are fixed and the editor reset.
        // historize(false) then records the loaded state as the first history step.
        setDocument(mol.getDocument(), false);
        ImportUtil.fixAbbreviation(mol);
        resetEditor();
        historize(false);
        // A structure not read from a file starts out as edited.
        documentEdited = !isOriginAFile(mol);
        getPainter().setRTransformFromDocument(mol.getDocument());
    }

    public synchronized boolean edit(int cmd, MObject mo, int arg)
    {
        // mo must belong to the document. The change goes to the connected object, not to mo. The
        // int, Color and double overloads leave the document untouched and return false when mo
        // has no connected object. Casts in the cases below assume the object type that cmd
        // implies; only 6 and 7 check it first.
        int index = document.indexOf(mo);
        if (index < 0)
        {
            return false;
        }
        MObject connected = document.getConnectedObject(index);
        if (connected != null)
        {
            switch (cmd)
            {
            case 0:
                document.moveObject(connected, arg);
                break;
            case 2:
                ((MPolyline) connected).setArrowFlags(0, arg);
                break;
            case 3:
                ((MPolyline) connected).setArrowFlags(1, arg);
                break;
            case 4:
                ((MPolyline) connected).setFlags(arg);
                break;
            case 5:
                ((MTextBox) connected).setBaseFontStyle(arg);
                break;
            case 6:
                if (connected instanceof MRectangle)
                {
                    ((MRectangle) connected).setTOption(arg);
                }
                break;
            case 7:
                if (connected instanceof MRectangle)
                {
                    ((MRectangle) connected).setTCenter(arg);
                }
                break;
            case 8:
                ((MTextBox) connected).setHorizontalAlignment(arg);
                break;
            case 9:
                ((MTextBox) connected).setVerticalAlignment(arg);
                break;
            }
            // Runs for every cmd, including one with no case, once a connected object exists.
            historize(false);
            return true;
        }
        return false;
    }

    public synchronized boolean edit(int cmd, MObject mo, Color arg)
    {
        int i = document.indexOf(mo);
        if (i < 0)
        {
            return false;
        }
        MObject connected = document.getConnectedObject(i);
        if (connected != null)
        {
            switch (cmd)
            {
            case 0:
                connected.setColor(arg);
                break;
            case 1:
                connected.setLineColor(arg);
                break;
            case 2:
                connected.setBackground(arg);
                break;
            }
            historize(false);
            return true;
        }
        return false;
    }

    public synchronized boolean edit(int cmd, MObject mo, double arg)
    {
        int i = document.indexOf(mo);
        if (i < 0)
        {
            return false;
        }
        MObject connected = document.getConnectedObject(i);
        if (connected != null)
        {
            switch (cmd)
            {
            case 0:
                ((MPolyline) connected).setThickness(arg);
                break;
            case 1:
                if (connected instanceof MPolyline)
                {
                    MPolyline pl = (MPolyline) connected;
                    // The arc angle applies only to two-point polylines; other shapes ignore the
                    // command.
                    if (pl.getPointCount() == 2)
                    {
                        pl.setArcAngle(arg);
                    }
                }
                break;
            case 2:
            case 3:
                {
                    // Commands 2 and 3 address index 0 and 1; the pairs below follow the same
                    // pattern.
                    int j = cmd - 2;
                    ((MPolyline) connected).setSkip(j, arg);
                }
                break;
            case 4:
            case 5:
                {
                    int j = cmd - 4;
                    ((MPolyline) connected).setArrowLength(j, arg);
                }
                break;
            case 6:
            case 7:
                {
                    int j = cmd - 6;
                    ((MPolyline) connected).setArrowWidth(j, arg);
                }
                break;
            case 8:
                {
                    MTextDocument text = ((MTextBox) connected).getTextDocument();
                    MFont f = text.getDefaultFont();
                    // Keeps the family and style and changes only the third font parameter.
                    text.setDefaultFont(new MFont(f.getFamily(), f.getStyle(), arg));
                }
                break;
            }
            historize(false);
            return true;
        }
        return false;
    }

    public void select()
    {
        Molecule mol = getMol();
        synchronized (mol.getLock())
        {
            // Deselects document objects first and then selects the selection document's objects.
            // For an object in both, the later call decides.
            getDocument().selectAllObjects(false);
            getSelectionDoc().selectAllObjects(true);
            rationalizeSelection();
        }
    }

    public synchronized boolean edit(int cmd, MObject mo, String arg)
    {
        int i = document.indexOf(mo);
        if (i < 0)
        {
            return false;
        }
        // Unlike the int, Color and double overloads, this acts on the object at mo's own index
        // rather than on its connected object.
        MObject connected = document.getObject(i);
        if (connected != null)
        {
            switch (cmd)
            {
            case 0:
                ((MTextBox) connected).setBaseFontFamily(arg);
                break;
            }
            historize(false);
            return true;
        }
        return false;
    }

    public void unselect()
    {
        Molecule mol = getMol();
        synchronized (mol.getLock())
        {
            MTextBox t = getTheSelectedMTextBox();
            // Focus is dropped only when the selected text box is the one holding it.
            if (t != null && t == document.getFocus())
            {
                setFocus(null);
            }
            getSelectionDoc().selectAllObjects(false);
            clearSelection();
            document.setObjectContainingSelection(null);
            NoStructure.removeAllFromDocument(getSelectionDoc());
            for (NoStructure s : NoStructure.getAllFromDocument(getDocument()))
            {
                s.setSelected(false);
            }
        }
    }

    public void updateFocus()
    {
        MTextBox t = null;
        // Always clears the focus.
        setFocus(t);
    }
}
