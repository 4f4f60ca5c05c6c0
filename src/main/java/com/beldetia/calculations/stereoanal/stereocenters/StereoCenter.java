package com.beldetia.calculations.stereoanal.stereocenters;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue;

import com.beldetia.calculations.stereoanal.StereoConstants;
import com.beldetia.calculations.stereoanal.filters.StereoCenterVisitor;
import com.google.common.annotations.Beta;

import java.util.List;

/**
 * Defines and provides access to the most important properties of a stereocenter.
 */
@Beta
public interface StereoCenter {

    /**
     * Returns the selection of the atoms defining this stereocenter.
     *
     * @return the selection of atom indexes.
     */
    AtomSelection getSelection();

    /**
     * Returns the stereoconfiguration of this stereocenter.
     *
     * @return the stereoconfiguration
     */
    @Deprecated
    StereoConstants.StereoValue getValue();

    /**
     * Returns the CIP value configuration of this stereocenter.
     *
     * @return the stereoconfiguration CIP value.
     */
    CIPValue getCIPValue();

    /**
     * Returns the additional data associated with this stereocenter if it exists.
     *
     *  @return the additional data or an empty list.
     */
    List<AttachedData> getAttachedData();

    /**
     * Accepts the specified visitor to this stereocenter.
     * See {@link StereoCenterVisitor}
     * @param visitor the visitor to use.
     */
    void accept(StereoCenterVisitor visitor);
}
