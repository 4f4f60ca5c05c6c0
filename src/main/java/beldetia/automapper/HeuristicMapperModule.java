/*
 * Adds atom-to-atom mapping to a reaction in the HEURISTIC phase by running AutoMapperOld with
 * mapping style 2 on the reaction held by the ReactionMapping, then reading the resulting maps
 * back into that mapping. mapSimple pairs each unmapped reactant atom with the single unmapped
 * product atom of the same atomic number, if only one exists.
 */
package beldetia.automapper;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * MapperModule calling the legacy heuristic algorithm of automapper
 *
 *
 */
class HeuristicMapperModule implements MapperModule {

    public HeuristicMapperModule() {

    }

    @Override
    public MapperPhaseType getPhaseType() {
        return MapperPhaseType.HEURISTIC;
    }

    @Override
    public void map(ReactionMapping rm) {
        //calling the legacy heuristic algorithm
        AutoMapperOld am = new AutoMapperOld();
        am.setMappingStyle(2);
        RxnMolecule mol = rm.getReaction();
        try {
            am.map(mol);
            // Called only after am.map has run, so the mapping object picks up what the legacy
            // algorithm wrote into the reaction.
            rm.readMapping();
        } catch (ReactionMappingException ex) {
            //an exception thrown here indicates an actual bug
            throw new IllegalStateException("Heuristic AutoMapper produced illegal mapping", ex);
        }
    }

    public void mapSimple(ReactionMapping rm) {
        Molecule mol1 = rm.getFusedReactants();
        Molecule mol2 = rm.getFusedProducts();
        for (int i = 0; i < mol1.getAtomCount(); i++) {
            if (mol1.getAtom(i).getAtomMap() > 0) {
                continue;
            }

            int cnt = 0;
            int pos = -1;

            for (int j = 0; j < mol2.getAtomCount(); j++) {
                if ((mol2.getAtom(j).getAtomMap() > 0)) {
                    continue;
                }

                if (mol1.getAtom(i).getAtno() == mol2.getAtom(j).getAtno()) {
                    cnt++;
                    pos = j;
                }
            }

            // A pair is set only when there is exactly one candidate. For example, a reactant O
            // facing two unmapped product O atoms gives cnt 2 and stays unmapped.
            if (cnt == 1) {
                rm.setMappedAtomPair(mol1.getAtom(i), mol2.getAtom(pos));
            }
        }
    }
}
