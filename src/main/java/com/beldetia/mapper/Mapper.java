package com.beldetia.mapper;

/**
 * Common definitions of the reaction atom mappers.
 */
public class Mapper {

    /**
     * Which atoms a mapper leaves mapped.
     */
    public enum MappingStyle {
        /** Only the atoms of the reaction center (atoms whose bonds or properties change). */
        CHANGING,
        /** Every atom that has a counterpart on the other side. */
        COMPLETE,
        /** Every atom that has a counterpart on the other side, as matched by the mapper. */
        MATCHING
    }

    /**
     * Only subclasses create instances; the class itself only holds shared definitions such as
     * MappingStyle.
     */
    protected Mapper() {
    }
}
