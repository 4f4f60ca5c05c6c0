package beldetia.struc;

import beldetia.core.structure.ReactionForBuilder;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.RxnMoleculeGearch;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.util.moleculeutil.RxnMoleculeUtil;
import beldetia.util.iterator.IteratorFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reaction class.
 */

/*
 * Class is a container for Molecule and MoleculeGraph-s.
 * These graphs list as reactants, agents or products which determines the 'function' of f.e. a
 * subgraph or fragment or atom.
 */
public class RxnMolecule extends Molecule implements MObjectContainer, ReactionForBuilder {
    
    /**
     * Fixed serial identifier. The fields below are transient, so the stream layout is set only by
     * writeObject and readObject.
     */
    private static final long serialVersionUID = -2863036104564183121L;
    
    /**
     * Indexed by arrow type: position 0 is REGULAR_SINGLE, 1 is RESONANCE, 2 is RETROSYNTHETIC and
     * 3 is EQUILIBRIUM. getReactionArrowTypeName and setReactionArrowType(String) rely on this
     * order.
     */
    private static final String[] ARROW_TYPE_NAMES =
            {"DEFAULT", "RESONANCE", "RETROSYNTHETIC", "EQUILIBRIUM"};
    
    // Minimal distances used when placing a default arrow
    private static final double MIN_X_DIST = 4.62;
    /**
     * Lower bounds for the half-width and the vertical offset used in recalcReactionEdgePoints. A
     * reaction with one small or empty side still gets an arrow of at least 2 * MIN_X_DIST in
     * length.
     */
    private static final double MIN_Y_DIST = 1.54;
    
    /**
     * Component type constants.
     */
    public static final int TYPE_COUNT = 3;
    /**
     * Component types are also array indices into strucVectors. They must stay 0..TYPE_COUNT-1 and
     * fit inside TYPE_MASK.
     */
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;
    
    /**
     * Flag bit outside TYPE_MASK. It can be or-ed onto a type in getComponent(int, int), and every
     * lookup masks it off with TYPE_MASK first.
     */
    public static final int RGROUPED = 4;
    public static final int TYPE_MASK = 3;
    
    /**
     * Arrow type constants.
     */
    public static final int REGULAR_SINGLE = 0;
    /**
     * These values are stored directly as the MRArrow type and used as indices into
     * ARROW_TYPE_NAMES.
     */
    public static final int TWO_HEADED_SINGLE = 1;
    public static final int REGULAR_DOUBLE = 2;
    public static final int TWO_HEADED_DOUBLE = 3;
    
    /**
     * Aliases share a value with the arrow shape constants, so RESONANCE == TWO_HEADED_SINGLE ==
     * 1, and so on.
     */
    public static final int RESONANCE = TWO_HEADED_SINGLE;
    public static final int RETROSYNTHETIC = REGULAR_DOUBLE;
    public static final int EQUILIBRIUM = TWO_HEADED_DOUBLE;
    
    /*
     * Components by type: reactants, products and agents.
     */
    private transient List<Molecule>[] strucVectors = null;
    
    /**
     * Reaction steps of a multistep reaction, keyed by their arrows.
     */
    private transient Map<MRArrow, RxnMolecule> msLogic = null;
    
    /**
     * Cached arrow end points derived from component geometry. They are valid only while
     * reactionEdgePointsGrinvCC equals grinvCC.
     */
    private transient DPoint3 reactantsEdgePoint = new DPoint3(0., 0., 0.);
    private transient DPoint3 productsEdgePoint = new DPoint3(0., 0., 0.);
    /**
     * -1 never equals a live grinvCC, so the first access always recomputes the edge points.
     */
    private transient long reactionEdgePointsGrinvCC = -1;
    
    /**
     * Cache stamp for reactionComplete, checked against grinvCC in isIncompleteReaction.
     */
    private transient long reactionCompleteGrinvCC = -1;
    
    private transient boolean reactionComplete = false;
    // Indexing: [type: REACTANT / PRODUCT / AGENT][component index]
    // Cached component centers.
    private transient DPoint3[][] componentCenters = null;
    
    /**
     * Components recorded as merged by mergeComponentParts. splitDisconnectedComponent leaves them
     * whole, and each removal path drops them from this list.
     */
    private transient ArrayList<MoleculeGraph> mergedComponents = null;
    
    /**
     * Null means there is no arrow yet. Several getters create one lazily from the component
     * geometry.
     */
    private transient MRArrow arrow;
    
    
    /**
     * True only when all three component lists are absent or empty. Atoms held by the superclass
     * are not consulted.
     */
    @Override
    public boolean isEmpty() {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            if (getComponentCount(i) != 0) {
                return false;
            }
        }
        return true;
    }
    
    @Deprecated
    @Override
    public boolean isAtom() {
        return false;
    }
    
    @Deprecated
    @Override
    public boolean isBond() {
        return false;
    }
    
    @Override
    public boolean isReaction() {
        return true;
    }
    
    @Override
    public boolean canBeReactionComponent() {
        return false;
    }
    
    /**
     * Produces reactant formulas joined by '+', then "->", then the agents and a second "->" only
     * when agents exist, then the products. An example is "A+B->C", or "A->X->C" when agent X is
     * present.
     */
    @Override
    public String getFormula() {
        StringBuffer sb = new StringBuffer();
        appendFormula(sb, REACTANTS);
        sb.append("->");
        if (getComponentCount(AGENTS) != 0) {
            appendFormula(sb, AGENTS);
            sb.append("->");
        }
        appendFormula(sb, PRODUCTS);
        return sb.toString();
    }
    
    /**
     * Sums the reactant masses only. Agents and products do not contribute.
     */
    @Override
    public double getMass() {
        double m = 0;        
        for (int i = 0; i < getReactantCount(); ++i) {
            final Molecule r = getReactant(i);
            m += r.getMass();
        }        
        return m;
    }
    
    private void appendFormula(StringBuffer sb, int type) {
        for (int i = 0; i < getComponentCount(type); ++i) {
            if (i > 0) {
                sb.append('+');
            }
            final MoleculeGraph g0 = getComponent(type, i);            
            sb.append(g0.getFormula());
        }
    }
    
    /**
     * If the molecule graph or its parent is a reaction, then this method returns it,
     * otherwise it returns <code>null</code>.
     * @param g0 molecule graph to examine
     * @return rxn molecule instance if any, otherwise <code>null</code>
     */
    public static RxnMolecule getReaction(MoleculeGraph g0) {
        // Only Molecule instances can be or belong to a reaction. For an R-group graph the root
        // graph is examined instead of the graph itself.
        if (g0 == null || !(g0 instanceof Molecule)) {
            return null;
        }
        MoleculeGraph m = g0;
        if (m instanceof RgMoleculeGraphIface) {
            m = ((RgMoleculeGraphIface) g0).getRootG();
        }
        if (m instanceof RxnMolecule) {
            return (RxnMolecule) m;
        }
        return null;
    }
    
    /**
     * Returns the number of molecules in the reactant side of the reaction.
     * @return  the number of molecules in the reactant side
     */
    public int getReactantCount() {
        return getComponentCount(REACTANTS);
    }
    
    /**
     * Returns the number of molecules in the product side of the reaction.
     * @return  the number of molecules in the product side
     */
    public int getProductCount() {
        return getComponentCount(PRODUCTS);
    }
    
    /**
     * Returns the number of molecules either in the agent part or above or
     * below of the reaction arrow.
     * @return  the number of molecules in the agent part of the reaction
     */
    public int getAgentCount() {
        return getComponentCount(AGENTS);
    }
    
    /**
     * Returns the number of molecules of the given type (reactants, products or agents)
     * within this reaction.
     * @return  the number of molecules of the given type
     */
    public int getComponentCount(int type) {
        // Masking lets callers pass a type with the RGROUPED flag set. An absent array or an
        // absent list both count as zero components.
        List<Molecule>[] v = strucVectors;
        if (v != null) {
            List<Molecule> w = v[type & TYPE_MASK];
            if (w != null) {
                return w.size();
            }
        }
        return 0;
    }
    
    /**
     * Returns the reactant molecule at the given index, starting from 0.
     * @param i  the index of reactant molecule (numbering starts from 0)
     * @return  the reactant molecule
     */
    public Molecule getReactant(int i) {
        return getComponent(REACTANTS, i);
    }
    
    /**
     * Returns the reactant molecules.
     * @return  array of the reactant molecules
     */
    public Molecule[] getReactants() {
        // The returned array is fresh, but it holds the same component objects, not copies.
        Molecule[] reactants = new Molecule[getReactantCount()];
        for (int i = 0; i < getReactantCount(); ++i) {
            reactants[i] = getReactant(i);
        }
        return reactants;
    }
    
    /**
     * Returns the product molecule at the given index, starting from 0.
     * @param i  the index of product molecule (numbering starts from 0)
     * @return  the product molecule
     */
    public Molecule getProduct(int i) {
        return getComponent(PRODUCTS, i);
    }
    
    /**
     * Returns the product molecules.
     * @return  array of the product molecules
     */
    public Molecule[] getProducts() {
        Molecule[] products = new Molecule[getProductCount()];
        for (int i = 0; i < getProductCount(); ++i) {
            products[i] = getProduct(i);
        }
        return products;
    }
    
    /**
     * Returns the agent molecule at the given index, starting from 0.
     * @param i  the index of agent molecule (numbering starts from 0)
     * @return  the agent molecule
     */
    public Molecule getAgent(int i) {
        return getComponent(AGENTS, i);
    }
    
    /**
     * Returns the agent molecules.
     * @return  array of the agent molecules
     */
    public Molecule[] getAgents() {
        Molecule[] agents = new Molecule[getAgentCount()];
        for (int i = 0; i < getAgentCount(); ++i) {
            agents[i] = getAgent(i);
        }
        return agents;
    }
    
    /**
     * Returns the ID of the molecule.
     * @param m  the molecule
     * @return  the component ID of the corresponding molecule,
     *    or -1 if the corresponding molecule is not a reactant or
     *    product or agent in this reaction.
     */
    public long getComponentID(Molecule m) {
        // The component is matched by identity, not equality. The ID packs the type into the low
        // bits and the index into the high 32 bits. For example, PRODUCTS at index 3 gives 1 | (3L
        // << 32) = 12884901889.
        for (int type = 0; type < TYPE_COUNT; ++type) {
            for (int i = 0; i < getComponentCount(type); ++i) {
                final Molecule c = getComponent(type, i);
                if (m == c) {
                    return (type | ((long) i << 32));
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns the ID of the molecule the queried atom belongs to.
     * @param a  the atom
     * @return  the component ID of the corresponding molecule,
     *    or -1 if no such molecule contains the atom.
     */
    public long getComponentID(MolAtom a) {        
        // Returns the first component, in REACTANTS, PRODUCTS, AGENTS order, that contains the
        // atom. An atom shared by two components reports the earlier one.
        for (int type = 0; type < TYPE_COUNT; ++type) {
            for (int i = 0; i < getComponentCount(type); ++i) {
                final Molecule m = getComponent(type, i);                
                if (m.contains(a)) {
                    return (type | ((long) i << 32));
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns the ID of the molecule the queried bond belongs to.
     * @param b  the bond
     * @return  the component ID of the corresponding molecule,
     *    or -1 if no such molecule contains the bond.
     */
    public long getComponentID(MolBond b) {        
        for (int type = 0; type < TYPE_COUNT; ++type) {
            for (int i = 0; i < getComponentCount(type); ++i) {
                final Molecule m = getComponent(type, i);
                if (m.contains(b)) {
                    return (type | ((long) i << 32));
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns the component type of the component specified by the component ID.
     * @param id  the component ID
     * @return  {@link #REACTANTS}, {@link #PRODUCTS} or {@link #AGENTS}
     *    or -1 if the component ID is not valid for this RxnMolecule.
     */
    public int getComponentType(long id) {
        // -1 is the "not found" ID returned by getComponentID. Any other ID yields its type from
        // the low two bits.
        return (id != -1) ? (int) (id & TYPE_MASK) : -1;
    }
    
    /**
     * Returns the component type flags of the component specified by
     * the component ID.
     * @param id  the component ID
     * @return  type flags (see TYPE_* constants),
     *    or -1 if the component ID is not valid for this RxnMolecule.
     */
    public int getComponentFlags(long id) {
        // Keeps the low 32 bits: the type plus any flag bits such as RGROUPED.
        return (id != -1) ? (int) (id & 0xffffffff) : -1;
    }
    
    /**
     * Returns the component index of the component specified by
     * the component ID.
     * @param id  the component ID
     * @return  the component index or -1 if the component ID is not valid for this RxnMolecule.
     */
    public int getComponentIndex(long id) {
        // The index lives in the high 32 bits. For example, 12884901889 gives index 3.
        return (id != -1) ? (int) ((id >> 32) & 0xffffffff) : -1;
    }
    
    /**
     * Returns the component specified by the component ID.
     * @param id  the component ID
     * @return  the corresponding molecule
     */
    public Molecule getComponent(long id) {
        // Passing the flags through means an ID carrying RGROUPED yields the R-group expanded
        // copy.
        return getComponent(getComponentFlags(id), getComponentIndex(id));
    }
    
    /**
     * Returns the component specified by the type and index pair.
     * @param typeFlag  component type flags (see TYPE_* constants)
     * @param i         number of the molecule of the given type,
     *    numbering starts from 0.
     * @return  the molecule
     */
    public Molecule getComponent(int typeFlag, int i) {
        // Throws if strucVectors or the list is absent, or if i is out of range. Callers check
        // counts first.
        final Molecule m = strucVectors[typeFlag & TYPE_MASK].get(i);
        // With RGROUPED and an R-group parent that has R-groups, the result is a new molecule with
        // those R-groups attached. It is not the stored component, so edits to it are not
        // reflected in the reaction.
        if ((typeFlag & RGROUPED) != 0) {
            final MoleculeGraph p = getParent();
            if (p instanceof RgMolecule) {
                if (((RgMolecule) p).getRgroupCount() > 0) {
                    Molecule r = (Molecule) m.newInstance();
                    m.clonelesscopy(r);
                    final Molecule mm = ((RgMolecule) p).addRgroupsTo(r);
                    mm.setInputFormat(m.getInputFormat());
                    return mm;
                }
            }
        }
        return m;
    }
    
    /**
     * Returns true if the molecule m is recorded to be separate physically but is
     * part of a connected component logically (as far as the concept of connected
     * component is concerned for a reaction).
     * @param m  the molecule of interest
     * @return  true if the molecule is a merged part, false otherwise
     */
    public boolean isMergedComponent(MoleculeGraph m) {
        return mergedComponents != null && mergedComponents.contains(m);
    }
    
    /**
     * Returns the center of the molecule.
     * @param type   component type constant (e.g. REACTANTS etc.)
     * @param i      the number of the component
     * @return  the geometrical center of the molecule
     */
    public DPoint3 getCenter(int type, int i) {
        // Centers are cached together with the edge points, so a stale stamp recomputes both.
        if (componentCenters == null || grinvCC != reactionEdgePointsGrinvCC) {
            recalcReactionEdgePoints();
        }
        // Returns a copy so callers cannot alter the cached center.
        return new DPoint3(componentCenters[type & TYPE_MASK][i]);
    }
    
    @Override
    public void revalidateCoordDependentProps() {
        super.revalidateCoordDependentProps();
        // Components hold their own coordinates, so each one must be revalidated along with the
        // reaction.
        for (int type = 0; type < TYPE_COUNT; ++type) {
            for (int i = 0; i < getComponentCount(type); ++i) {
                final Molecule m = getComponent(type, i);
                m.revalidateCoordDependentProps();
            }
        }
    }
    
    /**
     * Returns copies of the arrow ends. When no arrow exists, one is created from the computed
     * edge points. Returns null, with no arrow created, for an empty reaction.
     */
    private DPoint3[] getReactionArrow0() {
        DPoint3[] arw = new DPoint3[2];
        if (arrow != null) {
            arw[0] = new DPoint3(arrow.getPoint(0).getLocation());
            arw[1] = new DPoint3(arrow.getPoint(1).getLocation());
        } else {
            if (isEmpty()) {
                return null;
            }
            // this generates the missing arrow
            arw[0] = getReactantsBond();
            arw[1] = getProductsBond();
            arrow = new MRArrow(new MPoint(arw[0]), new MPoint(arw[1]));
        }
        return arw;
    }
    
    /**
     * Sets the end points of the reaction arrow, creating the arrow if there is none.
     *
     * @param arw    array containing the
     *                   [0] start point,
     *                   [1] end point of the arrow
     * @see #rebuildStructures0()
     */
    private void setReactionArrow0(final DPoint3[] arw) {
        // An existing arrow is kept and only its points are replaced, so its type is preserved.
        if (arrow == null) {
            arrow = new MRArrow(new MPoint(arw[0]), new MPoint(arw[1]));
        } else {
            MPoint[] points = new MPoint[2];
            points[0] = new MPoint(arw[0]);
            points[1] = new MPoint(arw[1]);
            arrow.setPoints(points);
        }
    }
    
    /**
     * Sets the arrow points from the molecule geometry.
     */
    public void setReactionArrow0() {
        // Always replaces the arrow object, which resets its type to the MRArrow default.
        arrow = new MRArrow(new MPoint(getReactantsBond()), new MPoint(getProductsBond()));
    }
    
    /**
     * Reassigns every component to reactants, agents or products by where its center projects onto
     * the arrow. Disconnected components are split when their fragments fall on different sides.
     * Without an arrow nothing changes.
     */
    private void rebuildStructures0() {
        if (arrow == null) {
            // not a chemical reaction
            return;
        }     
        // The parent's stamp is bumped before the early return, so parent caches are invalidated
        // even when there are no components.
        if (parentGraph != null) {
            ++parentGraph.grinvCC;
        }
        if (strucVectors == null) {
            return;
        }
        
        // All components are collected into one list before the per-type lists are replaced below.
        // Reading strucVectors after the reset would lose components.
        int nr = getReactantCount();
        int np = getProductCount();
        int na = getAgentCount();
        final int m = nr + np;
        final int n = m + na;
        // First we generate a list with all components sorted as:
        // REACTANTS, PRODUCTS, AGENTS
        final List<Molecule> structures = new ArrayList<Molecule>(n);
        for (int i = 0; i < n; ++i) {
            if (i < nr) {
                structures.add(strucVectors[REACTANTS].get(i));
            } else if (i < m) {
                structures.add(strucVectors[PRODUCTS].get(i - nr));
            } else {
                structures.add(strucVectors[AGENTS].get(i - m));
            }
        }
        // Fresh lists, filled again by addComponent. Types left empty are turned back to null
        // after the loop.
        strucVectors[REACTANTS] = new ArrayList<Molecule>();
        strucVectors[PRODUCTS] = new ArrayList<Molecule>();
        strucVectors[AGENTS] = new ArrayList<Molecule>();
        
        // dists[t] must receive one value per component added to type t, in the same order,
        // because sortStructures pairs them by index.
        List<Double>[] dists = new ArrayList[3];
        dists[REACTANTS] = new ArrayList<Double>();
        dists[PRODUCTS] = new ArrayList<Double>();
        dists[AGENTS] = new ArrayList<Double>();
        
        for (int i = 0; i < n; i++) {
            Molecule structure = structures.get(i);
            DPoint3 p = structure.calcCenter();
            final DPoint3[] arrowPoints = new DPoint3[2];
            arrowPoints[0] = arrow.getPoint(0).getLocation();
            arrowPoints[1] = arrow.getPoint(1).getLocation();
            
            double u = determineArrowDistance(p.x, p.y, p.z, arrowPoints);
            final int type = (u <= 0) ? REACTANTS : ((u < 1) ? AGENTS : PRODUCTS);
            // "u" gives the scalar component of the center along the arrow
            // from its start to its end.
            // If the center is beyond the arrow end, "u" is at least 1,
            // if it is before the arrow start, "u" is at most 0,
            // otherwise u>0 and u<1.
            //
            // reactants: u <= 0
            // agents:    u > 0 && u < 1
            // products:  u >= 1
            
            if (structure.getFragCount(2) > 1) {
                // Fragments whose own position falls on another side become separate components of
                // that type. The rest are fused back into one molecule of the original type.
                MoleculeGraph[] frags = structure.findFrags(Molecule.class, 2);
                Molecule newStructure = new Molecule();
                for (int j = 0; j < frags.length; j++) {
                    DPoint3 q = ((Molecule) frags[j]).calcCenter();
                    double v = determineArrowDistance(q.x, q.y, q.z, arrowPoints);
                    int frag_type = (v <= 0) ? REACTANTS : ((v < 1) ? AGENTS : PRODUCTS);
                    
                    if (frag_type != type) {
                        // a connected component of "structure" was determined to be
                        // of type 'frag_type' (reactant/agent/product)
                        dists[frag_type].add(Double.valueOf(v));
                        addComponent((Molecule) frags[j], frag_type);
                    } else {
                        newStructure.fuse0(frags[j], true);
                    }
                }
                
                // The original component is replaced by the remaining fragments. Its position is
                // then recomputed from them alone.
                structure = newStructure;
                p = structure.calcCenter();
                // Recalculated so that fragments moved to other types
                // no longer count in the position of the component.
                u = determineArrowDistance(p.x, p.y, p.z, arrowPoints);
            }
            // the remaining fragments all have type "type"
            dists[type].add(Double.valueOf(u));
            addComponent(structure, type);
        }
        
        // Empty types go back to null. Non-empty ones are ordered by increasing arrow distance,
        // which puts components farthest toward the arrow start first.
        for (int j = 0; j < TYPE_COUNT; j++) {
            if (strucVectors[j].isEmpty()) {
                strucVectors[j] = null;
            } else {
                double[] dists_array = new double[dists[j].size()];
                for (int k = 0; k < dists[j].size(); k++) {
                    dists_array[k] = dists[j].get(k).doubleValue();
                }
                sortStructures(strucVectors[j], dists_array);
            }
        }
        // Clears cached centers and bumps the stamp so edge points and centers are recomputed from
        // the new grouping.
        componentCenters = null;
        ++grinvCC;
    }
    
    /**
     * The arrow must be set before reclassifying, because rebuildStructures0() projects onto it
     * and returns early without one.
     */
    private void rebuildStructures0(final DPoint3[] arw, final int art) {
        setReactionArrow0(arw);
        setReactionArrowType(art);
        rebuildStructures0();
    }
    
    /**
     * Returns the type of the reaction arrow: DEFAULT, RESONANCE, RETROSYNTHETIC
     * or EQUILIBRIUM.
     * @return   arrow type
     */
    public int getReactionArrowType() {
        // With no arrow, reports type 0, REGULAR_SINGLE, without creating an arrow.
        if (arrow == null) {
            return 0;
        } else {
            return arrow.getType();
        }
    }
    
    /**
     * Returns the name of the type of the reaction arrow: DEFAULT, RESONANCE, RETROSYNTHETIC
     * or EQUILIBRIUM.
     * @return   the arrow type name
     */
    public String getReactionArrowTypeName() {
        // Throws ArrayIndexOutOfBoundsException if the arrow holds a type outside 0..3.
        return ARROW_TYPE_NAMES[getReactionArrowType()];
    }
    
    /**
     * Set the type of the reaction arrow: DEFAULT, RESONANCE, RETROSYNTHETIC
     * or EQUILIBRIUM.
     * @param type    arrow type
     */
    public void setReactionArrowType(int type) {
        // Creates a point-less arrow when none exists, so only the type is set here.
        if (arrow == null) {
            arrow = new MRArrow();
        }
        arrow.setType(type);
    }
    
    /**
     * Set the type of the reaction arrow: DEFAULT, RESONANCE, RETROSYNTHETIC
     * or EQUILIBRIUM.
     * @param name    arrow type name (e.g. DEFAULT)
     * @see #getReactionArrowTypeName()
     */
    public void setReactionArrowType(String name) {
        // Case-insensitive match against ARROW_TYPE_NAMES. A name with no match throws instead of
        // leaving the type unchanged.
        for (int i = 0; i < ARROW_TYPE_NAMES.length; ++i) {
            if (ARROW_TYPE_NAMES[i].equalsIgnoreCase(name)) {
                if (arrow == null) {
                    arrow = new MRArrow();
                }
                arrow.setType(i);
                return;
            }
        }
        throw new IllegalArgumentException("Invalid arrow type name: " + name);
    }
    
    /**
     * Returns the left and right ends of the reaction arrow.
     * @return  DPoint3 array with two elements representing the left
     *    and right ends of the reaction arrow
     * @see #setReactionArrow(DPoint3[])
     */
    public DPoint3[] getReactionArrow() {
        return getReactionArrow0();
    }
    
    /**
     * Returns the reaction arrow object of this reaction or null.
     * @param generate  should a new applicable arrow be constructed
     *    if there is no arrow set, or just return null in that case.
     * @return  an object representing the reaction arrow
     */
    public MRArrow getReactionArrow(boolean generate) {
        // With generate false this can return null.
        return (generate) ? getItsArrow() : arrow;
    }
    
    /**
     * Sets the left and right ends of the reaction arrow.
     * @param arw  DPoint3 array with two elements representing the left
     *    and right ends of the reaction arrow
     * @see #rebuildStructures0(DPoint3[], int)
     */
    public void setReactionArrow(DPoint3[] arw) {
        // Unlike rebuildStructures, this moves the arrow without reclassifying the components.
        setReactionArrow0(arw);
    }
    
    /**
     * See {@link #setReactionArrow0()}; replaces any existing arrow.
     */
    public void setReactionArrow() {
        setReactionArrow0();
    }
    
    /**
     * Sets the reaction arrow object of this reaction.
     * If it is null, a new arrow is generated from the molecule geometry.
     * @param arrow  the reaction arrow
     */
    public void setReactionArrow(MRArrow arrow) {
        // Null means "derive from geometry" rather than "remove". Use removeReactionArrow to clear
        // the arrow.
        this.arrow = arrow;
        if (this.arrow == null) {
            setReactionArrow0();
        }
    }
    
    /**
     * Call this function to make the reaction arrow disappear.
     */
    public void removeReactionArrow() {
        arrow = null;
    }
    
    /**
     * Sets the reaction steps of this multistep reaction.
     * @param ms  map whose key is the arrow of the reaction step,
     *    and the value contains the reactants-products of the reaction step
     *    including agents defined above or below the arrow.
     */
    public void setMSLogic(Map<MRArrow, RxnMolecule> ms) {
        // The map is stored as given, not copied.
        msLogic = ms;
    }
    
    /**
     * @return the msLogic
     */
    public Map<MRArrow, RxnMolecule> getMSLogic() {
        return msLogic;
    }
    
    /**
     * Recomputes the end points of the reaction arrow from the
     * component geometry.
     */
    public void recalcReactionArrow() {
        // The stamp is bumped first so getReactantsBond recomputes the edge points instead of
        // returning cached ones.
        ++grinvCC;
        DPoint3[] arrowPoints = new DPoint3[2];
        arrowPoints[0] = getReactantsBond();
        arrowPoints[1] = getProductsBond();
        setReactionArrowEndPoints(arrowPoints);
    }
    
    /**
    * Reruns the fragment analysis for an SS type reaction. It reconstructs the information
    * about reactants, products and agents based on the reaction arrow. No effect on MS type
    * reactions.
    */
    public void rebuildStructures() {
        // isSingleStepReaction always returns true, so this always rebuilds.
        if (isSingleStepReaction()) {
            rebuildStructures0();
        }
    }
    
    /**
     * Reconstructs the information about reactants, products and agents based on the
     * reaction arrow. The arrow is set to the position defined by the parameters.
     * @param arw  DPoint3 array with two elements representing the left
     *    and right ends of the reaction arrow.
     * @param art  arrow type
     */
    public void rebuildStructures(DPoint3[] arw, int art) {
        rebuildStructures0(arw, art);
    }
    
    /**
     * Scans the list from the end, so later components of the type are preferred when several
     * contain the atom.
     */
    private Molecule whichComponentContains(MolAtom v, int type) {
        if (v == null) {
            return null;
        }
        Molecule m = null;    
        for (int i = getComponentCount(type) - 1; i >= 0; i--) {
            m = getComponent(type, i);
            if (m.contains(v)) {
                return m;
            }
        }
        return null;
    }
    
    private Molecule whichComponentContains(MolAtom v) {
        // Multistep path: searches the fragments of every step in order and returns the first that
        // contains the atom.
        if (!isSingleStepReaction()) {           
            Molecule containingOne = null;
            List<Molecule> allFrags = getAllFragments();
            Iterator<Molecule> fIter = allFrags.iterator();
            while (fIter.hasNext() && containingOne == null) {
                Molecule frag = fIter.next();
                if (frag.contains(v)) {
                    containingOne = frag;
                }
            }
            return containingOne;
        } else {
            Molecule g;
            if (v == null || strucVectors == null) {
                return null;
            }    
            // Single-step path: tries the types in index order, REACTANTS, PRODUCTS, AGENTS.
            for (int i = 0; i < strucVectors.length; i++) {
                g = whichComponentContains(v, i);
                if (g != null) {
                    return g;
                }
            }
            return null;
        }
    }
    
    private Molecule whichComponentContains(MoleculeGraph molGraph, int type) {        
        // Uses the first atom to locate a candidate, then requires that candidate to hold the
        // whole graph. Throws if molGraph has no atoms.
        MolAtom selAtom = molGraph.getAtom(0);
        Molecule selComponent = whichComponentContains(selAtom, type);
        if (selComponent != null && selComponent.contains(molGraph)) {
            return selComponent;
        }
        return null;
    }
    
    /**
     * Finds the component an atom belongs to or should join: first the component holding it,
     * otherwise the component holding one of its bonded neighbours.
     */
    private Molecule whichComponentShouldContain(MolAtom v, int type) {
        if (v == null) {
            return null;
        }
        
        // First we check molecules that physically contain the atom.
        Molecule g = whichComponentContains(v, type);
        if (g != null) {
            return g;
        }
        
        // Then look for a component containing one of the atom's neighbours.
        for (int i = v.getBondCount() - 1; i >= 0; --i) {
            final MolAtom a = v.getLigand(i);
            g = whichComponentContains(a, type);
            if (g != null) {
                return g;
            }
        }
        
        return null;
    }
    
    private Molecule whichComponentShouldContain(MolAtom v) {
        if (v == null || strucVectors == null) {   
            return null;
        }    
        for (int i = 0; i < strucVectors.length; i++) {
            Molecule g = whichComponentShouldContain(v, i);
            if (g != null) {
                return g;
            }
        }
        return null;
    }
    
    /**
     * The first atom of g that maps to a component decides the result. Later atoms are not checked
     * for agreement.
     */
    private Molecule whichComponentShouldContain(MoleculeGraph g, int type) {
        if (g != null) {
            for (int i = 0; i < g.getAtomCount(); i++) {
                Molecule gi = whichComponentShouldContain(g.getAtom(i), type);
                if (gi != null) {
                    return gi;
                }
            }
        }
        return null;
    }
    
    private Molecule whichComponentShouldContain(MoleculeGraph g) {
        if (g != null && strucVectors != null) {
            for (int i = 0; i < strucVectors.length; i++) {
                Molecule m = whichComponentShouldContain(g, i);
                if (m != null) {
                    return m;
                }
            }
            return null;
        }
        return null;
    }
    
    /**
     * Averages all atom positions of the given type. Each empty component counts once, at its
     * location, so a side with only empty placeholders still has a center. Returns null when the
     * type has no components.
     */
    private DPoint3 calcCenter(int type) {
        if (strucVectors == null) {
            return null;
        }
        
        List<Molecule> v = strucVectors[type];
        if (v == null || v.size() == 0) {
            return null;
        }
        final DPoint3 p = new DPoint3(0., 0., 0.);
        int n = 0;
        for (int j = v.size() - 1; j >= 0; j--) {
            final Molecule m = v.get(j);
            
            if (m.isEmpty()) { // empty component: use its location
                p.x += m.getLocation().x;
                p.y += m.getLocation().y;
                p.z += m.getLocation().z;
                n++;
            } else {
                for (int k = m.getAtomCount() - 1; k >= 0; k--) {
                    final MolAtom a = m.getAtom(k);
                    p.x += a.getX();
                    p.y += a.getY();
                    p.z += a.getZ();
                    n++;
                }
            }
        }
        p.x /= n;
        p.y /= n;
        p.z /= n;
        return p;
    }
    
    /**
     * Extent, max minus min, of all atom X or Y coordinates of the type. Empty components
     * contribute their location. Returns 0 when there are no points.
     */
    private double calcSize(int type, boolean alongX) {
        if (strucVectors == null) {
            return 0;
        }
        
        double min = 0., max = 0.;
        List<Molecule> v = strucVectors[type];        
        if (v != null) {
            int n = 0;
            for (int j = v.size() - 1; j >= 0; j--) {
                Molecule m = v.get(j);
                if (m.isEmpty()) { // empty component: use its location
                    double xy = (alongX) ? m.getLocation().x : m.getLocation().y;
                    // The first point seeds both min and max, so negative-only coordinates are
                    // handled correctly.
                    if (n == 0) min = max = xy;
                    if (xy > max) max = xy;
                    if (xy < min) min = xy;
                    ++n;
                } else {
                    for (int k = m.getAtomCount() - 1; k >= 0; k--) {
                        MolAtom a = m.getAtom(k);
                        double xy = (alongX) ? a.getX() : a.getY();
                        if (n == 0) min = max = xy;
                        if (xy > max) max = xy;
                        if (xy < min) min = xy;
                        ++n;
                    }
                }
            }
        }
        return max - min;
    }
    
    private double calcXSize(int type) {
        return calcSize(type, true);
    }
    
    private double calcYSize(int type) {
        return calcSize(type, false);
    }
    
    /**
     * Fallback arrow parameters when a type has no components: reactants sit at 0, products at 1,
     * agents at 0 for the minimum and 1 for the maximum.
     */
    private double defval(int type, double sign) {
        double res = 0.;
        switch   (type) {
            case REACTANTS:
                break;
            case PRODUCTS:
                res = 1.;
                break;
            case AGENTS:
                if (sign == 1.) {
                    res = 1.;
                }
                break;
        }
        return res;
    }
    
    /**
     * sign -1 asks for the smallest arrow parameter over the type's components and +1 for the
     * largest. o1 and o2 define the axis as parameter 0 and 1.
     */
    private double calcUMaxOrMin(DPoint3 o1, DPoint3 o2, int type, double sign) {
        if (strucVectors == null) {
            return defval(type, sign);
        }
        
        List<Molecule> v = strucVectors[type];
        if (v == null || v.size() == 0) {
            return defval(type, sign);
        }
        
        if (sign == -1.) {
            return GeomUtil.getMinUFor(o1, o2, v);
        } else {
            return GeomUtil.getMaxUFor(o1, o2, v);
        }
    }
    
    /**
     * Derives the arrow end points from component geometry. It first picks an axis o1 to o2, then
     * places both ends at fractions u1 and u2 along that axis.
     */
    private void recalcReactionEdgePoints() {
        double dx = 0., dy = 0., u1 = 0., u2 = 1.;
        DPoint3 o1 = calcCenter(REACTANTS), o2 = calcCenter(PRODUCTS), o3 = calcCenter(AGENTS);
        // With no reactants or products, the axis is centered on the agents, or on the origin when
        // there are none. It is offset downward by dy so the arrow runs below the agents. For
        // example, agents 2 wide give dx = max(1.4, 4.62) = 4.62.
        if (o1 == null && o2 == null) {
            if (o3 == null) {
                o1 = new DPoint3(-MIN_X_DIST, 0., 0.);
                o2 = new DPoint3(+MIN_X_DIST, 0., 0.);
            } else {
                dx = 0.7 * calcXSize(AGENTS);
                dy = 0.7 * calcYSize(AGENTS);
                if (dx < MIN_X_DIST) {
                    dx = MIN_X_DIST;
                }
                if (dy < MIN_Y_DIST) {
                    dy = MIN_Y_DIST;
                }
                o1 = new DPoint3(o3.x - dx, o3.y - dy, o3.z);
                o2 = new DPoint3(o3.x + dx, o3.y - dy, o3.z);
            }
        } else if (o1 == null) {
            if (o3 == null) {
                dx = calcXSize(PRODUCTS);
                if (dx < MIN_X_DIST) {
                    dx = MIN_X_DIST;
                }
            } else {
                dx = o2.x - o3.x;
            }
            o1 = new DPoint3(o2.x - 2 * dx, o2.y, o2.z);
        } else if (o2 == null) {
            if (o3 == null) {
                dx = calcXSize(REACTANTS);
                if (dx < MIN_X_DIST) {
                    dx = MIN_X_DIST;
                }
            } else {
                dx = o3.x - o1.x;
            }
            o2 = new DPoint3(o1.x + 2 * dx, o1.y, o1.z);
        }
        
        double urmax = calcUMaxOrMin(o1, o2, REACTANTS, +1.);
        double upmin = calcUMaxOrMin(o1, o2, PRODUCTS, -1.);
        final double uamin = calcUMaxOrMin(o1, o2, AGENTS, -1.);
        final double uamax = calcUMaxOrMin(o1, o2, AGENTS, +1.);
        
        // If the two sides overlap along the axis, the two bounds are swapped, so urmax <= upmin
        // holds below.
        if (upmin < urmax) {
            final double min = urmax;
            final double max = upmin;
            upmin = min;
            urmax = max;
        }
        
        // place the arrow ends between the reactant and product extents
        if (o3 == null) {
            // Without agents, the arrow spans the middle half of the gap. For example, urmax 0.2
            // and upmin 1.0 give u1 = 0.4 and u2 = 0.8.
            u1 = 0.75 * urmax + 0.25 * upmin;
            u2 = 0.25 * urmax + 0.75 * upmin;
        } else {
            // calculate two u values, one for each side of the agents spatially
            u1 = (urmax + uamin) * 0.5;
            u2 = (uamax + upmin)* 0.5;
        }
        
        reactantsEdgePoint.x = o1.x + (o2.x - o1.x) * u1;
        reactantsEdgePoint.y = o1.y + (o2.y - o1.y) * u1;
        reactantsEdgePoint.z = o1.z + (o2.z - o1.z) * u1;
        productsEdgePoint.x = o1.x + (o2.x - o1.x) * u2;
        productsEdgePoint.y = o1.y + (o2.y - o1.y) * u2;
        productsEdgePoint.z = o1.z + (o2.z - o1.z) * u2;
        
        recalcComponentCenters();
        
        // Stamped only after all fields are set, so a partially computed state is never treated as
        // current.
        reactionEdgePointsGrinvCC = grinvCC;
    }
    
    /**
     * Layout mirrors strucVectors: [type][index]. It must be rebuilt whenever components are
     * added, removed or reordered.
     */
    private void recalcComponentCenters() {
        componentCenters = new DPoint3[TYPE_COUNT][];
        for (int i = 0; i < componentCenters.length; ++i) {
            final int n = getComponentCount(i);
            final DPoint3[] centers = new DPoint3[n];
            componentCenters[i] = centers;
            for (int j = 0; j < centers.length; ++j) {
                centers[j] = getComponent(i, j).calcCenter();
            }
        }
    }
    
    /**
     * Returns copies so callers cannot move the cached edge points.
     */
    private DPoint3 getReactantsBond() {
        if (grinvCC != reactionEdgePointsGrinvCC) {
            recalcReactionEdgePoints();
        }
        return new DPoint3(reactantsEdgePoint);
    }
    
    private DPoint3 getProductsBond() {
        if (grinvCC != reactionEdgePointsGrinvCC) {
            recalcReactionEdgePoints();
        }
        return new DPoint3(productsEdgePoint);
    }
    
    /**
     * For point o=(x,y,z), returns the component of \vec(ar[0],o) along
     * \vec(ar[0],ar[1]) in units of \vec(ar[0],ar[1]),
     *<ul>
     *<li> negative result if o is before ar[0]
     *<li> less than one and greater than zero if o is between
     *     ar[0] and ar[1]
     *<li> larger than one if o is beyond ar[1]
     *</ul>
     * Returns 0 if ar is null or its two points coincide.
     */
    public static double determineArrowDistance(double x, double y, double z,
            final DPoint3[] ar) {
        // The division by the squared length, not the length, makes the result a fraction of the
        // arrow. For an arrow from (0,0,0) to (2,0,0) and a point at (1,5,0): d = 4, ex = 0.5,
        // result 0.5, so the point is halfway along.
        if (ar == null) {
            return 0;
        }
        final double dx = ar[1].x - ar[0].x;
        final double dy = ar[1].y - ar[0].y;
        final double dz = ar[1].z - ar[0].z;
        final double d = dx * dx + dy * dy + dz * dz;
        if (d == 0.) {
            return 0.;
        } // ar[0] and ar[1] coincide
        final double ex = dx / d;
        final double ey = dy / d;
        final double ez = dz / d;
        
        return ex * (x - ar[0].x) + ey * (y - ar[0].y) + ez * (z - ar[0].z);
    }
    
    /**
     * Returns the component type (reactants, products or agents)
     * based on the specified location.
     * @param x    x coordinate
     * @param y    y coordinate
     * @param z    z coordinate
     * @param ar   start and end points of the reaction arrow.
     * @return   component type (REACTANTS, PRODUCTS or AGENTS)
     */
    public static int determineType(double x, double y, double z,
            final DPoint3[] ar) {
        // A different classifier from the u <= 0, u < 1 split used in rebuildStructures0, so the
        // two may disagree near the boundaries.
        return RxnMoleculeUtil.determineComponentType(x, y, z, ar);
    }
    
    /**
     * Returns the component type (reactants, products or agents)
     * based on the specified location.
     * @param x    x coordinate
     * @param y    y coordinate
     * @param z    z coordinate
     * @return   component type (REACTANTS, PRODUCTS or AGENTS)
     */
    public int determineType(double x, double y, double z) {
        // getReactionArrow may create the arrow, and returns null for an empty reaction.
        final DPoint3[] ar = getReactionArrow();
        return determineType(x, y, z, ar);
    }
    
    /**
     * A stored component reports the list it is in. Anything else is classified by its center
     * relative to the arrow.
     */
    private int determineType(final Molecule g) {
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> v = strucVectors[i];
                if (v != null) {
                    for (int j = v.size() - 1; j >= 0; --j) {
                        if (v.get(j) == g) {
                            return i;
                        }
                    }
                }
            }
        }
        final DPoint3 p = g.calcCenter();
        return determineType(p.x, p.y, p.z);
    }
    
    /**
     * Returns the type of the selection.
     * @param selection  an object specifying the set of atoms and bonds selected
     * @return component type (REACTANTS, PRODUCTS or AGENTS), or -1 if the selection
     *    is empty or contains atoms from several component types.
     */
    public int getType(final MoleculeGraph selection) {
        if (selection == null || selection.getAtomCount() == 0) {
            return -1;
        }
        
        // An atom in no component gets ID -1 and so type -1. A mix of placed and unplaced atoms
        // therefore also returns -1.
        final int type = getComponentType(getComponentID(selection.getAtom(0)));
        for (int i = 1; i < selection.getAtomCount(); ++i) {
            if (getComponentType(getComponentID(selection.getAtom(i))) != type) {
                return -1;
            }
        }
        return type;
    }
    
    /**
     * Adds Sgroup sg to the reaction. The sg is added to the reaction component
     * containing its atoms; the atoms of the Sgroup must belong to only one
     * reaction component. An empty data Sgroup is placed by its parent Sgroup.
     * @param sg  the Sgroup
     * @param setparent  parent for the inserted sgroup. True for ordinary cases,
     *    false when doing a subsequential read.
     */
    @Override
    public void addSgroup(final Sgroup sg, final boolean setparent) {
        // The S-group is stored in the component holding its atoms, never in the reaction itself.
        Molecule parentMolecule;
        if (sg.getAtomCount() == 0) {
            // An atomless S-group is accepted only if it is a data S-group whose parent S-group
            // has atoms. It follows that parent into its component.
            if (sg instanceof DataSgroup && sg.getParentSgroup() != null && sg.getParentSgroup().getAtomCount() != 0) {
                parentMolecule = checkParentMolecule(sg.getParentSgroup());
            } else {
                throw new IllegalArgumentException("Can't add empty S-group to a reaction.");
            }
        } else {
            parentMolecule = checkParentMolecule(sg);
        }
        if (parentMolecule == null) {
            throw new IllegalArgumentException("It can not be determined to which reaction component the S-group should belong.");
        }
        parentMolecule.addSgroup(sg, setparent);
    }
    
    private Molecule checkParentMolecule(Sgroup group) {
        // Every atom must lie in the component holding the first atom. Throws if any atom lies
        // elsewhere.
        Molecule parentMolecule = whichComponentContains(group.getAtom(0));
        for (int i = 1; i < group.getAtomCount(); ++i) {
            if (!parentMolecule.contains(group.getAtom(i))) {
                throw new IllegalArgumentException("S-group can not belong to several structures.");
            }
        }
        return parentMolecule;
    }
    
    /**
     * Classifies by center using the given arrow rather than the stored one.
     */
    private void addComponent(final Molecule m, final DPoint3[] arw) throws IllegalArgumentException {
        final DPoint3 p = m.calcCenter();
        int type = determineType(p.x, p.y, p.z, arw);
        addComponent(m, type);
    }
    
    /**
     * Adds to reaction component to the reaction.  The new component is added to
     * an existing component if it shares atoms or bonds with that, otherwise it is 
     * added as a new component.
     * @param m    molecule
     * @param type molecule type (REACTANTS, PRODUCTS, AGENTS)
     */
    public void addComponent(final Molecule m, final int type) throws IllegalArgumentException {
        addComponent(m, type, false);
    }
    
    /**
     * Adds a new reaction component to the reaction. The new component is added to
     * an existing component if it shares atoms or bonds with that, otherwise it is 
     * added as a new component. If beNew is <code>true</code>, then the component is
     * added as a new one even if it shares an atom with an existing one.
     * @param m    molecule
     * @param type molecule type (REACTANTS, PRODUCTS, AGENTS)
     * @param beNew should the molecule be added as a new component
     */
    public void addComponent(final Molecule m, int type, boolean beNew) throws IllegalArgumentException {
        
        // Reactions and other graphs that refuse membership are rejected before any state changes.
        if (!m.canBeReactionComponent()) {
            throw new IllegalArgumentException("Addition of " + m + " to a reaction is illegal.");
        }
        // m is re-parented before placement, so parentGraph points here even if m is later fused
        // into another component.
        m.setSupergraph(superGraph);
        m.parentGraph = this;
        
        if (strucVectors == null) {
            strucVectors = new ArrayList[TYPE_COUNT];
        }
        List<Molecule> v = strucVectors[type];
        if (v == null) {
            strucVectors[type] = v = new ArrayList<Molecule>();
        }
        
        // If m overlaps an existing component, m's atoms and bonds are first removed from every
        // other non-empty component. g itself is left alone unless beNew is set, in which case g
        // is cleared too and m becomes new.
        Molecule g = whichComponentShouldContain(m, type);
        int i, j;
        if (g != null) {
            if (beNew) {
                g = null;
            }
            for (i = 0; i < strucVectors.length; i++) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (j = vv.size() - 1; j >= 0; j--) {
                        final Molecule gg = vv.get(j);
                        if (gg != g && !gg.isEmpty()) {
                            int k;
                            // Bonds are removed before atoms so each bond is taken out while its
                            // atoms are still present.
                            for (k = m.getBondCount() - 1; k >= 0; --k) {
                                final MolBond edge = m.getBond(k);
                                gg.removeBond(edge, 0);
                            }
                            for (k = m.getAtomCount() - 1; k >= 0; --k) {
                                final MolAtom node = m.getAtom(k);
                                gg.removeAtom(node, 0);
                            }
                            
                            // A merged component that has become a single connected piece is no
                            // longer tracked as merged.
                            if (gg.getFragCount(2) <= 1
                                    && isMergedComponent(gg)) {
                                mergedComponents.remove(gg);
                            }
                            
                            if (gg.isEmpty()) {
                                // Guards against the component list having changed during the
                                // removals above. Only the entry still at j is dropped.
                                if (j < vv.size() && gg == vv.get(j)) {
                                    vv.remove(j);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if (g == null) {
            // A new component owns its atoms and bonds outright, so their parent and index are
            // reset to positions within m.
            for (i = m.getAtomCount() - 1; i >= 0; --i) {
                final MolAtom node = m.getAtom(i);
                node.parentGraph = m;
                node.index = i;
            }
            for (i = m.getBondCount() - 1; i >= 0; --i) {
                final MolBond edge = m.getBond(i);
                edge.setParent(m);
                edge.setIndex(i);
            }
            v.add(m);
        } else {
            g.fuse(m);
        }
        
        addSgroupsOf(m);
        // Absolute stereo on any component marks the whole reaction. It is set on the superclass
        // so the override does not push it down to every component.
        if (m.isAbsStereo()) {
            super.setAbsStereo(true);
        }
        
        resetCtab();
        
        fixDocument(m);            
    }
    
    /**
     * Removes the component specified by the arguments from the reaction.
     * @param flags component flags ({@link #PRODUCTS},{@link #REACTANTS} or {@link #AGENTS})
     * @param i component index
     * @see #getComponentCount
     */
    public Molecule removeComponent(final int flags, final int i) {
        // The S-groups are detached before the component leaves the list, while it can still be
        // found.
        final Molecule m = getComponent(flags, i);
        removeSgroupsOf(m);
        strucVectors[flags & TYPE_MASK].remove(i);
        if (mergedComponents != null) {            
            mergedComponents.remove(m);
        }
        m.parentGraph = null;
        // Removes the component's atoms from any other component still holding them. m.parentGraph
        // was cleared first.
        for (int j = m.getAtomCount() - 1; j >= 0; --j) {
            removeAtom(m.getAtom(j));
        }
        return m;
    }
    
    /**
     * Merges a connected component of the reaction (however the parts of the connected
     * component are physically in different molecule components) that contains the atoms
     * of m into a single component of type type. The connected component is determined by
     * making a search along covalent bondings in the union of the molecules of
     * this RxnMolecule. Nothing happens if a component of the given type already contains m.
     * @param m    graph of interest
     * @param type component type (REACTANTS, PRODUCTS or AGENTS)
     * @param isMergeStored whether the new component should be recorded as merged
     * @see #splitDisconnectedComponent(int, int)
     */
    public void mergeComponentParts(final MoleculeGraph m, final int type, boolean isMergeStored) throws IllegalArgumentException {
        
        // Nothing changes if a component of this type already holds all of m.
        Molecule selComponent = whichComponentContains(m, type);
        if (selComponent != null) {
            return;
        }
        
        SelectionMolecule extendedSelection = new SelectionMolecule();
        MoleculeGraph umol = getGraphUnion();
        MolAtom[] atoms = m.getAtomArray();
        // Collects every atom reachable by bonds from m's atoms across all components into one
        // selection.
        for (int i = 0; i < atoms.length; i++) {
            umol.findFrag(umol.indexOf(atoms[i]), 2, extendedSelection);
        }
        Molecule newComponent = new Molecule();
        extendedSelection.addAtomsAndBondsTo(newComponent);
        // beNew forces a separate component, which strips those atoms from their previous
        // components.
        addComponent(newComponent, type, true);
        
        if (isMergeStored) {
            if (mergedComponents == null) {
                mergedComponents = new ArrayList<MoleculeGraph>();
            }
            if (!mergedComponents.contains(newComponent)) {
                mergedComponents.add(newComponent);
            }
        }
    }
    
    /**
     * Adds the connected fragments of a copy of m to the reaction as new components.
     * Looks for connectivity in the physical representation
     * of the molecule i.e. based on only covalent bonds. 
     * @param m    graph to split
     * @param type component type (REACTANTS, PRODUCTS or AGENTS)
     * @see #mergeComponentParts(MoleculeGraph, int, boolean)
     * @see #splitDisconnectedComponent(long)     
     */
    public void splitComponentParts(final MoleculeGraph m, final int type) throws IllegalArgumentException {
        
        if (m.getAtomCount() == 0) {
            return;
        }
        // Works on a copy, so m itself is not altered or re-parented.
        MoleculeGraph mcopy = new MoleculeGraph();
        m.clonelesscopy(mcopy);
        Molecule molToSplit = new Molecule();
        mcopy.addAtomsAndBondsTo(molToSplit);
        Molecule[] components = molToSplit.findFrags(Molecule.class, 2);
        for (Molecule component : components) {
            addComponent(component, type, true);
        }
    }
    
    @Override
    public void clearForImport(String fmt) {
        super.clearForImport(fmt);
        if (strucVectors != null) {
            for (int t = 0; t < strucVectors.length; ++t) {
                List<Molecule> v = strucVectors[t];
                if (v != null) {
                    v.clear();
                }
            }
        }
        reactantsEdgePoint.x = 0.;
        reactantsEdgePoint.y = 0.;
        reactantsEdgePoint.z = 0.;
        productsEdgePoint.x = 0.;
        productsEdgePoint.y = 0.;
        productsEdgePoint.z = 0.;
        componentCenters = null;
        reactionEdgePointsGrinvCC = -1;
        reactionCompleteGrinvCC = -1;
        arrow = null;
    }
    
    /**
     * Sets dimension flags for this molecule and all its constituents.
     * Overrides the superclass implementation to apply the flags to the
     * component molecules as well.
     * @param d  the dimension
     */
    @Override
    public void setDim(int d) {
        // The dimension is kept in the low flag bits covered by TYPE_MASK, for example 2 or 3, and
        // is pushed down to every component.
        setFlags((getFlags() & ~TYPE_MASK) | (d & TYPE_MASK));
        for (int i = 0; i < TYPE_COUNT; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                getComponent(i, j).setDim(d);
            }
        }
    }

    /**
     * Marks all the parts of the reaction either as chiral (all stereocenters are
     * labeled) or not.<br>
     * Overrides the superclass method to mark the components as well.
     * @param c  whether the graph is marked chiral
     */
    @Override
    public void setAbsStereo(boolean c) {
        super.setAbsStereo(c);
        for (int i = 0; i < TYPE_COUNT; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                getComponent(i, j).setAbsStereo(c);
            }
        }
    }

    /*
     * Method overridings for MoleculeGraph interface
     * (potentially slow because it operates on the union of molecules
     * each of the time with temp object creation)
     */
    
    /**
     * Returns the total number of atoms in the reaction.
     * @return the total number of atoms in the reaction.
     */
    @Override
    public int getAtomCount() {
        // Built from the components on each call, so atom and bond counts and indices reflect
        // component order: reactants, then products, then agents.
        return getGraphUnion().getAtomCount();
    }
    
    /**
     * Returns the number of atoms of the given atomic number.
     * @param atomicNumber atomic number of the atoms to count
     * @return the number of atoms of the given atomic number.
     */
    @Override
    public int getAtomCount(int atomicNumber) {
        return getGraphUnion().getAtomCount(atomicNumber);
    }
    
    /**
     * Returns a pointer to this node.
     * The index must be in the interval [0 .. atomCount-1].
     * @param i  the index of the atom, numbering starts from 0
     * @return pointer to this node
     */
    @Override
    public MolAtom getAtom(int i) {
        return getGraphUnion().getAtom(i);
    }
    
    /**
     * Replaces an atom by a given one.
     * @param iu index of the atoms to be replaced
     * @param node the atom that replaces the atom with index iu
     * @deprecated use {@link #add(MolAtom)} and {@link #removeAtom(MolAtom, int)}
     *    or {@link #mergeAtoms(MolAtom, MolAtom)}
     */
    @Override
    @Deprecated
    public void setAtom(int iu, MolAtom node) {
        // Global index to component: walks components in type order, subtracting their sizes. For
        // example, components of 3 and 4 atoms put index 5 at atom 2 of the second.
        int i = iu;
        for (int j = 0; j < TYPE_COUNT; ++j) {
            final int n = getComponentCount(j);
            for (int k = 0; k < n; ++k) {
                final Molecule m = getComponent(j, k);
                final int na = m.getAtomCount();
                if (i < na) {
                    m.setAtom(i, node);
                    return;
                }
                i -= na;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index " + iu);
    }
    
    /**
     * Returns the graph adjecency matrix.
     * This is a full bandmatrix (every atom-atom adjecency has to edges
     * in the edge list). The 1<sup>st</sup> index of the array is the number of the
     * atom, the 2<sup>nd</sup> index of the array is the ligand number.
     * <br>The coordination number of
     * this atom follows from this data as
     * getCtab()[i][0]+...+getCtab()[i][atomCount-1], where
     * atomCount is the total atom number in the molecule.
     * The content of the matrix: ctab[1<sup>st</sup> atom number]
     * [ligand number]=2<sup>nd</sup> atom number.
     * @return   2D array of bond connectivity table
     */
    @Override
    public int[][] getCtab() {
        return getGraphUnion().getCtab();
    }
    
    /**
     * Returns the bond table of the union of the components.
     * @return the bond table
     */
    @Override
    public BondTable getBondTable() {
        return getGraphUnion().getBondTable();
    }
    
    /**
     * Initializes and returns an n x n triu array, where
     * n=getAtomCount(), with zeros and ones:
     * chtab[atomindex0][atomindex1] is 1 if atoms atomindex0
     * and atomindex1 belong to the same connected component,
     * otherwise is 0.
     */
    @Override
    public int [][] createCHtab() {
        return getGraphUnion().createCHtab();
    }
    
    /**
     * Initializes and returns an array with zeros and ones:
     * bhtab[atomindex0][bondindex1] is 1 if atom atomindex0
     * is incident to bond bondindex1 (otherwise is 0).
     */
    @Override
    public int [][] createBHtab() {
        return getGraphUnion().createBHtab();
    }
    
    /**
     * Returns true if this node is a node in the molecule.
     * @param node  the node to search for
     * @return true if this node is a node in the molecule
     */
    @Override
    public boolean contains(MolAtom node) {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            final int n = getComponentCount(i);
            for (int j = 0; j < n; ++j) {
                final Molecule m = getComponent(i, j);
                if (m.contains(node)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns true if this bond is a bond in the molecule.
     * @param edge  the bond to search for
     * @return true if this bond is a bond in the molecule
     */
    @Override
    public boolean contains(MolBond edge) {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            final int n = getComponentCount(i);
            for (int j = 0; j < n; ++j) {
                final Molecule m = getComponent(i, j);
                if (m.contains(edge)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if any of the components of this reaction has atom set.
     * @return true if any of the components has atom set
     */
    @Override
    public boolean hasAtomSet() {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                if (getComponent(i, j).hasAtomSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if any of the components of this reaction has bond set.
     * @return true if any of the components has bond set
     */
    @Override
    public boolean hasBondSet() {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                if (getComponent(i, j).hasBondSet()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the index of the given atom in the union of reactants/products/agents.
     * @param node pointer to the atom
     * @return the index of the atom in the union of reactants/products/agents.
     */
    @Override
    public int indexOf(MolAtom node) {
        // The atom's parent must be one of the components itself. An atom owned by some other
        // graph gives -1 even if a component contains it.
        int k = 0;
        final MoleculeGraph p = node.getParent();
        for (int i = 0; i < TYPE_COUNT; ++i) {
            final int n = getComponentCount(i);
            for (int j = 0; j < n; ++j) {
                final Molecule m = getComponent(i, j);
                if (m == p) {
                    final int l = m.indexOf(node);
                    // Returns -1, not k + -1, when the parent no longer lists the atom.
                    return (l >= 0) ? k + l : -1;
                }
                k += m.getAtomCount();
            }
        }
        return -1;
    }
    
    /**
     * Returns the index of the given bond in the union of reactants/products/agents.
     * @param edge pointer to the bond
     * @return the index of the bond in the union of reactants/products/agents.
     */
    @Override
    public int indexOf(MolBond edge) {
        int k = 0;
        final MoleculeGraph p = edge.getParent();
        for (int i = 0; i < TYPE_COUNT; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                final Molecule m = getComponent(i, j);
                if (m == p) {
                    final int l = m.indexOf(edge);
                    return (l >= 0) ? k + l : -1;
                }
                k += m.getBondCount();
            }
        }
        return -1;
    }
    
    /**
     * Adds a new atom to the reaction. If there is no component to which
     * the atom belongs or whose atoms it is bonded to, then a new component is
     * created for it, with its type determined by the atom position relative
     * to the reaction arrow.
     * @param  a the node to add
     */
    @Override
    public void add(final MolAtom a) {
        // A new atom joins the component holding it or one of its neighbours. Otherwise an empty
        // component is created and classified by the atom's position. Its initial capacity is 32
        // atoms and 32 bonds.
        Molecule g = whichComponentShouldContain(a);
        int type;
        if (g == null) {
            g = new Molecule(this, 32, 32);
            type = determineType(a.getX(), a.getY(), a.getZ());
            addComponent(g, type);
        }
        g.add(a);
    }
    
    @Override
    protected void addAtomToFragment(final MolAtom a) {
        Molecule g = whichComponentShouldContain(a);
        int type;
        if (g == null) {
            g = new Molecule(this, 32, 32);
            type = determineType(a.getX(), a.getY(), a.getZ());
            addComponent(g, type);
        }
        g.addAtomToFragment(a);
    }
    
    /**
     * Returns the total number of bonds in the reaction.
     * @return the total number of bonds in the reaction.
     */
    @Override
    public int getBondCount() {
        return getGraphUnion().getBondCount();
    }
    
    /**
     * Returns a pointer to this bond. The index must be in
     * the interval [0 .. bondCount-1 ].
     * @param i  the index of the bond
     * @return pointer to this bond
     */
    @Override
    public MolBond getBond(int i) {
        return getGraphUnion().getBond(i);
    }
    
    /**
     * Replaces the bond at the given index. The index must be in
     * the interval [0 .. bondCount-1 ].
     * @param iu    index of the bond to be replaced
     * @param edge  replaces the bond with number "iu"
     */
    @Override
    @Deprecated
    public void setBond(int iu, MolBond edge) {
        int i = iu;
        for (int j = 0; j < TYPE_COUNT; ++j) {
            final int n = getComponentCount(j);
            for (int k = 0; k < n; ++k) {
                final Molecule m = getComponent(j, k);
                final int nb = m.getBondCount();
                if (i < nb) {
                    m.setBond(i, edge);
                    return;
                }
                i -= nb;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index " + iu);
    }
    
    /**
     * Replaces a bond with another in every component.
     * @param olde  the bond to replace
     * @param newe  the replacement bond
     * @deprecated use
     * {@link #add(beldetia.struc.MolBond)} and
     * {@link #removeBond(beldetia.struc.MolBond,int)}.
     */
    @Override
    @Deprecated
    public void replaceBond(MolBond olde, MolBond newe) {
        for (int j = 0; j < TYPE_COUNT; ++j) {
            final int n = getComponentCount(j);
            for (int k = 0; k < n; ++k) {
                final Molecule m = getComponent(j, k);
                m.replaceBond(olde, newe);
            }
        }
    }
    
    /**
      * Adds a bond to the reaction.   Fuses the components with that of the 
      * bond's two atoms.
     */
    @Override
    public void add(final MolBond e) {
        final MolAtom a1 = e.getAtom1();
        final MolAtom a2 = e.getAtom2();

        Molecule g1 = whichComponentContains(a1);
        Molecule g2 = whichComponentContains(a2);
        // A bond joining two components fuses the second into the first. The absorbed component is
        // then dropped from every type list and from the merged list.
        if (g1 != null && g2 != null && g1 != g2) {
            g1.fuse0(g2, true);
            g1.add(e);
            if (strucVectors != null) {
                for (int i = 0; i < strucVectors.length; ++i) {
                    if (strucVectors[i] != null) {
                        strucVectors[i].remove(g2);
                        if (mergedComponents != null) {
                            mergedComponents.remove(g2);
                        }
                    }
                }
            }
        } else {
            // A bond with one known end goes into that component. A bond with neither end in any
            // component is not added at all.
            final MoleculeGraph g = (g1 != null) ? g1 : g2;
            if (g != null) {
                g.add(e);
            }
        }
    }
    
    /**
     * Returns the only component if the reaction has exactly one component,
     * otherwise the reaction itself.
     * See also {@link #simplifyToMolecule()}.<br>
     * The method is supposed to be used by the editor, not user programs.  
     * @return the single component, or this reaction
     */
    public Molecule simplifyIncompleteReactionToMolecule() {
        Molecule m = null;
        int ntot = 0;
        for (int i = 0; i < TYPE_COUNT; ++i) {
            final int n = getComponentCount(i);
            // m ends up as the single component only when the total is 1. In any other case this
            // returns the reaction.
            if (n == 1) {
                m = getComponent(i, 0);
            }
            ntot += n;
        }
        return (ntot == 1) ? m : this;
    }
    
    /**
     * Removes a node and all edges that it is part of.
     * @param node  node to delete
     * @param cleanupFlags control flags of the deletion
     */
    @Override
    public void removeAtom(MolAtom node, int cleanupFlags) {
        // Leaving-group atoms take a separate removal path. All others are removed from every
        // component that holds them.
        if (node instanceof LeavingGroupAtom) {
            removeLeavingAtom((LeavingGroupAtom) node, cleanupFlags);
        }  else {
            removeAtom0(node, cleanupFlags);
        }
    }

    @Override
    void removeAtom0(final MolAtom atom, int cleanupFlags) {
        if (strucVectors == null) {
            return;
        }        
        
        int j, k;        
        
        for (j = 0; j < strucVectors.length; j++) {
            List<Molecule> v = strucVectors[j];
            if (v != null) {                
                // Iterates backwards so removing index k does not shift components yet to be
                // visited.
                for (k = v.size() - 1; k >= 0; --k) {
                    MoleculeGraph m = v.get(k);
                    final int atomCountBefore = m.getAtomCount();
                    
                    m.removeAtom(atom, cleanupFlags);
                    
                    if (m.getAtomCount() != atomCountBefore) {
                        // If the component list changed during removal, the scan stops here
                        // instead of indexing a moved entry.
                        if (k >= v.size() || m != v.get(k)) {
                            resetCtab();
                            return;
                        }
                        // no Sgroups are checked
                        if ((cleanupFlags & 0x20) != 0) {
                            if (m.getAtomCount() == 0 && m.properties().size() == 0) {
                                v.remove(k);
                                if (mergedComponents != null) {
                                    mergedComponents.remove(m);
                                }
                            }
                        } else if (m.isEmpty()) {
                            v.remove(k);
                            if (mergedComponents != null) {
                                mergedComponents.remove(m);
                            }
                        }
                        resetCtab();     
                    }
                }
            }
        }       
    }
    
    /**
     * Removes the i<sup>th</sup> node  and all edges that it is part of.
     * The index must be in the interval  [0 .. atomCount-1 ].
     * @param iu  index of the node to delete
     * @param cleanupFlags control flags of the deletion
     */
    @Override
    public void removeAtom(int iu, int cleanupFlags) {
        int i = iu;
        
        for (int j = 0; j < TYPE_COUNT; ++j) {
            final int n = getComponentCount(j);
            // Throws if strucVectors is absent, but only after checking there is a type to walk.
            List<Molecule> v = strucVectors[j];
            for (int k = 0; k < n; ++k) {
                final Molecule m = getComponent(j, k);
                final int na = m.getAtomCount();
                if (i < na) {
                    m.removeAtom(i, cleanupFlags);
                    // The component is cleaned up only if it is still at the same position after
                    // the atom was removed.
                    if (k < v.size() && m == v.get(k)) {
                        // no Sgroups are checked
                        if ((cleanupFlags & 0x20) != 0) {
                            if (m.getAtomCount() == 0 && m.properties().size() == 0) {
                                v.remove(k);
                                if (mergedComponents != null) {
                                    mergedComponents.remove(m);
                                }
                            }
                        } else if (m.isEmpty()) {
                            v.remove(k);
                            if (mergedComponents != null) {
                                mergedComponents.remove(m);
                            }
                        }
                        resetCtab();                            
                        return;
                    } else {
                        resetCtab();        
                        return;
                    }
                }
                i -= na;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index " + iu);
    }
    
    /**
     * Removes the bond from every component.
     * @param edge       the bond to remove
     * @param cleanupFlags  the flags controlling the removal operation
     */
    @Override
    protected void removeBond(MolBond edge, int cleanupFlags) {
        if (strucVectors == null) {
            return;
        }        
        
        // The bond is removed from every component, not just the first that held it.
        for (int j = 0; j < strucVectors.length; j++) {
            List<Molecule> v = strucVectors[j];
            if (v != null) {    
                for (int k = 0; k < v.size(); k++) {
                    final MoleculeGraph m = v.get(k);
                    // no Sgroups are checked
                    // (cf. same code in removeAtom)
                    m.removeBond(edge, cleanupFlags);           
                    resetCtab();                    
                }
            }
        }       
    }
    
    /**
     * Removes i<sup>th</sup> bond from the graph.
     * The index must be in the interval [0 .. bondCount-1].
     * @param iu      specifies the bond to delete.
     * @param cleanupFlags  the flags controlling the operation
     */
    @Override
    protected void removeBond(int iu, int cleanupFlags) {
        int i = iu;
        for (int j = 0; j < TYPE_COUNT; ++j) {
            final int n = getComponentCount(j);
            for (int k = 0; k < n; ++k) {
                final Molecule m = getComponent(j, k);
                final int nb = m.getBondCount();
                if (i < nb) {
                    m.removeBond(i, cleanupFlags);
                    resetCtab();                    
                    return;
                }
                i -= nb;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index " + iu);
    }
    
    /**
     * Removes all edges from the graph.
     */
    @Override
    public void removeAllBonds() {
        if (strucVectors == null) {
            return;
        }    
        for (int i = 0; i < strucVectors.length; i++) {
            List<Molecule> v = strucVectors[i];
            if (v != null) {
                for (int j = 0; j < v.size(); j++) {
                    final MoleculeGraph m = v.get(j);
                    m.removeAllBonds();
                }
            }
        }     
    }
    
    /**
     * Removes all atoms and bonds, and all components, and all the
     * information they contain.
     */
    @Override
    public void removeAll() {
        // Each component is emptied before the lists are cleared. Lists are kept but emptied, not
        // set to null.
        super.removeAll();
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; i++) {
                List<Molecule> v = strucVectors[i];
                if (v != null) {
                    for (int j = 0; j < v.size(); j++) {
                        final MoleculeGraph m = v.get(j);
                        m.removeAll();
                    }
                    v.clear();
                }
            }
        }
        // The multistep branch is not reached, since isSingleStepReaction always returns true.
        if (!isSingleStepReaction()) {
            ArrayList<RxnMolecule> allSteps = getReactionSteps();            
            Iterator<RxnMolecule> sIter = allSteps.iterator();            
            while (sIter.hasNext()) {
                RxnMolecule sstep = sIter.next();
                sstep.removeAll();
            }
            msLogic.clear();
            msLogic = null;           
        }
    }
    
    /**
     * The reaction itself is not the real parent of its atoms.
     */
    @Override
    protected boolean isRealAtomParent() {
        return false;
    }
    
    /**
     * Regenerates the bonds of every component.
     */
    @Override
    public void regenBonds() {
        if (strucVectors == null) {
            return;
        }    
        for (int i = 0; i < strucVectors.length; i++) {
            List<Molecule> v = strucVectors[i];
            if (v != null) {
                for (int j = 0; j < v.size(); j++) {
                    final MoleculeGraph m = v.get(j);
                    m.regenBonds();
                }
            }
        }         
    }
    
    /**
     * Sorts the bonds of every component according to the given order.
     * @param order  the bond order to follow
     */
    @Override
    public void sortBondsAccordingTo(MolBond[] order) {
        if (strucVectors == null) {
            return;
        }    
        for (int i = 0; i < strucVectors.length; i++) {
            List<Molecule> v = strucVectors[i];
            if (v != null) {
                for (int j = 0; j < v.size(); j++) {
                    final MoleculeGraph m = v.get(j);
                    m.sortBondsAccordingTo(order);
                }
            }
        }         
    }
    
    /**
     * Sets the position to value p.
     */
    @Override
    public void setLocation(final DPoint3 p) {
        super.setLocation(p);
    }
    
    /**
     * Merges that and node into a single atom.
     * If the components to which that and node atoms belong are different then the remaining
     * component will contain all atoms.
     * @param  that  the atom to merge
     * @param  node  the other atom of the merge
     */
    @Override
    @Deprecated
    public void mergeAtoms(MolAtom that, MolAtom node) {
        // Falls back to node's component when that atom is in no component. Throws if neither atom
        // is in a component.
        Molecule keptComponent = whichComponentContains(that);
        if (keptComponent == null) {
            keptComponent = whichComponentContains(node);
        }
        keptComponent.mergeAtoms(that, node);
        
        if (isSingleStepReaction()) {
            if (that != node) {
                // Other components referring to node get that in its place, so no component keeps
                // the removed atom.
                replaceAtomAtMerge(node, that);

                int type = determineType(keptComponent);
                // The bond list is captured before fixComponent reshapes the components. It is
                // used to restore bonds lost during the fuse.
                SelectionMolecule umol = new SelectionMolecule();
                fillSelectionMolecule(umol);

                fixComponent(that, type);
                keptComponent = whichComponentContains(that);
                // add the bonds touching the kept component that it does not contain yet
                for (int i = 0; i < umol.getBondCount(); ++i) {
                    final MolBond b = umol.getBond(i);
                    final MolAtom a1 = b.getAtom1();
                    final MolAtom a2 = b.getAtom2();
                    // Only bonds touching the kept component that it does not yet hold are
                    // re-added.
                    if ((keptComponent.contains(a1) || keptComponent.contains(a2)) && !keptComponent.contains(b)) {
                        keptComponent.add(b);
                    }
                }
                // Reorders that type's list by arrow position after the merge changed a center.
                fixOrder(type);
            }
        } else {
            updateComponentRoles();
        }
    }
    
    private void replaceAtomAtMerge(final MolAtom toReplace, final MolAtom replaceWith) {
        Molecule otherPartOfMerge = whichComponentContains(toReplace);
        if (otherPartOfMerge != null) {
            int i = otherPartOfMerge.indexOf(toReplace);
            otherPartOfMerge.setAtom(i, replaceWith);
        }
    }

    @Override
    public void fuse(final MoleculeGraph graph, final boolean check) {
        // Flattens the other graph first, so a reaction or R-group graph is fused as its plain
        // union.
        MoleculeGraph m = graph.getGraphUnion();
        fuse0(m, check);
    }
    
    /**
     * Does the actual merging job between this graph and another one.
     */     
    @Override
    protected void fuse0(MoleculeGraph graph, final boolean check) {
        // An empty graph is ignored, so the dimension and S-groups stay unchanged.
        if (graph.isEmpty()) {
            return;
        }

        if (graph instanceof MoleculeGraph) {
            updateDim(graph);
        }

        int type = -1;
        // Joins the component the graph overlaps. Otherwise, in single-step mode, a new component
        // is created and classified by the graph's center.
        Molecule g = whichComponentShouldContain(graph);
        if (g == null) {
            if (isSingleStepReaction()) {
                g = new Molecule(this, graph.getAtomCount(), graph.getBondCount());            
                final DPoint3 p = graph.calcCenter();
                type = determineType(p.x, p.y, p.z);
                g.fuse0(graph, check);
                if (strucVectors == null) {
                    strucVectors = new ArrayList[TYPE_COUNT];
                }
                List<Molecule> v = strucVectors[type];
                if (v == null) {
                    strucVectors[type] = v = new ArrayList<Molecule>();
                }
                v.add(g);
                // The stamp bump invalidates the cached edge points and centers for the new
                // component.
                ++grinvCC;
            }
        } else {
            g.fuse0(graph, check);
            type = determineType(g);
            // Pulls in other same-type components that share atoms with the enlarged component.
            fixComponent(g.getAtom(0), type);
        }
        // If no component was created or found, type stays -1 and fixOrder would fail indexing
        // strucVectors. Every shown path reaching here in single-step mode sets it.
        if (isSingleStepReaction()) {
            fixOrder(type);
        }

        if (graph instanceof Molecule) {
            addSgroupsOf((Molecule) graph);
        }
    }   
    
    /**
     * Adds the reactants, agents and products of the given reaction
     * to this reaction as components of the same type.
     */     
    public void fuse(final RxnMolecule rxnMol) {
        // Components are moved, not copied: addComponent re-parents them to this reaction.
        for (Molecule reactant : rxnMol.getReactants()) {
            addComponent(reactant, REACTANTS);
        }
        for (Molecule agent : rxnMol.getAgents()) {
            addComponent(agent, AGENTS);
        }
        for (Molecule product : rxnMol.getProducts()) {
            addComponent(product, PRODUCTS);
        }
    }
    
    /**
     * Sets the parent of atom "a" to be sg in the component containing "a".
     * Mostly you will never use this method, because it is normally used in
     * the scope of addSgroup.
     * @param a pointer to this node
     * @param sg the Sgroup
     * @param set  setting  (set=true) or resetting (set=false) the parent to sg
     * @throws IllegalArgumentException if no component contains the atom
     */
    @Override
    public void setSgroupParent(final MolAtom a, final Sgroup sg, final boolean set) {
        // Throws rather than silently ignoring an atom that no component holds.
        final Molecule m = whichComponentContains(a);
        if (m == null) {
            throw new IllegalArgumentException("Neither reactants, nor products or agents contain atom " + a);
        }
        m.setSgroupParent(a, sg, set);
    }
    
    /**
     * Clones this into g.
     * @param g output graph
     * @see #clonecopy(int[], MoleculeGraph)
     * @see #clonelesscopy 
     * @see #cloneMoleculeWithDocument 
     */
    @Override
    public void clonecopy(MoleculeGraph g) {
        if (g instanceof RxnMolecule) {
            RxnMolecule rmol = (RxnMolecule) g;
            
            // S-groups are copied per component below with addSgroupClones, so the superclass copy
            // skips them and the target's existing ones are removed.
            super.clonecopyWithoutSgroups(rmol);
            rmol.removeAllSgroups();
            
            // New point objects, so the clone's caches are not shared. Centers are cleared rather
            // than copied.
            rmol.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            rmol.productsEdgePoint = new DPoint3(productsEdgePoint);
            rmol.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rmol.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            rmol.componentCenters = null;
            
            if (rmol.mergedComponents != null) {
                rmol.mergedComponents.clear();
            }
            
            if (!isSingleStepReaction()) {
                // Builds each step from clones of the shared fragments, so a fragment used by
                // several steps maps to the same clone.
                rmol.msLogic = new HashMap<MRArrow, RxnMolecule>();

                // all fragments of all participants of this reaction
                List<Molecule> allFrags = getAllFragments();
                
                List<Molecule> cloneFrags = new ArrayList<Molecule>();
                Iterator<Molecule> fIter = allFrags.iterator();
                while (fIter.hasNext()) {
                    Molecule f = fIter.next();
                    Molecule cFrag = f.clone();
                    cloneFrags.add(cFrag);
                }
                
                // rebuild each step from the cloned fragments
                Iterator<MRArrow> keys = msLogic.keySet().iterator();
                while (keys.hasNext()) {
                    MRArrow itsKey = keys.next();
                    RxnMolecule target = msLogic.get(itsKey);
                    RxnMolecule cloneRxn = new RxnMolecule();
                    fIter = allFrags.iterator();
                    while (fIter.hasNext()) {
                        Molecule f = fIter.next();
                        long fID = target.getComponentID(f);
                        int type = target.getComponentType(fID);
                        if (type >= 0) {
                            int cloneIdx = allFrags.indexOf(f);
                            Molecule cFrag = cloneFrags.get(cloneIdx);
                            cloneRxn.addComponent(cFrag, type);
                            
                            if (isMergedComponent(f)) {
                                if (cloneRxn.mergedComponents == null) {
                                    cloneRxn.mergedComponents = new ArrayList<MoleculeGraph>();
                                }
                                cloneRxn.mergedComponents.add(cFrag);
                            }
                        }
                    }
                    MRArrow cloneKey;
                    if (target.arrow == null) {
                        cloneRxn.setReactionArrow0();
                        cloneKey = cloneRxn.arrow;
                    } else {
                        cloneRxn.arrow = target.arrow.clone();
                        cloneKey = cloneRxn.arrow;
                    }
                    int type = target.getReactionArrowType();
                    cloneRxn.setReactionArrowType(type);
                    
                    rmol.msLogic.put(cloneKey, cloneRxn);
                }                
                rmol.updateComponentRoles();
                
            } else {
                // if the source is SS
                rmol.msLogic = null;
                // The clone gets its own arrow object with the same points and type, or no arrow
                // when the source has none.
                if (arrow == null) {
                    rmol.arrow = null;
                } else {
                    rmol.arrow = arrow.clone();
                    rmol.arrow.setType(arrow.getType());
                }
            }        
            
            if (isSingleStepReaction()) {
                if (strucVectors == null) {
                    rmol.strucVectors = null;
                    return;
                }    
                // Components are deep clones re-parented to the target, keeping their type and
                // order. Merged status carries over to the clone.
                rmol.strucVectors = new ArrayList[TYPE_COUNT];
                for (int i = 0; i < strucVectors.length; i++) {
                    List<Molecule> v = strucVectors[i];
                    if (v == null) {
                        rmol.strucVectors[i] = null;
                    } else {
                        List<Molecule> gv = rmol.strucVectors[i];
                        if (gv == null) {
                            rmol.strucVectors[i] = gv = new ArrayList<Molecule>();
                        } else {
                            gv.clear();
                        }
                        for (int j = 0; j < v.size(); j++) {
                            Molecule m = v.get(j);
                            Molecule gm = m.cloneMolecule();
                            gm.setSupergraph(rmol.superGraph);
                            gm.parentGraph = rmol;
                            gv.add(gm);
                            rmol.addSgroupClones(this, m, gm);
                            if (isMergedComponent(m)) {
                                if (rmol.mergedComponents == null) {
                                    rmol.mergedComponents = new ArrayList<MoleculeGraph>();
                                }
                                rmol.mergedComponents.add(gm);
                            }
                        }
                    }
                }
            }
        } else {
            super.clonecopy(g);
        }        
    }
    
    /**
     * Copies the molecule graph level data into g, which must be a reaction;
     * the atom index array is not used.
     * @param iatoms atom indices
     * @param g output graph
     * @see #clonecopy(MoleculeGraph)
     * @see #clonelesscopy 
     * @see #cloneMoleculeWithDocument 
     */    
    @Override
    public void clonecopy(final int[] iatoms, final MoleculeGraph g) {
        // Only graph-level data is copied. No components are transferred and iatoms is ignored.
        if (g instanceof RxnMolecule) {
            RxnMolecule rmol = (RxnMolecule) g;

            super.clonecopyMoleculeGraphWithoutSgroups(null, new MolBond[0], 0, rmol);
        } else {
            throw new IllegalArgumentException("Cannot clonecopy RxnMolecule into " + g.getClass());
        }        
    }
       
    /**
     * Returns the distinct molecule fragments that the current reaction contains.
     * @return  a list off all distinct molecule fragments
     */
    public List<Molecule> getAllFragments() {
        List<Molecule> frags = new ArrayList<Molecule>();
        if (isSingleStepReaction()) {
            // Deduplicated by list membership, in the order products, reactants, agents.
            for (int i = 0; i < getProductCount(); ++i) {
                Molecule mFrag = getProduct(i);
                if (!frags.contains(mFrag)) {
                    frags.add(mFrag);
                }
            }
            for (int i = 0; i < getReactantCount(); ++i) {
                Molecule mFrag = getReactant(i);
                if (!frags.contains(mFrag)) {
                    frags.add(mFrag);
                }
            }
            for (int i = 0; i < getAgentCount(); ++i) {
                Molecule mFrag = getAgent(i);
                if (!frags.contains(mFrag)) {
                    frags.add(mFrag);
                }
            }
        } else {
            List<RxnMolecule> steps = getReactionSteps();
            Iterator<RxnMolecule> sIter = steps.iterator();
            while (sIter.hasNext()) {
                RxnMolecule sstep = sIter.next();
                List<Molecule> stepFrags = sstep.getAllFragments();
                Iterator<Molecule> fIter = stepFrags.iterator();
                while (fIter.hasNext()) {
                    Molecule mFrag = fIter.next();
                    if (!frags.contains(mFrag)) {
                        frags.add(mFrag);
                    }
                }
            }
        }        
        return frags;
    }
        
    /**
     * Copies this reaction into g without cloning Sgroups; the components are
     * copied with their own clonelesscopy.
     * @deprecated use {@link #clonecopy(MoleculeGraph)}
     */
    @Override
    @Deprecated
    public void clonelesscopy(final MoleculeGraph g) {
        // Component copies are cloneless, made with newInstance plus clonelesscopy, and keep type
        // and order.
        super.clonelesscopy(g);
        
        if (g instanceof RxnMolecule) {
            RxnMolecule rmol = (RxnMolecule) g;
            
            rmol.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            rmol.productsEdgePoint = new DPoint3(productsEdgePoint);
            rmol.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rmol.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            rmol.componentCenters = null;
            
            if (rmol.mergedComponents != null) {
                rmol.mergedComponents.clear();
            }
            
            // Gives the target an arrow carrying this arrow's type. Throws if this reaction has no
            // arrow.
            if (rmol.arrow == null) {
                rmol.arrow = new MRArrow();
            }
            rmol.arrow.setType(arrow.getType());
            
            if (strucVectors == null) {
                rmol.strucVectors = null;
                return;
            }
            if (rmol.strucVectors == null) {
                rmol.strucVectors = new ArrayList[TYPE_COUNT];
            }
            for (int i = 0; i < strucVectors.length; i++) {
                List<Molecule> v = strucVectors[i];
                if (v == null) {
                    rmol.strucVectors[i] = null;
                } else {
                    List<Molecule> gv = rmol.strucVectors[i];
                    if (gv == null) {
                        rmol.strucVectors[i] = gv = new ArrayList<Molecule>();
                    } else {
                        gv.clear();
                    }
                    for (int j = 0; j < v.size(); j++) {
                        Molecule m = v.get(j);
                        Molecule gm = (Molecule) m.newInstance();
                        m.clonelesscopy(gm);
                        if (isMergedComponent(m)) {
                            if (rmol.mergedComponents == null) {
                                rmol.mergedComponents = new ArrayList<MoleculeGraph>();
                            }
                            rmol.mergedComponents.add(gm);
                        }
                        
                        gm.setSupergraph(rmol.superGraph);                        
                        gm.parentGraph = rmol;
                        gv.add(gm);
                    }
                }
            }
        }
        
    }

    /**
     * Returns a clone of this molecule.
     * @return  a clone of this reaction including clones of components
     */
    @Override    
    public RxnMolecule clone() {
        final RxnMolecule m = new RxnMolecule();
        clonecopy(m);
        return m;
    }
    
    @Override
    public RxnMolecule cloneMoleculeWithDocument() {
        return (RxnMolecule) super.cloneMoleculeWithDocument();
    }
    
    @Override
    public MoleculeGraph newInstance() {
        final RxnMolecule m = new RxnMolecule();
        
        // The new instance gets arrow points matching this one, generated if needed. The
        // components are not copied.
        makeItSimilar(m);        
        return m;
    }  
    
    @Override
    protected void makeItSimilar(final MoleculeGraph g) {
        super.makeItSimilar(g);
        if (g instanceof RxnMolecule) {
            RxnMolecule m = (RxnMolecule) g;
            // getReactionArrow may return null for an empty reaction, and
            // setReactionArrow(DPoint3[]) then needs two points.
            m.setReactionArrow(getReactionArrow());
        }
    }

    /**
     * Fuses into the atom's component every other component of the same type that shares an atom
     * with it, keeping merged status. Returns true when such a component was found.
     */
    private boolean fixComponent(MolAtom node, final int type) {
        boolean fixed = false;
        Molecule mol = whichComponentContains(node);
        int nrAtomsInMol = mol.getAtomCount();
        if (mol != null) {
            // fuse the other components of this type sharing atoms with mol into it
            for (int i = strucVectors[type].size() - 1; i >= 0; --i) {
                Molecule component = strucVectors[type].get(i);
                for (int j = 0; j < nrAtomsInMol; ++j) {
                    if (component != mol && component.contains(mol.getAtom(j))) {
                        mol.fuse0(component, true);
                        if (isMergedComponent(component)) {
                            mergedComponents.remove(component);
                            if (!isMergedComponent(mol)) {
                                mergedComponents.add(mol);
                            }
                        }
                        
                        strucVectors[type].remove(component);
                    }
                }
            }
            fixed = true;
        }
        return fixed;
    }        
    
    /**
     * Splits every disconnected reaction component into its connected parts.
     */
    public void splitAllDisconnectedComponents() {
        // The list is read live while splitting adds entries, so newly added fragments are visited
        // too. Merged and already connected components are skipped inside.
        for (int i = 0; i < TYPE_COUNT; ++i) {
            if (strucVectors != null && strucVectors[i] != null) {
                for (int j = 0; j < strucVectors[i].size(); ++j) {
                    splitDisconnectedComponent(i, j);
                }
            }
        }
    }
    
    /**
     * Splits the given reaction component into more connected components.
     * @param id identifies the reaction component
     */    
    public void splitDisconnectedComponent(long id) {
        int type = getComponentType(id);
        int index = getComponentIndex(id);
        splitDisconnectedComponent(type, index);
    }
    
    /**
     * Splits the given reaction component into more connected components.
     * @param type molecule type (REACTANTS, PRODUCTS, AGENTS)
     * @param index the index of the component among those of the same type
     */    
    public void splitDisconnectedComponent(int type, int index) {
        if (isSingleStepReaction()) {
            if (strucVectors == null || strucVectors[type] == null) {
                return;
            }    
            Molecule m = getComponent(type, index);
            // A single connected piece, or a component recorded as merged, stays whole.
            if (m.getFragCount(2) == 1 || isMergedComponent(m)) {
                return;
            }
            // The component is removed before its fragments are added, so they do not fuse back
            // into it.
            removeComponent(type, index);
            Molecule[] components = m.findFrags(Molecule.class, 2);
            for (Molecule component : components) {
                addComponent(component, type);
            }
            fixOrder(type);
        } else {
            ArrayList<RxnMolecule> steps = getReactionSteps();
            ArrayList<RxnMolecule> containingSteps = new ArrayList<RxnMolecule>();
            MoleculeGraph m = getComponent(type, index);
            if (m.getFragCount(2) > 1) {
                Iterator<RxnMolecule> sIter = steps.iterator();
                while (sIter.hasNext()) {
                    RxnMolecule sstep = sIter.next();
                    if (sstep.contains(m)) {
                        containingSteps.add(sstep);
                    }
                }
                // the second iteration replaces the component in each step containing it
                MoleculeGraph[] frags = m.findFrags(m.getClass(), 2);
                Iterator<RxnMolecule> sIter1 = containingSteps.iterator();
                while (sIter1.hasNext()) {
                    RxnMolecule sstep = sIter1.next();
                    long mID = sstep.getComponentID((Molecule) m);
                    int subType = sstep.getComponentType(mID);
                    int idx = sstep.getComponentIndex(mID);
                    sstep.removeComponent(subType, idx);
                    for (int i = 0; i < frags.length; ++i) {
                        sstep.addComponent((Molecule) frags[i], subType);
                    }
                    sstep.fixOrder(subType);
                }
            }
            updateComponentRoles();
        }
    }
    
    private void fixOrder(int type) {
        if (strucVectors == null || strucVectors[type] == null) {            
            return;
        }    
        // May generate the arrow from geometry. The sort needs its end points.
        final DPoint3[] arrowPoints = getReactionArrow0();
        
        List<Molecule> v = strucVectors[type];
        
        int n = v.size();
        
        Molecule structure;
        double u;
        double[] m = new double[n];
        for (int i = 0; i < n; i++) {
            structure = v.get(i);
            DPoint3 p = structure.calcCenter();
            u = determineArrowDistance(p.x, p.y, p.z, arrowPoints);
            m[i] = u;
        }
        sortStructures(v, m);
    }
    
    /**
     * Insertion sort, ascending by m, moving the values together with the list entries. Ties keep
     * their original order because only a strictly smaller earlier value stops the scan. For
     * example, m = [0.5, 0.2, 0.5] becomes [0.2, 0.5, 0.5].
     */
    private static void sortStructures(List<Molecule> v, double[] m) {
        int n = v.size();
        for (int i = 1; i < n; i++) {
            Molecule structure = v.get(i);
            double u = m[i];
            int t = 0;
            for (int j = i - 1; j >= 0; j--) {
                if (u > m[j]) {
                    t = j + 1;
                    break;
                }
            }
            for (int j = i; j > t; j--) {
                v.set(j, v.get(j - 1));
                m[j] = m[j - 1];
            }
            v.set(t, structure);
            m[t] = u;
        }
    }
    
    /**
     * Transforms the graph, its components and the reaction arrow according to matrix t.
     * @param t  3D transformation matrix
     * @param incg  passed on to the superclass and component transformations
     */
    @Override
    public void transform(final CTransform3D t, final boolean incg) {
        // Components store their own coordinates, so each is transformed. The arrow and the edge
        // points are transformed separately.
        super.transform(t, incg);
        for (int i = 0; i < TYPE_COUNT; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                final MoleculeGraph m = getComponent(i, j);
                m.transform(t, incg);
            }
        }
        transformReactionArrow(t);
    }
    
    /**
     * Transforms the reaction edge points and the reaction arrow.
     */
    protected void transformReactionArrow(CTransform3D t) {
        t.transform(reactantsEdgePoint);
        t.transform(productsEdgePoint);
        // Centers are dropped and recomputed on demand. The edge points are moved in place without
        // changing their stamp.
        componentCenters = null;
        if (arrow != null) {
            arrow.transform(t, 0, null);
        }
    }

    private void addMolecule(final Molecule mol, final DPoint3[] arw)  {
        // An existing arrow is kept. Only a missing one is taken from arw.
        if (arrow == null) {
            setReactionArrow(arw);
        }
        
        // No-structure markers from the source document are recreated at the same locations in
        // this reaction's document, which is created if needed.
        if (mol.getDocument() != null) {
            MDocument doc = getDocument();
            if (doc == null) {
                doc = new MDocument(getForefather());                
            }
            List<NoStructure> noStructures = NoStructure.getAllFromDocument(mol.getDocument());  
            for (NoStructure no : noStructures) {                
                NoStructure.createInDocumentAt(no.getLocation(), doc);
            }
        }
        
        // Each connected fragment becomes a component placed by its center, then the whole
        // reaction is reclassified against arw.
        MoleculeGraph[] frags = mol.findFrags(mol.getClass(), 2);
        for (int i = 0; i < frags.length; ++i) {
            final Molecule frag = (Molecule) frags[i];
            addComponent(frag, arw);
        }
        rebuildStructures0(arw, arrow.getType());
    }
    
    private void setReactionProperties(final MoleculeGraph mol) {
        for (String key : mol.properties().getKeys()) {
            properties().set(key, mol.properties().get(key));
        }
    }
    
    /**
     * Creates a new RxnMolecule with given parameters.
     * @param mol molecule to convert into reaction
     * @param arw array containing [0] start, [1] end of the arrow
     * @param art reaction arrow type
     */
    public static RxnMolecule createReaction(final Molecule mol, final DPoint3[] arw, final int art) {
        // Properties are copied first, then the arrow and its type are set before the components
        // are added, because addMolecule classifies against the arrow.
        RxnMolecule rxmol = new RxnMolecule();
        rxmol.setReactionProperties(mol);
        rxmol.setReactionArrow0(arw);
        rxmol.setReactionArrowType(art);
        
        rxmol.addMolecule(mol, arw);      
                
        return rxmol;
    }
    
    /**
     * Creates a new RxnMolecule with the default arrow type.
     * @param mol molecule to convert into reaction
     * @return RxnMolecule with redefined components
     * @see #createReaction
     */
    public static RxnMolecule createReaction(final MoleculeGraph mol, final DPoint3[] arw) {
        return createReaction((Molecule) mol, arw, REGULAR_SINGLE);
    }
    
    /**
     * Returns a molecule graph which can be regarded as the graph union of the reactant, product
     * and agent {@link Molecule}s.
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        return getGraphUnionAsSelection();
    }
           
    /**
     * Returns the total number of subgraphs of the components.
     */
    @Override
    protected final int getSubGraphCount() {
        int n = 0;
        for (int i = 0; i < TYPE_COUNT; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                final Molecule m = getComponent(i, j);
                n += m.getSubGraphCount();
            }
        }
        return n;
    }
    
    /**
     * Puts the subgraphs of the components into the array from the given offset.
     */
    @Override
    protected final void getSubGraphs(final MoleculeGraph[] arr, int off){
        // off must advance by each component's subgraph count so the slices written into arr do
        // not overlap.
        for (int i = 0; i < TYPE_COUNT; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                final Molecule m = getComponent(i, j);
                m.getSubGraphs(arr, off);
                off += m.getSubGraphCount();
            }
        }
    }

    /**
     * Subgraphs of this RxnMolecule are fed into the argument selection, in a
     * structure unspecified way
     */
    @Override
    protected void fillSelectionMolecule(final SelectionMolecule s) {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                final Molecule m = getComponent(i, j);
                m.fillSelectionMolecule(s);
            }
        }
    }
    
    @Override
    public String toString() {
        // Appends counts as [reactants>agents>products]. The agent count is omitted when zero, for
        // example "[2>>1]".
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append('[');
        sb.append(getComponentCount(REACTANTS));
        sb.append('>');
        int agents = getComponentCount(AGENTS);
        if (agents != 0) {
            sb.append(agents);
        }
        sb.append('>');
        sb.append(getComponentCount(PRODUCTS));
        sb.append(']');
        return sb.toString();
    }
    
    /**
     * Determines whether a reaction is incomplete by summing the conserved
     * quantities of the reactant and product atoms with opposite signs.
     * @return boolean true if reaction is incomplete
     */
    public boolean isIncompleteReaction() {
        // Cached against grinvCC, so it recomputes only after a structural change.
        if (grinvCC != reactionCompleteGrinvCC) {
            MoleculeGraph parent = getParent();
            if (parent == null) {
                parent = new MoleculeGraph(null, 0, 0);
            }
            int[] atoms = new int[130];
            // Only types 0 and 1 are counted: reactants with sign -1 and products with sign +1. A
            // balanced reaction leaves every slot at zero. Agents are ignored.
            for (int i = 0; i < 2; ++i) {
                int sign = 2 * i - 1;

                int n = getComponentCount(i);
                for (int j = 0; j < n; ++j) {
                    final Molecule m = getComponent(i, j);

                    for (int k = m.getAtomCount() - 1; k >= 0; --k) {
                        final MolAtom a = m.getAtom(k);                        
                        parent.sumConservedQuantities(a, atoms, sign);
                    }
                }
            }
            // Slot 2 is added into slots 0 and 3 and then cleared before the zero test.
            atoms[0] += atoms[2];
            atoms[3] += atoms[2];
            atoms[2] = 0;
            reactionComplete = true;
            for (int i = 0; i < atoms.length; ++i) {
                if (atoms[i] != 0) {
                    reactionComplete = false;
                    break;
                }
            }
            reactionCompleteGrinvCC = grinvCC;
        }
        return !reactionComplete;
    }
    
    /**
     * Returns the reaction arrow, generating it if there is none.
     * @return the arrow of the reaction.     
     */
    public MRArrow getItsArrow() {
        if (arrow == null) {
            setReactionArrow0();
        }
        return arrow;
    }
    
    /**
     * Records the arrow type and end points as properties "arrowType", "x1", "y1", "x2", "y2",
     * with "z1" and "z2" added only in 3D. An arrow is generated if none exists.
     */
    public MPropertyContainer getArrowAsProperty() {
        MPropertyContainer ap = new MPropertyContainer();
        if (arrow == null) {
            setReactionArrow();
        }
        MIntegerProp aType = new MIntegerProp(arrow.getType());
        ap.set("arrowType", aType);
        MPoint[] points = getItsArrow().getPoints();
        DPoint3 start = points[0].getLocation();
        MDoubleProp x1 = new MDoubleProp(start.x);
        ap.set("x1", x1);
        MDoubleProp y1 = new MDoubleProp(start.y);
        ap.set("y1", y1);
        DPoint3 end = points[1].getLocation();
        MDoubleProp x2 = new MDoubleProp(end.x);
        ap.set("x2", x2);
        MDoubleProp y2 = new MDoubleProp(end.y);
        ap.set("y2", y2);
        
        if (getDim() == 3) {
            MDoubleProp z1 = new MDoubleProp(start.z);
            ap.set("z1", z1);
            MDoubleProp z2 = new MDoubleProp(end.z);
            ap.set("z2", z2);
        }
        
        return ap;
    }
    
    /**
     * Sets the end points of the reaction arrow, creating the arrow if there is none.
     * @param points the start and end points
     */
    public void setReactionArrowEndPoints(DPoint3[] points) {        
        // An existing arrow keeps its type. Only its points are replaced.
        if (arrow == null) {            
            this.arrow = new MRArrow(new MPoint(points[0]), new MPoint(points[1]));            
        } else {            
            MPoint[] aPoints = {new MPoint(points[0]), new MPoint(points[1])};
            arrow.setPoints(aPoints);
        }        
    }
   
   
    /**
     * Removes components without atoms, unless the document contains
     * no-structure objects.
     */
    public void removeEmptyComponents() {
        if (strucVectors == null) {
            return;
        }
        
        List<Molecule> cmpList;
        List<Molecule> toBeRemoved;
        
        for (int i = 0; i < strucVectors.length; i++) {
            cmpList = strucVectors[i];
            // Candidates are collected first and removed afterwards, so indices are not shifted
            // during the scan. Each is looked up again by ID at removal time.
            toBeRemoved = new ArrayList<Molecule>();
            if (cmpList != null) {
                for (int j = 0; j < cmpList.size(); j++) {
                    Molecule mol = cmpList.get(j);
                    if (mol.getAtomCount() == 0) {
                        // If the document holds no-structure objects, empty components are kept as
                        // their placeholders.
                        if (!NoStructure.hasNoStructureInDocument(getDocument())) {
                            toBeRemoved.add(mol);
                        }
                    }
                }
            }            
            Iterator<Molecule> iter = toBeRemoved.iterator();
            while (iter.hasNext()) {
                Molecule m = iter.next();
                long cmpID = getComponentID(m);
                int flags = getComponentFlags(cmpID);
                int idx = getComponentIndex(cmpID);
                removeComponent(flags, idx);
            }              
        }
    }
   
    @Override
    protected void checkSgroupConsistency() {
        for (int type = 0; type < TYPE_COUNT; type++) {
            for (int i = 0; i < getComponentCount(type); i++) {
                Molecule c = getComponent(type, i);
                c.checkSgroupConsistency();
            }
        }
    }

    /**
     * {@inheritDoc} Makes a reaction Gearch.
     * @see beldetia.struc.gearch.RxnMoleculeGearch
     */
    @Override
    protected MoleculeGraphGearch createGearch() {
        return new RxnMoleculeGearch(this);
    }
        
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The layout must match readObject field for field: version byte, three counted component
        // lists in REACTANTS, PRODUCTS, AGENTS order, two edge points, the stamp, an arrow flag
        // with optional points, the complete flag and stamp, then the arrow type, or -1 with no
        // arrow.
        oos.writeByte(1); // version
        if (strucVectors == null) {
            // No lists is written as three zero counts, which reads back the same as three empty
            // types.
            oos.writeInt(0);
            oos.writeInt(0);
            oos.writeInt(0);
        } else {
            writeStrucVector(oos, REACTANTS);
            writeStrucVector(oos, PRODUCTS);
            writeStrucVector(oos, AGENTS);
        }
        oos.writeDouble(reactantsEdgePoint.x);
        oos.writeDouble(reactantsEdgePoint.y);
        oos.writeDouble(reactantsEdgePoint.z);
        
        oos.writeDouble(productsEdgePoint.x);
        oos.writeDouble(productsEdgePoint.y);
        oos.writeDouble(productsEdgePoint.z);
        oos.writeLong(reactionEdgePointsGrinvCC);
        if (arrow == null) {
            oos.writeByte(0);
        } else {
            oos.writeByte(1);
            for (int i = 0; i < 2; ++i) {
                oos.writeDouble(arrow.getPoint(i).getLocation().x);
                oos.writeDouble(arrow.getPoint(i).getLocation().y);
                oos.writeDouble(arrow.getPoint(i).getLocation().z);
            }
        }
        byte b = (reactionComplete) ? (byte) 1 : 0;
        oos.writeByte(b);
        oos.writeLong(reactionCompleteGrinvCC);
        if (arrow == null) {
            oos.writeInt(-1);
        } else {
            oos.writeInt(arrow.getType());
        }
    }

    private void writeStrucVector(ObjectOutputStream oos, int type) throws IOException {
        List<Molecule> v = strucVectors[type];
        if (v == null) {
            oos.writeInt(0);
        } else {
            oos.writeInt(v.size());
            for (int j = 0; j < v.size(); j++) {
                oos.writeObject(v.get(j));
            }
        }
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        final int version = ois.readByte();
        // Versions 0 and 1 are accepted. Version 0 streams end after the arrow points.
        if (version > 1) {
            throw new IOException("Cannot deserialize reaction with future version ("
                    + version + ")");
        }
        readStrucVector(ois, REACTANTS);
        readStrucVector(ois, PRODUCTS);
        readStrucVector(ois, AGENTS);
        double x = ois.readDouble();
        double y = ois.readDouble();
        double z = ois.readDouble();
        reactantsEdgePoint = new DPoint3(x, y, z);

        x = ois.readDouble();
        y = ois.readDouble();
        z = ois.readDouble();
        productsEdgePoint = new DPoint3(x, y, z);
        reactionEdgePointsGrinvCC = ois.readLong();
        byte control = ois.readByte();
        // Only bit 0 of the control byte marks an arrow present.
        if ((control & 1) == 1) {
            final DPoint3[] arrowPoints = new DPoint3[2];
            for (int i = 0; i < 2; ++i) {
                x = ois.readDouble();
                y = ois.readDouble();
                z = ois.readDouble();
                arrowPoints[i] = new DPoint3(x, y, z);
            }
            setReactionArrow(arrowPoints);
        }
        if (version > 0) {
            final byte b = ois.readByte();
            reactionComplete = ((b & 1) != 0);
            reactionCompleteGrinvCC = ois.readLong();
            int type = ois.readInt();
            // -1 means no arrow was written. The arrow is then left as read, possibly null.
            if (type != -1) {
                setReactionArrowType(type);
            }
        }
        // Resets the stamp to 1 after reading, since the stored stamps came from another
        // instance's counter.
        setGrinvCC(1);
    }
    
    private void readStrucVector(ObjectInputStream ois, int type)
            throws IOException, ClassNotFoundException {
        final int n = ois.readInt();
        // A zero count leaves that type null. strucVectors is created only when some type has
        // components.
        if (n != 0) {
            if (strucVectors == null) {
                strucVectors = new List[TYPE_COUNT];
            }
            strucVectors[type] = new ArrayList<Molecule>();
            for (int j = 0; j < n; ++j) {
                strucVectors[type].add((Molecule) ois.readObject());
            }
        }
    }
    
    /**
     * Adds a new reaction step to the multistep reaction.
     * @param reactants   the reactants of the reaction step
     * @param products    the products of the reaction step
     * @param agents      agents of the reaction step
     * @param arrow       the arrow of the reaction step
     * @param arrowType   the arrow type of the reaction step
     */
    public void addReactionStep(List<Molecule> reactants, List<Molecule> products, List<Molecule> agents, MRArrow arrow, int arrowType) {
        if (msLogic == null) {
            this.msLogic = new HashMap<MRArrow, RxnMolecule>();
        }
        RxnMolecule newStep = new RxnMolecule();
        // The index matches the component type constants: 0 reactants, 1 products, 2 agents. A
        // null list is skipped.
        for (int type = 0; type < 3; ++type) {
            List<Molecule> collection = null;
            switch (type) {
                case 0:
                    collection = reactants;
                    break;
                case 1:
                    collection = products;
                    break;
                case 2:
                    collection = agents;
                    break;
                default:
                    break;
            }
            if (collection != null) {
                Iterator<?> iter = collection.iterator();
                while (iter.hasNext()) {
                    Molecule cmp = (Molecule) iter.next();
                    newStep.addComponent(cmp, type);
                }
            }
        }
        newStep.setReactionArrow(arrow);
        // The step is keyed by the arrow object itself, so later lookups need that same instance.
        this.msLogic.put(arrow, newStep);
    }

    /**
     * Identifies if this reaction is a single step reaction; currently always true.
     * @return <code>true</code> if it is one step reaction, <code>false</code> otherwise.
     * @see #getReactionSteps
     */
    public boolean isSingleStepReaction() {
        // Always true, so all multistep branches guarded by this method are skipped.
        return true;
    }

    public void updateComponentRoles() {
        if (!isSingleStepReaction()) {
            Iterator<MRArrow> iter = msLogic.keySet().iterator();
            MRArrow key;
            RxnMolecule subRxn;
            int type, cc, cIdx, oldType;
            long cID;
            Molecule m;
            while (iter.hasNext()) {
                key = iter.next();
                subRxn = msLogic.get(key);
                for (type = REACTANTS; type <= AGENTS; ++type) {
                    for (cc = 0; cc < subRxn.getComponentCount(type); ++cc) {
                        m = subRxn.getComponent(type, cc);
                        cID = getComponentID(m);
                        // getComponentID returns -1 for an unknown component, which adds it with
                        // the step's role.
                        if (cID < 0) { // component is not yet part of the global reaction
                            addComponent(m, type);
                        } else {
                            oldType = getComponentType(cID);
                            // A component with conflicting roles across steps is demoted to an
                            // agent.
                            if (oldType != type) { // the component has different roles in the steps
                                cIdx = getComponentIndex(cID);
                                removeComponent(oldType, cIdx);
                                // move comp to AGENTS
                                addComponent(m, AGENTS);
                            }
                        }
                    }
                }
            }
            simplifyMsLogic();
        }
    }

    /**
     * Reverts from a degenerate state of multistep mode to single step mode.
     */
    private void simplifyMsLogic() {
        // With one step left, its arrow and type move to this reaction and the step map is
        // dropped.
        if (msLogic.size() == 1) {
            RxnMolecule rxn = msLogic.values().iterator().next();
            this.setReactionArrow(rxn.arrow);
            this.setReactionArrowType(rxn.getReactionArrowType());
            msLogic.clear();
            msLogic = null;
        }
    }
    
    /**
     * Returns the reaction steps of the current reaction. If it is a single step reaction 
     * then this method returns <code>null</code>.
     * @return the reaction steps, or null for a single step reaction
     */
    public ArrayList<RxnMolecule> getReactionSteps() {
        ArrayList<RxnMolecule> rs = null;
        if (!isSingleStepReaction()) {
            rs = new ArrayList<RxnMolecule>();
            // The order follows the map's iteration order, which a HashMap does not fix.
            Collection<RxnMolecule> c = msLogic.values();
            Iterator<RxnMolecule> iter = c.iterator();
            while (iter.hasNext()) {
                rs.add(iter.next());
            }
        }
        return rs;
    }
        
    /**
     * Returns the arrows used in the current reaction.
     * @return the arrow of a single step reaction (if any), otherwise the arrows of the reaction steps.
     */
    public List<MRArrow> getReactionArrowList() {
        List<MRArrow> ral = new ArrayList<MRArrow>();
        if (isSingleStepReaction()) {
            if (arrow != null) {
                ral.add(arrow);
            }
        } else if (!isSingleStepReaction()) {
            Iterator<MRArrow> arrows = msLogic.keySet().iterator();
            while (arrows.hasNext()) {
                ral.add(arrows.next());
            }
        }
        return ral;
    }
    
    /**
     * Allows to obtain a simple Molecule instance.
     * @return a molecule instance created from all molecular fragments present in this reaction.
     */
    public Molecule simplifyToMolecule() {
        // Bonds are added before atoms. This reaction's component lists are nulled as they are
        // consumed, so it is left without components.
        Molecule mol = new Molecule();        
        if (strucVectors == null) {            
            return mol;
        }    
        for (int i = 0; i < strucVectors.length; i++) {
            if (strucVectors[i] != null) {
                for (int j = 0; j < strucVectors[i].size(); j++) {
                    Molecule m = strucVectors[i].get(j);
                    MolBond edge;
                    MolAtom node;
                    for (int k = m.getBondCount() - 1; k >= 0; --k) {
                        edge = m.getBond(k);
                        mol.add(edge);
                    }
                    for (int k = m.getAtomCount() - 1; k >= 0; --k) {
                        node = m.getAtom(k);
                        mol.add(node);
                    }
                }
                strucVectors[i] = null;
            }
        }
        
        // Copy the reaction properties to the molecule
        for (String key : properties().getKeys()) { 
            mol.properties().set(key, properties().get(key));
        }
        
        return mol;
    }
    
    @Override
    public void clearObjects() {
        if (isSingleStepReaction()) {
            arrow = null;
        } else {
            arrow = null;
            msLogic = null;
        }     
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; i++) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (int j = vv.size() - 1; j >= 0; --j) {
                        final Molecule g = vv.get(j);
                        g.clearObjects();
                    }
                }
            }
        }
    }
    
    @Override
    public void removeObject(final MObject o) {
        if (isSingleStepReaction()) {
            // The arrow is removed only when it is the same object as o. Components are then asked
            // to remove o as well.
            if (o == arrow) {
                arrow = null;
            }
        } else {
            msLogic.remove(o);
            simplifyMsLogic();
        }
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; i++) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (int j = vv.size() - 1; j >= 0; --j) {
                        final Molecule g = vv.get(j);
                        g.removeObject(o);
                    }
                }
            }
        }
    }
    
    @Override
    public int getObjectCount() {
        // The arrow counts as one object when present, plus every object held by components.
        int count = (arrow != null) ? 1 : 0;
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; i++) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (int j = vv.size() - 1; j >= 0; --j) {
                        final Molecule g = vv.get(j);
                        count += g.getObjectCount();
                    }
                }
            }
        }
        return count;
    }
    
    @Override
    public void selectAllObjects(final boolean s) {
        if (arrow != null) {
            arrow.setSelected(s);
        }
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; i++) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (int j = vv.size() - 1; j >= 0; --j) {
                        final Molecule g = vv.get(j);
                        g.selectAllObjects(s);
                    }
                }
            }
        }
    }
    
    @Override
    public List<MObject> getAllObjects() {
        ArrayList<MObject> list = new ArrayList<MObject>();
        if (arrow != null) {
            list.add(arrow);
        }
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; i++) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (int j = vv.size() - 1; j >= 0; --j) {
                        list.addAll(vv.get(j).getAllObjects());
                    }
                }
            }
        }
        return list;
    }

    /**
     * {@inheritDoc}
     * @see #getLocalParity
     */
    @Override
    public int getParity(final int i) {
        // Maps the global atom index to a component-local one. For example, components of 3 and 4
        // atoms give i = 5, ac = 7, idx = 5 - 7 + 4 = 2. Returns 0 if i is past the last atom.
        int ac = 0;
        for (int j = 0; j < TYPE_COUNT; ++j) {
            for (int k = 0; k < getComponentCount(j); ++k) {
                final Molecule m = getComponent(j, k);
                ac += m.getAtomCount();
                if (i < ac) {
                    final int idx = i - ac + m.getAtomCount();
                    return m.getParity(idx);
                }
            }
        }
        return 0;
    }
    
    /**
     * {@inheritDoc}
     * @see #getParity
     */
    @Override
    public int getLocalParity(final int i) {
        int ac = 0;
        for (int j = 0; j < TYPE_COUNT; ++j) {
            for (int k = 0; k < getComponentCount(j); ++k) {
                final Molecule m = getComponent(j, k);
                ac += m.getAtomCount();
                if (i < ac) {
                    final int idx = i - ac + m.getAtomCount();
                    return m.getLocalParity(idx);
                }
            }
        }
        return 0;
    }
    
    /**
     * {@inheritDoc}
     * <br>Overrides the superclass method to check the components as well.
     */
    @Override
    public boolean stereoClean() {
        // Every component is cleaned even after a failure. The result is false if any failed.
        boolean success = true;
        for (int j = 0; j < TYPE_COUNT; ++j) {
            for (int k = 0; k < getComponentCount(j); ++k) {
                final Molecule m = getComponent(j, k);
                success &= m.stereoClean();
            }
        }
        return success;
    }
    
    @Override
    public boolean isQuery() {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                final Molecule m = getComponent(i, j);
                if (m.isQuery()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public IteratorFactory.AtomIterator getAtomIterator() {
        // The factory is built once over the union at first use and then reused.
        if (factory == null) {
            factory = new IteratorFactory(getGraphUnion());
        }
        return factory.createAtomIterator();
    }

    @Override
    public IteratorFactory.BondIterator getBondIterator() {
        if (factory == null) {
            factory = new IteratorFactory(getGraphUnion());
        }
        return factory.createBondIterator();
    }   
    
    @Override
    protected void setSupergraph(MoleculeGraph molecule) {
        // Components must share this reaction's supergraph, so it is pushed down to reactants,
        // agents and products.
        super.setSupergraph(molecule);
        for (Molecule mol : getReactants()) {
            mol.setSupergraph(molecule);
        }
        for (Molecule mol : getAgents()) {
            mol.setSupergraph(molecule);
        }
        for (Molecule mol : getProducts()) {
            mol.setSupergraph(molecule);
        }
    }
    
}
