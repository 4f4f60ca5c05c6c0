package beldetia.core.builders;

import beldetia.struc.BondType;

/**
 * Sets the properties of a new bond and adds it to the molecule being built.
 *
 * @param <B> type identifying the bonds
 */
public interface BondBuilder<B> {

    /** Sets the bond type (single by default). */
    void setType(BondType type);

    /** Sets the wedge, one of the {@link beldetia.struc.StereoType} values. */
    void setStereo(int stereo);

    /** Sets the double bond stereo, a {@link beldetia.struc.BondPropertyType.DoubleBondStereo} value. */
    void setDoubleBondStereo(int stereo);

    /** Sets the reacting center, a {@link beldetia.struc.BondPropertyType.ReactingCenter} code. */
    void setReactingCenter(int center);

    /** Sets the topology query, a {@link beldetia.struc.BondPropertyType.Topology} code. */
    void setTopology(int topology);

    /** Makes the double bond stereo configuration take part in stereo searching. */
    void setStereoSearch();

    /** Adds the bond to the molecule and returns it. */
    B add();
}
