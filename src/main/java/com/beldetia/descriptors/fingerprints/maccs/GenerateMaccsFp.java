package com.beldetia.descriptors.fingerprints.maccs;

import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.struc.Molecule;

import java.util.BitSet;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.MACCSFingerprinter;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Computes the 166 MACCS structural keys of a molecule (bit i is key i + 1), handing the key
 * matching to CDK's MACCS fingerprinter.
 */
class GenerateMaccsFp {

    private final MACCSFingerprinter fingerprinter = new MACCSFingerprinter();

    /**
     * The MACCS keys of the molecule.
     *
     * @throws IllegalArgumentException if the molecule cannot be typed for key matching
     */
    BitSet generate(Molecule mol) {
        IAtomContainer c = CdkConverter.toCdk(mol, false);
        try {
            // Atom typing must come first: the aromaticity model and the key matching both work on
            // the configured atoms, and skipping either step changes which keys match.
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(c);
            Aromaticity.cdkLegacy().apply(c);
            // Only the shared fingerprinter is locked. Conversion and perception work on a
            // container made for this call, so they run outside the lock.
            synchronized (fingerprinter) {
                return fingerprinter.getBitFingerprint(c).asBitSet();
            }
        } catch (CDKException e) {
            // The cause is kept so the underlying typing error can still be traced.
            throw new IllegalArgumentException("Cannot compute the MACCS keys: " + e.getMessage(), e);
        }
    }
}
