/*
 * Lists the three atom typing modes that an EcfpParameters value can carry; EcfpParameters and its
 * builder start from ECFP unless another mode is set.
 */
package com.beldetia.descriptors.fingerprints.ecfp;

import com.beldetia.apidiscovery.annotations.Description;
import com.google.common.annotations.Beta;

/**
 * The atom typizer used during the generation of ECFPs.
 */
@Beta
public enum EcfpAtomTypizers {
    /**
     * Default mode, stored as EcfpParameters.DEFAULT_ECFP_ATOMTYPIZER.
     */
    @Description(shortName = "ECFP", name = "Extended-Connectivity Fingerprint (ECFP) - ECFP mode",
            description = "In ECFP mode atom typing considers atom types and other topological features.")
    ECFP,
    @Description(shortName = "FCFP", name = "Extended-Connectivity Fingerprint (ECFP) - FCFP mode",
            description = "In FCFP mode pharmacophore-like atomic properties are considered instead of atomic numbers.")
    FCFP,
    /**
     * EcfpParameters.Builder.build throws IllegalStateException for this mode unless
     * identifierConfigurationXml was set and passed the XSD check.
     */
    @Description(shortName = "CustomXmlConfig", name = "Extended-Connectivity Fingerprint (ECFP) - Custom XML atom typizer configuration",
            description = "In CustomXmlConfig mode the underlying atom typizer is set up with an <IdentifierConfiguration> XML node")
    CUSTOMXML;
}
