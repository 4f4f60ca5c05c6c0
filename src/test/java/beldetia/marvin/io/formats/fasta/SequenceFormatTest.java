package beldetia.marvin.io.formats.fasta;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.peptide.ResidueRecognizer;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** FASTA records through the residue dictionaries, and residue recognition. */
public class SequenceFormatTest {

    @Test
    public void fastaRecordsBecomeResidueChains() throws Exception {
        // The header splits at its first space into ID and description. The sequence runs over two
        // lines. The trailing * adds no residue, which leaves six: ACDEFG.
        Molecule p = MolImporter.importMol(">sp|P1|test peptide\nACD\nEFG*\n", "fasta");
        assertEquals(6, p.getSgroupCount());
        assertEquals("sp|P1|test", p.properties().getString("FASTA_ID"));
        assertEquals("peptide", p.properties().getString("FASTA_DESCRIPTION"));
        // The dna option reads the letters as deoxynucleotides, so "A" becomes dA.
        Molecule dna = MolImporter.importMol(">d\nACGTAC\n", "fasta:dna");
        assertEquals(6, dna.getSgroupCount());
        assertEquals("dA", dna.getSgroup(0).getSubscript());
        // The formula contains phosphorus, so the residues are read with their phosphate.
        assertTrue(dna.getFormula().contains("P"));
    }

    @Test
    public void residuesAreRecognizedByLabelOrStructure() {
        SuperatomSgroup dA = Dictionaries.getFastaDNADictionary().get("A");
        SuperatomSgroup rA = Dictionaries.getFastaRNADictionary().get("A");
        assertTrue(ResidueRecognizer.isDNA(dA));
        assertFalse(ResidueRecognizer.isRNA(dA));
        assertTrue(ResidueRecognizer.isRNA(rA));
        // the amino acid Ala is no nucleotide, though labelled "A" like adenosine
        assertFalse(ResidueRecognizer.isRNA(Dictionaries.getAminoAcidDictionary(false).get("A")));
        // "G" from the dictionary built with false is found in the one built with true under the
        // name Gly.
        assertEquals("Gly", ResidueRecognizer.getNameInDictionary(Dictionaries.getAminoAcidDictionary(true),
                Dictionaries.getAminoAcidDictionary(false).get("G")));
        // an unlabelled copy of serine is found by its structure
        SuperatomSgroup ser = (SuperatomSgroup) Dictionaries.getAminoAcidDictionary(false).get("S")
                .createMolecule().getSgroup(0);
        // With its label changed to "X", the residue can only be matched by structure.
        ser.setSubscript("X");
        assertEquals("S", ResidueRecognizer.getNameInDictionary(Dictionaries.getAminoAcidDictionary(false), ser));
        // Serine has no match in the DNA dictionary, so the lookup gives null.
        assertNull(ResidueRecognizer.getNameInDictionary(Dictionaries.getFastaDNADictionary(), ser));
    }
}
