/*
 * Writes a molecule as MOL2 text. convert preprocesses the molecule, makes implicit hydrogens
 * explicit, optionally computes partial charges and assigns each atom to a fragment from
 * findFrags. It then appends the MOLECULE, ATOM, BOND and SUBSTRUCTURE sections, in that order, to
 * the inherited stringBuffer, which is cleared first and returned as a string. The record writers
 * share that buffer and the per-atom arrays built in convert, all indexed by atom position in the
 * molecule. Atom types come from atomic number, hybridization state, aromaticity and charge, and
 * numbers are written with four decimals.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

/**
 * Class for exporting molecules in Tripos MOL2 format.
 *
 */
public class Mol2Export extends MolExportModule {

    /**
     * Maps atomic number to the fallback type string used by getAtomType. It has 139 slots, so
     * indexes run 0..138, and slots left null make getAtomType fall back to the atom's symbol.
     */
    private static String []ATOM_TYPES = new String[139];

    /*
    * Initialization of ATOM_TYPES[] list.
    */
    static {
        // Only indexes 1..109 get element symbols; 0, 110..129 and 133..138 stay null.
        for (int i = 1; i <= 109; i++) {
            ATOM_TYPES[i] = MolAtom.symbolOf(i);
        }
        // These three special numbers are written as the same names that Mol2Import maps back to
        // 130 and 131.
        ATOM_TYPES[131] = "Any";
        ATOM_TYPES[132] = "Het";
        ATOM_TYPES[130] = "LP";
    }


    /**
    * Convert Molecule to a mol2 format.
    */
    @Override
    public Object convert(Molecule mol) {

        // The preconverted molecule replaces the argument, so every later step works on what
        // preconvert returns.
        mol = preconvert(mol);

        // The added hydrogens become real atoms here, so the atom counts, arrays and bond list
        // used below include them.
        Hydrogenize.convertImplicitHToExplicit(mol, null, 33);
        
        // The shared buffer is reset because every append helper writes into it rather than
        // returning text.
        StringBuffer s = stringBuffer;
        s.setLength(0);
        
        // The array is sized after hydrogenation; hasCharge returns false without calculating if
        // the array is shorter than the atom count.
        double []c = new double[mol.getAtomCount()];
        boolean hasCharges = hasCharge(mol, c);

        // assign substructure (default: each connected component) to which each
        // atom belongs

        SelectionMolecule []frags = mol.findFrags();

        // Holds a 0-based fragment index per atom position, and atoms in no fragment keep the
        // default 0.
        int []atomToSubstructure = new int[mol.getAtomCount()];
        for (int i = 0; i < frags.length; i++) {
            for (int j = 0; j < frags[i].getAtomCount(); j++) {
                MolAtom a = frags[i].getAtom(j);
                // Fragment atoms are converted to their position in mol, so the array lines up
                // with getAtom(i) in the writers.
                int ai = mol.indexOf(a);
                atomToSubstructure[ai] = i;
            }
        }

        // assign name to substructure

        String []substructureName = new String[frags.length];
        // A lone fragment is named noname; otherwise three fragments become fragment1, fragment2
        // and fragment3.
        if (frags.length == 1) {
            substructureName[0] = "noname";
        } else {
            for (int i = 0; i < substructureName.length; i++) {
                substructureName[i] = "fragment" + (i + 1);
            }
        }

        // write records

        appendMoleculeRecord(mol, hasCharges, substructureName.length);
        // The atom section must come after the molecule header and before bonds; it also runs
        // calcHybridization, which getAtomType reads.
        appendAtomRecord(mol, hasCharges, c, atomToSubstructure,
        substructureName);
        appendBondRecord(mol);
        appendSubstructureRecord(atomToSubstructure, substructureName);

        return s.toString();
    }


    /**
     * Writes the header: the name, the atom and bond counts plus the substructure count when it is
     * not negative, the molecule type SMALL, and the charge type.
     */
    private void appendMoleculeRecord(Molecule mol, boolean hasCharges,
      int substructuresCount) {

        int na = mol.getAtomCount();

        StringBuffer s = stringBuffer;

        s.append("@<TRIPOS>MOLECULE\n");
        s.append(mol.getName());
        s.append('\n');
        s.append(na);
        s.append(' ');
        s.append(mol.getBondCount());
        if (substructuresCount >= 0) {
            s.append(' ');
            s.append(substructuresCount);
        }
        s.append('\n');
        s.append("SMALL\n");

        // USER_CHARGES is written only when the charge column will really be present in every atom
        // line.
        if (hasCharges) {
            s.append("USER_CHARGES\n");
        } else {
            s.append("NO_CHARGES\n");
        }

        String comment = null;
        
        if (comment != null && comment.length() != 0) {
            s.append("****\n");
            s.append(comment);
            s.append('\n');
        }
    }


    /**
     * Writes one line per atom: a 1-based id, the name, x y z, the type, the 1-based substructure
     * id, the substructure name and, only when hasCharges is set, the charge. Hybridization is
     * calculated first because getAtomType reads it.
     */
    private void appendAtomRecord(Molecule mol, boolean hasCharges,
      double []charges, int []atomToSubstructure, String []substructureName) {

        // calculate hybridization

        mol.calcHybridization();

        int na = mol.getAtomCount();

        StringBuffer s = stringBuffer;

        s.append("@<TRIPOS>ATOM\n");
        
        // Names are numbered per element, so atoms C, C, O, C are named C1, C2, O1, C3.
        String []names = getAtomNames(mol);
        
        for (int i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            // Ids are position plus one, and the bond section refers to atoms by these same ids.
            s.append(i+1);
            s.append('\t');
            s.append(names[i]);
            s.append(' ');
            appendCoord(a.getX());
            s.append(' ');
            appendCoord(a.getY());
            s.append(' ');
            appendCoord(a.getZ());
            s.append('\t');
            s.append(getAtomType(a));
            s.append('\t');
            s.append(atomToSubstructure[i] + 1);
            s.append('\t');
            s.append(substructureName[atomToSubstructure[i]]);
            if (hasCharges) {
                s.append('\t');
                s.append(formatNumber(charges[i]));
            }
            s.append('\n');
        }
    }


    /**
     * Writes one line per bond: a 1-based bond id, the ids of its two atoms and the type text from
     * getBondType.
     */
    private void appendBondRecord(Molecule mol) {

        int nb = mol.getBondCount();

        StringBuffer s = stringBuffer;

        s.append("@<TRIPOS>BOND\n");
        
        for (int i = 0; i < nb; i++) {
            MolBond b = mol.getBond(i);
            s.append(i+1);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // indexOf gives the 0-based position, and adding one matches the atom ids written by
            // appendAtomRecord.
            int i1 = mol.indexOf(a1);
            int i2 = mol.indexOf(a2);
            s.append('\t');
            s.append(i1 + 1);
            s.append('\t');
            s.append(i2 + 1);
            s.append('\t');
            s.append(getBondType(b));
            s.append('\n');
        }
    }


    /**
     * Writes one line per substructure, whose root atom is the lowest-indexed atom assigned to it.
     * With assignments {0,0,1,1,0}, substructure 2 gets root atom 3.
     */
    private void appendSubstructureRecord(int []atomToSubstructure,
      String []substructureName) {

        StringBuffer s = stringBuffer;

        s.append("@<TRIPOS>SUBSTRUCTURE\n");
        
        for (int i = 0; i < substructureName.length; i++) {
            s.append(i + 1);
            s.append('\t');
            s.append(substructureName[i]);
            s.append('\t');
            // If no atom belongs to the substructure, ra stays 0 and atom 1 is written as root.
            int ra = 0;
            for (int j = 0; j < atomToSubstructure.length; j++) {
                if (atomToSubstructure[j] == i) {
                    ra = j;
                    break;
                }
            }
            s.append(ra + 1);
            s.append('\n');
        }
    }


    /**
     * Charge check without a charge array.
     *
     * @param mol the molecule to check
     * @deprecated  being replaced by hasCharge(Molecule,double[])
     * @return always false, since no charge array is given
     */
    @Deprecated
    private static boolean hasCharge(Molecule mol) {
        return hasCharge(mol, null);
    }

    /**
     * A null array is left alone, so callers may pass null.
     */
    private static void zero(double d[]){
        if (d == null) return;
        for (int i = 0; i<d.length; i++) d[i] = 0.0D;
    }

    /**
     * Calculates the charges of the atoms in the molecule with the charge
     * plugin, if it is licensed.<p>
     * <p>The charges are put in the charges array.
     *
     *
     * @param mol the molecule to check
     * @param  charges array to put in the charges, it must have at least
     * as many elements as there are atoms - if null, then no charges will be
     * written down there - if any charge is NaN, all charges are set to zero
     * @return true iff the charges were calculated.
     */
    private static boolean hasCharge(Molecule mol, double charges[]){
        int n = mol.getAtomCount();
        // A missing or too-short array gives false with no calculation; zero clears a too-short
        // array so no stale values remain.
        if (charges == null || charges.length < n){
            zero(charges);
            return false;
        }
        try {
            // Without the charge license, the array is zeroed and no charges are exported.
            if (!LicenseHandler.getInstance().isLicensed("Charge Plugin Group")) {
                System.err.println("Mol2Export: License not found for charge plugin group. No charges will be written.");
                zero(charges);
                return false;
            }
            ChargePluginIFace p = null;
            Class<?> chargePlugin = null;
            // The plugin is loaded by class name at runtime, and a failure to load, instantiate or
            // cast it lands in the catch below.
            chargePlugin =
                Class.forName("beldetia.marvin.calculations.ChargePluginImpl");
            p =
               (ChargePluginIFace)chargePlugin.newInstance();
            if (p != null){
                p.setMolecule(mol);
                p.run();
                boolean error = false;
                // A single NaN stops the loop and discards every charge, including those already
                // stored.
                for (int i = 0; i<n; i++){
                    double c = p.getTotalCharge(i);
                    if (Double.isNaN(c)){
                        error = true;
                        System.err.println("Mol2Export: Charge on atom " + i + " is NaN, write no charges");
                        break;
                    }
                    // Rounds to four decimals: 0.123456 becomes 1234.56, then 1235, then 0.1235.
                    charges[i] = (double) Math.round(1e4 * c) / 1e4;
                }
                if (error) {
                    zero(charges);
                    return false;
                }
                return true;
            }else{
                zero(charges);
                return false;
            }
        } catch (Exception e){
        	// Any exception from the license check or the plugin yields false and zeroed charges,
        	// so export still goes on without charges.
        	System.err.println("Mol2Export: Exception when calculating charges: " + e.getMessage());
            e.printStackTrace();
            System.err.println("No charges will be written to the exported molecule.");
            zero(charges);
            return false;
        }
    }


    /**
     * Keeps a counter per atomic number, which must be below 139, and appends it to the symbol.
     */
    private static String []getAtomNames(Molecule mol) {

        int na = mol.getAtomCount();
        String []names = new String[na];
        int []index = new int[139];
        for (int i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            index[atno]++;
            names[i] = a.getSymbol() + index[atno];
        }
        return names;
    }


    /**
     * Hybridization is tested before aromaticity, so an aromatic carbon with state 3 is written
     * C.2. C.ar is used only when the state is none of 2, 3 or 4.
     */
    private static String getAtomType(MolAtom a) {

        int atno = a.getAtno();
        int chg = a.getCharge();
        boolean arom = a.hasAromaticBond();
        // hybridization state: 4 = sp3, 3 = sp2, 2 = sp
        int hs = a.getHybridizationState();
        //$$FEATURE$$ MOL2: output El.k for aliphatic, El.q for arom., El.p for pos. 

        if (atno == 6) {
            if (hs == 4) {
                return "C.3";
            }
            if (hs == 3) {
                return "C.2";
            }
            if (hs == 2) {
                return "C.1";
            }
            if (arom) {
                return "C.ar";
            }
            // C.cat is reached only for a carbon with no recognised hybridization, no aromatic
            // bond and charge exactly +1.
            if (chg == 1) {
                return "C.cat";
            }
        } else if (atno == 7) {
            if (hs == 4) {
                // An sp3 nitrogen is N.4 only with a positive charge; otherwise it is N.3.
                if (chg > 0) {
                    return "N.4";
                } else {
                    return "N.3";
                }
            }
            if (hs == 3) {
                return "N.2";
            }
            if (hs == 2) {
                return "N.1";
            }
            if (arom) {
                return "N.ar";
            }
        } else if (atno == 8) {
            if (hs == 4) {
                return "O.3";
            }
            if (hs == 3) {
                return "O.2";
            }
        } else if (atno == 16) {
            if (hs == 4) {
                return "S.3";
            }
            if (hs == 3) {
                return "S.2";
            }
        } else if (atno == 15) {
            if (hs == 4) {
                return "P.3";
            }
        } else if (atno == 128) { // atom list
            // Only the exact sets {7,8,15,16} and {9,17,35,53,85} become Het and Hal, matching how
            // Mol2Import builds those lists; any other list is written as Any.
            int []list = a.getList();
            if (list.length == 4) {
                boolean []tmp = new boolean[139];
                for (int i = 0; i < list.length; i++) {
                    tmp[list[i]] = true;
                }
                if (tmp[7] && tmp[8] && tmp[15] && tmp[16]) {
                    return "Het";
                }
            } else if (list.length == 5) {
                boolean []tmp = new boolean[139];
                for (int i = 0; i < list.length; i++) {
                    tmp[list[i]] = true;
                }
                if (tmp[9] && tmp[17] && tmp[35] && tmp[53] && tmp[85]) {
                    return "Hal";
                }
            }
            return "Any";
        } else if (atno == 129) { // negated atom list
            int []list = a.getList();
            // Hev is written only for a negated list that holds just atomic number 1.
            if (list.length == 1 && list[0] == 1) {
                return "Hev";
            } else {
                return "Any";
            }
        } else if (ATOM_TYPES[atno] != null) {
            return ATOM_TYPES[atno];
        }
        // Reached when an element branch above matched no rule, for example a carbon with no
        // hybridization, no aromatic bond and charge 0, or when the table has no entry.
        return a.getSymbol();
    }


    /**
     * Writes the integer value of types in the SINGLE..TRIPLE range, aromatic as ar and anything
     * else as un; Mol2Import reads these three forms back.
     */
    private static String getBondType(MolBond b) {
        int t = b.getType();
        if (t >= MolBond.SINGLE && t <= MolBond.TRIPLE) {
            return String.valueOf(t);
        }
        if (t == MolBond.AROMATIC) {
            return "ar";
        } else {
            return "un";
        }
    }


    /**
     * Pads to a 10-character right-aligned field. -1.5 gives "    -1.5000" (11 characters) and
     * keeps the last 10, "   -1.5000". 12345.6789 gives 15 characters, more than 14, so only the
     * first 4 spaces are dropped and nothing is cut.
     */
    private void appendCoord(double t) { 
        
        StringBuffer sb = new StringBuffer(t < 0 ? "    -" : "     ");

        sb.append(format4digitPosV2(Math.abs(t)));
        
        // mol2 is a free format file, so long coordinates are written
        // without truncation
        String s = sb.toString();
        int l = s.length();
        if (l > 14) {
            stringBuffer.append(s.substring(4,l));
        } else {
            stringBuffer.append(s.substring(l - 10,l));
        }
    }

    /**
     * The minus sign is added only if the rounded magnitude is not zero, so -0.00004 is written as
     * 0.0000.
     */
    public static String formatNumber(double d) {
        double da = Math.abs(d);
        String s = format4digitPosV2(da);
        if ((s.equals("0.0000")) || (d >= 0.0D)) {
            return s;
        } else {
            return "-" + s;
        }
    }

    /**
     * Expects a non-negative value. The fraction is rounded half up to four digits and
     * zero-padded, so a fraction of 42 becomes ".0042". When it rounds to 10000 the carry goes
     * into the integer part: 2.99996 becomes 3.0000.
     */
    private static String format4digitPosV2(double y) {
        StringBuffer sb = new StringBuffer();
        int iy = (int)y;
        int a = (int)(1.0E4D*(y - iy) + 0.5D); //(0..10000)
        if (a == 10000) {
            sb.append(iy + 1);
            sb.append(".0000");
        } else {
            String sa = "0000" + a;
            int l = sa.length();
            sb.append(iy);
            sb.append('.');
            sb.append(sa.substring(l - 4, l));
        }
        return sb.toString();
    }
}
