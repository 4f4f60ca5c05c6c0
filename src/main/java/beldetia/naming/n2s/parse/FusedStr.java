/*
 * Builds one fused ring system from two component structures and a fusion descriptor.
 * createParentMolecule first moves the left component's hydrogens and non-hetero substituents onto
 * this structure. It then adds the right component's molecule, and for each single fusion in the
 * descriptor it fuses in a fresh clone of the left component and merges two of its atoms onto the
 * two ends of a lettered bond of the right component. The result is renumbered through
 * NamingCentral, and the new locants are written onto its atoms. getLocantInParent parks a
 * multi-locant list in tmpLocants, from which the substituent transfer takes locants.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.NamingCentral;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.FusionDescriptor;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Part;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SingleFusion;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class FusedStr extends Str
{
    Str leftStructure;
    Str rightStructure;
    FusionDescriptor numbering;
    /**
     * Locants set aside by getLocantInParent when two or more were given;
     * getSubstructureSubstituents takes them from the front, one per transferred substituent that
     * has no locant of its own.
     */
    LocantList tmpLocants;
    private static final boolean dbg = false;

    public FusedStr(Str leftStructure, Str rigthStructure, FusionDescriptor numbering)
    {
        // Only a non-fused left component is accepted; a left side that is itself a FusedStr fails
        // here at construction.
        if (leftStructure instanceof FusedStr) throw new RuntimeException("Complex Fused");
        name = "FusedStr";
        this.leftStructure = leftStructure;
        this.rightStructure = rigthStructure;
        this.numbering = numbering;
        this.leftStructure.makeFusedComponent();
        this.rightStructure.makeFusedComponent();
        // The left component's radical is removed so that it does not carry over into the fused
        // parent.
        if (leftStructure.radical != null) leftStructure.remove(leftStructure.radical);
    }

    @Override
    public boolean isCyclic()
    {
        return true;
    }

    @Override
    public Molecule createParentMolecule()
    {
        // These transfers run before any clone of the left component is taken in fuseAtoms, so the
        // per-fusion clones no longer hold the moved substituents.
        getSubstructureHydrogens(leftStructure);
        getSubstructureSubstituents(leftStructure);
        Molecule rightMolecule = rightStructure.getMolPublic();
        Molecule molecule = Util.newMolecule();
        molecule.fuse(rightMolecule);
        // One left clone is fused per single fusion, so a descriptor with two fusions attaches two
        // copies of the left ring to the right ring.
        for (int i = 0; i < numbering.size(); i++)
        {
            fuseAtoms(molecule, numbering.getFusion(i));
        }
        clearNumbering(molecule);
        // This local array shadows the numbering field; when it is null, setAtomMap leaves the
        // atom locants untouched.
        int[] numbering = NamingCentral.getNumbering(molecule, true);
        setAtomMap(molecule, numbering);
        return molecule;
    }

    @Override
    public LocantList getLocantInParent()
    {
        // With two or more locants, the list is moved to tmpLocants and replaced by an empty one
        // before the superclass returns it; a single locant stays in place.
        if ((locantInParent != null) && (locantInParent.size() > 1))
        {
            tmpLocants = locantInParent;
            locantInParent = new LocantList();
        }
        return super.getLocantInParent();
    }

    private void getFusedAtoms(char bondindex, Str struc, MolAtom res[])
    {
        // Bond letter 'a' maps to index 0 and 'b' to 1, so bond 'c' joins the third and fourth
        // atoms in sorted locant order.
        int index = bondindex - 'a';
        ArrayList<Locant> atomLocants = getRelevantLocants(struc);
        // The last letter wraps around to close the ring: with six locants, index 5 pairs with
        // index 0.
        int secondAtomIndex = index < atomLocants.size() - 1 ? index + 1 : 0;
        res[2] = rightStructure.getAtom(atomLocants.get(index));
        res[3] = rightStructure.getAtom(atomLocants.get(secondAtomIndex));
    }
    
    public Part getLeftStructure(){
    	return this.leftStructure;
    }


    private ArrayList<Locant> getRelevantLocants(Str struc)
    {
        ArrayList<Locant> locants = new ArrayList<Locant>();
        for (MolAtom a : struc.getParentMol().getAtomArray())
        {
            String loc = getLocant(a);
            // A compound locant such as "1,2" is cut to its first part before it is parsed.
            if (loc.contains(",")) loc = loc.substring(0, loc.indexOf(','));
            locants.add(StructureToken.parseLocant(loc));
        }
        // Sorting makes the bond letters follow locant order rather than atom array order.
        LocantList.sort(locants);
        return locants;
    }

    private void fuseAtoms(Molecule molecule, SingleFusion l)
    {
        Str left = leftStructure.clone();
        Molecule leftMolecule = left.getMolPublic();
        MolAtom[] fusionAtoms = getFusedAtoms(l, left);
        fuseCleared(molecule, leftMolecule);
        // The two right-side atoms must be bonded; that bond is removed and each left atom is
        // merged into its right partner, so the two rings share that edge.
        if (fusionAtoms[2].isBoundTo(fusionAtoms[3]))
        {
            molecule.removeBond(fusionAtoms[2].getBondTo(fusionAtoms[3]));
            Util.mergeAtoms(molecule, fusionAtoms[0], fusionAtoms[2]);
            Util.mergeAtoms(molecule, fusionAtoms[1], fusionAtoms[3]);
        }
        else
            throw new NameImportException("Invalid fused numbering: " + numbering);
    }

    private MolAtom[] getFusedAtoms(SingleFusion numbering, Str left)
    {
        MolAtom[] res = new MolAtom[4];
        // Slots 0 and 1 hold the left clone's atoms at the descriptor's two numeric locants; slots
        // 2 and 3 are filled with the ends of the right component's lettered bond.
        res[0] = left.getAtom(new SimpleLocant(numbering.getFirst()));
        res[1] = left.getAtom(new SimpleLocant(numbering.getSecond()));
        getFusedAtoms(numbering.getLetter(), rightStructure, res);
        return res;
    }

    private void setAtomMap(Molecule m, int[] numbering)
    {
        if (numbering == null) return;
        for (int i = 0; i < numbering.length; i++)
            setLocant(m.getAtom(i), beldetia.marvin.io.formats.name.nameexport.Util.locant(numbering[i]));
    }

    private int getLocant(int number)
    {
        if (number > 100)
        {
            int letter = (number / 100) % 10;
            int index = number / 10000;
            if (letter == 0) index = index / 100;
            return index + letter;
        }
        else
            return number;
    }

    private void getSubstructureHydrogens(Str substruc)
    {
        for (Hydro hydro : substruc.getHydros())
            addHydro(hydro);
    }

    private void getSubstructureSubstituents(Str substruc)
    {
        boolean useLocant = false;
        for (int i = 0; i < substruc.substituentCount(); i++)
        {
            // Removing index i shifts the later ligands down by one, so i is decremented at the
            // end of the loop body to revisit the same position.
            Str ligand = substruc.substituents.get(i);
            if (!UtilLegacy.isHetero(ligand))
            {
                addSubstituent(ligand);
                ligand.setParent(this);
                substruc.removeSubstituent(i);
                // Once a set-aside locant has been used, the fallback to this structure's own
                // first locant is skipped for the remaining ligands.
                if (ligand.getLocantInParent() == null)
                {
                    if (tmpLocants != null && tmpLocants.size() > 0)
                    {
                        ligand.setLocantInParent(tmpLocants.getLocant(0));
                        tmpLocants.removeLocant(0);
                        useLocant = true;
                    }
                    else if ((getLocantInParent() != null) && !useLocant)
                    {
                        ligand.setLocantInParent(getLocantInParent().getLocant(0));
                        removeLocant(0);
                    }
                }
                i--;
            }
        }
    }

    private boolean needToDeleteHydrogens(Str struc)
    {
        if (struc.is("inden") || struc.is("pyrazol"))
            return true;
        return false;
    }

    public boolean hasSubSystem(Str struc)
    {
        if (struc == null)
            return false;
        return struc.equals(this.leftStructure) || struc.equals(this.rightStructure);
    }
    
    @Override
   	public FusedStr clone()
   	{
   		FusedStr res = (FusedStr) super.clone();
   		// Both components are cloned so that the copy's fusion works on its own component objects.
   		res.leftStructure = leftStructure.clone();
   		res.rightStructure = rightStructure.clone();
   		
   		return res;
   	}

    private void dbg(String msg)
    {
        System.out.println(msg);
    }
}
