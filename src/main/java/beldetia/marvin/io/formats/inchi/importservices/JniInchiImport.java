/*
 * Builds a Molecule from InChI input through the JNI-InChI wrapper. With non-empty aux info the
 * structure comes from the aux info; otherwise it comes from the InChI string plus options built
 * from the default string and the tokens of optC. readMol then copies atoms, bonds, explicit
 * deuterium and tritium, and 0D stereo (tetrahedral parities and double-bond flags) into the
 * molecule, in that order. Molecule atom positions equal the JNI structure's atom order, and
 * atomIndex maps JNI atoms back to those positions by identity. A status other than OKAY or
 * WARNING ends the import with an exception.
 */
package beldetia.marvin.io.formats.inchi.importservices;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.inchi.Inchi;
import beldetia.marvin.io.formats.inchi.InchiExport;
import beldetia.marvin.io.formats.inchi.InchiImportData;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jniinchi.INCHI_BOND_STEREO;
import net.sf.jniinchi.INCHI_BOND_TYPE;
import net.sf.jniinchi.INCHI_RADICAL;
import net.sf.jniinchi.INCHI_RET;
import net.sf.jniinchi.INCHI_STEREOTYPE;
import net.sf.jniinchi.JniInchiAtom;
import net.sf.jniinchi.JniInchiBond;
import net.sf.jniinchi.JniInchiException;
import net.sf.jniinchi.JniInchiInputData;
import net.sf.jniinchi.JniInchiInputInchi;
import net.sf.jniinchi.JniInchiOutputStructure;
import net.sf.jniinchi.JniInchiStereo0D;
import net.sf.jniinchi.JniInchiStructure;
import net.sf.jniinchi.JniInchiWrapper;

public class JniInchiImport implements IInchiImportService {

    /**
     * Each option is the starter character followed by its name; options taken from optC are
     * appended in the same form, separated by spaces.
     */
    private static final String DEFAULT_IMPORT_OPTION_STRING =
            InchiExport.OPTION_STARTER_CHARACTER + "OutputSDF"
                    + " " + InchiExport.OPTION_STARTER_CHARACTER
                    + "WarnOnEmptyStructure";
    private static final Logger LOGGER = Logger.getLogger(JniInchiImport.class.getName());

    /**
     * True if warning messages should be printed
     */
    protected boolean warningsNeeded = true;

    @Override
    public Molecule readMol(InchiImportData importData) throws IOException {
        Molecule mol = new Molecule();

        String auxInfo = importData.getAuxInfo();
        String input = importData.getInchiBase();
        String optC = importData.getOptC();

        // Without aux info the molecule starts as 0D. With aux info the dimension is left alone
        // here and is cleared later only if every atom sits at the origin.
        if (auxInfo == null) {
            mol.setDim(0);
        }

        boolean hascoords = false;

        Inchi.init();

        try {
            // TODO: determine these needed options from input
            String inchiopts = DEFAULT_IMPORT_OPTION_STRING;

            // Tokens are split on whitespace. For example, optC "SNon Woff" adds one option (the
            // starter character followed by SNon) and turns warnings off.
            StringTokenizer sTokenizer = new StringTokenizer(optC);

            while (sTokenizer.hasMoreTokens()) {
                String next = sTokenizer.nextToken();
                // Woff is never passed to the library, and once cleared the flag stays false for
                // any later readMol call on this instance.
                if (next.equals("Woff")) {
                    // warnings off
                    warningsNeeded = false;
                } else {
                    inchiopts += " " + InchiExport.OPTION_STARTER_CHARACTER
                            + next;
                }
            }

            INCHI_RET returnStatus;
            String message;
            String logMsg;
            JniInchiStructure structure;

            // Both wrapper conversions in this class run inside this lock, so conversions from
            // different threads run one at a time. inchiopts reaches the library only on the
            // InChI-string branch; the aux-info branch does not use it and leaves logMsg empty.
            synchronized (JniInchiWrapper.class) {
                // convert InChI to structure
                if (auxInfo != null && (auxInfo.length() >= 1)) {
                    // aux info available, so get extended InChI
                    JniInchiInputData jiid = JniInchiWrapper.getInputFromAuxInfo(auxInfo);
                    structure = (JniInchiStructure) jiid.getInput();
                    returnStatus = jiid.getReturnValue();
                    message = jiid.getErrorMessage();
                    logMsg = "";
                } else {
                    JniInchiOutputStructure jnistructure =
                            JniInchiWrapper.getStructureFromInchi(
                                    new JniInchiInputInchi(input, inchiopts));
                    structure = jnistructure;
                    returnStatus = jnistructure.getReturnStatus();
                    message = jnistructure.getMessage();
                    logMsg = jnistructure.getLog();
                }
            }

            // check return status
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest("return status: " + returnStatus + ", message: " + message + ", log: " + logMsg);
            }

            // OKAY and WARNING continue, and WARNING prints the library message to stderr only
            // while warningsNeeded is true. EOF and every other status throw, so no partial
            // molecule is returned.
            switch (returnStatus) {
                case OKAY:
                    break;
                case WARNING:
                    if (warningsNeeded) {
                        System.err.println(message);
                    }
                    break;
                case EOF:
                    throw new MolExportException("No structure found.");
                default:
                    throw new MolExportException(message);
            }

            // set the molecule's stereoabs flag:
            // Only molecules containing the /s1 flag (stereo)
            // are assumed to have absolute stereo
            mol.setAbsStereo(input.contains("/s1"));

            // Each list holds an atom once per implicit D or T it carries. An atom with two
            // implicit deuteriums appears twice and later gets two explicit D neighbours.
            List<MolAtom> atomsWithDeuterium = new LinkedList<>();
            List<MolAtom> atomsWithTritium = new LinkedList<>();

            // add atoms
            for (int i = 0; i < structure.getNumAtoms(); i++) {
                // Atoms are added in JNI order, so mol.getAtom(i) becomes the counterpart of
                // structure.getAtom(i). The bond and stereo loops below rely on this when they
                // look atoms up through atomIndex.
                JniInchiAtom jniatom = structure.getAtom(i);
                MolAtom matom =
                        new MolAtom(MolAtom.numOf(jniatom.getElementType()),
                                jniatom.getX(), jniatom.getY(), jniatom.getZ());

                // Becomes true once any atom has a non-zero coordinate; if every coordinate is
                // zero, the molecule is made 0D after the loop.
                hascoords = hascoords || jniatom.getX() != 0.0
                        || jniatom.getY() != 0.0 || jniatom.getZ() != 0.0;
                matom.setCharge(jniatom.getCharge());

                // Negative implicit H values are skipped, so the atom keeps whatever count MolAtom
                // gives it.
                if (jniatom.getImplicitH() > -1) {
                    matom.setImplicitHcount(jniatom.getImplicitH());
                }

                if (jniatom.getIsotopicMass() != 0) {
                    // TODO: get the isotope mass for elements > Am and throw error when not specified
                    if (jniatom.getIsotopicMass() > 500) {// relative isotopic mass
                        // Values above 500 give the element's rounded mass from PeriodicSystem
                        // plus the value minus 10000. If that mass rounds to 12, then 10001 gives
                        // mass number 13 and 9999 gives 11. Smaller non-zero values are used as
                        // the mass number directly, and zero sets nothing.
                        matom.setMassno((int) Math.round(PeriodicSystem.getMass(matom.getAtno())) + jniatom.getIsotopicMass() - 10000);
                    } else {
                        matom.setMassno(jniatom.getIsotopicMass());
                    }
                }

                // Singlet and triplet map to the two divalent forms and doublet to monovalent; any
                // other radical value sets nothing.
                if (jniatom.getRadical() == INCHI_RADICAL.SINGLET) {
                    matom.setRadicalValue(AtomProperty.Radical.DIVALENT);
                } else if (jniatom.getRadical() == INCHI_RADICAL.DOUBLET) {
                    matom.setRadicalValue(AtomProperty.Radical.MONOVALENT);
                } else if (jniatom.getRadical() == INCHI_RADICAL.TRIPLET) {
                    matom.setRadicalValue(AtomProperty.Radical.DIVALENT_TRIPLET);
                }

                mol.add(matom);

                for (int j = 0; j < jniatom.getImplicitDeuterium(); j++) {
                    atomsWithDeuterium.add(matom);
                }
                for (int j = 0; j < jniatom.getImplicitTritium(); j++) {
                    atomsWithTritium.add(matom);
                }
            }
            if (!hascoords) {
                mol.setDim(0);
            }

            // add bonds
            for (int i = 0; i < structure.getNumBonds(); i++) {
                JniInchiBond jnibond = structure.getBond(i);
                // Endpoints are found by reference through atomIndex, and the molecule atoms at
                // those positions are the ones built from the same JNI atoms.
                MolBond mbond = new MolBond(mol.getAtom(atomIndex(structure, jnibond.getOriginAtom())),
                        mol.getAtom(atomIndex(structure, jnibond.getTargetAtom())));

                // Single, double, triple and alternating bonds become types 1 to 4; any other JNI
                // bond type keeps the type the MolBond was built with.
                if (jnibond.getBondType() == INCHI_BOND_TYPE.SINGLE) {
                    mbond.setType(1);
                } else if (jnibond.getBondType() == INCHI_BOND_TYPE.DOUBLE) {
                    mbond.setType(2);
                } else if (jnibond.getBondType() == INCHI_BOND_TYPE.TRIPLE) {
                    mbond.setType(3);
                } else if (jnibond.getBondType() == INCHI_BOND_TYPE.ALTERN) {
                    mbond.setType(4);
                }

                // stereo flags: 0x10 up, 0x20 down, 0x40 | 0x80 unspecified double bond stereo
                if (jnibond.getBondStereo() == INCHI_BOND_STEREO.SINGLE_1DOWN) {
                    // Each 2-variant sets the same bits as its 1-variant and also calls swap(),
                    // which reverses the bond's atom order. DOUBLE_EITHER sets both double-bond
                    // bits.
                    mbond.setFlags(mbond.getFlags() | 0x20);
                } else if (jnibond.getBondStereo() == INCHI_BOND_STEREO.SINGLE_2UP) {
                    mbond.setFlags(mbond.getFlags() | 0x10);
                    mbond.swap();
                } else if (jnibond.getBondStereo() == INCHI_BOND_STEREO.SINGLE_1UP) {
                    mbond.setFlags(mbond.getFlags() | 0x10);
                } else if (jnibond.getBondStereo() == INCHI_BOND_STEREO.SINGLE_2DOWN) {
                    mbond.setFlags(mbond.getFlags() | 0x20);
                    mbond.swap();
                } else if (jnibond.getBondStereo() == INCHI_BOND_STEREO.SINGLE_1EITHER) {
                    mbond.setFlags(mbond.getFlags() | 0x10
                            | 0x20);
                } else if (jnibond.getBondStereo() == INCHI_BOND_STEREO.SINGLE_2EITHER) {
                    mbond.swap();
                    mbond.setFlags(mbond.getFlags() | 0x10
                            | 0x20);
                } else if (jnibond.getBondStereo() == INCHI_BOND_STEREO.DOUBLE_EITHER) {
                    mbond.setFlags(mbond.getFlags() | 0x80
                            | 0x40);
                }

                mol.add(mbond);
            }

            // add implicit hydrogen for deuterium atoms
            for (MolAtom molAtom : atomsWithDeuterium) {
                // Explicit D and T atoms are appended after every JNI atom, so they never shift
                // the indexes that atomIndex returns for the stereo step below.
                MolAtom deuterium = new MolAtom(1);
                deuterium.setMassno(2);
                mol.add(deuterium);
                mol.add(new MolBond(molAtom, deuterium));
            }
            // add implicit hydrogen for tritium atoms
            for (MolAtom molAtom : atomsWithTritium) {
                MolAtom tritium = new MolAtom(1);
                tritium.setMassno(3);
                mol.add(tritium);
                mol.add(new MolBond(molAtom, tritium));
            }

            // Runs once the whole graph exists, explicit isotopic hydrogens included, and before
            // any stereo parity is set.
            mol.valenceCheck();

            // stereodescriptors
            for (int i = 0; i < structure.getNumStereo0D(); i++) {
                // Only tetrahedral and double-bond descriptors change the molecule; the allene
                // branch and any other stereo type add nothing.
                JniInchiStereo0D jnistereo = structure.getStereo0D(i);
                if (jnistereo.getStereoType() == INCHI_STEREOTYPE.TETRAHEDRAL) {
                    // get corrected parity from JNI-InChI (1 odd, 2 even, 3 either)
                    int cxnparity = 0;
                    // A parity outside these four cases leaves cxnparity at 0, which the inversion
                    // step below never changes.
                    switch (jnistereo.getParity()) {
                        case EVEN:
                            cxnparity = 2;
                            break;
                        case ODD:
                            cxnparity = 1;
                            break;
                        case UNDEFINED:
                        case UNKNOWN:
                            cxnparity = 3;
                            break;
                    }

                    // use VSEPR 0D parity calculation.
                    // There are slight differences in the numbering of neighbor atoms in beldetia 4D format
                    // in comparison to the 0D format which is used by InChI.
                    boolean invert = false;

                    // Whether the parity flips depends on the order of the neighbour indexes: each
                    // compared pair that is out of ascending order toggles invert once. When the
                    // central atom appears among its own neighbours it stands for an implicit H in
                    // that slot. The other three are then compared, with one extra toggle when
                    // that slot is not the first.
                    int idx1 = atomIndex(structure, jnistereo.getNeighbors()[0]);
                    int idx2 = atomIndex(structure, jnistereo.getNeighbors()[1]);
                    int idx3 = atomIndex(structure, jnistereo.getNeighbors()[2]);
                    int idx4 = atomIndex(structure, jnistereo.getNeighbors()[3]);
                    int idxC = atomIndex(structure, jnistereo.getCentralAtom());

                    // Example: neighbours (C, 4, 2, 8) have 4 > 2 as their only out-of-order pair,
                    // so invert ends true and parity 1 becomes 2.
                    if (idxC == idx1) {
                        if (idx2 > idx3)
                            invert = !invert;
                        if (idx3 > idx4)
                            invert = !invert;
                        if (idx2 > idx4)
                            invert = !invert;
                    } else if (idxC == idx2) {
                        invert = !invert; // additionally invert for asymmetric XXXY like arrangement
                        if (idx1 > idx3)
                            invert = !invert;
                        if (idx3 > idx4)
                            invert = !invert;
                        if (idx1 > idx4)
                            invert = !invert;
                    } else if (idxC == idx3) {
                        invert = !invert; // additionally invert for asymmetric XXXY like arrangement
                        if (idx2 > idx1)
                            invert = !invert;
                        if (idx1 > idx4)
                            invert = !invert;
                        if (idx2 > idx4)
                            invert = !invert;
                    } else if (idxC == idx4) {
                        invert = !invert; // additionally invert for asymmetric XXXY like arrangement
                        if (idx2 > idx3)
                            invert = !invert;
                        if (idx3 > idx1)
                            invert = !invert;
                        if (idx2 > idx1)
                            invert = !invert;
                    } else {
                        // not a 0D compatible atom arrangement
                        // -> disregard missing (implicit H) and XXXX arrangements
                        if (mol.getAtom(idx1).getAtno() == 1 && mol.getAtom(idx1).getMass() == 1.0)
                            idx1 = Integer.MAX_VALUE;
                        else if (mol.getAtom(idx2).getAtno() == 1 && mol.getAtom(idx2).getMass() == 1.0)
                            idx2 = Integer.MAX_VALUE;
                        else if (mol.getAtom(idx3).getAtno() == 1 && mol.getAtom(idx3).getMass() == 1.0)
                            idx3 = Integer.MAX_VALUE;
                        else if (mol.getAtom(idx4).getAtno() == 1 && mol.getAtom(idx4).getMass() == 1.0)
                            idx4 = Integer.MAX_VALUE;

                        // calculate if we have zero or one inversion
                        if (idx1 > idx2)
                            invert = !invert;
                        // In this branch only the first neighbour, by slot order, that is hydrogen
                        // with getMass() exactly 1.0 is set to Integer.MAX_VALUE, so it sorts
                        // last. All six pairs are then tested, and one more toggle follows.
                        // Example: indexes 5, 3, 7, 9 have only 5 > 3 out of order, so invert is
                        // true before the last toggle and false after it, and the parity is kept
                        // as read.
                        if (idx1 > idx3)
                            invert = !invert;
                        if (idx1 > idx4)
                            invert = !invert;
                        if (idx2 > idx3)
                            invert = !invert;
                        if (idx2 > idx4)
                            invert = !invert;
                        if (idx3 > idx4)
                            invert = !invert;

                        // invert CXN parity
                        invert = !invert;
                    }

                    // Only parities 1 and 2 swap; 3 and 0 stay as they are whatever the neighbour
                    // order.
                    if (invert) {
                        // if inverted invert parity
                        if (cxnparity == 1)
                            cxnparity = 2;
                        else if (cxnparity == 2)
                            cxnparity = 1;
                    }

                    // set local parity and relax
                    int[] indexes = new int[1];
                    // idxC is both the JNI index and the molecule index of the centre, so the
                    // parity is set on the right atom, one centre per call.
                    indexes[0] = idxC;
                    int[] parities = new int[1];
                    parities[0] = cxnparity;
                    mol.setLocalParity(indexes, parities, true);
                } else if (jnistereo.getStereoType() == INCHI_STEREOTYPE.DOUBLEBOND) {
                    // get stereo descriptors for edges
                    int stereo2 = 0;
                    // EVEN and ODD set one double-bond bit each, 64 or 128. UNDEFINED and UNKNOWN
                    // set both (192 = 64 | 128), the same pair that DOUBLE_EITHER bonds receive.
                    // Any other parity leaves 0.
                    switch (jnistereo.getParity()) {
                        case EVEN:
                            stereo2 = 64;
                            break;
                        case ODD:
                            stereo2 = 128;
                            break;
                        case UNDEFINED:
                        case UNKNOWN:
                            // TODO: Check the case that InChI structure contains "?" character
                            stereo2 = 192;
                            break;
                    }

                    // get the atoms attached with the bond
                    MolAtom a1 = mol.getAtom(atomIndex(structure, jnistereo.getNeighbor(0)));
                    MolAtom a2 = mol.getAtom(atomIndex(structure, jnistereo.getNeighbor(1)));
                    MolAtom a3 = mol.getAtom(atomIndex(structure, jnistereo.getNeighbor(2)));
                    MolAtom a4 = mol.getAtom(atomIndex(structure, jnistereo.getNeighbor(3)));

                    // get the double bond
                    MolBond b = a2.getBondTo(a3);
                    // The neighbours are read as a1-a2=a3-a4, with the double bond between a2 and
                    // a3; if those two atoms are not bonded, the descriptor is dropped.
                    if (b != null) {
                        // order atoms to match their appearance in the bond
                        if (b.getAtom1() == a3) {
                            // swap!
                            a2 = a1;
                            a1 = a4;
                            a4 = a2;
                        }

                        // When the bond lists a3 first, a1 and a4 were exchanged through a2 as a
                        // temporary, so the end atoms passed here follow the bond's own atom
                        // order; a2 is not used afterwards.
                        b.setStereo2Flags(a1, a4, stereo2);
                    }
                } else if (jnistereo.getStereoType() == INCHI_STEREOTYPE.ALLENE) {
                    //TODO: Need allene output format
                }

            }

        } catch (JniInchiException e) {
            // The stack trace goes to stderr, and the caller sees only the library message inside
            // an IOException.
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

        return mol;
    }

    /** The index of the atom in the structure (JNI-InChI 0.8 keeps its own lookup package-private). */
    private static int atomIndex(JniInchiStructure structure, JniInchiAtom atom) {
        // Matches by reference in a linear scan and returns -1 when the atom is not in this
        // structure. Because every bond and stereo lookup calls this, those loops take time
        // quadratic in the atom count.
        for (int i = 0; i < structure.getNumAtoms(); ++i) {
            if (structure.getAtom(i) == atom) {
                return i;
            }
        }
        return -1;
    }
}
