/*
 * Builds a spiro system from a list of component structures and one locant list per spiro
 * junction. Each component's complete structure is collected into moleculeList, and all of them
 * are fused into one molecule. Each junction's list is then read either as pairs of simple
 * locants, where the number of primes selects the component, or as complex locants. In both cases,
 * the two named atoms are merged into a spiro atom. An unprimed locant at a later junction may
 * have its primes inferred, depending on an ambiguity setting.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class PolyCyclicSpiroSystem extends SpiroStr
{
    /**
     * Holds one locant list per spiro junction, in junction order.
     */
    private List<LocantList> allLocants;

    protected ArrayList<Molecule> moleculeList = new ArrayList<>();

    public PolyCyclicSpiroSystem(ArrayList<Str> structures, List<LocantList> complexLocants)
    {
        super();
        name = "Spiro";

        this.structures = structures;

        setParent(this.structures);

        allLocants = complexLocants;
    }

    public ArrayList<Str> getAllStructures()
    {
        return structures;
    }

    @Override
    public Molecule createParentMolecule()
    {
        Molecule mol = Util.newMolecule();
        setMol(mol);

        // moleculeList is rebuilt on each call, so it matches the current structures.
        moleculeList = new ArrayList<>();

        for (int i = 0; i < structures.size(); i++)
        {
            moleculeList.add(structures.get(i).getCompleteStructure());
        }

        for (int i = 0; i < structures.size(); i++)
        {
            mol.fuse(moleculeList.get(i));
        }

        int spiroAtomNumber = -1;
        for (LocantList locants : allLocants)
        {
            spiroAtomNumber++;
            // locant list type 12: simple locants, 3: complex locants
            if (locants.getType() == LocantList.SIMPLE_LOCANTS)
            {
                // Locants are read in pairs: with 1 and 1', atom 1 of component 0 is merged with
                // atom 1 of component 1.
                for (int i = 0; i < locants.size(); i += 2)
                {
                    SimpleLocant locant = (SimpleLocant) locants.getLocant(i);
                    int primes1 = locant.getPrimes();

                    // an unprimed locant pointing to an atom without hydrogens may lack its primes
                    if (primes1 == 0 && spiroAtomNumber > 0)
                    {
                        MolAtom atom1 = structures.get(primes1).getAtom(noPrimes(locant));
                        if (Chem.getHCount(atom1) == 0)
                        {
                            if (!Ambiguity.missingSpiroAtomPrimes.allow())
                                throw new RuntimeException("Missing primes in locant for spiro atom " + (spiroAtomNumber + 1));
                            else
                            {
                                primes1 = spiroAtomNumber;
                            }
                        }
                    }
                    MolAtom atom1 = structures.get(primes1).getAtom(noPrimes(locant));
                    locant = (SimpleLocant) locants.getLocant(i + 1);

                    // The second locant of the pair uses its primes as written, with no inference.
                    MolAtom atom2 = structures.get(locant.getPrimes()).getAtom(noPrimes(locant));
                    mergeSpiroAtoms(atom2, atom1);
                }
            }
            else if (locants.getType() == LocantList.COMPLEX_LOCANTS)
            {

                for (int i = 0; i < locants.size(); i++)
                {
                    SimpleLocant first = ((ComplexLocant) locants.getLocant(i)).getFirstLocant();
                    SimpleLocant second = ((ComplexLocant) locants.getLocant(i)).getSecondLocant();
                    MolAtom atom1 = getAtom(first);
                    MolAtom atom2 = getAtom(second);
                    mergeSpiroAtoms(atom2, atom1);
                }

            }
            else
                throw new NameImportException("Invalid numbering: " + locants);
        }
        return mol;
    }

    private void setParent(ArrayList<Str> strucList)
    {
        for (int i = 0; i < strucList.size(); i++)
        {
            strucList.get(i).setParent(this);
        }
    }

}
