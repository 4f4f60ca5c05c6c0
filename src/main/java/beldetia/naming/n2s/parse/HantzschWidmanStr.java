/*
 * Turns a Hantzsch-Widman name, made of heteroatom prefixes, optional locants and a ring ending,
 * into a monocyclic heterocycle. The static create factory checks the combination. It takes the
 * ring size from the ending stem, or for six-membered rings from the heteroatom group, and takes
 * aromaticity from the suffix. It also resolves the special locants sym, asym and vicinal into
 * numeric lists, and it returns null whenever the input is not an acceptable Hantzsch-Widman name.
 * createParentMolecule places each heteroatom at its ring position and fills the remaining
 * positions with carbons. It numbers the atoms, adds N, N' labels to nitrogens and marks a default
 * connection point.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.Misc;

import java.util.ArrayList;

public class HantzschWidmanStr extends Str
{
    private int ringSize;
    private boolean aromatic;
    private boolean oline;
    private boolean iso;

    private ArrayList<HeteroAtomStr> heteroAtoms;

    public static HantzschWidmanStr create(LocantList locants, ArrayList<HeteroAtomStr> heteros, String ending, boolean iso)
    {
        if (is(heteros, ending, "stann", "ol")) return null; // stannol not Hantzsch-Widman
        int ringSize;
        Boolean aromatic;
        // Exactly the heteroatoms "imid" and "azo" with no ending give a fixed five-membered
        // aromatic ring.
        if (is(heteros, ending, "imid", "azo", null))
        {
            ringSize = 5;
            aromatic = true;
        }
        else
        {
            if (ending == null) return null;

            // The "ane" ending is rejected unless every heteroatom is a chalcogen.
            if (UtilLegacy.isName(ending, "ane"))
            {
                for (HeteroAtomStr h : heteros)
                    if (!Chem.isChalcogen(h.getAtno())) return null;
            }
            // The ring size is taken from the ending and, for six-membered endings, from the last
            // heteroatom; -1 means no valid size.
            ringSize = getRingSize(ending, heteros.get(heteros.size() - 1));
            if (ringSize == -1) return null;
            aromatic = isAromatic(ending);
            if (aromatic == null) return null;
        }
        
        // In foreign-name mode, a lone "az" in a five-membered ring gets an "ox" heteroatom
        // (atomic number 8) put in front of it.
        if (heteros.size() == 1 && heteros.get(0).is("az") && (ringSize == 5) && N2S.isForeignName())
        {
            heteros.add(0, new HeteroAtomStr("ox", 8));
        }

        // A first heteroatom whose name starts with "pyr" is accepted only in a five-membered
        // ring.
        if (heteros.get(0).getName().startsWith("pyr") && ringSize != 5) return null;

        if (locants != null)
        {
            if (locants.is(SpecialLocant.sym))
            {
                // For sym, a six-membered ring with three heteroatoms gets 1,3,5 and one with four
                // gets 1,2,4,5; a five-membered ring with three gets 1,2,4; every other case is
                // rejected.
                if (ringSize == 6 && heteros.size() == 3)
                    locants = LocantList.simpleList(1, 3, 5);
                else if (ringSize == 6 && heteros.size() == 4)
                    locants = LocantList.simpleList(1, 2, 4, 5);
                else if (ringSize == 5 && heteros.size() == 3)
                    locants = LocantList.simpleList(1, 2, 4);
                else
                    return null;
            }
            else if (locants.is(SpecialLocant.asym))
            {
                if ((ringSize == 5 || ringSize == 6) && heteros.size() == 3)
                    locants = LocantList.simpleList(1, 2, 4);
                else
                    return null;
            }
            else if (locants.is(SpecialLocant.vicinal))
            {
                if ((ringSize == 5 || ringSize == 6) && heteros.size() == 3)
                    locants = LocantList.simpleList(1, 2, 3);
                else
                    return null;
            }
            else
            {
                // After expansion, there must be exactly one locant per heteroatom, or the name is
                // rejected.
                locants = locants.expandOMP(heteros.size());
                if (locants.size() != heteros.size()) return null;
            }
        }
        // The oline flag is set when the ending equals "oline".
        HantzschWidmanStr hw = new HantzschWidmanStr(ringSize, heteros, aromatic, "oline".equals(ending), iso);
        if (locants != null)
            hw.locantsBefore = locants;
        return hw;
    }

    private static boolean is(ArrayList<HeteroAtomStr> heteros, String ending, String... components)
    {
        // The last component is compared with the ending, and the others must match the heteroatom
        // names in count and order; for example, components "pyr", "az", null match only the two
        // heteroatoms pyr and az with no ending.
        if (!Misc.isEqual(components[components.length - 1], ending)) return false;
        if (heteros.size() != components.length - 1) return false;
        int i = components.length - 1;
        while (--i >= 0)
            if (!components[i].equals(heteros.get(i).getName())) return false;
        return true;
    }

    @Override
    public boolean isCyclic()
    {
        return true;
    }

    private int getDoubleBondPosition()
    {
        // Only oline names get a fixed double bond: with no locant the position is 2, and a single
        // locant of 2 or 4 is used and then removed from locantsBefore; any other locant throws.
        if (!oline) return -1;
        LocantList l = getLocantsBefore();
        if (l == null) return 2;
        if (l.size() != 1) throw new RuntimeException("imidazoline");
        Locant loc = l.removeLocant(0);
        if (loc.getValue() == 2) return 2;
        if (loc.getValue() == 4) return 4;
        throw new RuntimeException("imidazoline");
    }

    @Override
    public Molecule createParentMolecule()
    {
        // When useLocantsForSuffixes returns true, the leading locants are cleared, so heteroatom
        // positions fall back to the defaults below.
        if ((locantsBefore != null) && useLocantsForSuffixes(locantsBefore, true))
            locantsBefore = null;
        // Locants are handed to the heteroatoms in order, one each, and then discarded.
        if (locantsBefore != null && locantsBefore.size() == heteroAtoms.size())
        {
            int n = 0;
            for (Locant l : locantsBefore.getLocantsList())
                heteroAtoms.get(n++).setLocantInParent(l);
            locantsBefore = null;
        }
        else if (heteroAtoms.get(0).getLocantInParent() == null)
        {
            LocantList locants = null;
            // Only a pyr-plus-az name without an ending, or an iso name, gets positions 1,2 here;
            // otherwise null is passed on together with the ring size.
            if (is(heteroAtoms, null, "pyr", "az", null))
                locants = LocantList.simpleList(1, 2);
            else if (iso)
                locants = LocantList.simpleList(1, 2);
            RevolutionParser.setLocants(heteroAtoms, locants, ringSize);
        }

        int doubleBond = getDoubleBondPosition();
        // A fixed double bond turns aromaticity off, so all the other ring bonds become single.
        if (doubleBond != -1)
            aromatic = false;

        // bond orders: 4 aromatic, 1 single, 2 double
        int bondType = aromatic ? MolBond.AROMATIC : 1;
        int bond;
        // Nitrogens are labelled N, N', N'' and so on in ring order, in addition to their numeric
        // locant.
        String currentN = "N";

        Molecule res = Util.newMolecule();
        for (int i = 0; i < ringSize; i++)
        {
            // Position i+1 holds a heteroatom if one has that locant; otherwise it becomes a
            // carbon.
            HeteroAtomStr hetero = getHeteroAt(i + 1);
            int atno;
            if (hetero == null)
                atno = 6;
            else
                atno = hetero.getAtno();
            MolAtom a = new MolAtom(atno);
            if (hetero != null)
                hetero.getLocantInParent().getLocant(0).applyTo(a);
            addLocant(a, Integer.toString(i + 1));
            if (atno == 7)
            {
                addLocant(a, currentN);
                currentN = currentN + "'";
            }
            res.add(a);
            if (i == 0)
                Util.enableDefaultHydro(a);
            if (doubleBond == i)
                bond = 2;
            else
                bond = bondType;

            // The bond index equals the atom index, so with doubleBond 2 in a five-membered ring
            // the bond between atoms 2 and 3 is double and the bonds 1-2, 3-4 and 4-5 are single;
            // the closing bond 5-1 always uses bondType, never the double bond.
            if (i > 0)
                res.add(new MolBond(res.getAtom(i - 1), a, bond));
            if (i == ringSize - 1)
                res.add(new MolBond(res.getAtom(0), a, bondType));
        }
        // The chosen atom gets both the defCon and the defaultRadical labels; when no atom
        // qualifies, neither label is set.
        MolAtom def = getDefaultConnectionPoint(res);
        if (def != null)
        {
            addLocant(def, "defCon");
            addLocant(def, "defaultRadical");
        }
        return res;
    }

    private MolAtom getDefaultConnectionPoint(Molecule res)
    {
        // An imidazole ring, with nitrogens at 1 and 3, always connects at atom 1; otherwise,
        // after the valence check, the first atom in ring order that has implicit hydrogens is
        // chosen, and null is returned if no atom has any.
        if (isImidazole())
            return res.getAtom(0);
        Util.valenceCheck(res);
        for (int i = 0; i < ringSize; i++)
        {
            MolAtom a = res.getAtom(i);
            if (a.getImplicitHcount() > 0)
                return a;
        }
        return null;
    }

    private boolean isImidazole()
    {
        return ringSize == 5 && heteroAtoms.size() == 2 && heteroAtoms.get(0).getAtno() == 7 && heteroAtoms.get(1).getAtno() == 7 &&
                heteroAtoms.get(0).getLocantInParent().is(SimpleLocant.One) && heteroAtoms.get(1).getLocantInParent().is(SimpleLocant.Three);
    }

    private HeteroAtomStr getHeteroAt(int locant)
    {
        for (HeteroAtomStr hetero : heteroAtoms)
            if (hetero.getLocantInParent().getSimpleLocant().getValue() == locant)
                return hetero;
        return null;
    }

    private HantzschWidmanStr(int ringSize, ArrayList<HeteroAtomStr> heteroAtoms, boolean aromatic, boolean oline, boolean iso)
    {
        name = "HW";
        this.ringSize = ringSize;
        this.aromatic = aromatic;
        this.oline = oline;
        this.heteroAtoms = heteroAtoms;
        this.iso = iso;
    }

    private static int getRingSize(String ending, HeteroAtomStr h)
    {
        // The stems map to sizes as follows: ir 3, et 4, ol 5, ep 7, oc 8, on 9, ec 10; the
        // six-membered endings are then checked against the Hantzsch-Widman group of the given
        // heteroatom's atomic number.
        if (ending.startsWith("ir")) return 3;
        if (ending.startsWith("et")) return 4;
        if (ending.startsWith("ol")) return 5;
        if (ending.startsWith("ep")) return 7;
        if (ending.startsWith("oc")) return 8;
        if (ending.startsWith("on")) return 9;
        if (ending.startsWith("ec")) return 10;

        int atno = h.getAtno();
        if (UtilLegacy.isName(ending, "ane"))
        {
            if (Chem.getHantzschWidmanGroup(atno) != Chem.HantzschWidmanGroup.Group6A)
                return -1;
            return 6;
        }
        else if (UtilLegacy.isName(ending, "inine"))
        {
            if (Chem.getHantzschWidmanGroup(atno) != Chem.HantzschWidmanGroup.Group6C)
                return -1;
            return 6;
        }
        else if (UtilLegacy.isName(ending, "inane"))
        {
            Chem.HantzschWidmanGroup group = Chem.getHantzschWidmanGroup(atno);
            if (group != Chem.HantzschWidmanGroup.Group6B && group != Chem.HantzschWidmanGroup.Group6C)
                return -1;
            return 6;
        }
        else if (UtilLegacy.isName(ending, "ine"))
        {
            Chem.HantzschWidmanGroup group = Chem.getHantzschWidmanGroup(atno);
            // For "ine", groups 6A and 6B are allowed, as is a heteroatom named phosphor.
            if (group != Chem.HantzschWidmanGroup.Group6A && group != Chem.HantzschWidmanGroup.Group6B && !h.is("phosphor"))
                return -1;
            return 6;
        }
        else return -1;
    }

    private static Boolean isAromatic(String ending)
    {
        // The saturated endings are tested before the generic "ine" and "in" checks, because
        // "idine" and "idin" also end that way; "olid" counts as saturated, and any other ending
        // returns null, which makes create reject the name.
        if (ending.endsWith("ane") || ending.endsWith("an") || ending.endsWith("idine") || ending.endsWith("idin"))
            return false;
        else if (ending.endsWith("ine") || ending.endsWith("in") || UtilLegacy.isName(ending, "irene") || UtilLegacy.isName(ending, "ete") || UtilLegacy.isName(ending, "ole"))
            return true;
        else if ("olid".equals(ending))
            return false;
        else
            return null;
    }

    @Override
    public void addSubstituent(Locant locant, Str substituent, boolean prepend)
    {
        if (locant == null)
        {
            // A benz substituent with no locant is rejected, because an unlocated benzo prefix
            // here is not handled.
            if (substituent.is("benz")) throw new RuntimeException("Unrecognized benzofused");
        }
        super.addSubstituent(locant, substituent, prepend);
    }

    @Override
    public void addDefaultLocantsFrom(Molecule m, boolean suffix)
    {
        // Default locants are added only in suffix mode; the non-suffix call does nothing.
        if (suffix)
            super.addDefaultLocantsFrom(m, true);
    }

    @Override
    public boolean hasLocant(Locant l, boolean strictGreek)
    {
        // Greek letters are never ring locants here; for a six-membered ring, locants 1 to 6
        // always count as present, while 7 or 0 is left to the superclass.
        if (l.isGreekLetter()) return false;
        int val = l.getSimpleValue();
        return (val < 1 || val > ringSize) ? super.hasLocant(l, strictGreek) : true;
    }
}
