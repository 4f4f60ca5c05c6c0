package beldetia.metabolism;

import static beldetia.reaction.TestStructures.formulas;
import static beldetia.reaction.TestStructures.mol;
import static beldetia.reaction.TestStructures.performer;
import static beldetia.reaction.TestStructures.productOptions;
import static beldetia.reaction.TestStructures.rxn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolFormatException;
import beldetia.license.LicenseException;
import beldetia.reaction.AtomIdentifier;
import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionPerformer;
import beldetia.reaction.ReactorUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.DesEncrypter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The Metabolizer: its enumeration runs the reactor and stops at the licence check; behind it,
 * biotransformation rules of a small library act on a drug-like substrate (paracetamol) and give
 * the metabolites and their parent sites.
 */
public class MetabolismTest {

    /** Paracetamol, Kekule form. */
    private static final String PARACETAMOL = "CC(=O)NC1=CC=C(O)C=C1";

    /**
     * Each rule carries its code, its name and phase "1", as the Metabolizer reads them.
     */
    private static RxnMolecule rule(String smiles, String id, String name) {
        RxnMolecule r = rxn(smiles);
        r.setProperty(MetabolizerConstants.KEY_SYNTHESISCODE, id);
        r.setProperty(MetabolizerConstants.KEY_NAME, name);
        r.setProperty(MetabolizerConstants.KEY_PHASE, "1");
        return r;
    }

    /** A small library: amide hydrolysis, aliphatic/aromatic hydroxylation. */
    private static List<RxnMolecule> library() {
        return Arrays.asList(
                rule("[C:1](=[O:2])[N:3]>>[C:1](=[O:2])O.[N:3]", "AH", "amide hydrolysis"),
                rule("[C:1][H:2]>>[C:1]O", "CH", "C-hydroxylation"));
    }

    private static List<Molecule[]> run(RxnMolecule rule, Molecule substrate) throws Exception {
        Reaction r = new Reaction();
        r.setReaction(rule, false);
        ReactionPerformer p = performer(r, productOptions());
        p.setReactant(substrate);
        List<Molecule[]> all = new ArrayList<Molecule[]>();
        Molecule[] set;
        // react() gives one product set per match and null when none are left.
        while ((set = p.react()) != null) {
            all.add(set);
        }
        return all;
    }

    @Test
    public void enumerationStopsAtTheLicenceCheck() throws Exception {
        Metabolizer m = new Metabolizer();
        m.setReactions(library());
        Molecule substrate = mol(PARACETAMOL);
        m.setSubstrate(substrate, "S");
        try {
            m.enumerate();
            fail("metabolites were enumerated without a licence");
        } catch (Exception e) {
            Throwable t = e;
            // The licence refusal may come wrapped, so the cause chain is searched for it.
            while (t != null && !(t instanceof LicenseException)) {
                t = t.getCause();
            }
            assertTrue("not a licence refusal: " + e, t instanceof LicenseException);
        }
    }

    @Test
    public void amideHydrolysisOfParacetamol() throws Exception {
        List<Molecule[]> sets = run(library().get(0), mol(PARACETAMOL));
        assertEquals(1, sets.size());
        // acetic acid and 4-aminophenol
        assertEquals(Arrays.asList("C2H4O2", "C6H7NO"), formulas(sets.get(0)));
    }

    @Test
    public void hydroxylationAtEveryCHAndItsParentSites() throws Exception {
        Molecule substrate = mol(PARACETAMOL);
        Reaction r = new Reaction();
        r.setReaction(library().get(1), false);
        ReactionPerformer p = performer(r, productOptions());
        p.setReactant(substrate);
        TreeSet<Integer> sites = new TreeSet<Integer>();
        Molecule[] set;
        int n = 0;
        while ((set = p.react()) != null) {
            n++;
            // Each product is paracetamol, C8H9NO2, with one extra O.
            assertEquals(Arrays.asList("C8H9NO3"), formulas(set));
            // the parent site, as the Metabolizer's Transformation computes it
            Molecule[] reactants = {substrate};
            List<AtomIdentifier> patoms = ReactorUtil.collectChangedProductAtoms(p.getReactionMap(), reactants, set);
            List<AtomIdentifier> ratoms = ReactorUtil.collectChangedReactantAtoms(p.getReactionMap(), reactants, set,
                    patoms);
            // Only the hydroxylated carbon counts as changed on the reactant side.
            assertEquals(1, ratoms.size());
            sites.add(ratoms.get(0).getAtomIndex());
        }
        // three H on the methyl, one on each of the four ring CH atoms
        assertEquals(7, n);
        // SMILES atom order: 0 is the methyl C, and 5, 6, 9 and 10 are the ring CH carbons. Seven
        // matches give five sites.
        assertEquals(new TreeSet<Integer>(Arrays.asList(0, 5, 6, 9, 10)), sites);
    }

    @Test
    public void biotransformationInfoReadsTheLibraryEntry() throws Exception {
        BiotransformationInfo info = BiotransformationInfo.create(library().get(0));
        assertEquals("AH", info.id);
        assertEquals("amide hydrolysis", info.name);
        // The phase text "1" is read as the number 1.
        assertEquals(1, info.phase);
        RxnMolecule bad = library().get(1);
        // A phase that is not a number gives a MolFormatException that names the bad value.
        bad.setProperty(MetabolizerConstants.KEY_PHASE, "one");
        try {
            BiotransformationInfo.create(bad);
            fail();
        } catch (MolFormatException e) {
            assertTrue(e.getMessage().contains("one"));
        }
    }

    @Test
    public void encryptedLibraryIsNotDecoded() {
        try {
            DesEncrypter.decrypt(new ByteArrayInputStream(new byte[8]), "key");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("-r"));
        }
    }
}
