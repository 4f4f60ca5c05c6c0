/*
 * Parses the extension block after a SMILES or SMARTS string and applies its features to the
 * molecule, reaction or R-group molecule built from it. readExtendedFeatures walks the block
 * character by character. Letters and symbols pick a Status, and each digit run is read according
 * to that Status, with shared locals such as fromAtom, grp and the bicyclo and ligand-order
 * buffers carrying state between numbers. The recalculate methods map text indices to reaction
 * atom and bond order, and fused components shift later ones through the removed counter. Sgroups,
 * atom properties and R-group definitions go to helpers that return where they stopped, and
 * postProcess finishes the molecule.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.common.util.IntVector;
import beldetia.core.calculations.stereo.BicycloStereoRecognizer;
import beldetia.formats.MolFormatException;
import beldetia.struc.AtomProperty;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Extends the SMILES importer: readMol and setChiralFlag adjust its results, and
 * readExtendedFeatures parses the extension block. multicenterSgroups is per-read state filled by
 * the parser and used by postProcess; readMol clears it after each read.
 */
public class CxsmilesImport extends SmilesImport implements Cloneable {
    
    /**
     * Bit values kept in the local bondFlags array of readExtendedFeatures. They record whether a
     * bond index was already listed as cis or trans, so a bond listed under both gets the combined
     * value 192 instead of one direction.
     */
    static final int FCXCIS   = 1;
    static final int FCXTRANS = 2;
    
    /**
     * The index of the reactants in the list of components of a reaction. 
     */
    static final int REACTANTS  = 0;
    /**
     * The index of the agents (catalysts) in the list of components of a reaction.
     */ 
    static final int AGENTS     = 2;
    /**
     * The index of the products in the list of components of a reaction.
     */ 
    static final int PRODUCTS   = 1;
    
    /**
     * Character closing a field of a data sgroup; it is skipped by the parser.
     */
    private final static String stepCharDataSgroup = ":";

    /**
     * Characters to mark the ending string value of fields in data sgroup parsing.
     */
    private final static String separatorDataSgroup = ",|";
    
    /**
     * Separator between consecutive indices of a feature. findNextProperty scans over it and over
     * digits to find where a relative stereo list ends.
     */
    private final static char CXSMILES_FEATURE_SEPARATOR = ',';
    
    /**
     * States of the parser of the extension block.
     * After a number is read off into the "x" variable, the meaning of that number
     * is determined by the current state.
     */
    private enum Status {
        NONE, // initial state
        STEREO_CHEMICAL_GROUP, // after '&' or 'o': the group number comes
        ENHANCED_STEREO_ATOM_NUMBER, // the atom indices of the stereo group
        WIGGLY_FROMATOM_NUMBER, // the start atom of the next wiggly bond
        WIGGLY_BOND_NUMBER, // the index of the wiggly bond
        /**
         * The number marks the index of a component to which the following
         * fragments are joined.
         */
        FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO,
        /**
         * The number marks the index of a component which is joined to the
         * previously read component.
         */
        FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH,
        /**
         * When a 'c' has been processed in the string.
         * For example the '2' in "c:2".
         */
        CIS_BONDS,
        /**
         * Bond indices listed after 't', handled like the cis list but with the trans value.
         */
        TRANS_BONDS,
        UNSPEC_BONDS, // after "ctu"
        ODD_LOCAL_PARITY, // after '@'
        EVEN_LOCAL_PARITY, // after "@@"
        /*
         * Example: "^1:3,8" will mark that radical number 1 will be set to atoms
         * number 3 and 8.
         * The first number is the radical type, the following ones are atom indices.
         */
        RADICAL_TYPE,
        RADICAL_ATOM_NUMBER, // the atom index which radical is set
        LONE_PAIR_CONNECTION_ATOM_NUMBER, // after "LP"
        MULTICENTER_ATOM_NUMBER, // after 'm'
        /**
         * Numbers are member atoms of the current multicenter center. A ',' right after a number
         * switches back to MULTICENTER_ATOM_NUMBER, so the next number starts a new center.
         */
        MULTICENTER_ATOM_CONNECTIONS,
        // in case of special bond, bond type is stored in variable bondType
        SPECIAL_BOND_FIRST_ATOM, // after 'C' or 'H'
        /**
         * The bond index paired with the atom read before it. The bond gets the type held in
         * bondType and is turned so that this atom comes first.
         */
        SPECIAL_BOND_NUMBER,
        LINKNODE_ATOM, // after "LN"
        /**
         * After the link node atom, two numbers give the minimum and maximum repetition count. The
         * character right after the maximum decides whether outer connections follow.
         */
        LINKNODE_MIN_NUM_OF_REPS,
        LINKNODE_MAX_NUM_OF_REPS,
        /**
         * Outer connection atoms of the link node, stored as ligand positions of the link node
         * atom rather than as atom indices.
         */
        LINKNODE_OUTER_CONNECTION_0,
        LINKNODE_OUTER_CONNECTION_1,
        /**
         * Pairs of an atom index and an implicit lone pair count, read after "lp".
         */
        IMPLICIT_LP_ATOM_INDEX,
        IMPLICIT_LP_NUMBER,
        ATTACHMENTPOINT_INDEXES, // after "AP_n"
        /**
         * Pairs of a start atom and a bond index for up ("wU") bonds. The DOWN states below work
         * the same way with a different flag value.
         */
        UP_BOND_FROMATOM_INDEX,
        UP_BOND_INDEX,
        DOWN_BOND_FROMATOM_INDEX,
        DOWN_BOND_INDEX,
        // bicyclo stereo descriptors
        BICYCLO_ATOM_INDEX,
        BICYCLO_CONNECTION_INDEX,
        /**
         * Atom indices of the low bridge. A ',' or ':' switches to the high bridge only after at
         * least one low bridge atom was read.
         */
        BICYCLO_LOWBRIDGE_INDEX,
        BICYCLO_HIGHBRIDGE_INDEX,
        RGMOLECULE_READ, // after "RG:"
        RGMOLECULE_INDEX_READ, // after "_R"
        /**
         * Ligand order: the center atom index, which must be followed directly by ':', then the
         * ordered ligand atoms.
         */
        LIGAND_ORDER_ATOM_INDEX,
        LIGAND_ORDER_ORDER,
        /**
         * Atoms marked as unsaturated in a query, read after 'u'.
         */
        UNSATURATED_ATOM_INDEX,
        /**
         * Ring bond count: the atom index (next state) is read first, then this value, which may
         * also be '*'.
         */
        RINGBOND_COUNT_VALUE,
        RINGBOND_COUNT_ATOM_INDEX,
        /**
         * Substitution count uses the same atom-then-value pattern as the ring bond count and also
         * accepts '*'.
         */
        SUBSTITUTION_COUNT_VALUE,
        SUBSTITUTION_COUNT_ATOM_INDEX,
        RLOGIC
    }
    /**
     * Maps the central atoms of multicenter sgroups of R-group molecules to the
     * member atoms. The sgroups are created from it during postprocessing.
     */
    private HashMap<MolAtom, LinkedList<MolAtom>> multicenterSgroups = null;
    /**
     * Set by the 's' option. It makes setChiralFlag defer to the SMILES importer instead of
     * marking the molecule as absolute stereo, and it is copied to the nested importers that read
     * R-group definitions.
     */
    private boolean fixStereoFlag = false;

    public CxsmilesImport() {
        super();
    }

    /**
     * Copy constructor used by readRGroup, so the nested importer keeps this importer's stereo
     * flag, query SMARTS mode and superclass options.
     */
    public CxsmilesImport(CxsmilesImport cxsim) {
        this();
        fixStereoFlag = cxsim.fixStereoFlag;
        querySmarts = cxsim.querySmarts;
        super.copyOptions(cxsim);
    }

    /**
     * Lets the superclass consume its options first, then accepts a single 's' at the position
     * where it stopped. Any other character is left for the caller, and an exhausted string is
     * returned unchanged.
     */
    @Override
    int setOptions(String opts, int i, List<String> fields) {
        i = super.setOptions(opts, i, fields);
		if (i >= opts.length()) {
			return i;
		}
        char c = opts.charAt(i);
        if (c == 's') {
        	 fixStereoFlag = true;
             i++;
        } 
        return i;
    }
    
    @Override
    protected void initLocalFields() {
        super.initLocalFields();
    }
    
    /**
     * After the SMILES reader has run, tags the molecule with the format name that matches the
     * query mode. It then empties the multicenter map so that R-group centers from this read are
     * not carried into the next one.
     */
    @Override
    public boolean readMol(String smiles, Molecule mol) throws IOException {
        boolean ret = super.readMol(smiles, mol);
        
        mol.setInputFormat(querySmarts ? "cxsmarts" : "cxsmiles");

        if (multicenterSgroups != null) {
            multicenterSgroups.clear();
        }
        return ret;
    }

    /**
     * If the fix stereo option is set, the chiral flag is set as by the SMILES import,
     * otherwise the molecule is marked as absolute stereo.
     * @param m the molecule
     * @return true if the flag has been set
     */
    @Override
    boolean setChiralFlag(MoleculeGraph m) {
        if (fixStereoFlag) {
            return super.setChiralFlag(m);
        } else {
            m.setAbsStereo(true);
            return true;
        }
    }
    
    /**
     * Parses the text after its first two characters as an integer. A non-numeric rest makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int rLogicStrToId(String text) {
        return Integer.parseInt(text.substring(2));
    }
    
    /**
     * Processes the R logic part of the extension block.
     *
     * @param mol the owner of the RGroups
     * @param rLogicString the R logic definitions separated by '.'
     * @throws MolFormatException when R logic information cannot be parsed
     */
    private void processRLogic(RgMolecule mol, String rLogicString) throws MolFormatException {
        // Each '.'-separated entry has the form id:condition;restH;range. The id is looked up
        // among the molecule's R-group definitions, and an unknown id is rejected.
        String[] rgroups = rLogicString.split("\\.");
        for (int i = 0; i < rgroups.length; i++) {
            int indOfColon = rgroups[i].indexOf(":");
            String rgroupIdStr = rgroups[i].substring(0, indOfColon);
            int currentInd = mol.findRgroupIndex(rLogicStrToId(rgroupIdStr));
            if (currentInd < 0) {
                throw new MolFormatException("Invalid rgroup ID: " + rgroupIdStr);
            }
            // The limit -1 keeps trailing empty fields, so an entry whose restH and range are
            // empty still splits into three parts and indexes 1 and 2 exist.
            String[] parts = rgroups[i].substring(1 + indOfColon).split(";", -1);
            String condition = parts[0];
            String restH = parts[1];
            String range = parts[2];
            // A non-empty condition names another R-group that the current one depends on, and
            // that R-group must exist as well.
            if (condition.length() > 0) {
                int condInd = mol.findRgroupIndex(rLogicStrToId(condition));
                if (condInd < 0) {
                    throw new MolFormatException("Invalid rgroup ID: " + condition);
                }
                mol.setDependentRgroupDefinition(currentInd, condInd);
            }
            // Only the exact text "H" turns on the rest-H setting; anything else leaves it off.
            if ("H".equals(restH)) {
                mol.setRestH(currentInd);
            }
            if (range.length() > 0) {
                mol.setRlogicRange(currentInd, range);
            }
        }
    }

    /**
     * Processes a BeldeTia CXSMILES extensions.
     * @param beginIndex the position where the extension block starts
     * @param line the input
     * @param m the currently read molecule
     * @return An integer which shows, where the extension parsing finished.
     * @throws IOException 
     */
    @Override
    int readExtendedFeatures(int beginIndex, String line, Molecule m) throws IOException {
    	// Parses from beginIndex and returns where parsing stopped. A space, tab or '|' ends the
    	// block, except while a bicyclo descriptor or a ligand order is pending; then it only
    	// completes that item. Unknown characters throw MolFormatException, and most features
    	// throw when an index names a missing atom or bond. The '$' and '(' features can return
    	// early and run postProcess themselves, so every normal exit finishes the molecule when
    	// something changed.
    	boolean up_down_restored = false; // set when a 'w' feature is read
	    int dim = 0;
        // Atom count before any feature adds atoms. Range checks against it reject the indices of
        // atoms created by the lone pair or attachment point features.
        int ac = m.getAtomCount();
        int bc = m.getBondCount();
        // One entry per bond that exists at entry, indexed by the recalculated bond index, holding
        // FCXCIS and FCXTRANS bits.
        int[] bondFlags = new int[bc];
        // Shared by two features. Stereo features store the group type here (1 for 'a', 2 for 'o',
        // 3 for '&'), and "AP_n" stores n to choose which attachment points to add.
        int grp = -1;
        // Number of the current stereo group, read right after 'o' or '&'.
        int grpNr = -1;
		int radicalType = -1;
        MolAtom fromAtom = null;
        MulticenterSgroup msg = null;
        Molecule mcsg_p = null;
        MolAtom multicenterSgCenter = null;
        int bondType = 0;
        Molecule moljoin = null;
        // Count of components already fused away by fragment grouping. Later component numbers in
        // "f" and relative stereo lists are reduced by it, because each fusion removes one
        // component and shifts the later ones down.
        int removed = 0;
		int last = line.length();
		// Pending bicyclo descriptor: the stereo atom, its connection atom, the value chosen by
		// the letters after 'T', and the low and high bridge atom indices.
		MolAtom atom_BS = null;
		MolAtom conn_BS = null;
		int value_BS = 0;
		IntVector ring1 = null;
		IntVector ring2 = null;
		// R-group number read after "_R" and before '='. The following '{' definition is added
		// under it.
		int rgIndex = -1;
		// Center atom and collected ligand indices of the ligand order being read.
		MolAtom ligandOrderCenter = null;
		IntVector ligandOrder = null;
        // Sgroups created in this block, in creation order. The sgroup hierarchy feature refers to
        // them by their position in this list.
        List<Sgroup> sgroups = new ArrayList<Sgroup>();
		
		//=============================================================================
		// in case of reaction, the number of atoms and bonds of the component sets
		RxnMolecule rxn = getRxnMolecule(m);
		int nR = getComponentNodeCount(rxn, REACTANTS);
		int nA = getComponentNodeCount(rxn, AGENTS);
		int nP = getComponentNodeCount(rxn, PRODUCTS);
		int eR = getComponentEdgeCount(rxn, REACTANTS);
		int eA = getComponentEdgeCount(rxn, AGENTS);
		int eP = getComponentEdgeCount(rxn, PRODUCTS);
		//=============================================================================        
        
        int atomIndex = 0;
		MolAtom atom = null;
		
		Status status = Status.NONE;
		int i = 0;
		// Set by any feature that changed the molecule; postProcess is skipped when nothing
		// changed.
		boolean postProcessNeeded = false;
        for (i = beginIndex; i < last; i++) {
			// Reset for each character. Digit runs build it up, and the '$' and '(' features reuse
			// it as an atom counter.
			int x = 0;
			char c = line.charAt(i);
            
            switch (c) {
                 // ends the definition
				case ' ':
				case '\t':
            	case '|':
					
					// A terminator while high bridge atoms are being read completes the pending
					// bicyclo descriptor, merges it into any descriptor already on the atom and
					// clears the buffers. Parsing then continues instead of ending the block.
					if (status == Status.BICYCLO_HIGHBRIDGE_INDEX) {
						//The new descriptor object is added to the bicyclo descriptor of the atom (if any).
						BicycloStereoDescriptor d = createBicycloSD(atom_BS, conn_BS, value_BS, ring1, ring2, m);
						atom_BS.setBicycloStereo (BicycloStereoRecognizer.addStereoDescriptor (d, atom_BS.getBicycloStereo ()));
						atom_BS = null;
						conn_BS = null;
						ring1.clear ();
						ring2.clear ();
						postProcessNeeded = true;
						break;
					}
					
					// A terminator also completes a pending ligand order: the collected atoms
					// become ligands 1, 2, ... of the center, in the order listed.
					if (status == Status.LIGAND_ORDER_ORDER) {
						for (int j = 0; j < ligandOrder.size(); j ++) {
							ligandOrderCenter.setLigandOrder(j+1, m.getAtom(ligandOrder.get(j)));
							postProcessNeeded = true;
						}
						break;
					}
					
					// the end of the section
                    i = last;
                    break;
                // alias strings separated by ';' between '$' characters
				case '$': {
					boolean value = false;
					StringBuffer strb = new StringBuffer();
					//special case: atom value is represented by $_AV:...$ group
					if (i + 4 < last && line.charAt(i + 1) == '_' && line.charAt(i + 2)=='A' && line.charAt(i + 3)=='V' && line.charAt(i+4)==':') {
						value = true;
						i += 4;
					}
					x = 0; //alias counter
					for (i++; i < last; i++) {
						strb.setLength(0);
						// Reads one entry up to ';', '$' or '|', unescaping characters, and leaves
						// i on the stopping character.
						i = parseLinetoString(line, i, strb, null, ";$|");
						if (strb.length() != 0) {
							setAliasString(m, nR, nA, nP, x, value, strb.toString());
							postProcessNeeded = true;
						}
						c = line.charAt(i);
						if (c==';') {
							x++;
						} else if (c=='$') {
							break;
						} else if (c=='|') {
							if (postProcessNeeded) {
								postProcess(m, dim, up_down_restored);
							}
							return i;
						} else {
                            throw new MolFormatException("Extended Feature import error. Definition end missing.");
						}
					}
					break;
				}
				// '&' starts a stereo group of type 3 whose number follows. 'o' below does the
				// same with type 2, and 'a' uses type 1 with no number.
				case '&':
					//here, stereo-group setting begins
					grp = 3;
					status = Status.STEREO_CHEMICAL_GROUP;
					break;
                // start of a bracket containing coordinates
                case '(':
                    x = 0; // index of the atom whose coordinates are read
                    i++;
                    while (i < last) {
                        c = line.charAt(i);						
                        if (c == ';') {
                            x++;
                            i++;
                            continue;
                        }						
						if (c == ')') {
							break;
						}
                        // The block ends inside the coordinates: finish with postProcess and
                        // return at once.
                        if (c == '|' || c == ' ' || c == '\t') {
                        	if (postProcessNeeded) {
								postProcess(m, dim, up_down_restored);
                        	}
							return i;
						}
						postProcessNeeded = true;
						
						int s0 = i;
						while ( (i < last) && (c != ')') && (c != ';')) {
							i++;
							c = line.charAt(i);
						}
						String coords = line.substring(s0, i);					
						int l = coords.length();
						// For reactions the molecule's atom order differs from the text order, so
						// the counter is translated before the atom is looked up.
						int xr = recalculateAtomIndexIfReaction(x, nR, nP, nA);
						atom = m.getAtom(xr);
                        if (l == 0) {
							// no coordinates for this atom
							atom.setXYZ(0, 0, 0);
						} else {
							double[] val = new double[3];							
                            int s1 = s0;
							int n = 0;
							// Splits at the first two commas. Whatever follows the second comma is
							// the z value, and empty pieces count as 0.
							for (int j = s0; j < i; j++) {
								c = line.charAt(j);
								if (n < 2) {
									if (c == ',') {
										String coord = line.substring(s1, j);
										val[n++] = coord.length() == 0 ? 0 : Double.valueOf(coord).doubleValue();
										s1 = j + 1;
									}
								} else if (n == 2) {
									String coord = line.substring(s1, i);
									val[n++] = coord.length() == 0 ? 0 : Double.valueOf(coord).doubleValue();
								}
							}
							atom.setXYZ(val[0], val[1], val[2]);
							if (dim == 0) {
								if (val[2] != 0) {
									dim = 3;
    	                        } else if (val[1] != 0) {
    	                            dim = 2;
								}
							} else if (dim == 2 && val[2] != 0) {
								dim = 3;
                    		}
						}
                    }
					
					// Once coordinates are read, fixCisInSmallRings runs unless the superclass
					// option fixSmallRingCISAromBond is set. A reaction that has coordinates also
					// gets its arrow placed.
					if (!fixSmallRingCISAromBond) {
						fixCisInSmallRings(m, false);
						postProcessNeeded = true;
					}
					if (dim > 0 && rxn != null) {
						rxn.setReactionArrow();
						postProcessNeeded = true;
					}                    
                    break;
				// '*' as a value stores -2 for the remembered atom's ring bond count or
				// substitution count. For the ring bond count, the first 'x' followed by a digit
				// is also removed from the atom's query string.
				case '*':
					if (status == Status.RINGBOND_COUNT_VALUE) {
						atom = m.getAtom(atomIndex);
	                    atom.setQProp("rb", -2);
	                    removeFromQueryString(atom, "x[0-9]", true);
	                    status = Status.RINGBOND_COUNT_ATOM_INDEX;
	                    postProcessNeeded = true;
					} else if (status == Status.SUBSTITUTION_COUNT_VALUE) {
						atom = m.getAtom(atomIndex);
						atom.setQProp("s", -2); //-2 marks value any
						atom.setQProp("D", -1);
						status = Status.SUBSTITUTION_COUNT_ATOM_INDEX;
						postProcessNeeded = true;
					}                    
					break;
				case ',':
				case ':':
					// ',' and ':' mostly close an item of the current feature. In fragment
					// grouping they end a group, so the next number names a new component to join
					// to.
					if (status == Status.FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH) {
						status = Status.FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO;
						break;
					}
					
					// The comma right after the connection atom arrives while ring1 is still
					// empty, and it is ignored. Example "TLB:0,1,2.3,4.5": atom 0, connection 1,
					// low bridge 2 and 3, high bridge 4 and 5.
					if (status == Status.BICYCLO_LOWBRIDGE_INDEX) {
						// the high bridge indices follow only if low bridge atoms have been read
						if (ring1 != null && ring1.size () != 0)
						{
							status = Status.BICYCLO_HIGHBRIDGE_INDEX;								
						}
						break;
					}

					// A separator after high bridge atoms closes the descriptor, clears the
					// buffers for reuse and expects the next stereo atom.
					if (status == Status.BICYCLO_HIGHBRIDGE_INDEX) {				
						//The new descriptor object is added to the bicyclo descriptor of the atom (if any).
						BicycloStereoDescriptor d = createBicycloSD(atom_BS, conn_BS, value_BS, ring1, ring2, m);
						atom_BS.setBicycloStereo (BicycloStereoRecognizer.addStereoDescriptor (d, atom_BS.getBicycloStereo ()));
						atom_BS = null;
						conn_BS = null;
						ring1.clear ();
						ring2.clear ();
						status = Status.BICYCLO_ATOM_INDEX;
						postProcessNeeded = true;
						break;
					}
					
					// in "x:y.z,u", x is the center atom, y.z are the ligands in this order
					if (status == Status.LIGAND_ORDER_ORDER) {
						for (int j = 0; j < ligandOrder.size(); j ++) {
							ligandOrderCenter.setLigandOrder(j+1, m.getAtom(ligandOrder.get(j)));
							postProcessNeeded = true;
						}
						status = Status.LIGAND_ORDER_ATOM_INDEX;
					}
					break;
				// '.' separates indices inside one item, such as fused fragments or bridge atoms,
				// and has no effect of its own.
				case '.':
					break;
            	//found number, get number, its meaning depends on the status
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':									
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					// Reads the digit run into x and leaves i on its last digit, so the outer
					// increment lands on the next character. c holds that following character for
					// the checks below.
					for (; i < last; i++) {
						c = line.charAt(i);
						if (c < '0' || c > '9') {
							i = i-1; // put back the non-digit character
							break;
						}
						x = 10*x + (c-'0');
					}
					switch (status) {
						case STEREO_CHEMICAL_GROUP:
							grpNr = x; // the number of the stereo group
							status = Status.ENHANCED_STEREO_ATOM_NUMBER;
							break;
						// For 'a' (type 1) no group number is stored; other types keep the number
						// read after 'o' or '&'. The status stays here, so "&1:3,5" puts atoms 3
						// and 5 into group 1 of type 3.
						case ENHANCED_STEREO_ATOM_NUMBER:
							x = recalculateAtomIndexIfReaction(x, nR, nP, nA);                        
		                    atom = m.getAtom(x);
                            if (atom != null) {
                                atom.setStereoGroupType(grp);
                                if (grp != 1) {
                                    atom.setStereoGroupNumber(grpNr);
                                }
                                postProcessNeeded = true;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set atom " + x + " to group" + grpNr + ". The atom doesn't exist.");
                            }
							break;
						// Wiggly bonds come as pairs of from atom and bond. The bond gets 48 under
						// mask 48 and is turned so the from atom comes first, the from atom gets 3
						// under mask 3, and the next pair is expected.
						case WIGGLY_FROMATOM_NUMBER:
							x = recalculateAtomIndexIfReaction(x, nR, nP, nA);						
							fromAtom = m.getAtom(x);
							status = Status.WIGGLY_BOND_NUMBER;
							break;
						case WIGGLY_BOND_NUMBER: {
							//from atom is given, the bond index is read here
		                    x = recalculateBondIndexIfReaction(x, eR, eP, eA);						
							MolBond b = m.getBond(x);							
                            if (b != null && fromAtom != null) {
                                b.setFlags(48, 48);
                                if (b.getAtom1() != fromAtom) {
                                    b.swap();
                                }
                                fromAtom.setFlags(3, 3);
                                postProcessNeeded = true;
                                status = Status.WIGGLY_FROMATOM_NUMBER;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set wiggly bond " + x + ". The bond, or the from atom doesn't exist.");
                            }
							break;
						}
						case UP_BOND_FROMATOM_INDEX:
		                    x = recalculateAtomIndexIfReaction(x, nR, nP, nA);						
							fromAtom = m.getAtom(x);
							status = Status.UP_BOND_INDEX;
							break;
						// Same pairing as for wiggly bonds, but the bond is turned before its
						// flags are set. The value is 16 for up here and 32 for down below, both
						// under mask 48.
						case UP_BOND_INDEX: {
		                    x = recalculateBondIndexIfReaction(x, eR, eP, eA);						
							MolBond b = m.getBond(x);							
                            if (b != null && fromAtom != null) {
                                if (b.getAtom1() != fromAtom) {
                                    b.swap();
                                }
                                b.setFlags(16, 48);
                                postProcessNeeded = true;
                                status = Status.UP_BOND_FROMATOM_INDEX;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set UP bond " + x + ". The bond, or the from atom doesn't exist.");
                            }
							break;
						}
						case DOWN_BOND_FROMATOM_INDEX:
							x = recalculateAtomIndexIfReaction(x, nR, nP, nA);						
							fromAtom = m.getAtom(x);
							status = Status.DOWN_BOND_INDEX;
							break;
						case DOWN_BOND_INDEX: {
		                    x = recalculateBondIndexIfReaction(x, eR, eP, eA);						
							MolBond b = m.getBond(x);
                            if (b != null && fromAtom != null) {
                                if (b.getAtom1() != fromAtom) {
                                    b.swap();
                                }
                                b.setFlags(32, 48);
                                postProcessNeeded = true;
                                status = Status.DOWN_BOND_FROMATOM_INDEX;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set DOWN bond " + x + ". The bond, or the from atom doesn't exist.");
                            }
                            break;
						}
						// Component numbers are reduced by removed, and moljoin is fetched without
						// being removed. Outside a reaction the status does not advance, so these
						// numbers have no effect.
						case FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO:
							if (rxn != null) {
								x = x - removed;
								moljoin = getFragment(rxn, x, false);
								status = Status.FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH;							
								postProcessNeeded = true;
							}
							break;
						// Each later number is removed from the reaction and fused into moljoin.
						// In "f:0.1,2.3", 1 is fused into 0 and removed becomes 1; the target 2
						// then becomes 1, and 3 becomes 2 before fusion.
						case FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH: {
							x = x - removed;
							Molecule mol = getFragment(rxn, x, true);
							moljoin.fuse(mol);
							removed++;
							postProcessNeeded = true;
							break;
						}
						// Cis is stored relative to reference atoms: the lowest-indexed neighbor
						// of each end other than the other end. For a bond 5=6 with neighbors 4
						// and 7, these become a1 and a4, and value 128 is passed through
						// transformCT with them. An end without another neighbor makes the import
						// fail. A bond already marked trans gets 192.
						case CIS_BONDS: {
		                    x = recalculateBondIndexIfReaction(x, eR, eP, eA);
							MolBond b = m.getBond(x);							
                            if (b != null) {
								int ct = 0;
								if (bondFlags[x] != FCXTRANS) {
									int[][] ctab = m.getCtab();
									int idx2 = m.indexOf(b.getAtom1());
									int idx3 = m.indexOf(b.getAtom2());
									//searching the smallest indexed atom bound to idx2, other than idx3
									int idx1 = Integer.MAX_VALUE;
									int[] an = ctab[idx2];
									for (int j = 0; j < an.length; j++) {
										int idx = an[j];
										if (idx != idx3) {
											if (idx < idx1) {
												idx1 = idx;
											}
										}
									}
									if (idx1 == Integer.MAX_VALUE) {				
										throw new MolFormatException("CIS bond cannot be set for bond " + x + " between atoms " + (m.indexOf(b.getAtom1())+1) + "," + (m.indexOf(b.getAtom2())+1));
									}
									//searching the smallest indexed atom bound to idx3, other than idx2
									int idx4 = Integer.MAX_VALUE;
									an = ctab[idx3];
									for (int j = 0; j < an.length; j++) {
										int idx = an[j];
										if (idx != idx2) {
											if (idx < idx4) {
												idx4 = idx;
											}
										}
									}
									if (idx4 == Integer.MAX_VALUE) {				
										throw new MolFormatException("CIS bond cannot be set for bond " + x + " between atoms " + (m.indexOf(b.getAtom1())+1) + "," + (m.indexOf(b.getAtom2())+1));
									}
									ct = 128;
									MolAtom a1 = m.getAtom(idx1);
									MolAtom a4 = m.getAtom(idx4);
									ct = b.transformCT(a1,a4,ct);
								} else {
									// already marked as trans: both flags are set
									ct = 192;
								}
								bondFlags[x] |= FCXCIS;
								b.setFlags(ct, 448);
								postProcessNeeded = true;
							}
							break;
						}
						// Mirrors the cis case with the trans value 64 and the FCXTRANS bit.
						case TRANS_BONDS: {
		                    x = recalculateBondIndexIfReaction(x, eR, eP, eA);
							MolBond b = m.getBond(x);                          
                             if (b != null) {
							    int ct = 0;
								if (bondFlags[x] != FCXCIS) {
									int[][] ctab = m.getCtab();
									int idx2 = m.indexOf(b.getAtom1());
									int idx3 = m.indexOf(b.getAtom2());
									//searching the smallest indexed atom bound to idx2, other than idx3
									int[] an = ctab[idx2];
									int idx1 = Integer.MAX_VALUE;
									for (int j = 0; j < an.length; j++) {
										int idx = an[j];
										if (idx != idx3) {
											if (idx < idx1) {
												idx1 = idx;
											}
										}
									}
									if (idx1 == Integer.MAX_VALUE) {				
										throw new MolFormatException("TRANS bond cannot be set for bond " + x + " between atoms " + (m.indexOf(b.getAtom1())+1) + ","+(m.indexOf(b.getAtom2())+1));
									}
									//searching the smallest indexed atom bound to idx3, other than idx2
									an = ctab[idx3];
									int idx4 = Integer.MAX_VALUE;
									for (int j = 0; j < an.length; j++) {
										int idx = an[j];
										if (idx != idx2) {
											if (idx < idx4) {
												idx4 = idx;
											}
										}
									}
									if (idx4 == Integer.MAX_VALUE) {				
										throw new MolFormatException("TRANS bond cannot be set for bond " + x + " between atoms " + (m.indexOf(b.getAtom1())+1) + "," + (m.indexOf(b.getAtom2())+1));
									}
									ct = 64;
									MolAtom a1 = m.getAtom(idx1);
									MolAtom a4 = m.getAtom(idx4);
									ct = b.transformCT(a1,a4,ct);
								} else {
									// already marked as cis: both flags are set
									ct = 192;
								}
								bondFlags[x] |= FCXTRANS;
                                b.setFlags(ct, 448);
                                postProcessNeeded = true;
                            }
							break;
						}
						// Adds 0x100 to the bond flags inside mask 448, so cis or trans bits that
						// are already set stay alongside it.
						case UNSPEC_BONDS: {
		                    x = recalculateBondIndexIfReaction(x, eR, eP, eA);
							MolBond b = m.getBond(x);							
                        	if (b != null) {
                        		b.setFlags(b.getFlags() | 0x100, 448);
                                postProcessNeeded = true;
                        	}
                        	break;
						}
						// Local parity goes into the two low atom flag bits: 1 for '@' and 2 for
						// "@@". postProcess copies them into the molecule parity for 2D input
						// without up or down bonds.
						case ODD_LOCAL_PARITY:
							x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
							atom = m.getAtom(x);
                            if (atom != null) {
                                atom.setFlags(1, 3);
                                postProcessNeeded = true;
                            }
                            break;
						case EVEN_LOCAL_PARITY:
							x = recalculateAtomIndexIfReaction(x, nR, nP, nA);        				
							atom = m.getAtom(x);
                            if (atom != null) {
                                atom.setFlags(2, 3);
                                postProcessNeeded = true;
                            }
                            break;
						// The number indexes AtomProperty.Radical.values(); 0 and values past the
						// end are rejected. The status then stays on atom numbers, so "^1:3,8"
						// gives atoms 3 and 8 the same radical.
						case RADICAL_TYPE: {
				            AtomProperty.Radical[] radicals = AtomProperty.Radical.values();
                            radicalType = x >= 1 && x < radicals.length ? radicals[x].getIntValue() : 0;							
							if (radicalType != 0) {
								status = Status.RADICAL_ATOM_NUMBER;
							} else {
								throw new MolFormatException("Radical type not supported.");
							}
							break;
						}
						// The QUADRIVALENT radical is refused, and a valence check follows each
						// assignment.
						case RADICAL_ATOM_NUMBER: {
							x = recalculateAtomIndexIfReaction(x, nR, nP, nA);        				
							atom = m.getAtom(x);
                            AtomProperty.Radical rad = AtomProperty.Radical.forIntValue(radicalType);
							if (atom != null && rad != AtomProperty.Radical.QUADRIVALENT) {
				        		atom.setRadicalValue(rad);
				        		atom.valenceCheck();
                                postProcessNeeded = true;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set atom " + x + " to radical" + radicalType + ". The atom doesn't exist.");
                            }
                            break;
						}
						// The number is range-checked against ac before translation. A new atom of
						// type 130 is added and bonded to the given atom with a single bond.
						case LONE_PAIR_CONNECTION_ATOM_NUMBER:
                            if (x >= 0 && x < ac) {
                                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
                                atom = m.getAtom(x);
                                MolAtom lp = new MolAtom(130);
                                m.add(lp);
                                MolBond b = new MolBond(atom, lp, 1);
                                m.add(b);
                                postProcessNeeded = true;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set the lone pair to the atom " + x);
                            }
                            break;
            			// The center's atomic number becomes 137. In an R-group molecule the
            			// center and its members are only recorded, because the sgroup is built in
            			// postProcess after their atoms are gathered into one fragment. Otherwise
            			// the MulticenterSgroup is created at once on the center's parent.
            			case MULTICENTER_ATOM_NUMBER:
                            if (x >= 0 && x < ac) {
                                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);        				
                                atom = m.getAtom(x);
                                atom.setAtno(137);
                                if (m instanceof RgMolecule) {
                                    if (multicenterSgroups == null) {
                                        multicenterSgroups = new HashMap<MolAtom, LinkedList<MolAtom>>();
                                    }
                                    multicenterSgCenter = atom;
                                    multicenterSgroups.put(atom, new LinkedList<MolAtom>());
                                } else {
                                    mcsg_p = (Molecule)atom.getParent();
                                    msg = new MulticenterSgroup(mcsg_p);
                                    msg.setCentralAtom(atom);
                                }
                                postProcessNeeded = true;
                                status = Status.MULTICENTER_ATOM_CONNECTIONS;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set MULTICENTER atom " + x);
                            }						
                            break;
						// c is the character after the number. A ',' marks the last member, so in
						// "m:0:1.2,5:6.7" center 0 gets 1 and 2, and center 5 gets 6 and 7.
						case MULTICENTER_ATOM_CONNECTIONS:
							if (c == ',') {
								status = Status.MULTICENTER_ATOM_NUMBER;
							}							
                            if (x >= 0 && x < ac) {
                                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
                                atom = m.getAtom(x);
                                if (m instanceof RgMolecule) {
                                    LinkedList<MolAtom> keys = multicenterSgroups.get(multicenterSgCenter);
                                    keys.add(atom);
                                } else {
                                    mcsg_p.setSgroupParent(atom, msg, true);
                                }
                                postProcessNeeded = true;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set MULTICENTER atom " + x);
                            }						
							break;
                        case SPECIAL_BOND_FIRST_ATOM:
                            if (x >= 0 && x < ac) {
                                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
                                fromAtom = m.getAtom(x);
                                status = Status.SPECIAL_BOND_NUMBER;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set special bond to atom " + x);
                            }
                            break;
                        case SPECIAL_BOND_NUMBER: {
                            x = recalculateBondIndexIfReaction(x, eR, eP, eA);
                            MolBond b = m.getBond(x);
                            if (b != null && fromAtom != null) {
	                			b.setType(bondType);
                                if (b.getAtom1() != fromAtom) {
                                    b.swap();
                                }
                                status = Status.SPECIAL_BOND_FIRST_ATOM;
                                postProcessNeeded = true;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set special bond " + x);
                            }
                            break;
                        }
						// The link node atom is checked against ac; the minimum and maximum
						// repetition counts follow.
						case LINKNODE_ATOM:
                            if (x >= 0 && x < ac) {
                                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
                                fromAtom = m.getAtom(x);
                                status = Status.LINKNODE_MIN_NUM_OF_REPS;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set Link Node " + x);
                            }
                            break;
						case LINKNODE_MIN_NUM_OF_REPS:
                            if (x >= 0) {
                                fromAtom.setMinRepetitions(x);
                                status = Status.LINKNODE_MAX_NUM_OF_REPS;
                                postProcessNeeded = true;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Link Node minimum repetition " + x);
                            }
							break;
						// line.charAt(i + 1) is the character after the maximum. Unless it is '.',
						// the outer atoms default to ligand positions 0 and 1 and the next number
						// starts a new link node; after '.', two more numbers give the outer
						// atoms.
						case LINKNODE_MAX_NUM_OF_REPS:
                            if (x >= 0) {
                                fromAtom.setMaxRepetitions(x);
                                if (line.charAt(i + 1) != '.') {
                                    fromAtom.setLinkNodeOuterAtom(0, 0);
                                    fromAtom.setLinkNodeOuterAtom(1, 1);
                                    status = Status.LINKNODE_ATOM;
                                    postProcessNeeded = true;
                                } else {
                                    status = Status.LINKNODE_OUTER_CONNECTION_0;
                                }
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Link Node maximum repetition " + x);
                            }
							break;
						// The outer atom numbers are looked up as written and converted to
						// positions among the link node's ligands.
						case LINKNODE_OUTER_CONNECTION_0:
							if (x >= 0) {
								int lidx = fromAtom.getLigandIndex(m.getAtom(x));
								fromAtom.setLinkNodeOuterAtom(0, lidx);
	                            postProcessNeeded = true;
							}
							status = Status.LINKNODE_OUTER_CONNECTION_1;
							break;
						case LINKNODE_OUTER_CONNECTION_1:
							if (x >= 0) {
								int lidx = fromAtom.getLigandIndex(m.getAtom(x));								
								fromAtom.setLinkNodeOuterAtom(1, lidx);
	                            postProcessNeeded = true;
							}
							status = Status.LINKNODE_ATOM;
							break;
                        // The atom number is checked against ac. The count that follows must be at
                        // least 1 and is stored with setElectronProp; then the next pair is
                        // expected.
                        case IMPLICIT_LP_ATOM_INDEX:
                            if (x >= 0 && x < ac) {
                                fromAtom = m.getAtom(x);
                                status = Status.IMPLICIT_LP_NUMBER;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set implicit lone pair to the atom " + x);
                            }
                            break;
                        case IMPLICIT_LP_NUMBER:
                            if (x > 0) {
                                fromAtom.setElectronProp(x);
                                postProcessNeeded = true;
                                status = Status.IMPLICIT_LP_ATOM_INDEX;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set implicit lone pair value to " + x);
                            }
                            break;
                    	// "AP_1" adds an attachment point of order 1, "AP_2" one of order 2, and
                    	// "AP_3" both. Each is a new atom of type 138 joined by a single bond, and
                    	// the atom's radical is cleared first. The status stays, so several atoms
                    	// can follow.
                    	case ATTACHMENTPOINT_INDEXES:
                            if (x >= 0 && x < ac) {
                                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
                                atom = m.getAtom(x);
                                atom.setRadicalValue(AtomProperty.Radical.NO_RADICAL);
                                if (grp == 1 || grp == 3) {
                                    MolAtom ap  = new MolAtom(138);
                                    ap.setRgroupAttachmentPointOrder(1);
                                    MolBond b = new MolBond(atom, ap, 1);                                
                                    m.add(ap);
                                    m.add(b);
                                }
                                if (grp == 2 || grp == 3) {
                                    MolAtom ap  = new MolAtom(138);
                                    ap.setRgroupAttachmentPointOrder(2);
                                    MolBond b = new MolBond(atom, ap, 1);                                
                                    m.add(ap);
                                    m.add(b);
                                }
                                postProcessNeeded = true;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\n" +
                                    "Could not set attachment point to " + x);
                            }
                            break;
						// Bicyclo indices are range-checked against ac and translated before use.
						case BICYCLO_ATOM_INDEX:
                            if (x >= 0 && x < ac) {
                                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
                                atom_BS = m.getAtom(x);
                                status = Status.BICYCLO_CONNECTION_INDEX;
                            } else {
                                throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                            }
                            break;
						case BICYCLO_CONNECTION_INDEX:
                            if (x >= 0 && x < ac) {
                                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
                                conn_BS = m.getAtom(x);
                                status = Status.BICYCLO_LOWBRIDGE_INDEX;
                            } else {
                                throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                            }
                            break;
						case BICYCLO_LOWBRIDGE_INDEX:
                            if (x >= 0 && x < ac) {
                                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
                                if (ring1 == null) {
									ring1 = new IntVector ();
								}
								ring1.add(x);
                            } else {
                                throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                            }
                            break;
						case BICYCLO_HIGHBRIDGE_INDEX:
                            if (x >= 0 && x < ac) {
                                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
                                if (ring2 == null) {
									ring2 = new IntVector ();
								}
                                ring2.add(x);
                            } else {
                                throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                            }
                            break;
						// The number after "_R" must be followed directly by '='. i moves onto it,
						// and the status returns to RGMOLECULE_READ so the '{' definition can
						// follow.
						case RGMOLECULE_INDEX_READ:
							i++;
							if (line.charAt(i) == '=') {
								rgIndex = x;
								status = Status.RGMOLECULE_READ;
							} else {
								throw new MolFormatException("Invalid string representation in RGMolecule index information: missing '='");
							}
							break;
						// The center index must be followed directly by ':'. Later numbers are
						// collected until a separator or terminator applies the order.
						case LIGAND_ORDER_ATOM_INDEX:
							i++;
							if (line.charAt(i) == ':') {
								x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
								ligandOrderCenter = m.getAtom(x);
								ligandOrder = new IntVector();
								status = Status.LIGAND_ORDER_ORDER;
							} else {
								throw new MolFormatException("Invalid string representation in ligand order: missing ':'");
							}
							break;
						case LIGAND_ORDER_ORDER:
							x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
							ligandOrder.add (x);
							break;
						// The ring bond count alternates atom and value. "rb:2:3" sets value 3 on
						// atom 2 and removes the literal "x3" from its query string; the status
						// then expects an atom again.
						case RINGBOND_COUNT_ATOM_INDEX:
							atomIndex = recalculateAtomIndexIfReaction(x, nR, nP, nA);
							status = Status.RINGBOND_COUNT_VALUE;
							break;
						case RINGBOND_COUNT_VALUE:
							atom = m.getAtom(atomIndex);
		                    removeFromQueryString(atom, "x"+x, false);
							atom.setQProp("rb", x);
							
							status = Status.RINGBOND_COUNT_ATOM_INDEX;
							postProcessNeeded = true;
							break;
						// Removes the literal unsaturation pattern from the query string, resets
						// query aromaticity 3 to 0 and sets the "u" query property to 1.
						case UNSATURATED_ATOM_INDEX: {
							x = recalculateAtomIndexIfReaction(x, nR, nP, nA);        				
							atom = m.getAtom(x);
							removeFromQueryString(atom, "$([*,#1]=,#,:[*,#1])", false);
		                    int qArom = atom.getQueryAromaticity();
		                    if (qArom == 3) {
		                        atom.setQueryAromaticity(0);
		                    }
		                    atom.setQProp("u", 1);
                            postProcessNeeded = true;
                            break;
						}
						// The substitution count alternates atom and value like the ring bond
						// count, and "D" is set to -1 together with "s".
						case SUBSTITUTION_COUNT_ATOM_INDEX:
							atomIndex = recalculateAtomIndexIfReaction(x, nR, nP, nA);
							status = Status.SUBSTITUTION_COUNT_VALUE;
							break;
						case SUBSTITUTION_COUNT_VALUE:
							atom = m.getAtom(atomIndex);
							atom.setQProp("s", x);
							atom.setQProp("D", -1);
							status = Status.SUBSTITUTION_COUNT_ATOM_INDEX;
							postProcessNeeded = true;
							break;
						default:
							break;
					}
					break; // number occurred
					
        	    case '@':
        		    // one '@' means odd, "@@" means even local parity
        			status = (i > 0 && line.charAt(i- 1) == '@') ? Status.EVEN_LOCAL_PARITY : Status.ODD_LOCAL_PARITY;
        			break;
				// Consumes exactly three characters after 'A'. For "AP_n" the digit n goes into
				// grp; any other text is skipped without error.
				case 'A': {
			        if(last <= (i+3))
			        {
			            throw new MolFormatException("Invalid string representation in Attachment Point");
			        }
			        char c1 = line.charAt(++i);
			        char c2 = line.charAt(++i);
			        char c3 = line.charAt(++i);
			        if(c1 == 'P' && c2 == '_' && c3 >= '0' && c3 <= '9')
			        {
			            // 1 or 2: order of the attachment point, 3: both
			            grp = c3 - '0';
			            status = Status.ATTACHMENTPOINT_INDEXES;
			        }
					break;
				}
				// 'C' gives bond type 9 and 'H' gives type 10. After 'C', following characters are
				// consumed as long as they match "COORDINATE", so "C:" and "COORDINATE:" read the
				// same.
				case 'C':
				case 'H': {
					// special bonds: coordinate (C or COORDINATE) or hydrogen (H) bonds
					status = Status.SPECIAL_BOND_FIRST_ATOM;
					boolean isC = c == 'C';
					bondType = isC ? 9 : 10;
					if (isC) {
						// skip the rest of the long form
						String coordinative = "COORDINATE";
						int j = 1;
						while (j < coordinative.length() && (c = line.charAt(i + 1)) == coordinative.charAt(j)) {
							i++;
							j++;
						}
					}
					break;
				}
				// After 'L': "LP" starts lone pairs, "LN" link nodes, "LOG" R logic, and any other
				// "LO" ligand order.
				case 'L': {
					char nextc = line.charAt(i + 1);
					if (nextc == 'P') { //lonepair
						status = Status.LONE_PAIR_CONNECTION_ATOM_NUMBER;
						i++; //skip P
                    } else if (nextc == 'N') { //Link Node
						status = Status.LINKNODE_ATOM;
						i++; //skip N
                    } else if (nextc == 'O') {
                        char nextNextC = line.charAt(i + 2);
                        // R logic text is collected from just after "LOG" up to '}', and its first
                        // two characters are dropped before processRLogic. The molecule must be an
                        // R-group molecule.
                        if (nextNextC == 'G') { // R logic
                        	i += 3;
                        	StringBuffer logBuffer = new StringBuffer();
                        	while (line.charAt(i) != '}') {
                                logBuffer.append(line.charAt(i));
                                i++;
                            }
                            if (m instanceof RgMolecule) {
                                processRLogic((RgMolecule) m, logBuffer.toString().substring(2));
                                postProcessNeeded = true;
                            } else {
                                throw new MolFormatException("Invalid string representation in RGMolecule information");
                            }
                        } else { // ligand order
                            status = Status.LIGAND_ORDER_ATOM_INDEX;
                        }
                        i++;
					} 
					break;
				}
				// "RG:" starts R-group definitions; any other text after 'R' throws.
				case 'R':
					// RGroup feature: "RG:"
					if (m instanceof RgMolecule || last > i + 3) {
						i++;
						if (line.charAt(i) == 'G') {
							i++;
							if (line.charAt(i) == ':') {
								status = Status.RGMOLECULE_READ;
								break;
							}
						}
					}
					throw new MolFormatException("Invalid string representation in RGMolecule information");
                // 'S' starts "SgD:" data sgroups, "Sg:" sgroups or "SgH:" hierarchies. The status
                // is reset so a state left from an earlier feature does not take the following
                // numbers.
                case 'S': {
                    status = Status.NONE;
                    //For DataSgroup and sgroup
                    if(last <= i+3) //The stream must at least contain string Sg:
                    {
                        throw new MolFormatException("Invalid string representation in DataSgroup");
                    }
                    
                    // The three characters are read ahead without moving i; each branch then
                    // advances past the name.
                    char c1 = line.charAt(i+1);
                    char c2 = line.charAt(i+2);
                    char c3 = line.charAt(i+3);
                    
                    if (c1 == 'g' && c2 == 'D' && c3 == ':') {
                        i += 3;
                        i += 1;
                        char charValue = line.charAt(i);
                        if (charValue >= '0' && charValue <= '9') {
                            // readDataSgroup returns its stop index. Stepping back one lets the
                            // outer increment land on that character.
                            i = readDataSgroup(line, i, m, nR, nP, nA, sgroups);
                            charValue = line.charAt(i);
                        }
                        i = i-1;
                        break;
                    } else if (c1 == 'g' && c2 == ':') {
                        i += 3;
                        i = readSgroup(line, i, m, nR, nP, nA, sgroups);
                        break;
                    } else if (c1 == 'g' && c2 == 'H' && c3 == ':') {
                        // Each hierarchy entry starts with a digit, and entries are read until a
                        // non-digit or '|'.
                        i += 4;
                        while (i < line.length() && line.charAt(i) != '|' && Character.isDigit(line.charAt(i))) {
                            i = readSgroupHierarchy(line, i, m, sgroups);
                        }
                        break;
                    } else {
                        throw new MolFormatException("Invalid string representation in DataSgroup");
                    }
                }
				// "TLB", "THB" and "TEB" set value_BS to 5, 4 and 6; other letters keep the
				// previous value. The stereo atom index follows.
				case 'T': {
			        if(last <= i+3)
			        {
			            throw new MolFormatException("Invalid string representation in Bicyclo Stereo information");
			        }
			        char c1 = line.charAt(++i);
			        char c2 = line.charAt(++i);

			        if(c1 == 'L' && c2 == 'B')
			        {
			            value_BS = 5;
			        }
			        else if(c1 == 'H' && c2 == 'B')
			        {
			            value_BS = 4;
			        }
			        else if(c1 == 'E' && c2 == 'B')
			        {
			            value_BS = 6;
			        }
					status = Status.BICYCLO_ATOM_INDEX;
					break;
				}
				case '^':
					//setting radicals
					status = Status.RADICAL_TYPE;
					break;
				// "_R" after "RG:" introduces the R-group number; elsewhere '_' is ignored.
				case '_':
					// "_R<index>=" after "RG:"
					if (status == Status.RGMOLECULE_READ) {
						if (last > i + 2) {
							i++;
							if (line.charAt(i) == 'R') {
								status = Status.RGMOLECULE_INDEX_READ;
								break;
							}
						}
						throw new MolFormatException("Invalid string representation in RGMolecule index information");
					}
					break;
				// "atomProp" starts the atom property block; a plain 'a' starts the list of
				// absolute stereo atoms.
				case 'a':
					if (line.substring(i).length() > 8 && "atomProp".equals(line.substring(i, i + 8))) {
						i = readAtomProp(line, i, m);
						postProcessNeeded = true;
					} else {
						grp = 1;
						status = Status.ENHANCED_STEREO_ATOM_NUMBER;
					}
					break;
				//c:1 means the first bond is a cis bond
				case 'c':
                 	// "ctu" starts the unspecified double bond list, otherwise 'c' lists cis
                 	// bonds. Near the end of the string, 'c' does nothing.
                 	if(i+2 < last)
	                 {
	                     if(line.charAt(i+1) == 't' && line.charAt(i+2) == 'u')
	                     {
	                         status = Status.UNSPEC_BONDS;
	                         i+=2;
	                     }
	                     else
	                     {
	                         status = Status.CIS_BONDS;
	                     }
					}
					break;
                case 'f':
                    status = Status.FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO;
                    break;
                case 'l': {
                    char nextc = line.charAt( i + 1 );
                    if ( nextc == 'p' ) {
                        status = Status.IMPLICIT_LP_ATOM_INDEX;
                        i++;
                    }
                    break;
                }
				case 'm':
					status = Status.MULTICENTER_ATOM_NUMBER;
					break;
				case 'o':
					grp = 2;
					status = Status.STEREO_CHEMICAL_GROUP;
					break;
				// "rb" starts the ring bond count. Any other 'r' is relative stereo: for the whole
				// molecule outside a reaction, or for listed components inside one.
				case 'r':
					if (i + 1 < last) {
						if (line.charAt(i+1) == 'b') { // ring bond count feature
							status = Status.RINGBOND_COUNT_ATOM_INDEX;
							i++;
						} else {
							// relative stereo feature
							if (rxn == null) {
								m.setAbsStereo(false);
							} else {
								i = readRelativeStereo(line, rxn, i, removed);
							}
						}						
						postProcessNeeded = true;
					}
					break;
				case 's':
					//Substitution Count Feature
					status = Status.SUBSTITUTION_COUNT_ATOM_INDEX;
					break;
				case 't':
					status = Status.TRANS_BONDS;
					break;
				case 'u':
					status = Status.UNSATURATED_ATOM_INDEX;
					break;
				// Any 'w' sets up_down_restored, which keeps postProcess from rebuilding parity
				// from the atom flags.
				case 'w':
					// wiggly ("w"), up ("wU") and down ("wD") bonds
					up_down_restored  = true;
					if (i + 2 < last) {
						if (line.charAt(i + 1) == 'U') {
							status = Status.UP_BOND_FROMATOM_INDEX;
							i += 2;
						} else if (line.charAt(i + 1) == 'D') {
							status = Status.DOWN_BOND_FROMATOM_INDEX;
							i += 2;
						} else {
							status = Status.WIGGLY_FROMATOM_NUMBER;
						}
					}
					break;
                // The definition ends at the first '}' after the brace and is read by a fresh
                // importer. A '{' in any other state is ignored.
                case '{':
                    if (status == Status.RGMOLECULE_READ) {
                        if (rgIndex < 0) {
                            throw new MolFormatException("Invalid string representation in RGMolecule index information");
                        }
                        int endOfSubMolecule = line.indexOf('}', i+1);
                        if (endOfSubMolecule < 0) {
                            throw new MolFormatException("Invalid string representation in RGMolecule RGroup");
                        }
                        Molecule nextRGroup = readRGroup(line.substring(i+1, endOfSubMolecule));
                        ((RgMolecule)m).addRgroup(rgIndex, nextRGroup);
                        i = endOfSubMolecule;
                        postProcessNeeded = true;
                    }
                    break;
                default:		
                    throw new MolFormatException(c + ": unknown BeldeTia Extended " +
                                                 "SMILES feature");
			}
		}
        
		if (postProcessNeeded) {
			postProcess(m, dim, up_down_restored);
		}
        
        return i;
	}

    /**
	 * Loads the atom properties from the string starting at the given position.
	 * Properties are separated by ':', the block ends at the next ',' or '|'.
	 * @param line the string which stores the properties
	 * @param position the position of the atom property block in the string
	 * @param m Atoms load to this molecule
	 * @return the index of the character ending the block
	 * @throws MolFormatException
	 */
	private int readAtomProp(String line, int position, Molecule m) throws MolFormatException {
		// skip the feature name
		position += "atomProps".length();
		
		// The block runs to the first following ',' or '|', and properties inside it are separated
		// by ':'. Each property splits at '.' into atom index, key and value; key and value are
		// unescaped, and the text "(null)" becomes a null value. The returned index is the
		// separator itself.
		int separatorIndex = getAtomPropEndIndex(line, position);
		String properties = line.substring(position, separatorIndex);

		String[] propertyArray = properties.split("\\:");
		for (String property : propertyArray) {
			String[] propertyParts = property.split("\\.", -1);
			int atomIdx = Integer.valueOf(propertyParts[0]);
			String key = getDecodedString(propertyParts[1]);
			String value = getDecodedString(propertyParts[2]);
			value = "(null)".equals(value) ? null : value;
			MolAtom atom = m.getAtom(atomIdx);
			atom.putProperty(key, value);
		}

		return separatorIndex;
	}

	/**
	 * Wraps an escaping error in a MolFormatException that names the atom property block.
	 */
	private String getDecodedString(String encodedString) throws MolFormatException {
		try {
			return Escaping.unescape(encodedString);
		} catch (IOException e) {
			throw new MolFormatException("Invalid escaped character in atom properties", e);
		}
	}

	/**
	 * Returns the index of whichever of ',' or '|' comes first after the position.
	 */
	private int getAtomPropEndIndex(String line, int position) throws MolFormatException {
		// Only positions above 0 count as found, so -1 for a missing character is ignored. The
		// earlier of the two wins, e.g. ',' at 20 and '|' at 15 give 15; if neither is present,
		// the method throws.
		int commaIdx = line.indexOf(",", position);
		int pipeIdx = line.indexOf("|", position);
		
		if (commaIdx > 0 && (pipeIdx <= 0 || commaIdx < pipeIdx)) {
			return commaIdx;
        } else if (pipeIdx > 0) {
			return pipeIdx;
        }
		throw new MolFormatException("Invalid CXSMILES or CXSMARTS: atom property block should end with either , or | ");
	}

	/**
	 * With regExp the first match of the pattern is removed; otherwise every literal occurrence is
	 * removed. A query string left empty or as "[]" becomes null, and atoms without a query string
	 * are left untouched.
	 */
	private void removeFromQueryString(MolAtom atom, String toRemove, boolean regExp) {
        String queryString = atom.getQueryString();
        if (queryString != null) {
            if (regExp) {
                queryString = queryString.replaceFirst(toRemove,"");
            } else {    
                queryString = queryString.replace(toRemove, "");
            }
            if (queryString.length() == 0 || "[]".equals(queryString)) {
                atom.setQueryString(null);
            } else {
                atom.setQueryString(queryString);
            }
        }
	}
	
	/**
	 * startIndex points at the 'r'. With "r:0,2", components 0 and 2 (after subtracting removed)
	 * become relative, and the index before the next property is returned so the caller's
	 * increment lands on it. Without ':', the whole reaction becomes relative and startIndex is
	 * returned.
	 */
	private int readRelativeStereo(String line, RxnMolecule rxn, int startIndex, int removed) {
		/*
		 * "r:i,j,..." marks the listed reaction components as relative,
		 * a plain "r" marks the whole reaction.
		 */
		int start = startIndex;
 		start++;
		if (line.charAt(start) == ':') {
			start++;
			int nextProp = start;

			nextProp = findNextProperty(line, nextProp);

			int end;
			for (int i = start; i < nextProp; i = end + 1) {
				end = line.indexOf(',', i);
				if (end < 0) {
					end = nextProp;
				}
				String index = line.substring(i, end);
				int frag = Integer.parseInt(index) - removed;
				Molecule m = getFragment(rxn, frag, false);
				m.setAbsStereo(false);
			}
			return nextProp - 1;
		} else {
			rxn.setAbsStereo(false);
			return startIndex;
		}
	}
	
	/**
	 * Advances over digits and commas and returns the position of the first other character.
	 */
	private int findNextProperty(String line, int nextProp) {
		char c = line.charAt(nextProp);
		while (c == CXSMILES_FEATURE_SEPARATOR || Character.isDigit(c)) {
			nextProp++;
			c = line.charAt(nextProp);
		}
		return nextProp;
	}
	
	/**
	 * Sets the alias string, pseudo or extra atom type, R-group, attachment point
	 * or value of the atom with the given index.
	 * @param x the index of the atom
	 * @param value true if the string is an atom value
	 * @param alias the string read for the atom
	 * @throws MolFormatException if the atom does not exist
	 */	
	private final static void setAliasString(Molecule m, 
		int nR, int nA, int nP, 			
		int x, boolean value, String alias) throws MolFormatException {
		// Works on the translated atom index. A "_p" or "_e" suffix sets a pseudo or extra atom
		// type from the text before the suffix. A "_R" prefix makes an R-group reference, "_AP"
		// makes an attachment point, and other text is a plain alias; atom values go to the extra
		// label. An index past the atom count throws.
		int l = alias.length();
		x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
		if (x < m.getAtomCount()) {	
			MolAtom atom = m.getAtom(x);
	        if (!value && alias.charAt(l-1)=='p' && alias.charAt(l-2)=='_') {
	            //alias is a pseudoatom label
	            CxsConstants.SpecialAtoms.setPseudoAtomType(atom, alias.substring(0, l-2));
	        } else if (!value && alias.charAt(l-1)=='e' && alias.charAt(l-2)=='_') {
	            //alias is an extra atom label
	            CxsConstants.SpecialAtoms.setExtraAtomType(atom, alias.substring(0, l-2));
	        } else if (!value && alias.charAt(0) == '_' && alias.charAt(1)=='R') {
	            //alias is the R group label, optionally followed by '#' and an alias
	            int rgidx = 0;
	            boolean rAtomWithAlias = false;
	            StringBuffer atomAlias = new StringBuffer();
	            // Digits before '#' build the R-group number, and everything after '#' becomes the
	            // alias: "_R12#A1" gives R-group 12 with alias "A1".
	            for (int z = 2; z < l; z++) { //start after "_R"
	                char n = alias.charAt(z);
	                if (n > '9' || n < '0' || rAtomWithAlias) {
	                    if (n=='#' && !rAtomWithAlias) {
	                        rAtomWithAlias = true;
	                        continue;
	                    }
	                    atomAlias.append(n);
	                }
	                if (!rAtomWithAlias) {
	                    rgidx = 10*rgidx + ((int)n - '0');
	                }
	            }
	            // Only an atom with atomic number 131 is converted, to 134 with the R-group
	            // number, and its query string "[$([#1,*])]" is dropped.
	            if (atom.getAtno() == 131) {
	                // an "any" atom becomes an R-group atom
	                String qstr = atom.getQueryString();
	                atom.setAtno(134);
	                atom.setRgroup(rgidx); 
	                if (qstr != null && qstr.equals("[$([#1,*])]")) {
	                    atom.setQueryString(null);
	                }
	            }
	            if (atomAlias.length() > 0) {
	                atom.setAliasstr(atomAlias.toString());
	            }
	        } else if (!value) {
	            if (alias.charAt(0)=='_' && alias.charAt(1)=='A' && alias.charAt(2)=='P') {
	                
	                // The digits right after "_AP" give the order, so "_AP2" makes an attachment
	                // point of order 2; the first non-digit stops the reading.
	                int order = 0;
	                for (int z = 3; z < l; z++) { //start after "_AP"
	                    char n = alias.charAt(z);
	                    if (n <= '9' && n >= '0') {
	                        order = 10*order + ((int)n - '0');
	                        continue;
	                    }
	                    break;
	                }
	                atom.setQueryString(null);
	                atom.setAtno(138);
	                atom.setRgroupAttachmentPointOrder(order);
	            } else {
					atom.setAliasstr(alias);
	            }
	        } else {
	            atom.setExtraLabel(alias);
	        }
	        return;
		} 
		throw new MolFormatException("Extended Feature import error. \nCould not set alias string to the " + x + "th atom. No such atom.");
	}
    
    /**
     * Parses an R-group definition with a new importer that carries this importer's options. If
     * the result is an R-group molecule, its root is returned.
     */
    private Molecule readRGroup(String rgroupString) throws IOException {
        Molecule result;
        CxsmilesImport importer = new CxsmilesImport(this);
        result = importer.createMol();
        importer.readMol(rgroupString, result);
        return (result instanceof RgMolecule)?((RgMolecule)result).getRoot():result;
    }
    
	/**
	 * Converts the collected bridge indices into atoms of m and builds the descriptor around the
	 * connection atom and value. The caller attaches the result to the stereo atom.
	 */
	private static BicycloStereoDescriptor createBicycloSD(MolAtom atom_BS, MolAtom conn_BS, int value_BS, 
			IntVector ring1, IntVector ring2, Molecule m) 
	{		
		MolAtom [] bridge1 = new MolAtom [ring1.size()];
		for (int j = 0; j < bridge1.length; j ++) {
			bridge1[j] = m.getAtom(ring1.get (j));
		}
		MolAtom [] bridge2 = new MolAtom [ring2.size ()];
		for (int j = 0; j < bridge2.length; j ++) {
			bridge2[j] = m.getAtom(ring2.get (j));
		}		
		return new BicycloStereoDescriptor (conn_BS, value_BS, bridge1, bridge2);
	}
	
	///////////////////////////////////////////////////////////////
	//          Fragment operations
	///////////////////////////////////////////////////////////////
	/**
	 * Gets/removes the fragment/component in the reaction object.
	 * Components are indexed in the order reactants, agents, products.
	 * @param rxn the reaction
	 * @param x the index of the component
	 * @param remove whether the component is removed from the reaction
	 * @return the component
	 */
	static final Molecule getFragment(RxnMolecule rxn, int x, boolean remove) {
		// With 2 reactants and 1 agent, x 0 and 1 are reactants, x 2 is the agent and x 4 is
		// product 1. Callers pass numbers already reduced by removed.
		int reactantCount = rxn.getReactantCount();
		int agentCount = rxn.getAgentCount();
	    if (x < reactantCount) {
	    	if (remove) {
	    		return rxn.removeComponent(REACTANTS, x);
	    	} else {
	    		return rxn.getReactant(x); 
	    	}
	    } else if (x < reactantCount + agentCount) {
	    	if (remove) {
	    		return rxn.removeComponent(AGENTS, x - reactantCount);
	    	} else {
	    		return rxn.getAgent(x - reactantCount);
	    	}
	    } else {
	    	if (remove) {
	    		return rxn.removeComponent(PRODUCTS, x - reactantCount - agentCount);
	    	} else {
	    		return rxn.getProduct(x - reactantCount - agentCount);
	    	}
	    }
	}	
	
    
    /**
     * Cis/trans bits (mask 7<<6, i.e. 448) are cleared on double bonds that canBeCT rejects, but
     * only when coordinates were read. Parity from the low three atom flag bits is set only for 2D
     * input without wiggly, up or down bonds. Finally the valence check state kept by the
     * superclass in vcstate is restored and a valence check runs.
     */
    final void postProcess(Molecule m, int dim, boolean up_down_bond) {
    	m.setDim(dim);
    	processMulticenterSg(m);
		if (dim > 0) {
			int bc = m.getBondCount();
			for (int i = 0; i < bc; i++) {
				MolBond b = m.getBond(i);
				if (b.getType() == MolBond.DOUBLE && !m.canBeCT(m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()))) {					
                    b.setFlags(0, 7<<6); // clear the cis/trans flags
				}
			}
		}
		
		if (!up_down_bond && dim == 2) {
			int ac = m.getAtomCount();
			int[] parity = new int[ac];
			for (int i = 0; i < ac; i++) {
				parity[i] = m.getAtom(i).getFlags() & 7;
			}
			m.setParity(parity);
		}
		
		m.setValenceCheckEnabled(vcstate);
		m.valenceCheck();		
    }
    
    /**
     * For each recorded center, all atoms and bonds of the fragments holding its members are moved
     * into the center's fragment, so that the MulticenterSgroup lies within one molecule. Reaction
     * components emptied by the moves are removed afterwards.
     */
    private void processMulticenterSg(Molecule m) {
        if (m instanceof RgMolecule && multicenterSgroups != null) {
            RgMolecule rgmol = (RgMolecule)m;
            RxnMolecule rxn = null;
            Set<MolAtom> keys = multicenterSgroups.keySet();
            for (MolAtom sgCenter: keys) {
                Molecule parentCenter = (Molecule)sgCenter.getParent();
                LinkedList<MolAtom> sgAtoms = multicenterSgroups.get(sgCenter);
                for (MolAtom atom: sgAtoms) {
                    MoleculeGraph  p = atom.getParent();
                    moveAllAtoms(parentCenter, p);
                }
                MulticenterSgroup msg = new MulticenterSgroup(parentCenter);
                msg.setCentralAtom(sgCenter);
                for (MolAtom atom: sgAtoms) {
                    msg.add(atom);
                }
                parentCenter.addSgroup(msg, true);
            }
            Molecule root = rgmol.getRoot();
            if (root instanceof RxnMolecule) {
                // components emptied by moving the atoms are removed
                rxn = (RxnMolecule)root;
                rxn.removeEmptyComponents();
            }
        }
    }
    
    /**
     * Adds the bonds and then the atoms of p that are not already in to, then empties p. Nothing
     * happens when both are the same graph.
     */
    private static void moveAllAtoms(MoleculeGraph to, MoleculeGraph p) {
        if (to == p) {
            return;
        }
        MolBond[] bonds =  p.getBondArray();
        for (MolBond b: bonds) {
            if (b.getParent() != to) {
                to.add(b);
            }
        }
        MolAtom[] atoms = p.getAtomArray();
        for (MolAtom atom: atoms) {
            if (atom.getParent() != to) {
                to.add(atom);
            }
        }
        p.removeAll();
    }
    
	/**
	 * The text lists atoms as reactants, agents, products, while the molecule holds reactants,
	 * products, agents. With nR=5, nA=2, nP=4, text index 3 stays 3, agent index 6 becomes 10 and
	 * product index 8 becomes 6.
	 */
	static final int recalculateAtomIndexIfReaction(int idx, int nR, int nP, int nA)
	{		
		if (idx < nR) {
            return idx;
        } else if (idx < nA + nR) {
			return idx + nP;
		}
		return idx - nA;
	}

	/**
	 * Moving bond indices for reactions
	 * @param bidx bond index which should be recalculated
	 * @param eR the number of bonds of the reactants
	 * @param eP the number of bonds of the products
	 * @param eA the number of bonds of the agents
	 * @return the new index of the bond according to the bond movements
	 */
	static final int recalculateBondIndexIfReaction(int bidx, int eR, int eP, int eA)
	{		
		// Same reordering for bonds: with eR=3, eA=1, eP=2, text bond 3 (the agent's) becomes 5
		// and text bond 4 becomes 3.
		if (bidx < eR) {
             return bidx;
         } else if (bidx < eA + eR) {
             return bidx + eP;
         } 
		 return bidx - eA;
	}
	
	/**
	 * Return an object of type reaction molecule m, or null.
	 * @param m the molecule object, maybe reaction or rgroup & reaction
	 * @return RxnMolecule object or null if the input is not a reaction molecule. 
	 */
	static final RxnMolecule getRxnMolecule(Molecule m) {
		// Accepts a reaction directly, or an R-group molecule whose root is a reaction.
		RxnMolecule rxn = null;
		if (m instanceof RxnMolecule) {
				rxn = (RxnMolecule)m;
		} else if (m instanceof RgMolecule) {
			Molecule r = ((RgMolecule)m).getRoot();
			if (r instanceof RxnMolecule) {
				rxn = (RxnMolecule)r;
			}
		}
		return rxn;
	}
	
	/**
	 * Returns the sum of node number of a component.
	 * If component type is invalid, 0 is returned
	 * @param rxn the input reaction
	 * @param component REACTANTS, PRODUCTS or AGENTS
	 * @return the node number of the given component
	 */
	static final int getComponentNodeCount(RxnMolecule rxn, int component) {
		// Sums the atom counts over the components of one kind; 0 when there is no reaction.
		if (rxn == null) return 0;
		
		int n = 0;
		if (component == REACTANTS) {
			for (int i = 0; i < rxn.getReactantCount(); i++) {
				n += rxn.getReactant(i).getAtomCount();
			}
		} else if (component == PRODUCTS) {
			for (int i = 0; i < rxn.getProductCount(); i++) {
				n += rxn.getProduct(i).getAtomCount();
			}
		} else if (component == AGENTS) {
			for (int i = 0; i < rxn.getAgentCount(); i++) {
				n += rxn.getAgent(i).getAtomCount();
			}
		}
		return n;
	}
	
	/**
	 * Returns the sum of edge number of a component.
	 * If component type is invalid, 0 is returned
	 * @param rxn the input reaction
	 * @param component REACTANTS, PRODUCTS or AGENTS
	 * @return the edge number of the given component
	 */
	static final int getComponentEdgeCount(RxnMolecule rxn, int component) {
		// The same sum over bond counts.
		if (rxn == null) return 0;
		
		int n = 0;
		if (component == REACTANTS) {
			for (int i = 0; i < rxn.getReactantCount(); i++) {
				n += rxn.getReactant(i).getBondCount();
			}
		} else if (component == PRODUCTS) {
			for (int i = 0; i < rxn.getProductCount(); i++) {
				n += rxn.getProduct(i).getBondCount();
			}
		} else if (component == AGENTS) {
			for (int i = 0; i < rxn.getAgentCount(); i++) {
				n += rxn.getAgent(i).getBondCount();
			}
		}
		return n;
	}

    /**
     * Atom indices up to ':' are added to a new data sgroup, which is also appended to sgroups; a
     * '|' in the list returns at once. Field name, data, query operator, units and tag are then
     * read in order. Each field ends at ':', which is consumed, or at ',' or '|', which leaves the
     * later fields empty. A tag is kept only when it is one character long.
     */
    static final int readDataSgroup(String line, int startIdx,
            Molecule m, int nR, int nP, int nA,
            List<Sgroup> sgroups) throws IOException {
        DataSgroup sg = new DataSgroup(m);
        sgroups.add(sg);
        int last = line.length();
        char c;
		int i = startIdx;
        for (i = startIdx; i < last; i++) {
            c = line.charAt(i);
            if (c >= '0' && c <= '9') {
                int x = 0;
                for (; i < last; i++) {
                    c = line.charAt(i);
                    if (c < '0' || c > '9') {
                        i = i - 1;
                        break;
                    }
                    x = 10 * x + (c - '0');
                }
                x = recalculateAtomIndexIfReaction(x, nR, nP, nA);
                MolAtom atom = m.getAtom(x);
                sg.add(atom);
                m.setSgroupParent(atom, sg, true);
            } else if (c == ':') {
                break;
            } else if (c == '|') {
                return i;
            }
        }
        // we're right before the field name, so increase
        i++;
        StringBuffer strb = new StringBuffer();
        try {
            i = parseLinetoString(line, i, strb, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid field name in DataSgroup");
        }
        if (strb.length() > 0) {
            sg.setFieldName(strb.toString());
        }

        strb.setLength(0);
        try {
            i = parseLinetoString(line, i, strb, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid data value in DataSgroup");
        }
        if (strb.length() > 0) {
            sg.setData(strb.toString());
        }

        strb.setLength(0);
        try {
            i = parseLinetoString(line, i, strb, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid query operator in DataSgroup");
        }
        if (strb.length() > 0) {
            sg.setQueryOp(strb.toString());
        }

        strb.setLength(0);
        try {
            i = parseLinetoString(line, i, strb, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid unit in DataSgroup");
        }
        if (strb.length() > 0) {
            sg.setUnits(strb.toString());
        }

        strb.setLength(0);
        try {
            i = parseLinetoString(line, i, strb, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid tag in DataSgroup");
        }
        if (strb.length() == 1) {
            sg.setTag(strb.charAt(0));
        }

        // parse abs coordinates
        if ((c = line.charAt(i))=='(') {
            i++; // skipping
            int s0 = i;
            c = line.charAt(i);
            while (i < last && c != ')') {
                i++;
                c = line.charAt(i);
            }
            i++;
            int s1 = i;
            double[] val = new double[2];
            int n = 0;
            for (i = s0; i < s1; i++) {
                c = line.charAt(i);
                if (c == ',' || i == s1 - 1) {
                    String coord = line.substring(s0, i);
                    val[n++] = coord.length() == 0 ? 0.0 : Double.valueOf(coord);
                    s0 = i + 1;
                }
            }
            if (n == 1 && val[0] == -1.0) {
                sg.setDataDetached(false);
            } else if (n == 2) {
                sg.setAbsoluteXY(val[0], val[1]);
            }
        }

        return i;
    }

	/**
	 * Appends unescaped characters from i until a separator, which is left in place, or a step
	 * character, which is consumed and not appended. Escaping.appendUnescapedChar returns the next
	 * index, so one step may consume an escape sequence. Starting on a separator returns i with
	 * nothing appended.
	 */
	static final int parseLinetoString(final String line, int i, StringBuffer strb,
			String stepForwardChars, String separatorChars) throws IOException {
		char c = 0;
		int last = line.length();
		while (i < last) {
			c = line.charAt(i);
			if (stepForwardChars != null && stepForwardChars.indexOf(c) >= 0) {
				i++; // the step forward character is left out from the result
				break;
			}
			if (separatorChars != null && separatorChars.indexOf(c) >= 0) {
				break;
			}
			i = Escaping.appendUnescapedChar(strb, line, i);
		}
		return i;
	}
    /**
     * After "Sg:" come the type, atom list, subscript, connectivity, head and tail crossing bonds,
     * then optional brackets. Superatom, amino acid, multicenter, multiple and data types are
     * refused, and an empty atom list throws IllegalStateException.
     */
    private static int readSgroup(String line, int initialPos, Molecule m,
            int nR, int nP, int nA, List<Sgroup> sgroups) throws IOException {
        int pos = initialPos;
        StringBuffer sb = new StringBuffer();
        pos = parseLinetoString(line, pos, sb, ":", ",|"); // the Sgroup type

        String type = sb.toString();
        SgroupType sgType;
        try {
            sgType = SgroupType.getType(type);
            if (sgType == SgroupType.SUPERATOM ||
                    sgType == SgroupType.AMINOACID ||
                    sgType == SgroupType.MULTICENTER ||
                    sgType == SgroupType.MULTIPLE ||
                    sgType == SgroupType.DATA) {
                throw new IllegalArgumentException("Invalid s-group type.");
            }
        } catch (IllegalArgumentException iae) {
            throw new MolFormatException("Invalid sgroup type: " + type, iae);
        }
        Sgroup sgroup = SgroupFactory.createSgroup(m, sgType);
        // read in the atoms
        List<Integer> indexList = new ArrayList<Integer>();
        pos = readIndexList(line, pos, ',', ':', nR, nP, nA, indexList, true, true);
        if (indexList.size() == 0) {
            throw new IllegalStateException("The s-group contains no atoms");
        }
        for (int idx : indexList) {
            sgroup.add(m.getAtom(idx));
        }
        // read in the subscript
        sb.setLength(0);
        pos = parseLinetoString(line, pos, sb, stepCharDataSgroup, separatorDataSgroup);
        String subscript = sb.toString();
        if (subscript.length() > 0) {
            sgroup.setSubscript(sb.toString());
        }
        // read in the connectivity and flip information
        sb.setLength(0);
        pos = parseLinetoString(line, pos, sb, stepCharDataSgroup, separatorDataSgroup);
        readConnectivity(sgroup, sb.toString());
        // read in the head crossing bonds
        indexList.clear();
        // Crossing bonds are accepted only for repeating unit sgroups and only when
        // getCrossingBondArray confirms them. Head and tail must both be given or both be missing.
        pos = readIndexList(line, pos, ',', ':', nR, nP, nA, indexList, false, true);
        if (indexList.size() > 0) {
            MolBond[] crossingBonds;
            if (!(sgroup instanceof RepeatingUnitSgroup) ||
                  (crossingBonds = getCrossingBondArray(m, sgroup, indexList)) == null) {
                throw new MolFormatException("Invalid head crossing bond settings.");
            }
            ((RepeatingUnitSgroup) sgroup).setHeadCrossingBonds(crossingBonds);
        }
        // read in the tail crossing bonds
        indexList.clear();
        pos = readIndexList(line, pos, ',', ':', nR, nP, nA, indexList, false, true);
        if (indexList.size() > 0) {
            MolBond[] crossingBonds;
            if (!(sgroup instanceof RepeatingUnitSgroup) ||
                  (crossingBonds = getCrossingBondArray(m, sgroup, indexList)) == null) {
                throw new MolFormatException("Invalid tail crossing bond settings.");
            }
            ((RepeatingUnitSgroup) sgroup).setTailCrossingBonds(crossingBonds);
        }
        // check crossing bonds
        if (sgroup instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sgroup;
            if (rsg.getHeadCrossingBonds() == null ^ rsg.getTailCrossingBonds() == null) {
                throw new IllegalStateException("The RepeatingUnitSgroup should have both head and tail crossing bonds");
            }
        }

        // read in brackets
        if (line.charAt(pos) == '(') {
            pos++;
            for (;pos < line.length(); pos++) {
                // read in the orientation
                sb.setLength(0);
                pos = parseLinetoString(line, pos, sb, ",", ";|");
                MBracket bracket = new MBracket();
                String orientation = sb.toString();
                if ("s".equals(orientation)) {
                    bracket.setBracketOrientation(4);
                } else if ("d".equals(orientation)) {
                    bracket.setBracketOrientation(5);
                } else {
                    throw new MolFormatException("Invalid bracket orientation: " + orientation);
                }
                // read in the type
                sb.setLength(0);
                pos = parseLinetoString(line, pos, sb, ",", ";|");
                String bracketType = sb.toString();
                if ("s".equals(bracketType)) {
                    bracket.setType(1);
                } else if ("r".equals(bracketType)) {
                    bracket.setType(0);
                } else if ("b".equals(bracketType)) {
                    bracket.setType(2);
                } else if ("c".equals(bracketType)) {
                    bracket.setType(3);
                } else {
                    throw new MolFormatException("Invalid bracket type: " + bracketType);
                }
                // read in the bracket coordinates
                int coordLocation = pos;
                double[] coordinates = new double[8];
                int coordCount = 0;
                // Each number has to end with ','; coordLocation keeps the start of the next
                // number.
                while (coordCount < 8 && pos < line.length()) {
                    for(;pos < line.length(); pos++) {
                        if (line.charAt(pos) == ',') {
                            String coord = line.substring(coordLocation, pos);
                            coordLocation = pos + 1;
                            coordinates[coordCount] = Double.valueOf(coord);
                            coordCount++;
                            pos++;
                            break;
                        }
                    }
                }
                MPoint[] corners = new MPoint[4];
                corners[0] = new MPoint(coordinates[0], coordinates[1], 0);
                corners[1] = new MPoint(coordinates[2], coordinates[3], 0);
                corners[2] = new MPoint(coordinates[4], coordinates[5], 0);
                corners[3] = new MPoint(coordinates[6], coordinates[7], 0);
                bracket.setPoints(corners);
                sgroup.addBracket(bracket);
                if (line.charAt(pos) == ',') {
                    pos++;
                }
                if (line.charAt(pos) != ';') {
                    break;
                }
            }
        }
        if (sgroup.getBracketCount() == 0) {
            SgroupBracketGenerator.generateBracketCoords(sgroup, 1);
        }
        m.addSgroup(sgroup, true);
        sgroups.add(sgroup);
        return pos;
    }

    /**
     * The first two indices must name two distinct existing bonds, each with exactly one atom in
     * the sgroup; otherwise null is returned.
     */
    private static MolBond[] getCrossingBondArray(Molecule m, Sgroup sgroup, List<Integer> indexList) {
        int bondIdx1 = indexList.get(0);
        int bondIdx2 = indexList.get(1);
        if (bondIdx1 != bondIdx2 && bondIdx1 >= 0 && bondIdx2 >= 0
                && bondIdx1 < m.getBondCount() && bondIdx2 < m.getBondCount()) {
            MolBond[] bonds = new MolBond[2];
            bonds[0] = m.getBond(bondIdx1);
            bonds[1] = m.getBond(bondIdx2);
            if (!areCrossingBonds(sgroup, bonds)) {
                return null;
            }
            return bonds;
        }
        return null;
    }

    /**
     * XOR fails for a bond with both ends, or neither end, inside the sgroup.
     */
    private static boolean areCrossingBonds(Sgroup sgroup, MolBond[] bonds) {
        MoleculeGraph sgroupGraph = sgroup.getSgroupGraph();
        for (MolBond b : bonds) {
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            boolean a1In = sgroupGraph.contains(a1);
            boolean a2In = sgroupGraph.contains(a2);
            if (!(a1In ^ a2In)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads numbers separated by separator up to endChar or '|'; endChar is consumed and '|' is
     * not. "3,5:" with ',' and ':' yields [3, 5] and returns the index after ':'. An unexpected
     * character ends a ','-separated list, returning the index before it, and throws with any
     * other separator.
     */
    private static int readIndexList(String line, int initialPos, char separator, char endChar,
            int nR, int nP, int nA, List<Integer> list, boolean isAtomIndex, boolean recalculateIndex)
            throws MolFormatException {
        int num = 0;
        int pos = initialPos;
        int lastNumberPos = initialPos;
        while (pos < line.length()) {
            char ch = line.charAt(pos);
            if (ch >= '0' && ch <= '9') {
                num = (10 * num) + (ch - '0');
            } else if (ch == separator || ch == endChar || ch == '|') {
                // pos equal to lastNumberPos means no digit was read since the start or the last
                // separator. An empty list directly at endChar returns past it, while a separator
                // there, other than at the start, throws.
                if (pos == lastNumberPos) {
                    if (ch == endChar) {
                        pos++;
                        break;
                    } else if (ch == separator && pos != initialPos) {
                        throw new MolFormatException("Wrong index given at position: " + pos);
                    }
                    break;
                } else {
                    // Translation is optional; the hierarchy passes false so sgroup indices stay
                    // as written.
                    int idx = recalculateIndex ?
                            isAtomIndex ? recalculateAtomIndexIfReaction(num, nR, nP, nA) :
                            recalculateBondIndexIfReaction(num, nR, nP, nA): num;
                    list.add(idx);
                    num = 0;
                    lastNumberPos = pos + 1;
                    if (ch == endChar) {
                        pos++;
                        break;
                    } else if (ch == '|') {
                        break;
                    }
                }
            } else if (separator == ',') {
                pos--;
                break;
            } else {
                throw new MolFormatException("Invalid index at position: " + pos);
            }
            pos++;
        }
        return pos;
    }

    private static void readConnectivity(Sgroup sgroup, String connectivity)
            throws MolFormatException {
        // "hh" maps to connectivity 1, "ht" to 2, and "eu" or empty text to 0. A ",f" suffix sets
        // repeating unit sgroups as flipped; any other text throws.
        RepeatingUnitSgroup rsg = null;
        if (sgroup instanceof RepeatingUnitSgroup) {
           rsg = (RepeatingUnitSgroup) sgroup;
        }
        // connectivity: 1 head to head, 2 head to tail, 0 unknown
        if ("hh".equals(connectivity)) {
            if (rsg != null) {
                rsg.setFlipped(false);
            }
            sgroup.setConnectivity(1);
        } else if ("ht".equals(connectivity)) {
            if (rsg != null) {
                rsg.setFlipped(false);
            }
            sgroup.setConnectivity(2);
        } else if ("hh,f".equals(connectivity)) {
            if (rsg != null) {
                rsg.setFlipped(true);
            }
            sgroup.setConnectivity(1);
        } else if ("ht,f".equals(connectivity)) {
            if (rsg != null) {
                rsg.setFlipped(true);
            }
            sgroup.setConnectivity(2);
        } else if ("eu".equals(connectivity)) {
            if (rsg != null) {
                rsg.setFlipped(false);
            }
            sgroup.setConnectivity(0);
        } else if (connectivity.length() > 0) {
            throw new MolFormatException("Invalid connectivity and flip information: " + connectivity);
        } else {
            if (rsg != null) {
                rsg.setFlipped(false);
            }
            sgroup.setConnectivity(0);
        }
    }

    /**
     * Entry "p:c1.c2," makes sgroups c1 and c2 children of sgroup p. All indices refer to
     * positions in sgroups and are not translated for reactions; an out-of-range index or an empty
     * child list throws.
     */
    private int readSgroupHierarchy(String line, int initialPos, Molecule m, List<Sgroup> sgroups) throws MolFormatException {
        int pos = initialPos;

        int[] res = readNumber(line, pos, ':');
        pos = res[0];
        int parentSgroupIndex = res[1];
        if (parentSgroupIndex >= sgroups.size()) {
            throw new MolFormatException("Invalid sgroup index: " + parentSgroupIndex);
        }

        List<Integer> indexList = new ArrayList<Integer>();
        pos = readIndexList(line, pos, '.', ',', 0, 0, 0, indexList, false, false);
        if (indexList.isEmpty()) {
            throw new MolFormatException("No sgroup indexes were specified.");
        }

        Sgroup parent = sgroups.get(parentSgroupIndex);
        for (int index : indexList) {
            if (index >= sgroups.size()) {
                throw new MolFormatException("Invalid sgroup index: " + index);
            }

            parent.addChildSgroup(sgroups.get(index));
        }

        return pos;
    }

    /**
     * Reads in integer number from the given line, at character position <code>initialPos</code>
     * If a character that is not an digit nor the <code>endChar</code>
     * is encountered an exception is thrown.
     * 
     * @param line The line
     * @param initialPos Position in the line to start parsing
     * @param endChar The character to stop parsing at.
     * @return An int array containing the new position in the line and the number.
     * @throws MolFormatException
     */
    private int[] readNumber(String line, int initialPos, char endChar) throws MolFormatException {
        // Returns the position after endChar together with the number. Reaching the end of the
        // line returns its length; any other character throws.
        int pos = initialPos;
        int num = 0;

        while (pos < line.length()) {
            char ch = line.charAt(pos);
            if (ch >= '0' && ch <= '9') {
                num = (10 * num) + (ch - '0');
            } else {
                if (ch == endChar) {
                    pos++;
                    break;
                } else {
                    throw new MolFormatException("Invalid parent sgroup index: " + ch);
                }
            }
            pos++;
        }

        return new int[]{pos, num};
    }
}
