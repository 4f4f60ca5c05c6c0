package beldetia.jchem.interop.reactor;

/**
 * Values of the reaction enumeration options shared by the reactor cache and the cartridge's
 * reaction handler.
 */
public interface InteropReactorConsts {

    /** Reaction method: the reactants are given one by one. */
    int METHOD_NORMAL = 0;

    /** Reaction method: the reactants are fused into one molecule, as is the reaction. */
    int METHOD_FUSE_REACTANTS = 1;
}
