/*
 * Reads MOL2 text from the MolInputStream given to initMolImport into a Molecule, one molecule per
 * readMol call. The MOLECULE header supplies the name and the atom and bond counts, and the ATOM
 * and BOND handlers then read exactly that many lines. A second MOLECULE header is pushed back so
 * the next call starts there. Atom type strings are split into an element or query-atom code plus
 * hybridization and charge hints, including the names Mol2Export writes. Bad numbers, atom indices
 * or bond types raise MolFormatException.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Import module for reading Tripos Mol2 files.
 *
 */
public class Mol2Import extends MolImportModule {

    /**
     * Must be set through initMolImport before readMol is called.
     */
    private MolInputStream istream;

    /**
    * {@inheritDoc}
    */
    @Override
    public void initMolImport(MolInputStream mis) {
        istream = mis;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean readMol(Molecule mol) throws IOException {
        
    	mol.clearForImport("mol2");
        String line;
        int na = 0;
        int nb = 0;
        boolean reading = false;

        while ((line = istream.readLine()) != null) {
            if (line.startsWith("@<TRIPOS>MOLECULE")) {
            	
            	
                // A header seen after one was already read starts the next molecule; putting it
                // back lets the next readMol call begin on it.
                if (reading) {
                    // start of the new molecule
                    istream.putBackLine();
                    break;
                }
                
                // title
                line = istream.readLine();

                mol.setName(line.trim());
                
                // natoms nbonds natomsets nlistsets sequence_index
                line = istream.readLine();

                // Only the atom and bond counts are used; any further count fields on the line are
                // ignored.
                StringTokenizer st = new StringTokenizer(line);
        	    String sna = st.nextToken();
        	    String snb = st.nextToken();
        	    
                na = Integer.parseInt(sna);
                nb = Integer.parseInt(snb);


                // molecule type (SMALL, BIOPOLYMER, PROTEIN, NUCLEIC_ACID, SACCHARIDE)
                // (ignore)
                line = istream.readLine();

                // charge type (NO_CHARGES, USER_CHARGES, ...)
                // (ignore)
                line = istream.readLine();

                // optional line (ignore)
                line = istream.readLine();

                // After the molecule type and charge type there may be up to two optional lines.
                // The first line found to start a section is pushed back so the main loop handles
                // it; for example, with no optional lines the ATOM header is read here and
                // returned.
                if (line.startsWith("@<TRIPOS>") == true) {
                    istream.putBackLine();
                } else {
                    // optional comment (ignore)
                    line = istream.readLine();

                    if (line.startsWith("@<TRIPOS>") == true) {
                        istream.putBackLine();
                    }
                }
                reading = true;

            } else if (line.startsWith("@<TRIPOS>ATOM")) {
                // Uses na from the header, so an ATOM section met before any header reads no
                // lines.
                readAtomRecord(mol, na);
            } else if (line.startsWith("@<TRIPOS>BOND")) {
                readBondRecord(mol, nb);
                // Runs only after the bonds are in place.
                mol.valenceCheck();
            }
        }
        // True only if a MOLECULE header was read, so end of input without one reports that no
        // molecule was found.
        return reading;
    }


    /**
     * Sets dim to 3 if any z is nonzero, else to 2 if any x or y is nonzero, else leaves it 0. The
     * dim==0 test keeps a later flat atom from lowering 3 to 2; for example (0,0,0) and (1.2,0,0)
     * give 2.
     */
    private void readAtomRecord(Molecule mol, int na) throws IOException {

        int dim = 0;
        for (int i = 0; i < na; i++) {
            String line = istream.readLine();

            StringTokenizer st = new StringTokenizer(line);
        	st.nextToken(); // atom_id (ignored)
        	st.nextToken(); // atom_name (ignored)
        	
        	String sx = st.nextToken(); 
        	String sy = st.nextToken(); 
        	String sz = st.nextToken(); 

            // coordinates
            double x = readCoord('X', sx);
            double y = readCoord('Y', sy);
            double z = readCoord('Z', sz);
            if (z != 0) {
                dim = 3;
            } else if (dim==0 && (x != 0 || y != 0)) {
                dim = 2;
            }

            // atom type
            String type = st.nextToken();
            
            // The atom's place is its line order, not the ignored atom_id field.
            MolAtom a = readAtom(mol, i, type);
            
            a.setXYZ(x, y, z);

            // Substructure fields are optional and skipped, so a line may end right after the
            // type.
            if (st.hasMoreTokens()) {
            	st.nextToken(); // substructure number
            }

            if (st.hasMoreTokens()) {
            	st.nextToken(); // substructure name
            }

            // atom charge
            if (st.hasMoreTokens()) {
	            String schg = st.nextToken();
	            try {
	                double fchg = Double.valueOf(schg).doubleValue();
	                // The partial charge is rounded to an integer: 0.4 gives 0 and -0.6 gives -1.
	                // A zero result leaves any charge readAtom set from .4 or C.cat in place.
	                int chg = (int) Math.round(fchg);
	                if (chg != 0) {
	                    a.setCharge(chg);
	                }
	            } catch (NumberFormatException ex) {
	                throw new MolFormatException(
                        "Invalid charge \"" + schg + "\"");
	            }
            }
        }
        mol.endReuse(na);
        mol.setDim(dim);
    }


    /**
     * Bond atom ids are checked against the atom count and used as 1-based line positions, since
     * readAtomRecord ignores atom_id.
     */
    private void readBondRecord(Molecule mol, int nb) throws IOException {

        for (int i = 0; i < nb; i++) {
            String line = istream.readLine();

            StringTokenizer st = new StringTokenizer(line);
        	st.nextToken(); // bond_id (ignored)
        	
            int i1 = readBondIndex(mol, st.nextToken()); // origin atom
            int i2 = readBondIndex(mol, st.nextToken()); // target atom

        	String bondtype = st.nextToken();
            int order = readBondOrder(bondtype);

            MolBond b = new MolBond(mol.getAtom(i1), mol.getAtom(i2), order);
            mol.add(b);
        }
    }


    /**
    * {@inheritDoc}
    */
    @Override
    public Molecule createMol() {
        return new Molecule();
    }


    private static double readCoord(char c, String s)
      throws MolFormatException {

        try {
            return Double.valueOf(s).doubleValue();
        } catch (NumberFormatException ex) {
            throw new MolFormatException(
                "Invalid " + c + " coordinate \"" + s + "\"");
        }
    }


    /**
     * The hybridization suffix check is case-insensitive but strips the original text: .3 gives
     * state 4, .2 gives 3, .1 gives 2, and .4 gives state 4 with charge +1. The other listed
     * suffixes are stripped without hints, so N.ar becomes N.
     */
    private static MolAtom readAtom(Molecule mol, int i, String type) {
        
        int hs = 0;
        int atno = -1;
        int []list = null;
        int chg = 0;
        
        int l = type.length();
        String typelc = type.toLowerCase();
        
        // hybridization state: 4 = sp3, 3 = sp2, 2 = sp
        if (typelc.endsWith(".3")) {
            hs = 4;
            type = type.substring(0, l - 2);
        } else if (typelc.endsWith(".2")) {
            hs = 3;
            type = type.substring(0, l - 2);
        } else if (typelc.endsWith(".1")) {
            hs = 2;
            type = type.substring(0, l - 2);
        } else if (typelc.endsWith(".4")) {
            hs = 4;
            type = type.substring(0, l - 2);
            chg = 1;
        } else if (typelc.endsWith(".ar")) {
            type = type.substring(0, l - 3);
        } else if (typelc.endsWith(".co2")) {
            type = type.substring(0, l - 4);
        } else if (typelc.endsWith(".o")) {
            type = type.substring(0, l - 2);
        } else if (typelc.endsWith(".o2")) {
            type = type.substring(0, l - 3);
        } else if (typelc.endsWith(".pl3")) {
            type = type.substring(0, l - 4);
        } else if (typelc.endsWith(".spc")) {
            type = type.substring(0, l - 4);
        } else if (typelc.endsWith(".t3p")) {
            type = type.substring(0, l - 4);
        } else if (typelc.endsWith(".th")) {
            type = type.substring(0, l - 3);
        } else if (typelc.endsWith(".oh")) {
            type = type.substring(0, l - 3);
        }
        
        // C.cat, N.am and Du.C still hold their dot here because no suffix rule above removes
        // .cat, .am or .C.
        if (type.equals("C.cat")) {
            atno = 6;
            chg = 1;
        } else if (type.equals("N.am")) {
            atno = 7;            
        } else if (type.equals("Any")) {
            // Any and Du both map to 131, so an imported Du atom is exported again as Any.
            atno = 131;            
        } else if (type.equals("Het")) {
            atno = 128; // atom list
            list = new int[4];
            list[0] = 7;
            list[1] = 8;
            list[2] = 15;
            list[3] = 16;
        } else if (type.equals("Hal")) {
            atno = 128; // atom list
            list = new int[5];
            list[0] = 9;
            list[1] = 17;
            list[2] = 35;
            list[3] = 53;
            list[4] = 85;
        } else if (type.equals("Hev")) {
            atno = 129; // negated atom list
            list = new int[1];
            list[0] = 1;
        } else if (type.equals("LP")) {
            atno = 130;
        } else if (type.equals("Du")) {
            atno = 131;
        } else if (type.equals("Du.C")) {
            atno = 6;
        } else {
            // The first character is kept and the rest lowercased, so CL becomes Cl before the
            // symbol lookup.
            atno = MolAtom.numOf(
              type.substring(0, 1) + type.substring(1).toLowerCase());
        }

        MolAtom a = mol.reuseAtom(atno, i);
        
        if (hs != 0) {
            a.setHybridizationState(hs);
        }
        if (list != null) {
            a.setList(list);
        }
        if (chg != 0) {
            a.setCharge(chg);
        }
        
        return a;
    }


    /**
     * Converts a 1-based atom id to a 0-based index checked against the current atom count; with 5
     * atoms, "3" returns 2. The range exception is not a NumberFormatException, so it passes
     * through the catch unchanged.
     */
    private static int readBondIndex(Molecule mol, String s)
      throws MolFormatException {
        
        int na = mol.getAtomCount();
        int i;
        try {
            i = Integer.parseInt(s);
            if (i < 1 || i > na) {
                throw new MolFormatException("Atom index " + i +
                    " is out of range [1.." + na + "] in bond definition");
            }
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid atom index \"" + s + "\" " +
                "in bond definition");
        }
        return i - 1;
    }


    /**
     * Matching is exact and case-sensitive, so "AR" is rejected. am gives a single bond, un and du
     * give type 0, and any other text throws.
     */
    private static int readBondOrder(String s) throws MolFormatException {
        if (s.equals("1")) {
            return MolBond.SINGLE;
        } else if (s.equals("2")) {
            return MolBond.DOUBLE;
        } else if (s.equals("3")) {
            return MolBond.TRIPLE;
        } else if (s.equals("ar")) {
            return MolBond.AROMATIC;
        } else if (s.equals("un")) {
            return 0;
        } else if (s.equals("am")) { // amide
            return MolBond.SINGLE;
        } else if (s.equals("du")) {
            return 0;
        } else {
            throw new MolFormatException("Invalid bond order \"" + s + "\"");
        }
    }
}
