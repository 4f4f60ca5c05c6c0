package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.RxnMolecule;

/**
 * ReactionSimplifier can be used to prepare and maintain a reaction for
 * atom mapping. 
 */
class ReactionSimplifier {
    
    RxnMolecule origReaction;
    
    boolean includeAgents;
    
    boolean useAtomMaps;
    
    /**
     * stores the effective query reaction 
     */
    RxnMolecule simpleReaction;
    
    /**
     * maps the atoms of the original reaction (by index)
     * to the atoms of the effective query reaction
     */
    MolAtom[] origToSimpleAtomMap;
    
    /**
     * maintains atom map information of the simplified reaction.
     */
    ReactionMapping mapping;
    
    
    /**
     * Sets the reaction to be prepared for atom mapping.
     * @param reaction a query reaction for atom mapping
     * @param includeAgents whether agents are handled together with reactants
     * @param useAtomMaps whether existing atom maps are kept
     * @param aromMethod (-1 for no aromatization) 
     */
    public void setReaction(RxnMolecule reaction, boolean includeAgents, boolean useAtomMaps, int aromMethod) throws ReactionMappingException {
        // With aromMethod above -1 the caller's reaction is aromatized in place before cloning.
        origReaction = reaction;
        this.includeAgents = includeAgents;
        this.useAtomMaps = useAtomMaps;
        if (aromMethod > -1) {
            origReaction.aromatize(aromMethod);
        } 
        // The clone is taken after aromatization, and index i of origToSimpleAtomMap is assumed to
        // be the same atom in both, which relies on clone keeping atom order.
        simpleReaction = origReaction.clone();
        origToSimpleAtomMap = new MolAtom[origReaction.getAtomCount()];
        for (int i = 0; i < origToSimpleAtomMap.length; i++) {
            origToSimpleAtomMap[i] = simpleReaction.getAtom(i);
        }
        // Maps are cleared only on the clone, so the original keeps its maps until
        // finalizeMapping, and readMapping then sees no duplicates.
        if (!useAtomMaps) {
            for (int i = 0; i < origToSimpleAtomMap.length; i++) {
                simpleReaction.getAtom(i).setAtomMap(0);
            }
        }
        mapping = new ReactionMapping();
        mapping.setReaction(simpleReaction, includeAgents);
    }
    
    
    public RxnMolecule getOrigReaction() {
        return origReaction;
    }
    
     
    public RxnMolecule getSimpleReaction() {
        return simpleReaction;
    }
    
    
    public ReactionMapping getReactionMapping() {
        return mapping;
    }
    
    
    public int getOrigAtomCount() {
        return origReaction.getAtomCount();
    }
    
    
    public int getOrigMappedAtomCount() {
        int cnt = 0;
        for (int i = 0; i < origReaction.getAtomCount(); i++) {
            if (origReaction.getAtom(i).getAtomMap() > 0) {
                cnt++;
            }
        }
        return cnt;
    }
    
    
    public int getOrigUnmappedAtomCount() {
        int cnt = 0;
        for (int i = 0; i < origReaction.getAtomCount(); i++) {
            if (origReaction.getAtom(i).getAtomMap() == 0) {
                cnt++;
            }
        }
        return cnt;
    }
    
    
    /**
     * Counts atoms of origReaction, which equals the clone's count when it is taken.
     */
    public int getSimpleAtomCount() {
        return origReaction.getAtomCount();
    }
    
    
    public int getSimpleMappedAtomCount() {
        int cnt = 0;
        for (int i = 0; i < simpleReaction.getAtomCount(); i++) {
            if (simpleReaction.getAtom(i).getAtomMap() > 0) {
                cnt++;
            }
        }
        return cnt;
    }
    
    
    public int getSimpleUnmappedAtomCount() {
        int cnt = 0;
        for (int i = 0; i < simpleReaction.getAtomCount(); i++) {
            if (simpleReaction.getAtom(i).getAtomMap() == 0) {
                cnt++;
            }
        }
        return cnt;
    }


    /**
     * Copies the atom maps of the simplified reaction back to the original reaction.
     */
    public void finalizeMapping() {
        for (int i = 0; i < origReaction.getAtomCount(); i++) {
            MolAtom atom = origReaction.getAtom(i);
            atom.setAtomMap(origToSimpleAtomMap[i].getAtomMap());
        }
    }
    
}
