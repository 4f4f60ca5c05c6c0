package com.beldetia.calculations.stereoanal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.calculations.StereoisomerPlugin;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.Molecule;

import com.beldetia.calculations.stereoanal.StereoAnalysis;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.beldetia.calculations.stereoisomers.MoleculeSetImpl;
import com.beldetia.calculations.stereoisomers.StereoCenterPermutations;
import com.beldetia.calculations.stereoisomers.StereoFilters;
import com.beldetia.calculations.stereoisomers.StereoisomerIterator;
import com.beldetia.calculations.stereoisomers.StereoisomerSettings.StereoisomerType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

/**
 * Stereoisomer enumeration and the stereo analysis it rests on: both start behind the
 * "Isomers Plugin Group" licence, so the enumeration is run here from the code the check guards:
 * the stereocenters of the CIP descriptors, the permutation of the undefined ones and the
 * duplicate filter of the iterator.
 */
public class StereoisomerEnumerationTest {

    /** The stereocenters as the stereo analysis makes them, without its licence check. */
    private static List<StereoCenter> centers(Molecule mol) {
        List<StereoCenter> list = new ArrayList<>();
        // Only tetrahedral and cis/trans descriptors become stereocenters; descriptors of other
        // types are skipped.
        for (CIPStereoDescriptorIface d : CIPStereoCalculator.calculateCIPStereoDescriptors(mol, false)) {
            if (d.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) {
                list.addAll(TetrahedralTransformer.transform(mol, d));
            } else if (d.getType() == CIPStereoDescriptorIface.CIPType.CISTRANS) {
                list.addAll(CisTransTransformer.transform(mol, d));
            }
        }
        return list;
    }

    /** The stereoisomers of the undefined centers, as the iterator collects them. */
    private static int stereoisomerCount(String smiles) throws Exception {
        Molecule mol = MolImporter.importMol(smiles);
        List<StereoCenter> all = centers(mol);
        // Only the centers the unknown-stereo filter keeps are permuted; a defined center keeps
        // its configuration.
        StereoCenterPermutations p = new StereoCenterPermutations(mol,
                StereoFilters.unknownStereoFilter().filter(all), all.size());
        // The set drops duplicate molecules. For example, CC(O)C(O)C gives 2 x 2 = 4 permutations
        // but 3 isomers, because the meso form arises twice.
        MoleculeSetImpl set = new MoleculeSetImpl();
        while (p.hasNext()) {
            set.add(p.next());
        }
        return set.size();
    }

    @Test
    public void stereoisomersOf2Butanol() throws Exception {
        // One undefined center gives 2^1 = 2 stereoisomers.
        assertEquals(2, stereoisomerCount("CCC(C)O"));
    }

    @Test
    public void mesoFormsAndDoubleBondsAreCountedOnce() throws Exception {
        // (R,R), (S,S) and the meso form
        assertEquals(3, stereoisomerCount("CC(O)C(O)C"));
        // E and Z of an undefined double bond
        assertEquals(2, stereoisomerCount("CC=CC"));
        // one tetrahedral center and one double bond
        assertEquals(4, stereoisomerCount("CC(O)C=CC"));
        // a defined center is kept
        assertEquals(1, stereoisomerCount("C[C@H](O)CC"));
    }

    @Test
    public void doubleBondsWithoutStereoAreNotCenters() throws Exception {
        assertEquals(0, centers(MolImporter.importMol("CC=C(C)C")).size());
        assertEquals(0, centers(MolImporter.importMol("C=CC")).size());
        // no trans double bond in a six-membered ring; one in an eight-membered ring
        assertEquals(0, centers(MolImporter.importMol("C1CCC=CC1")).size());
        assertEquals(1, centers(MolImporter.importMol("C1CCCCCC=C1")).size());
        // an oxime has E/Z isomers through the nitrogen lone pair
        assertEquals(1, centers(MolImporter.importMol("CC=NO")).size());
    }

    @Test
    public void enumerationAndAnalysisRefuseWithoutLicence() throws Exception {
        Molecule mol = MolImporter.importMol("CCC(C)O");
        // Each entry point checks the licence before doing any work and throws LicenseException.
        try {
            new StereoisomerIterator(mol, EnumSet.allOf(StereoisomerType.class), "");
            fail("stereoisomers enumerated without an Isomers Plugin Group licence");
        } catch (LicenseException e) {
            // refused
        }
        try {
            new StereoAnalysis(mol);
            fail("stereo analysis ran without an Isomers Plugin Group licence");
        } catch (LicenseException e) {
            // refused
        }
        StereoisomerPlugin plugin = new StereoisomerPlugin();
        plugin.setMolecule(mol);
        try {
            plugin.run();
            fail("stereoisomer plugin ran without an Isomers Plugin Group licence");
        } catch (LicenseException e) {
            // refused
        }
    }

    @Test
    public void commandLineHelpAndRefusal() throws Exception {
        // Standard output and input are swapped and restored in finally; otherwise later tests
        // would print into the buffer or read the test input.
        java.io.PrintStream stdout = System.out;
        java.io.InputStream stdin = System.in;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(bytes, true));
        try {
            StereoisomerIterator.main(new String[] {"-h"});
            assertEquals(true, bytes.toString().contains("echo CC=CC | stereoisomers"));
            // main reads the SMILES to enumerate from standard input.
            System.setIn(new java.io.ByteArrayInputStream("CC=CC\n".getBytes("UTF-8")));
            try {
                StereoisomerIterator.main(new String[0]);
                fail("stereoisomers printed without an Isomers Plugin Group licence");
            } catch (LicenseException e) {
                // refused before any output
            }
        } finally {
            System.setOut(stdout);
            System.setIn(stdin);
        }
    }

    @Test
    public void formatterWritesOneCenterALineOrNone() throws Exception {
        StereoDescriptorCalculator calc = new StereoDescriptorCalculator.Builder().build();
        // An empty list prints "NONE".
        assertEquals("NONE\n", calc.getFormatter().convert(new ArrayList<StereoCenter>()).toString());
        List<StereoCenter> list = new ArrayList<>();
        for (StereoCenter c : centers(MolImporter.importMol("C[C@H](O)CC"))) {
            list.add(c);
        }
        // Center atom 1 with its neighbours 2, 3 and 0 (the O, the ethyl carbon and the methyl
        // carbon) and the descriptor S.
        assertEquals("TETRAHEDRAL [1] - [2, 3, 0] : S\n", calc.getFormatter().convert(list).toString());
    }
}
