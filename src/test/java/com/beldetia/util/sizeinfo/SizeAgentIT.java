package com.beldetia.util.sizeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/** The packaged jar started as the object-size agent (-javaagent, see the failsafe configuration). */
public class SizeAgentIT {

    @Test
    public void agentMeasuresAMolecule() throws Exception {
        Molecule mol = MolImporter.importMol("CC(=O)Oc1ccccc1C(=O)O");
        SizeInfo si = SizeInfoFactory.newInstrumentedInstance();
        long shallow = si.shallowSizeOf(mol);
        // This holds only when the JVM runs with the agent, as in the failsafe run.
        assertEquals(InstrumentationHolder.getInstrumentation().getObjectSize(mol), shallow);
        // Passes only if the deep size follows references into the atoms.
        assertTrue(si.deepSizeOf(mol) > shallow + 21 * si.shallowSizeOf(mol.getAtom(0)));
    }
}
