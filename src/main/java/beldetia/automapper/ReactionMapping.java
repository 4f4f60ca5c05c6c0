/*
 * Combines all reactants (and, if asked, agents) and all products of a reaction into two fused
 * molecules, and keeps for each an array back to the original atoms plus an index from atom map
 * number to atom position. Atom maps are held in three places that are kept in step: the fused
 * atom, its original atom and the side's index array, together with running counts and the next
 * free map number. setReaction must run first; it builds the fused molecules and calls
 * readMapping. After that, the map setters, pair lookups, change tests, reaction-center growth in
 * getTransform and bond flagging in decorateReactingCenterBonds all read the same indexes.
 */
package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import com.beldetia.mapper.marker.MarkerUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for automated reaction mapping. This class wraps an existing
 * reaction with mapping information and provides access to the mapping by
 * maintaining <code>reactAtomIndex</code> and <code>prodAtomIndex</code> arrays.
 * 
 */
final class ReactionMapping {
    
    /**
     * Largest allowed atom map number; both index arrays have MAX_MAP_NUMBER + 1 slots so a map
     * number is used directly as the array position, and slot 0 is never filled because map 0
     * means unmapped.
     */
    private static final int MAX_MAP_NUMBER = 1023;
    
    /**
     * reference to the original reaction
     */
    private RxnMolecule origReaction;
    
    /**
     * all reactants form a single molecule 
     */
    private Molecule reactMol;
    
    /**
     * all products form a single molecule
     */
    private Molecule prodMol;
    
    /**
     * mapping from atoms of <code>reactMol</code> to the same atoms in
     * the original reaction
     */
    private MolAtom[] reactToOrigRef;
    
    /**
     * mapping from atoms of <code>prodMol</code> to the same atoms in
     * the original reaction     
     */
    private MolAtom[] prodToOrigRef;
    
    /**
     * index for find reactant atoms by atom map
     */
    private int[] reactAtomIndex;
    
    /**
     * index for find product atoms by atom map
     */
    private int[] prodAtomIndex;
    
    /**
     * number of mapped reactant atoms
     */
    private int mappedReactAtomCount;
    
    /**
     * number of mapped product atoms
     */
    private int mappedProdAtomCount;
    
    /**
     * the next atom map number to use
     */
    private int nextMapNumber;
    
    
    /**
     * Leaves every field null, so setReaction must be called before any other method.
     */
    public ReactionMapping() {}
    
    
    /**
     * Throws ReactionMappingException when the reaction repeats a map number on one side, as
     * reported by readMapping.
     */
    public ReactionMapping(RxnMolecule reaction, boolean includeAgents) throws ReactionMappingException {
        this();
        setReaction(reaction, includeAgents);
    }
    
    
    public void setReaction(RxnMolecule reaction, boolean includeAgents) throws ReactionMappingException {
        origReaction = reaction;
        
        // build the 'reactMol' molecule
        reactMol = new Molecule();
        int rc = origReaction.getReactantCount();
        // Agents are counted after the reactants, so with 2 reactants and 1 agent rCount is 3 and
        // i = 2 reads agent 0 through i - rc.
        int rCount = includeAgents ? rc + origReaction.getAgentCount() : rc;
        int rAtomCount = 0;
        for (int i = 0; i < rCount; i++) {
            Molecule rMol = i < rc ? origReaction.getReactant(i) : origReaction.getAgent(i - rc);
            rAtomCount += rMol.getAtomCount();
        }
        // Sized to the exact atom total; position i must match atom i of reactMol after the fuse
        // calls below, which readMapping and every index lookup rely on.
        reactToOrigRef = new MolAtom[rAtomCount];
        for (int i = 0, ra = 0; i < rCount; i++) {
            Molecule mol = i < rc ? origReaction.getReactant(i) : origReaction.getAgent(i - rc);
            for (int a = 0; a < mol.getAtomCount(); a++) {
                reactToOrigRef[ra++] = mol.getAtom(a);
            }
            // Fuses the result of cloneMoleculeWithDocument while reactToOrigRef keeps the
            // component's own atoms, so maps written later go to both the fused atom and the
            // original.
            reactMol.fuse(mol.cloneMoleculeWithDocument(), false);
        }
        // build the 'prodMol' molecule
        prodMol = new Molecule();
        int pCount = origReaction.getProductCount();
        int pAtomCount = 0;
        for (int i = 0; i < pCount; i++) {
            Molecule pMol = origReaction.getProduct(i);
            pAtomCount += pMol.getAtomCount();
        }
        prodToOrigRef = new MolAtom[pAtomCount];
        for (int i = 0, pa = 0; i < pCount; i++) {
            Molecule mol = origReaction.getProduct(i);
            for (int a = 0; a < mol.getAtomCount(); a++) {
                prodToOrigRef[pa++] = mol.getAtom(a);
            }
            // Same pairing as for reactants: prodToOrigRef[i] is the original atom behind atom i
            // of prodMol.
            prodMol.fuse(mol.cloneMoleculeWithDocument(), false);
        }
        
        // prepare atom maps
        reactAtomIndex = new int[MAX_MAP_NUMBER + 1];
        prodAtomIndex = new int[MAX_MAP_NUMBER + 1];
        readMapping();
    }
    
    
    public RxnMolecule getReaction() {
        return origReaction;
    }
    
    
    public Molecule getFusedReactants() {
        return reactMol;
    }
    
    
    public Molecule getFusedProducts() {
        return prodMol;
    }
    
    
    public int getReactantAtomCount() {
        return reactMol.getAtomCount();
    }


    public int getProductAtomCount() {
        return prodMol.getAtomCount();
    }


    public int getAtomCount() {
        return reactMol.getAtomCount() + prodMol.getAtomCount();
    }
    
    
    public int getMappedReactantAtomCount() {
        return mappedReactAtomCount;
    }
    
    
    public int getMappedProductAtomCount() {
        return mappedProdAtomCount;
    }
    
    
    public int getMappedAtomCount() {
        return mappedReactAtomCount + mappedProdAtomCount;
    }
    
    
    /**
     * Relies on mappedReactAtomCount counting the atoms with a positive map; for example, 10
     * reactant atoms with 7 mapped gives 3.
     */
    public int getUnmappedReactantAtomCount() {
        return reactMol.getAtomCount() - mappedReactAtomCount;
    }
    
    
    public int getUnmappedProductAtomCount() {
        return prodMol.getAtomCount() - mappedProdAtomCount;
    }
    
    
    public int getUnmappedAtomCount() {
        return getAtomCount() - getMappedAtomCount();
    }


    /**
     * The atom must belong to reactMol, because its position there is the index into
     * reactToOrigRef.
     */
    public MolAtom getOriginalReactantAtom(MolAtom atom) {
        return reactToOrigRef[reactMol.indexOf(atom)];
    }


    public MolAtom getOriginalProductAtom(MolAtom atom) {
        return prodToOrigRef[prodMol.indexOf(atom)];
    }

    
    public int getAtomMap(MolAtom atom) {
        return atom.getAtomMap();
    }


    /**
     * Writes the map to the fused atom and to its original, then moves the index entry: the old
     * map's slot is cleared and the count drops, and the new map's slot gets the atom position and
     * the count rises. Passing 0 unmaps the atom. nextMapNumber only grows; for example, setting
     * 12 when it is 8 makes it 13.
     */
    public void setReactantAtomMap(MolAtom atom, int map) {
        // Rejects numbers outside the index array before any state changes.
        if (map < 0 || map > MAX_MAP_NUMBER) {
            throw new IllegalArgumentException("Atom map number "+map+" is not in range [0, "+MAX_MAP_NUMBER+"]");
        }
        int old = atom.getAtomMap();
        atom.setAtomMap(map);
        int atomIdx = reactMol.indexOf(atom);
        reactToOrigRef[atomIdx].setAtomMap(map);
        // When old equals map, the decrement and increment cancel, so setting the same number
        // again leaves the count unchanged.
        if (old > 0) {
            reactAtomIndex[old] = -1;
            mappedReactAtomCount--;
        }
        if (map > 0) {
            reactAtomIndex[map] = atomIdx;
            mappedReactAtomCount++;
            if (map >= nextMapNumber) {
                nextMapNumber = map + 1;
            }
        }
    }


    /**
     * Product-side twin of setReactantAtomMap, updating prodAtomIndex, prodToOrigRef and
     * mappedProdAtomCount under the same rules.
     */
    public void setProductAtomMap(MolAtom atom, int map) {
        if (map < 0 || map > MAX_MAP_NUMBER) {
            throw new IllegalArgumentException("Atom map number "+map+" is not in range [0, "+MAX_MAP_NUMBER+"]");
        }
        int old = atom.getAtomMap();
        atom.setAtomMap(map);
        int atomIdx = prodMol.indexOf(atom);
        prodToOrigRef[atomIdx].setAtomMap(map);
        if (old > 0) {
            prodAtomIndex[old] = -1;
            mappedProdAtomCount--;
        }
        if (map > 0) {
            prodAtomIndex[map] = atomIdx;
            mappedProdAtomCount++;
            if (map >= nextMapNumber) {
                nextMapNumber = map + 1;
            }
        }
    }
    
    
    /**
     * Gives both atoms the current nextMapNumber; the first setter call raises nextMapNumber by
     * one, so the next pair gets a fresh number.
     */
    public void setMappedAtomPair(MolAtom reactAtom, MolAtom prodAtom) {
        int m = getNextMapNumber();
        setReactantAtomMap(reactAtom, m);
        setProductAtomMap(prodAtom, m);
    }


    /**
     * Looks up the product atom with the same map through prodAtomIndex; returns null for an
     * unmapped atom or for a map that is used only on the reactant side.
     */
    public MolAtom getPairOfReactantAtom(MolAtom atom) {
        int m = atom.getAtomMap();
        return m != 0 && prodAtomIndex[m] != -1 ? prodMol.getAtom(prodAtomIndex[m]) : null;
    }
    
    
    public MolAtom getPairOfProductAtom(MolAtom atom) {
        int m = atom.getAtomMap();
        return m != 0 && reactAtomIndex[m] != -1 ? reactMol.getAtom(reactAtomIndex[m]) : null;
    }
    
    
    /**
     * map must lie within 0..MAX_MAP_NUMBER; slot 0 stays -1 on both sides, so 0 never counts as
     * used.
     */
    public boolean isUsedMapNumber(int map) {
        return reactAtomIndex[map] > -1 || prodAtomIndex[map] > -1;
    }
    

    public int getNextMapNumber() {
        return nextMapNumber;
    }


    /**
     * setMappedAtomPair hands out the value stored here, and the setters raise it again only when
     * a larger map is assigned.
     */
    public void setNextMapNumber(int nextMapNumber) {
        this.nextMapNumber = nextMapNumber;
    }


    /**
     * Reads atom mapping data from the original reaction, prepares
     * index arrays, and copies atom map data to reactant and product
     * molecules. 
     * @throws ReactionMappingException if same atom map is used more than once
     * either on  reactant or product side   
     */
    void readMapping() throws ReactionMappingException {
        // reset atom map index
        Arrays.fill(reactAtomIndex, -1);
        Arrays.fill(prodAtomIndex, -1);
        mappedReactAtomCount = 0;
        mappedProdAtomCount = 0;
        // Numbering restarts at 1 and is raised past the largest map found; for example, maps 3
        // and 7 leave nextMapNumber at 8.
        nextMapNumber = 1;
        // Copies each original atom's map onto the fused atom at the same position, so fused and
        // original maps agree after reading.
        for (int i = 0; i < reactMol.getAtomCount(); i++) {
            int m = reactToOrigRef[i].getAtomMap();
            reactMol.getAtom(i).setAtomMap(m);
            // Zero or negative maps count as unmapped and are left out of the index.
            if (m > 0) {
                // A map seen twice on the reactant side is an error; the same map on one reactant
                // atom and one product atom is what pairs them.
                if (reactAtomIndex[m] > -1) {
                    throw new ReactionMappingException("Illegal atom mapping: map value "+m+" is ued more than once", null);
                }
                reactAtomIndex[m] = i;
                mappedReactAtomCount++;
                if (m >= nextMapNumber) {
                    nextMapNumber = m + 1;
                }
            }
        }
        // The product pass runs after the reactant pass, so nextMapNumber ends above the largest
        // map on either side.
        for (int i = 0; i < prodMol.getAtomCount(); i++) {
            int m = prodToOrigRef[i].getAtomMap();
            prodMol.getAtom(i).setAtomMap(m);
            if (m > 0) {
                if (prodAtomIndex[m] > -1) {
                    throw new ReactionMappingException("Illegal atom mapping: map value "+m+" is ued more than once", null);
                }
                prodAtomIndex[m] = i;
                mappedProdAtomCount++;
                if (m >= nextMapNumber) {
                    nextMapNumber = m + 1;
                }
            }
        }
    }
    
    
    /**
     * Grows a reaction center on both sides. It starts from every atom with map 0, since the maps
     * set holds only 0. Each of the radius rounds then adds one bond layer of neighbours on each
     * side and pulls in the atoms on the other side that carry the same maps. With radius 0 the
     * result holds just the unmapped atoms and the bonds between them.
     */
    public ReactionTransform getTransform(int radius) {
        Set<Integer> maps = new HashSet<Integer>();
        maps.add(0);
        SelectionMolecule reactantCenter = extendCenter(reactMol, new SelectionMolecule(), maps);
        SelectionMolecule productCenter = extendCenter(prodMol, new SelectionMolecule(), maps);
        for (int i = 0; i < radius; i++) {
            reactantCenter = extendCenter(reactantCenter);
            productCenter = extendCenter(productCenter);
            reactantCenter = extendCenter(reactMol, reactantCenter, getMapsOfAtoms(getAtoms(productCenter)));
            // The product side reads the maps of the reactant center updated on the line above, so
            // a map present on both sides ends up in both centers within the same round.
            productCenter = extendCenter(prodMol, productCenter, getMapsOfAtoms(getAtoms(reactantCenter)));
        }
        return new ReactionTransform(reactMol, prodMol, reactantCenter, productCenter, radius);
    }

    
    /**
     * Map 0 in maps selects every unmapped atom.
     */
    private static Set<MolAtom> getAtomsWithGivenMaps(Molecule mol, Set<Integer> maps) {
        Set<MolAtom> atomsWithGivenMaps = new HashSet<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (maps.contains(atom.getAtomMap())) {
                atomsWithGivenMaps.add(atom);
            }
        }
        return atomsWithGivenMaps;
    }


    private static Set<Integer> getMapsOfAtoms(Set<MolAtom> atoms) {
        Set<Integer> maps = new HashSet<Integer>();
        for (MolAtom atom : atoms) {
            maps.add(atom.getAtomMap());
        }
        return maps;
    }


    private static Set<MolAtom> getAtoms(MoleculeGraph mg) {
        Set<MolAtom> atoms = new HashSet<MolAtom>();
        atoms.addAll(Arrays.asList(mg.getAtomArray()));
        return atoms;
    }


    private static Set<MolBond> getBonds(MoleculeGraph mg) {
        Set<MolBond> bonds = new HashSet<MolBond>();
        bonds.addAll(Arrays.asList(mg.getBondArray()));
        return bonds;
    }


    /**
     * Extends the reaction center with all neighbours of its atoms
     * and the connecting bonds.
     * @param center the current state of reaction center
     * @return the extended reaction center
     */
    private SelectionMolecule extendCenter(SelectionMolecule center) {
        Set<MolAtom> centerAtoms = getAtoms(center);
        Set<MolBond> centerBonds = getBonds(center);
        // atoms is a separate snapshot of the starting atoms, so ligands added during the loop are
        // not expanded again and one call adds exactly one bond layer; centerAtoms and centerBonds
        // track membership as the selection grows.
        Set<MolAtom> atoms = getAtoms(center);
        for (MolAtom atom : atoms) {
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolAtom ligand = atom.getLigand(i);
                MolBond bond = atom.getBond(i);
                if (!centerAtoms.contains(ligand)) {
                    center.add(ligand);
                    centerAtoms.add(ligand);
                    center.add(bond);
                    centerBonds.add(bond);
                } else if (centerAtoms.contains(ligand) && !centerBonds.contains(bond)) {
                    center.add(bond);
                    centerBonds.add(bond);
                }
            }
        }
        return center;
    }
    
    
    /**
     * Extends the reaction center with atoms according to mapping.
     * @param mol a Molecule
     * @param center the current state of reaction center
     * @param maps atom maps of the reaction center which should be extended with all atoms of the given maps
     * @return the extended reaction center
     */
    private SelectionMolecule extendCenter(Molecule mol, SelectionMolecule center, Set<Integer> maps) {
        
        Set<MolAtom> centerAtoms = getAtoms(center);
        Set<MolBond> centerBonds = getBonds(center);
        Set<MolAtom> atoms = getAtomsWithGivenMaps(mol, maps);
        // initialAtoms is the center before this call; atoms already in it are skipped, so only
        // newly matched atoms add themselves and their bonds.
        Set<MolAtom> initialAtoms = getAtoms(center);
        for (MolAtom atom : atoms) {
            if (!initialAtoms.contains(atom)) {
                if (!centerAtoms.contains(atom)) {
                    center.add(atom);
                    centerAtoms.add(atom);
                }
                for (int i = 0; i < atom.getBondCount(); i++) {
                    MolAtom ligand = atom.getLigand(i);
                    MolBond bond = atom.getBond(i);
                    // A new ligand is pulled in only if it also carries one of the given maps; a
                    // ligand already in the center gets only its connecting bond.
                    if (!centerAtoms.contains(ligand) && atoms.contains(ligand)) {
                        center.add(ligand);
                        centerAtoms.add(ligand);
                        center.add(bond);
                        centerBonds.add(bond);
                    } else if (centerAtoms.contains(ligand) && !centerBonds.contains(bond)) {
                        center.add(bond);
                        centerBonds.add(bond);
                    }
                }
            }
        }
        return center;
    }
    
    
    /**
     * An atom is an orphan when its map is 0 or when no atom on the other side carries it.
     */
    public boolean isOrphanReactantAtom(MolAtom atom) {
        return getPairOfReactantAtom(atom) == null;
    }
    
    
    public boolean isOrphanProductAtom(MolAtom atom) {
        return getPairOfProductAtom(atom) == null;
    }


    /**
     * Returns true at the first difference found: no partner, a different number of bonds, a
     * neighbour without a partner, partners not bonded to each other, or a different bond type.
     * Example: a reactant C=O whose partner atoms are joined by a single bond makes both reactant
     * atoms changing.
     */
    public boolean isChangingReactantAtom(MolAtom atom) {
        // atom is orphan
        MolAtom pairOfAtom = getPairOfReactantAtom(atom);
        if (pairOfAtom == null) {
            return true;
        }
        // atom degree is changing 
        if (atom.getBondCount() != pairOfAtom.getBondCount()) {
            return true;
        }
        // a ligand pair or bond pair is missing, or a bond type is changing
        for (int j = 0; j < atom.getBondCount(); j++) {
            MolBond bond = atom.getBond(j);
            MolAtom ligand = atom.getLigand(j);
            MolAtom pairOfLigand = getPairOfReactantAtom(ligand);
            if (pairOfLigand == null) {
                return true;
            }
            MolBond pairBond = pairOfAtom.getBondTo(pairOfLigand);
            if (pairBond == null) {
                return true;
            }
            if (bond.getType() != pairBond.getType()) { // bond type is changing
                return true;
            }
        }
        return false;
    }


    /**
     * Mirror of isChangingReactantAtom, using the reactant-side partners of the product atom and
     * its neighbours.
     */
    public boolean isChangingProductAtom(MolAtom atom) {
        // atom is orphan
        MolAtom pairOfAtom = getPairOfProductAtom(atom);
        if (pairOfAtom == null) {
            return true;
        }
        // atom degree is changing 
        if (atom.getBondCount() != pairOfAtom.getBondCount()) {
            return true;
        }
        // a ligand pair or bond pair is missing, or a bond type is changing
        for (int j = 0; j < atom.getBondCount(); j++) {
            MolBond bond = atom.getBond(j);
            MolAtom ligand = atom.getLigand(j);
            MolAtom pairOfLigand = getPairOfProductAtom(ligand);
            if (pairOfLigand == null) {
                return true;
            }
            MolBond pairBond = pairOfAtom.getBondTo(pairOfLigand);
            if (pairBond == null) {
                return true;
            }
            if (bond.getType() != pairBond.getType()) { // bond type is changing
                return true;
            }
        }
        return false;
    }


    /**
     * Flags bonds of both fused molecules, and the matching bonds of the original reaction, with
     * reacting-center marks. Returns the counts as {broken reactant bonds, made product bonds,
     * changed reactant bonds, changed product bonds}. A reactant bond whose two partners are not
     * bonded in the products counts as broken, a product bond whose partners are not bonded in the
     * reactants counts as made, and a differing bond type marks CHANGE on each side.
     */
    int[] decorateReactingCenterBonds() {
        int breakReactBondCount = 0; 
        int makeProdBondCount = 0;
        int changeReactBondCount = 0;
        int changeProdBondCount = 0; 
        
        for (int i = 0; i < reactMol.getBondCount(); i++) {
            MolBond rb = reactMol.getBond(i);
            MolAtom ra1 = rb.getAtom1();
            MolAtom ra2 = rb.getAtom2();
            // The original bond is found through the original atoms, so its flags match the flags
            // set on the fused bond.
            MolAtom origAtom1 = reactToOrigRef[reactMol.indexOf(ra1)];
            MolAtom origAtom2 = reactToOrigRef[reactMol.indexOf(ra2)];
            MolBond origBond = origAtom1.getBondTo(origAtom2);
            MolAtom pa1 = getPairOfReactantAtom(ra1);
            MolAtom pa2 = getPairOfReactantAtom(ra2);
            if (pa1 != null && pa2 != null) {
                // both atoms exist in product
                MolBond pb = pa1.getBondTo(pa2);
                // Example: reactant atoms mapped 1 and 2 are bonded, but product atoms 1 and 2 are
                // not, which counts one broken bond.
                if (pb == null){
                    // the pair atoms have no bond in the product
                    rb.setFlags(MarkerUtil.MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);
                    origBond.setFlags(MarkerUtil.MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);
                    breakReactBondCount++;
                } else if (pb.getType() != rb.getType()) {
                    // bond type is changing
                    rb.setFlags(MarkerUtil.CHANGE, MolBond.REACTING_CENTER_MASK);
                    origBond.setFlags(MarkerUtil.CHANGE, MolBond.REACTING_CENTER_MASK);
                    changeReactBondCount++;
                }
            } else if ((pa1 == null && ra1.getAtomMap() > 0) || (pa2 == null && ra2.getAtomMap() > 0)) {
                // one of the atoms is mapped but has no pair in the product
                rb.setFlags(MarkerUtil.MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);
                origBond.setFlags(MarkerUtil.MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);
                breakReactBondCount++;
            }
        }
        
        // The product pass applies the reactant rules the other way round, so a bond present on
        // both sides with a new type is counted once in changeReactBondCount and once in
        // changeProdBondCount.
        for (int i = 0; i < prodMol.getBondCount(); i++) {
            MolBond pb = prodMol.getBond(i);
            MolAtom pa1 = pb.getAtom1();
            MolAtom pa2 = pb.getAtom2();
            MolAtom origAtom1 = prodToOrigRef[prodMol.indexOf(pa1)];
            MolAtom origAtom2 = prodToOrigRef[prodMol.indexOf(pa2)]; 
            MolBond origBond = origAtom1.getBondTo(origAtom2);
            MolAtom ra1 = getPairOfProductAtom(pa1);
            MolAtom ra2 = getPairOfProductAtom(pa2);
            if (ra1 != null && ra2 != null) {
                // both atoms exist in reactant
                MolBond rb = ra1.getBondTo(ra2);
                if (rb == null){
                    // the pair atoms have no bond in the reactant
                    pb.setFlags(MarkerUtil.MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);
                    origBond.setFlags(MarkerUtil.MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);
                    makeProdBondCount++;
                } else if (pb.getType() != rb.getType()) {
                    // bond type is changing
                    pb.setFlags(MarkerUtil.CHANGE, MolBond.REACTING_CENTER_MASK);
                    origBond.setFlags(MarkerUtil.CHANGE, MolBond.REACTING_CENTER_MASK);
                    changeProdBondCount++;
                }
            } else if ((ra1 == null && pa1.getAtomMap() > 0) || (ra2 == null && pa2.getAtomMap() > 0)) {
                // one of the atoms is mapped but has no pair in the reactant
                pb.setFlags(MarkerUtil.MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);
                origBond.setFlags(MarkerUtil.MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);
                makeProdBondCount++;
            }
        }
        int[] result = new int[4];
        result[0] = breakReactBondCount;
        result[1] = makeProdBondCount;
        result[2] = changeReactBondCount;
        result[3] = changeProdBondCount;
        return result;
    }
 
}
