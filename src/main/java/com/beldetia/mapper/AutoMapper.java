package com.beldetia.mapper;

import beldetia.automapper.MCSBasedAutoMapper;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * The reaction atom mapper for general use: maps a reaction with the MCS based automapper
 * ({@link MCSBasedAutoMapper}) with the chosen mapping style.
 */
public class AutoMapper extends ReactionMapper {

    /**
     * Mapping settings for {@link AutoMapper#mapReaction(Options, RxnMolecule)}, set fluently.
     */
    public static class Options {

        private boolean keepMapping = false;
        private MappingStyle mappingStyle = MappingStyle.COMPLETE;
        private boolean markBonds = false;

        public Options() {
        }

        public Options setKeepMapping(boolean keepMapping) {
            this.keepMapping = keepMapping;
            return this;
        }

        public Options setMappingStyle(MappingStyle mappingStyle) {
            this.mappingStyle = mappingStyle;
            return this;
        }

        public Options setMarkBonds(boolean markBonds) {
            this.markBonds = markBonds;
            return this;
        }

        public boolean isKeepMapping() {
            return keepMapping;
        }

        public MappingStyle getMappingStyle() {
            return mappingStyle;
        }

        public boolean isMarkBonds() {
            return markBonds;
        }
    }

    public AutoMapper() {
    }

    /**
     * Maps a reaction in place with the given settings.
     *
     * @return true if the mapping succeeded
     */
    public static boolean mapReaction(Options options, RxnMolecule reaction) {
        // A new mapper for each call, so the settings of one call never reach another.
        AutoMapper mapper = new AutoMapper();
        mapper.setKeepMapping(options.isKeepMapping());
        mapper.setMappingStyle(options.getMappingStyle());
        mapper.setMarkBonds(options.isMarkBonds());
        // map copies results into the reaction only when mapping succeeds.
        return mapper.map(reaction);
    }

    @Override
    protected boolean mapReaction(Molecule reactants, Molecule agents, Molecule products) {
        // Each call makes a new MCS based mapper and passes on this mapper's three settings.
        MCSBasedAutoMapper mapper = new MCSBasedAutoMapper();
        mapper.setKeepMapping(keepMapping);
        mapper.setMappingStyle(mappingStyle);
        // The field mark holds the value set by setMarkBonds.
        mapper.setMarkBonds(mark);
        // called through the base type, whose protected member this package may reach
        return ((ReactionMapper) mapper).mapReaction(reactants, agents, products);
    }
}
