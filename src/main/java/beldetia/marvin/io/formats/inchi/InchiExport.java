/*
 * Turns a molecule into InChI text through the JNI InChI wrapper. parseOption collects option
 * words into optC. convert then works on a dearomatized copy from initInchi and resets its three
 * output flags. createOptionString consumes the options that only steer output and turns the rest
 * into an InChI option string, and convertStructure rebuilds atoms, bonds and 0D stereo in a
 * JniInchiStructure. Calls into JniInchiWrapper are made while holding the lock on that class, and
 * the result is the InChI line, optionally followed by AuxInfo and InChIKey lines, each ending in
 * a newline.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

import net.sf.jniinchi.INCHI_BOND_STEREO;
import net.sf.jniinchi.INCHI_BOND_TYPE;
import net.sf.jniinchi.INCHI_PARITY;
import net.sf.jniinchi.INCHI_RADICAL;
import net.sf.jniinchi.JniInchiAtom;
import net.sf.jniinchi.JniInchiBond;
import net.sf.jniinchi.JniInchiInput;
import net.sf.jniinchi.JniInchiOutput;
import net.sf.jniinchi.JniInchiStereo0D;
import net.sf.jniinchi.JniInchiStructure;
import net.sf.jniinchi.JniInchiWrapper;

public class InchiExport extends MolExportModule {

    /**
     * Option word, matched without regard to case, that stops convert from printing InChI warnings
     * to standard error; createOptionString consumes it instead of passing it on to InChI.
     */
    public static final String IGNORE_WARNINGS = "Woff";

    static {
    	// Runs once when the class is loaded, so it precedes every conversion done by any
    	// instance.
    	Inchi.init();
    }
    
	public boolean isCleanable() {  return false; }
	
	/**
	 * Option words gathered by parseOption, in the order they were read; createOptionString reads
	 * them on every convert, and nothing in this class clears them.
	 */
	protected ArrayList<String> optC = new ArrayList<String>();

	protected void getOptionDescriptors(String fmtname,String optnames,List l){}

	/**
	 * Prefix put before every InChI option: "/" where the file separator begins with a backslash,
	 * "-" elsewhere.
	 */
	public static final String OPTION_STARTER_CHARACTER =  System.getProperty("file.separator").startsWith("\\") ? "/" : "-";

	/**
	 * Output switches for the current convert call: convert sets their defaults first and
	 * createOptionString may then change them, so that order must hold.
	 */
	protected boolean auxInfoNeeded;
    protected boolean inchikeyNeeded;
    protected boolean warningsNeeded;

	/**
	 * Every failure, including the MolExportException raised by the status check, leaves this
	 * method wrapped in a new MolExportException that carries the original message and cause.
	 */
	public Object convert(Molecule mol) throws MolExportException {
	    String inchiString = "";
		try {
	        mol = initInchi(mol);
	        // Defaults are set before createOptionString runs, because it may flip them from the
	        // options; setting them afterwards would discard auxnone, key and Woff.
	        auxInfoNeeded = true;
	        inchikeyNeeded = false;
	        warningsNeeded = true;


	        String inchiopts = createOptionString(mol);

	        JniInchiStructure jnistruc = new JniInchiStructure();
	        convertStructure(mol, jnistruc);
	        JniInchiOutput jniout;
	        // Both wrapper calls in this class take the class lock, so exports from here are
	        // serialized while inside the native library.
	        synchronized (JniInchiWrapper.class) {
	        	jniout = JniInchiWrapper.getInchi(new JniInchiInput(jnistruc, inchiopts));
			}
	        // OKAY passes silently, and WARNING passes and prints the message unless Woff was
	        // given. EOF reports that no structure was found, and any other status fails with the
	        // library's message.
	        switch (jniout.getReturnStatus()) {
	        case OKAY:
	            break;
	        case WARNING:
	            if (warningsNeeded) {
	                System.err.println(jniout.getMessage());
				}
                break;
	        case EOF:
	            throw new MolExportException("No structure found.");
	        default:
	            throw new MolExportException(jniout.getMessage());
	        }
	        inchiString = jniout.getInchi() + "\n";
	        // The AuxInfo line is added only when auxnone was not given and the library returned
	        // non-empty AuxInfo.
	        if (auxInfoNeeded  && jniout.getAuxInfo() != null && 0 < jniout.getAuxInfo().length()) {
	            inchiString += jniout.getAuxInfo() + "\n";
	        }
	        if (inchikeyNeeded) {
	            String inchiKey;
	        	// The key is computed from the InChI string just produced, again under the wrapper
	        	// lock, and is left out when null or empty.
	        	synchronized (JniInchiWrapper.class) {
	        		inchiKey = JniInchiWrapper.getInchiKey(jniout.getInchi()).getKey();
				}
	            if (inchiKey != null && inchiKey.length() > 0) {
	                inchiString += "InChIKey=" + inchiKey + "\n";
				}
	        }
	        return inchiString;
	    } catch (Exception e) {
	    	throw new MolExportException(e.getMessage(),e);
		}
	}

	/**
	 * Builds the option string from optC and may change the output flags as a side effect; it
	 * always starts with WarnOnEmptyStructure. key and Woff only set flags, while auxnone clears
	 * auxInfoNeeded and is still passed on, since it falls through the key/Woff chain. Example on
	 * a backslash-separator system with optC = [key, SRel]: the result is "/WarnOnEmptyStructure
	 * /SRel", inchikeyNeeded becomes true, and no default stereo option is added.
	 */
	protected String createOptionString(Molecule mol) {
		StringBuilder inchiopts = new StringBuilder(OPTION_STARTER_CHARACTER).append("WarnOnEmptyStructure");
		boolean stereoSet = false;
		for (int i = 0; i < optC.size(); i++) {
		    String nextOption = optC.get(i);
		    if (nextOption.equalsIgnoreCase("auxnone")) {
		        auxInfoNeeded = false;
			}
		    if (nextOption.equalsIgnoreCase("key")) {
		        inchikeyNeeded =  true;
			} else if (nextOption.equalsIgnoreCase(IGNORE_WARNINGS)) {
			    warningsNeeded = false;
			} else {
			    if (isStereoOption(nextOption)) {
			        stereoSet = true;
			        inchiopts.append(" ").append(OPTION_STARTER_CHARACTER).append(nextOption);
			    } else {
			        inchiopts.append(" ").append(OPTION_STARTER_CHARACTER).append(nextOption);
			    }
			}
		}
		
		// With no explicit stereo option, SREL is chosen only when the molecule carries stereo
		// information and is not flagged absolute; every other case gets SABS.
		if (!stereoSet) {
		    if (isStereoImportant(mol)) {
		        if (mol.isAbsStereo() ) {
		            inchiopts.append(" ").append(OPTION_STARTER_CHARACTER).append("SABS");
		        } else {
		            inchiopts.append(" ").append(OPTION_STARTER_CHARACTER).append("SREL");
		        }
		    } else {
                inchiopts.append(" ").append(OPTION_STARTER_CHARACTER).append("SABS");
		    }
		}
		return inchiopts.toString();
	}
	
	
	   /**
	    * True as soon as one atom has stereo group type 2 or 3 or a non-zero parity; an empty
	    * molecule gives false.
	    */
	   private boolean isStereoImportant(Molecule mol)
	    {
	        boolean isAbs = false;
	        for (MolAtom atom : mol.getAtomReferenceList()) {
	            if (atom.getStereoGroupType() == 2 || atom.getStereoGroupType() == 3) {
	                isAbs = true;
	                break;
	            } else if (mol.getParity(mol.indexOf(atom)) != 0) {
	                isAbs = true;
	                break;
	            }
	        }
	        return isAbs;
	    }

    /**
     * Case-insensitive test for the stereo options whose presence suppresses the default SABS/SREL
     * choice in createOptionString.
     */
    private boolean isStereoOption(String nextOption) {
	    String opt = nextOption.toLowerCase();
		return opt.equals("snon")
		        || opt.equals("srel")
		        || opt.equals("srac")
		        || opt.equals("sabs")
		        || opt.equals("sucf")
		        || opt.equals("suu")
		        || opt.equals("chiralflagon")
		        || opt.equals("chiralflagoff");
	}

	protected Molecule initInchi(Molecule mol) {
	    Molecule m = preconvert(mol);
	    // preconvert returns the caller's molecule when no option applies: work on a copy, so that
	    // exporting never changes the exported molecule.
	    mol = m == mol ? mol.cloneMolecule() : m;
	    // Dearomatizing runs on the copy; aromatic bonds still present afterwards are sent as
	    // alternating bonds by convertStructure.
	    mol.dearomatize();
		return mol;
	}

	/**
	 * Fills the structure in four passes: atoms, bonds, tetrahedral centers, then double-bond
	 * stereo. Atoms are added in molecule index order, so jnistruc.getAtom(k) is the counterpart
	 * of mol.getAtom(k), and the later passes rely on this to look up bond ends and stereo
	 * neighbours by index.
	 */
	protected void convertStructure(Molecule mol, JniInchiStructure jnistruc) throws MolExportException {
		for (int i = 0; i < mol.getAtomCount(); i++) {
			MolAtom matom = mol.getAtom(i);
			JniInchiAtom jniatom = new JniInchiAtom(matom.getX(), matom.getY(), matom.getZ(), matom.getSymbol());
			jniatom.setCharge(matom.getCharge());
			jniatom.setImplicitH(matom.getImplicitHcount());
			// A mass number of zero or less means none is set. Otherwise the shift is taken
			// against the rounded element mass: if getMass gives 12.011 for carbon, mass number 13
			// gives 13 - 12 = 1.
			if (matom.getMassno() > 0) {
				int isotopeshift = matom.getMassno() - (int) Math.round(PeriodicSystem.getMass(matom.getAtno()));
				jniatom.setIsotopicMassShift(isotopeshift);
			}
			// Radical codes 1, 3, 7 and 11 become doublet, 2 and 6 become singlet, and 10 becomes
			// triplet; any other code leaves the atom without a radical.
			switch (matom.getRadical()) {
			case 1:
			case 3:
			case 7:
			case 11:
			    jniatom.setRadical(INCHI_RADICAL.DOUBLET);
			    break;
			case 2:
			case 6:
			    jniatom.setRadical(INCHI_RADICAL.SINGLET);
			    break;
			case 10:
			    jniatom.setRadical(INCHI_RADICAL.TRIPLET);
			    break;
			default:
			    break;
			}
			jnistruc.addAtom(jniatom);
		}

		for (int i = 0; i < mol.getBondCount(); i++) {
		    MolBond mbond = mol.getBond(i);
            INCHI_BOND_TYPE jnibondtype = INCHI_BOND_TYPE.NONE;
            // Query bond types abort the whole export, while bond types not listed here are sent
            // with type NONE.
            switch (mbond.getType()) {
            case MolBond.ANY:
            case MolBond.SINGLE_OR_DOUBLE:
            case MolBond.SINGLE_OR_AROMATIC:
                throw new MolExportException("Can not convert query bonds to inchi.");
            case MolBond.SINGLE:
                jnibondtype = INCHI_BOND_TYPE.SINGLE;
                break;
            case MolBond.DOUBLE:
                jnibondtype = INCHI_BOND_TYPE.DOUBLE;
                break;
            case MolBond.TRIPLE:
                jnibondtype = INCHI_BOND_TYPE.TRIPLE;
                break;
            case MolBond.AROMATIC:
            case MolBond.CONJUGATED:
                jnibondtype = INCHI_BOND_TYPE.ALTERN;
                break;
            case MolBond.COORDINATE:
                // Coordinate bonds are left out of the structure entirely, together with any
                // stereo they carry.
                continue;
            default:
                break;
            }
            INCHI_BOND_STEREO jnibondstereo = INCHI_BOND_STEREO.NONE;
            // Wedge stereo is read relative to atom1, matching the first-atom stereo kinds passed
            // to InChI; the double-bond flag test applies only when no wedge value matched.
            if(mbond.getStereo1(mbond.getAtom1()) == 48)
            {
                jnibondstereo = INCHI_BOND_STEREO.SINGLE_1EITHER;
            }
            else if (mbond.getStereo1(mbond.getAtom1()) == 32)
            {
                jnibondstereo = INCHI_BOND_STEREO.SINGLE_1DOWN;
            }
            else if (mbond.getStereo1(mbond.getAtom1()) == 16)
            {
                jnibondstereo = INCHI_BOND_STEREO.SINGLE_1UP;
            }
            else if( (mbond.getFlags() & 0x1c0) == 192 ) // equals to parity 3
            {
                jnibondstereo = INCHI_BOND_STEREO.DOUBLE_EITHER;
            }

            // Bond ends are found by molecule index, relying on the atoms having been added in
            // that order.
            JniInchiBond jnibond = new JniInchiBond(jnistruc.getAtom(mol.indexOf(mbond.getAtom1())), jnistruc.getAtom(mol.indexOf(mbond.getAtom2())), jnibondtype, jnibondstereo);
            jnibond.setStereoDefinition(jnibondstereo);

            jnistruc.addBond(jnibond);
		}

		for (int i = 0; i < mol.getAtomCount(); i++) {
			MolAtom matom = mol.getAtom(i);
			// For a three-ligand center, the neighbour indices are sorted ascending by three
			// compare-and-swap steps: 7, 2, 5 becomes 2, 7, 5 and then 2, 5, 7. The center itself
			// fills the first neighbour slot, as there is no fourth ligand.
			if (matom.getBondCount() == 3 && mol.getLocalParity(i) != 0) {
				int idxa1 = mol.indexOf(matom.getLigand(0));
				int idxa2 = mol.indexOf(matom.getLigand(1));
				int idxa3 = mol.indexOf(matom.getLigand(2));
				if (idxa1 > idxa2) {
					int temp = idxa1;
					idxa1 = idxa2;
					idxa2 = temp;
				}
				if (idxa2 > idxa3) {
					int temp = idxa2;
					idxa2 = idxa3;
					idxa3 = temp;
				}
				if (idxa1 > idxa2) {
					int temp = idxa1;
					idxa1 = idxa2;
					idxa2 = temp;
				}
				INCHI_PARITY inchiParity = INCHI_PARITY.UNDEFINED;
				// Local parity 2 maps to EVEN and 1 to ODD; any other non-zero value is sent as
				// UNDEFINED.
				if (mol.getLocalParity(i) == 2) {
					inchiParity = INCHI_PARITY.EVEN;
				} else if (mol.getLocalParity(i) == 1) {
					inchiParity = INCHI_PARITY.ODD;
				}
				jnistruc.addStereo0D(JniInchiStereo0D.createNewTetrahedralStereo0D(jnistruc.getAtom(i), jnistruc.getAtom(i), jnistruc.getAtom(idxa1), jnistruc.getAtom(idxa2), jnistruc.getAtom(idxa3), inchiParity));
			} else if (matom.getBondCount() == 4 && mol.getLocalParity(i) != 0) {
				int idxa1 = mol.indexOf(matom.getLigand(0));
				int idxa2 = mol.indexOf(matom.getLigand(1));
				int idxa3 = mol.indexOf(matom.getLigand(2));
                int idxa4 = mol.indexOf(matom.getLigand(3));

                // a hydrogen ligand is moved to the last place
                int stored = -1;
                // Only the first hydrogen in ligand order is marked; MAX_VALUE makes the sort
                // below push it to the last slot.
                if (mol.getAtom(idxa1).getAtno() == 1) {
                    stored = idxa1;
                    idxa1 = Integer.MAX_VALUE;
                } else if (mol.getAtom(idxa2).getAtno() == 1) {
                    stored = idxa2;
                    idxa2 = Integer.MAX_VALUE;
                } else if (mol.getAtom(idxa3).getAtno() == 1) {
                    stored = idxa3;
                    idxa3 = Integer.MAX_VALUE;                        
                } else if (mol.getAtom(idxa4).getAtno() == 1) {
                    stored = idxa4;
                    idxa4 = Integer.MAX_VALUE;
                }

                // Six compare-and-swap steps sort four values. Example: ligands 9, 3 (hydrogen),
                // 6, 1 become 9, MAX, 6, 1 and sort to 1, 6, 9, MAX; idxa4 is then restored to 3,
                // so the neighbours go as 3, 1, 6, 9.
                if (idxa1 > idxa2) {
					int temp = idxa1;
					idxa1 = idxa2;
					idxa2 = temp;
				}
				if (idxa2 > idxa3) {
					int temp = idxa2;
					idxa2 = idxa3;
					idxa3 = temp;
				}
                if (idxa3 > idxa4) {
                    int temp = idxa3;
                    idxa3 = idxa4;
                    idxa4 = temp;
                }
                if (idxa1 > idxa2) {
					int temp = idxa1;
					idxa1 = idxa2;
					idxa2 = temp;
				}
                if (idxa2 > idxa3) {
                    int temp = idxa2;
                    idxa2 = idxa3;
                    idxa3 = temp;
                }
                if (idxa1 > idxa2) {
                    int temp = idxa1;
                    idxa1 = idxa2;
                    idxa2 = temp;
                }
                
                // After a full sort the marked hydrogen must sit in idxa4; the RuntimeException
                // raised otherwise reaches the caller as a MolExportException through convert.
                if (stored > -1) {
                    if (idxa4 != Integer.MAX_VALUE) {
                        throw new RuntimeException("Bad indexes or sorting.");
                    }
                    idxa4 = stored;
                }
				INCHI_PARITY inchiParity = INCHI_PARITY.UNDEFINED;
				if (mol.getLocalParity(i) == 2) {
					inchiParity = INCHI_PARITY.EVEN;
				} else if (mol.getLocalParity(i) == 1) {
					inchiParity = INCHI_PARITY.ODD;
				}
				// idxa4 is passed first: it holds the hydrogen when one was found, and otherwise
				// the largest ligand index.
				jnistruc.addStereo0D(JniInchiStereo0D.createNewTetrahedralStereo0D(jnistruc.getAtom(i), jnistruc.getAtom(idxa4), jnistruc.getAtom(idxa1), jnistruc.getAtom(idxa2), jnistruc.getAtom(idxa3), inchiParity));
			}
		}

		for (int i = 0; i < mol.getBondCount(); i++) {
		    MolBond mbond = mol.getBond(i);
			if (mbond.getType() == MolBond.DOUBLE) {
			    int tempstereo2;

			    // For a molecule of dimension 0 the stereo comes from the bond's flag bits;
			    // otherwise it is computed by getEZStereo.
			    if (mol.getDim() == 0) {
			        tempstereo2 = mbond.getFlags() & 0xc0;
			    } else {
			        tempstereo2 = mol.getEZStereo(mbond).getIntValue();
			    }
			    if (tempstereo2 != 0) {
			        INCHI_PARITY parity = INCHI_PARITY.UNKNOWN;
            		// Value 128 maps to ODD and 64 to EVEN; any other non-zero value is sent as
            		// UNKNOWN.
            		if (tempstereo2 == 128) {
            		    parity = INCHI_PARITY.ODD;
			        } else if (tempstereo2 == 64) {
    					parity = INCHI_PARITY.EVEN;
    				}
        			MolAtom ctAtom1 = mbond.getCTAtom1();
        			MolAtom ctAtom4 = mbond.getCTAtom4();
        			// The element is added only when both reference atoms exist, and it lists the
        			// atoms along the bond as ctAtom1, atom1, atom2, ctAtom4.
        			if (ctAtom1 != null && ctAtom4 != null) {
        					jnistruc.addStereo0D(JniInchiStereo0D.createNewDoublebondStereo0D(jnistruc.getAtom(mol.indexOf(ctAtom1)), jnistruc.getAtom(mol.indexOf(mbond.getAtom1())),
        						jnistruc.getAtom(mol.indexOf(mbond.getAtom2())), jnistruc.getAtom(mol.indexOf(ctAtom4)), parity));
        			}
				}
			}
		}

	}

	/**
	 * parse one option
	 * OPTIONS set must be closed with a space, comma, tab or EOL
	 */
	protected int parseOption(String opts, int i) {
		// format specific statements;
		int ii = super.parseOption(opts,i);
		// Options the parent module recognises are handled there; any advance of the index means
		// it consumed them.
		if(ii!=i) {  return ii; }
		//find the end of option string
		int j;
		// Scans to the next space, comma, newline or tab, or to the end of the text.
		for(j=i; j<opts.length(); j++) {
			char c = opts.charAt(j);
			if(' '==c ) break;
			if(','==c ) break;
			if('\n'==c ) break;
			if('\t'==c ) break;
		}
		// if the option string is empty
		if(i==j) { return i+1; }
		// Only a non-empty word gets here. Example: for "key,SRel" starting at 0 the word is "key"
		// and 3 is returned; a call at 3 finds the comma, an empty word, and returns 4.
		String s = opts.substring(i,j);
		// these options are not passed to InChI
		if(s.equals("D") || s.equals("EQU") || s.equals("Fnumber") || s.equals("Wnumber")
				|| s.equals("NoLabels") || s.equals("OutputSDF") || s.equals("STDIO")
				|| s.equals("WarnOnEmptyStructure") || s.startsWith("SDF:") || s.equals("CML")) {

		} else {
			// Everything not excluded, including key, auxnone and Woff, is kept for
			// createOptionString; WarnOnEmptyStructure is excluded because createOptionString
			// always puts it first itself.
			optC.add(s);
		}
		i=j;
		return i;
	}

}
