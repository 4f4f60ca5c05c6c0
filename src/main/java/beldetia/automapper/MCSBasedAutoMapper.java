package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.ReactionMapper;
import com.beldetia.mapper.marker.MarkerUtil;
import com.beldetia.mapper.utils.MappingStyleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps a reaction in phases: simplification, then each MapperModule in order, then finalization
 * onto the original reaction.
 */
public class MCSBasedAutoMapper extends ReactionMapper {

    private boolean iterateAllMatches = false;

    public static String getVersion() {
        return "v01";
    }

    /**
     * Constant determining whether molecules marked as agents (i.e. molecules
     * in the AGENT section of the reaction) should be included in the mapping.
     */
    static final boolean INCLUDE_AGENTS = false;

    /* AROM_METHOD: the aromatic bond handling method passed to the simplifier
     when processing the reaction components. */
    static final int AROM_METHOD = 2;

    /* DEBUG_TRANSFORM_RADIUS: transform which is drawn into the
     debugging data must be created using the following reaction center radius: */
    static final int DEBUG_TRANSFORM_RADIUS = 2;

    /**
     * Not part of the API, but useful at development while debugging.
     *
     * Maps the given reaction and, in debug mode, returns the results of the
     * mapping process phase by phase.
     *
     * @param reaction The reaction to be mapped.
     *
     * @param debugMode Whether the method should do extra computations to
     * obtain results for debugging... OR should do minimal work and produce
     * exceptions if necessary for normal use.
     *
     * @return Debug data from the mapping process, phase by phase.
     * @throws AutoMapperException
     */
    MapperPhaseResults[] computeMapping(RxnMolecule reaction, boolean debugMode) throws AutoMapperException {
        //one slot for each MapperPhaseType
        int phaseCount = 7;
        // Seven slots match the count of MapperPhaseType values; debug mode fills INPUT, OUTPUT,
        // SIMPLIFIER, one slot per module and CONVERTER, so with two modules slots 0 to 5 are used
        // and the last stays null. More than four modules would overflow the array.
        MapperPhaseResults[] results = new MapperPhaseResults[phaseCount];
        Arrays.fill(results, null);
        try {
            int pc = 0;
            //pc: phase counter, always points to the latest phase computed

            //simplify reaction: matching agents between reactants and products
            ReactionSimplifier simplifier = null;
            long start = System.currentTimeMillis();
            String errorMsg = null;//error message passed in debug mode when the simplifier fails
            try {
                simplifier = new ReactionSimplifier();
                simplifier.setReaction(reaction, INCLUDE_AGENTS, keepMapping, AROM_METHOD);
            } catch (ReactionMappingException ex) {
                if (!debugMode) //in normal mode, simplifier failure is an actual exception
                {
                    // If the simplifier fails in debug mode, simplifier stays null or incomplete
                    // and the next call fails, which the outer catch wraps in AutoMapperException.
                    throw ex;
                }
                errorMsg = ex.toString(); //in debug mode, it is a phase failure
            }
            long phaseTime = System.currentTimeMillis() - start;
            ReactionMapping mapping = simplifier.getReactionMapping();

            //if debugging, save the result of simplification:
            if (debugMode) {
                //first save the "input" phase:
                results[pc] = new MapperPhaseResults();
                results[pc].type = MapperPhaseType.INPUT;
                results[pc].time = 0; //time for input is non-measurable by definition: just 0.
                results[pc].atomCount = simplifier.getOrigAtomCount();
                results[pc].mappedAtomCount = simplifier.getOrigMappedAtomCount();
                results[pc].reaction = simplifier.getOrigReaction().clone();
                // Slot 1 is reserved for the OUTPUT summary, which needs the later phases and is
                // filled at the end.
                pc++; //pc always points to the latest valid phase

                //then add an extra "output" pseudophase, filled in at the end:
                results[pc] = new MapperPhaseResults();
                results[pc].type = MapperPhaseType.OUTPUT;
                pc++;

                //real "simplifier" phase:
                results[pc] = new MapperPhaseResults();
                results[pc].type = MapperPhaseType.SIMPLIFIER;
                results[pc].time = phaseTime;
                results[pc].atomCount = simplifier.getSimpleAtomCount();
                results[pc].mappedAtomCount = simplifier.getSimpleMappedAtomCount();
                results[pc].error = errorMsg;
                // - count the basic bond changes in the reaction
                int[] bondCounts = mapping.decorateReactingCenterBonds();
                results[pc].breakReactBondCount = bondCounts[0];
                results[pc].makeProdBondCount = bondCounts[1];
                results[pc].changeReactBondCount = bondCounts[2];
                results[pc].changeProdBondCount = bondCounts[3];
                results[pc].reaction = mapping.getReaction().clone();
                ReactionTransform tr = mapping.getTransform(DEBUG_TRANSFORM_RADIUS);
                Molecule rtr = new Molecule();
                tr.getReactantSide().clonecopy(rtr);
                results[pc].reactSideTransform = rtr;
                Molecule ptr = new Molecule();
                tr.getProductSide().clonecopy(ptr);
                results[pc].prodSideTransform = ptr;
            }

            //- loop over mapper modules
            MapperModule[] modules = getMapperModules();
            // Module order matters: each module only adds pairs to the mapping the earlier ones
            // left.
            for (int mc = 0; mc < modules.length; mc++) {
                //mc: module counter
                MapperModule module = modules[mc];
                //- perform mapping step using the module found:
                start = System.currentTimeMillis();
                errorMsg = null;
                module.map(mapping);
                phaseTime = System.currentTimeMillis() - start;

                if (debugMode) //- add debug data
                {
                    pc++;
                    results[pc] = new MapperPhaseResults();
                    results[pc].type = module.getPhaseType();
                    results[pc].time = phaseTime;
                    results[pc].atomCount = mapping.getAtomCount();
                    results[pc].mappedAtomCount = mapping.getMappedAtomCount();
                    results[pc].error = errorMsg;
                    // - count the basic bond changes in the reaction
                    int[] bondCounts = mapping.decorateReactingCenterBonds();
                    results[pc].breakReactBondCount = bondCounts[0];
                    results[pc].makeProdBondCount = bondCounts[1];
                    results[pc].changeReactBondCount = bondCounts[2];
                    results[pc].changeProdBondCount = bondCounts[3];
                    results[pc].reaction = mapping.getReaction().clone();
                    ReactionTransform tr = mapping.getTransform(DEBUG_TRANSFORM_RADIUS);
                    Molecule rtr = new Molecule();
                    tr.getReactantSide().clonecopy(rtr);
                    results[pc].reactSideTransform = rtr;
                    Molecule ptr = new Molecule();
                    tr.getProductSide().clonecopy(ptr);
                    results[pc].prodSideTransform = ptr;
                }

            }

            //add agents again, and finalize: restore original mapping numbers as AAM
            start = System.currentTimeMillis();
            errorMsg = null;
            // Must run after all modules, since it copies the mapping of the simplified reaction
            // back onto the original one.
            simplifier.finalizeMapping();
            phaseTime = System.currentTimeMillis() - start;

            if (debugMode) //add final solution to the result set
            {
                //read the final mapping back from the original reaction
                ReactionMapping rm = new ReactionMapping();
                // A fresh ReactionMapping reads the finished original reaction, so the CONVERTER
                // counts describe the output that callers see.
                rm.setReaction(simplifier.getOrigReaction(), simplifier.includeAgents);
                pc++;
                results[pc] = new MapperPhaseResults();
                results[pc].type = MapperPhaseType.CONVERTER;
                results[pc].time = phaseTime;
                results[pc].atomCount = rm.getAtomCount();
                results[pc].mappedAtomCount = rm.getMappedAtomCount();
                results[pc].error = errorMsg;
                // - count the basic bond changes in the reaction
                int[] bondCounts = rm.decorateReactingCenterBonds();
                results[pc].breakReactBondCount = bondCounts[0];
                results[pc].makeProdBondCount = bondCounts[1];
                results[pc].changeReactBondCount = bondCounts[2];
                results[pc].changeProdBondCount = bondCounts[3];
                results[pc].reaction = rm.getReaction().clone();
                ReactionTransform tr = rm.getTransform(DEBUG_TRANSFORM_RADIUS);
                Molecule rtr = new Molecule();
                tr.getReactantSide().clonecopy(rtr);
                results[pc].reactSideTransform = rtr;
                Molecule ptr = new Molecule();
                tr.getProductSide().clonecopy(ptr);
                results[pc].prodSideTransform = ptr;
            }

            //if we are in debug mode, fill the "output" pseudophase entry with
            //the information of the whole run:
            //(this is a pseudo-phase: the data item representing the accumulated
            //information of all direct phases of the run).
            if (debugMode) {
                int last = pc;
                pc = 1;
                long totalTime = 0;
                // Sums from slot 2, skipping INPUT with time 0 and the OUTPUT slot itself; for
                // example 5, 40 and 3 ms give 48 ms.
                for (int i = 2; i <= last; i++) {
                    totalTime += results[i].time;
                }

                results[pc].time = totalTime;
                // The summary counts and structures are the last phase's; the reaction and
                // transforms are shared with that entry, not copied.
                results[pc].atomCount = results[last].atomCount;
                results[pc].mappedAtomCount = results[last].mappedAtomCount;
                results[pc].breakReactBondCount = results[last].breakReactBondCount;
                results[pc].makeProdBondCount = results[last].makeProdBondCount;
                results[pc].changeReactBondCount = results[last].changeReactBondCount;
                results[pc].changeProdBondCount = results[last].changeProdBondCount;
                results[pc].reaction = results[last].reaction;
                results[pc].reactSideTransform = results[last].reactSideTransform;
                results[pc].prodSideTransform = results[last].prodSideTransform;
            }
            return results;
        } catch (Exception ex) {
            //any failure is wrapped and passed on
            throw new AutoMapperException("Internal exception in AutoMapper", ex);
        }
    }

    /**
     * Same semantics as Mapper marking.
     */
    public void mark(RxnMolecule reaction) throws IllegalArgumentException {
        // Marking requires every atom to have a nonzero map number; one unmapped atom rejects the
        // whole reaction.
        for (MolAtom atom : reaction.getAtomArray()) {
            if (atom.getAtomMap() == 0) {
                throw new IllegalArgumentException("The provided reaction is not fully mapped!");
            }
        }
        MarkerUtil.markReactionCenter(MarkerUtil.createMap(reaction), reaction);
    }

    @Override
    protected boolean mapReaction(Molecule reactants, Molecule agents, Molecule products) {
        try {
            RxnMolecule reaction = new RxnMolecule();
            reaction.addComponent(reactants, RxnMolecule.REACTANTS);
            reaction.addComponent(agents, RxnMolecule.AGENTS);
            reaction.addComponent(products, RxnMolecule.PRODUCTS);
            // The map numbers given on input are saved before mapping, so appendStyle can apply
            // the mapping style against them when keepMapping is set.
            int[] templateMapping = keepMapping ? MappingStyleUtil.getMapping(reaction) : null;
            computeMapping(reaction, false);
            MappingStyleUtil.appendStyle(reaction, mark, mappingStyle, templateMapping);
            return true;
        } catch (AutoMapperException e) {
            // Mapping failures are reported only by the false return; the cause is dropped.
            return false;
        }
    }

    /**
     * Default MapperModule list by the implementation.
     */
    protected MapperModule[] getMapperModules() {
        // The MCS module runs first and the heuristic module fills in what it left.
        List<MapperModule> mapperModules = new ArrayList<MapperModule>(3);
        mapperModules.add(new MaxCliqueMCSBasedMapperModule(iterateAllMatches, keepMapping));
        mapperModules.add(new HeuristicMapperModule());
        return mapperModules.toArray(new MapperModule[mapperModules.size()]);
    }

    /**
     * If iterating through MCS hits to find best solution type is set.
     */
    public boolean isIterateAllMatches() {
        return iterateAllMatches;
    }

    /**
     * Uses methods defined by the underline MCS algorithm chooses the hit which
     * scores the best. May affect performance as in the worst case all MCS hits
     * has to be iterated.
     *
     * @param iterateAllMatches
     */
    public void setIterateAllMatches(boolean iterateAllMatches) {
        this.iterateAllMatches = iterateAllMatches;
    }

}
