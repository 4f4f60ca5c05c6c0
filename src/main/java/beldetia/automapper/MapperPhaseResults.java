package beldetia.automapper;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.List;

/**
 * This class is only used to store debug and performance data in the DEBUG mode
 * of AutoMapper.
 *
 *
 */
class MapperPhaseResults {
    //both counters of atoms and mapped partners are count for the WHOLE reaction,
    //not just on one side.

    /**
     * The phase (i.e. mapping module) that produced this result.
     */
    MapperPhaseType type = null;
    
    /**
     * The reaction mapped when it stood in this phase.
     */
    RxnMolecule reaction = null;

    /**
     * Milliseconds required for the mapping phase.
     */
    long time = 0;

    /**
     * Number of atoms.
     */
    int atomCount = 0; //both counters are count for the WHOLE reaction, not just on one side.
    /**
     * Number of mapped atoms.
     */
    int mappedAtomCount = 0;

    /**
     * Null if successful, the error message otherwise.
     */
    String error = null;

    // - count the basic bond changes in the reaction
    int breakReactBondCount = 0;
    /**
     * The four bond counts come from decorateReactingCenterBonds in the order break, make, change
     * on reactant side, change on product side.
     */
    int makeProdBondCount = 0;
    int changeReactBondCount = 0;
    int changeProdBondCount = 0;

    /**
     * The score fields are never set in computeMapping.
     */
    int changeScore1;

    int changeScore2;

    int matchScore1;
    int matchScore2;

    double timeRatio = 0;

    /**
     * The reactant side transformation computed by the phase.
     */
    Molecule reactSideTransform = null;

    /**
     * The product side transformation computed by the phase.
     */
    Molecule prodSideTransform = null;

    /**
     * Data created in the mapper phase. (may not be available)
     */
    List<RxnMolecule> data = null;
} // class MapperPhaseResults
