/*
 * Answers expression callbacks about one reaction, giving components by index and atoms by their
 * atom-map number. Setting a reaction rebuilds three maps from positive map numbers to the atoms
 * of the reactants, products and agents, and callback reads the reaction and those maps. A lookup
 * that finds nothing returns a ParseException object as its value rather than throwing it. The
 * deprecated setters change either the reaction or the maps directly and leave the other side as
 * it was.
 */
package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.HashMap;
import java.util.Map;

public class ReactionContext implements ChemContext {
	private static final long serialVersionUID = -9162272287141708299L;
	
	public static final String REACTANT = "reactant";
	public static final String PRODUCT = "product";
	public static final String AGENT = "agent";
	public static final String RATOM = "ratom";
	public static final String PATOM = "patom";
	public static final String AATOM = "aatom";  
	
	public static String[] CFNS = {REACTANT, PRODUCT, AGENT, RATOM, PATOM, AATOM};

	private RxnMolecule reaction = null;
	
	private final Map<Integer, MolAtom> reactantAtomMapping = new HashMap<Integer, MolAtom>();
	private final Map<Integer, MolAtom> productAtomMapping = new HashMap<Integer, MolAtom>();
	private final Map<Integer, MolAtom> agentAtomMapping = new HashMap<Integer, MolAtom>();
  
  public ReactionContext() {
    super();
  }
  
  public ReactionContext(RxnMolecule reaction) {
    setReaction(reaction);
  }
  
  /**
   * Deprecated. The argument is ignored.
   *
   */
  @Deprecated
  public ReactionContext(boolean copy) {
  }


  public String[] getContextFunctionNames() {
    return CFNS;
  }

  /**
   * Method names match in any case, and the argument must be a Number. Indexes are checked against
   * the component count, so with two reactants reactant(1) gives the second one and reactant(2)
   * gives an exception object; a reaction must already be set.
   */
  public Object callback(String method, Object arg) {
    if (REACTANT.equalsIgnoreCase(method)) {
      int i = ((Number) arg).intValue();
      if (i >= 0 && i < reaction.getReactantCount()) {
			return reaction.getReactant(i);
      }
      return new ParseException("Undefined symbol: reactant(" + i + ")");
    }
    if (PRODUCT.equalsIgnoreCase(method)) {
      int i = ((Number) arg).intValue();
      if (i >= 0 && i < reaction.getProductCount()) {
			return reaction.getProduct(i);
      }
      return new ParseException("Undefined symbol: product(" + i + ")");
    }
    if (AGENT.equalsIgnoreCase(method)) {
      int i = ((Number) arg).intValue();
      if (i >= 0 && i < reaction.getAgentCount()) {
        return reaction.getAgent(i);
      }
      return new ParseException("Undefined symbol: agent(" + i + ")");
    }
    if (RATOM.equalsIgnoreCase(method)) {
      int m = ((Number) arg).intValue();
      MolAtom ratom = reactantAtomMapping.get(m);
      return ratom != null ? ratom : new ParseException("Undefined symbol: ratom(" + m + ")");
    }
    if (PATOM.equalsIgnoreCase(method)) {
      int m = ((Number) arg).intValue();
      MolAtom patom = productAtomMapping.get(m);
      return patom != null ? patom : new ParseException("Undefined symbol: patom(" + m + ")");
    }
    if (AATOM.equalsIgnoreCase(method)) {
      int m = ((Number) arg).intValue();
      MolAtom patom = agentAtomMapping.get(m);
      return patom != null ? patom : new ParseException("Undefined symbol: aatom(" + m + ")");
    }    
    return null;
  }

  /**
   * The reaction must not be null, because each mapping update iterates its components.
   */
  public void setReaction(RxnMolecule reaction) {
    this.reaction = reaction;
    updateProductMapping();
    updateReactantMapping();
    updateAgentMapping();
  }
  
  public RxnMolecule getReaction() {
    return reaction;
  }
  

   /**
    * Deprecated. Use setReaction(RxnMolecule) instead.
    * 
    * @param reactants the new reactants
    */
  @Deprecated
  public void setReactants(Molecule[] reactants) {
    // component type 0: reactants
    if (reaction != null) {
      // Removing index 0 repeatedly empties the reactant list; the atom-map tables are left
      // unchanged.
      while (reaction.getReactantCount() > 0) {
        reaction.removeComponent(0, 0);
      }
    } else {
      reaction = new RxnMolecule();
    }
    for (Molecule mol: reactants) {
      reaction.addComponent(mol, 0);
    }
  }

  /**
   * Deprecated. Use setReaction(RxnMolecule) instead.
   * 
   * @param products the new products
   */
  @Deprecated
  public void setProducts(Molecule[] products) {
    // component type 1: products
    if (reaction != null) {
      while (reaction.getProductCount() > 0) {
        reaction.removeComponent(1, 0);
      }
    } else {
      reaction = new RxnMolecule();
    }
    for (Molecule mol: products) {
      reaction.addComponent(mol, 1);
    }
  }

  /**
   * Atoms with map number 0 or less are skipped. When two reactant atoms share a number, the one
   * visited later replaces the earlier, so map 1 present in two reactants points to the atom in
   * the second.
   */
  private void updateReactantMapping() {
    reactantAtomMapping.clear();
    for (Molecule mol: reaction.getReactants()) {
      for (MolAtom atom: mol.getAtomArray()) {
        if (atom.getAtomMap() > 0) {
          reactantAtomMapping.put(atom.getAtomMap(), atom);
        }
      }
    }
  }
  
  private void updateProductMapping() {
    productAtomMapping.clear();
    for (Molecule mol: reaction.getProducts()) {
      for (MolAtom atom: mol.getAtomArray()) {
        if (atom.getAtomMap() > 0) {
          productAtomMapping.put(atom.getAtomMap(), atom);
        }
      }
    }
  }
  
  private void updateAgentMapping() {
    agentAtomMapping.clear();
    for (Molecule mol: reaction.getAgents()) {
      for (MolAtom atom: mol.getAtomArray()) {
        if (atom.getAtomMap() > 0) {
          agentAtomMapping.put(atom.getAtomMap(), atom);
        }
      }
    }
  }  

  /**
   * Deprecated. Use setReaction(RxnMolecule) instead.
   *  
   * @param ma atoms by map
   */
  @Deprecated
  public void setReactantAtomsByMap(MolAtom[] ma) {
    // Keys come from array positions, not from the atoms' own map numbers, so ma[3] becomes
    // ratom(3). Null entries are left out, and unlike a rebuild, position 0 is stored too.
    reactantAtomMapping.clear();
    for (int i = 0; i < ma.length; i++) {
      if (ma[i] != null) {
        reactantAtomMapping.put(i, ma[i]);        
      }
    }
  }

  /**
   * Deprecated. Use setReaction(RxnMolecule) instead.
   *  
   * @param ma atoms by map
   */
  @Deprecated
  public void setProductAtomsByMap(MolAtom[] ma) {
    // Same as the reactant version, filling the table that patom reads.
    productAtomMapping.clear();
    for (int i = 0; i < ma.length; i++) {
      if (ma[i] != null) {
        productAtomMapping.put(i, ma[i]);        
      }
    }
  }

  /**
   * An empty reaction counts as empty too, which makes MolContext fall back to the plain molecule.
   */
  public boolean isEmpty() {
    return reaction == null || reaction.isEmpty();
  }

  /**
   * Mappings are cleared along with the reaction so no atoms from the previous reaction stay
   * reachable through callback.
   */
  public void clear() {
    reaction = null;
    reactantAtomMapping.clear();
    productAtomMapping.clear();
    agentAtomMapping.clear();
  }
}
