package beldetia.automapper;

/**
 * Enumerates the internal phases of the mapper algorithm. The data of the
 * phases is then stored in detail by the MapperPhaseResults class.
 *
 *
 */
enum MapperPhaseType {

    //these are added by the mapper itself:
    INPUT,
    /**
     * OUTPUT holds the totals of the whole run, not a phase of its own.
     */
    OUTPUT,
    //these modules are simply called:
    MCES,
    /**
     * TEMPLATE is not produced by the default module list.
     */
    TEMPLATE,
    HEURISTIC,
    //Simplifier is populated with debug data only in debug mode:
    SIMPLIFIER,
    //Converter is also added only in DEBUG mode:
    CONVERTER,
} // enum MapperPhaseType
