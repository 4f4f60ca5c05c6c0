package beldetia.automapper;

/**
 * This interface is defined to allow the development of different "phases"
 * separately. These modules are the "units of work" that are assembled and
 * run by the mapper, each one working on a ReactionMapping.
 *
 *
 */
interface MapperModule {

    /**
     * Tells which phase a module's results are recorded under in debug mode.
     */
    public abstract MapperPhaseType getPhaseType();

    /**
     * Adds atom pairs to the given mapping in place.
     */
    public abstract void map(ReactionMapping rm);

}
