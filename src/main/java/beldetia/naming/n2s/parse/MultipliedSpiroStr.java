/*
 * Builds a spiro parent from several copies of one component structure, as in multiplied spiro
 * names. The constructor makes the copies, one per unit of the multiplier. createParentMolecule
 * fuses the copies' molecules into one molecule and then merges the atoms named by the locants
 * into spiro atoms. With simple locants, every later locant is joined to the first; with complex
 * locants, each locant names its own pair.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class MultipliedSpiroStr extends SpiroStr
{

    protected Str structure;
    protected LocantList locants;

    public MultipliedSpiroStr(Str structure, int mul, LocantList complexLocants)
    {
        super();
        name = "spiro";
        this.structure = structure;
        this.structure.setParent(this);
        locants = complexLocants;
        structures = new ArrayList<Str>();

        // Each copy comes from cloneMe, so the copies have separate atoms that can be merged with
        // each other.
        for (int i = 0; i < mul; i++)
            structures.add(structure.cloneMe());

    }

    @Override
    public Molecule createParentMolecule()
    {
        Molecule mol = Util.newMolecule();
        setMol(mol);

        // locant list type 12: simple locants, 3: complex locants
        if (locants.getType() == LocantList.SIMPLE_LOCANTS)
        {
            // With simple locants, one copy is fused per locant, so 1,1',1'' brings in three
            // copies.
            for (int i = 0; i < locants.size(); i++)
                mol.fuse(structures.get(i).getMolPublic());

            connectWithSimpleLocant(mol);

        }
        else if (locants.getType() == LocantList.COMPLEX_LOCANTS)
        {
            // With complex locants, the copies are fused up to the highest parent index that
            // getMaxParent reports, plus one.
            for (int i = 0; i < RingUtil.getMaxParent(locants) + 1; i++)
            {
                mol.fuse(structures.get(i).getMolPublic());
            }

            connectWithComplexLocant(mol);
        }
        else
            throw new NameImportException("Invalid numbering: " + locants);

        return mol;
    }

    protected void connectWithComplexLocant(Molecule mol)
    {

        for (int i = 0; i < locants.size(); i++)
        {
            SimpleLocant first = ((ComplexLocant) locants.getLocant(i)).getFirstLocant();
            SimpleLocant second = ((ComplexLocant) locants.getLocant(i)).getSecondLocant();
            MolAtom atom1 = getAtom(first);
            MolAtom atom2 = getAtom(second);
            createConnection(mol, atom1, atom2);
        }
    }

    protected void connectWithSimpleLocant(Molecule mol)
    {
        SimpleLocant basiclocant = (SimpleLocant) locants.getLocant(0);
        // The first locant's parent index picks the copy, and its atom becomes the anchor that
        // each later locant is merged with.
        Str s = structures.get(basiclocant.getParent());
        MolAtom basicatom = s.getAtom(noPrimes(basiclocant));

        for (int i = 1; i < locants.size(); i++)
        {
            SimpleLocant locant = (SimpleLocant) locants.getLocant(i);
            MolAtom atom = getAtom(locant);
            createConnection(mol, basicatom, atom);
            // If the anchor is no longer in the molecule after the merge, the atom it was merged
            // with becomes the anchor for the remaining locants.
            if (!mol.contains(basicatom))
                basicatom = atom;
        }
    }

    protected void createConnection(Molecule mol, MolAtom basicatom, MolAtom atom)
    {
        mergeSpiroAtoms(atom, basicatom);
    }

}
