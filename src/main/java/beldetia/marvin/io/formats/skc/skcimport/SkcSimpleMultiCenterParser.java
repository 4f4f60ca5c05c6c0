package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.SgroupType;
import beldetia.util.ConversionUtil;

import java.util.Map;

/**
 * Class to parse a multicenter group.
 */
public class SkcSimpleMultiCenterParser<A, B> {

    /**
     * Sgroup builder to create and manipulate the multicenter sgroups.
     */
    private final transient SgroupBuilder<A, B> builder;
    /**
     * Number of the multicenter.
     */
    private final transient int number;
    /**
     * Maps atom indices to actual atoms.
     */
    private final transient Map<Integer, A> atoms;
    /**
     * Maps atom indices to the atoms which is used to replace them in the present molecule.
     */
    private final transient Map<Integer, A> abbrevs;
    /**
     * Node storing the information about the multicenter.
     */
    private final transient SkcTreeNode node;
    /**
     * This atom will be connected to the other atoms of the multicenter.
     */
    private transient A centralAtom;
    /**
     * Builder to add new molecular objects to the molecule.
     */
    private final transient MoleculeBuilder<A, B> creator;

    /**
     * Initializes an instance of the class.
     *
     * @param node   SkcTreeNode that holds information about the multicenter.
     * @param creator     MoleculeBuilder used to create the multicenter
     * @param number      number of the multicenter
     * @param atoms       a map that contains the actual atoms
     * @param replacments a map that contains the atoms replacing the abbreviations.
     *                    These will be treated as the actual atoms as no abbreviation will be created
     */
    @SuppressWarnings("UT")
    public SkcSimpleMultiCenterParser(SkcTreeNode node, MoleculeBuilder<A, B> creator, int number, Map<Integer, A> atoms, Map<Integer, A> replacments) {
        this.builder = creator.createSgroupBuilder(SgroupType.MULTICENTER);
        this.number = number;
        this.atoms = atoms;
        this.abbrevs = replacments;
        this.node = node;
        this.creator = creator;
    }

    /**
     * Parses the specified node. If the multicenter exists in the file, then it will be read an recreated.
     */
    public void parse() {
        // Nothing is created unless the node has both a related atom and a member atom for this
        // number.
        if (checkExistingMulticenters()) {
            // Members are added before the central atom is set, and the central atom must exist
            // before the coordinate bonds are built from it.
            findMemberAtoms();
            centralAtom = builder.setCentralAtom(null);
            findRelatedAtoms();
            builder.add();
        }
    }

    /**
     * Checks if the multicenter which the current node describes is a true
     * multicenter or not. A group can be considered a multicenter group if
     * the file contains at least one atom related to it and at least one
     * member atom of it.
     * @return true if this is a real multicenter.
     */
    private boolean checkExistingMulticenters() {
        boolean related = false;
        boolean member = false;
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChild(i).hasProperty(9013)) {
                byte[] values = node.getChild(i).getProperty(9013);
                // The first byte gives the number of one-byte related entries that follow; a count
                // of 0 means the child relates to nothing.
                int count = ConversionUtil.joinToInt(values, 0, 1);
                for (int j = 1; j <= count; j++) {

                    int relatedInfo = ConversionUtil.joinToInt(values, j, j + 1);
                    if (relatedInfo == number) {
                        related = true;
                        // This break leaves only the inner loop; the outer loop keeps scanning the
                        // remaining children.
                        break;
                    }
                }
            }
        }
        // The member search runs only when a related atom was found, so a group with no related
        // atom never sets member.
        for (int i = 0; i < node.getChildCount() && related; i++) {
            if (node.getChild(i).hasProperty(9012)) {
                byte[] values = node.getChild(i).getProperty(9012);
                int memberInfo = ConversionUtil.joinToInt(values);
                if (memberInfo == number) {
                    member = true;
                    break;
                }
            } else {
                // A child without property 9012 clears a member flag only while the scan is still
                // running; a match already found ends the loop through the break.
                member = false;
            }
        }
        // The non-short-circuit & gives the same result here because both operands are plain
        // booleans.
        return related & member;
    }

    /**
     * Find atoms that has to be connected to the central atom in the multicenter.
     */
    private void findRelatedAtoms() {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChild(i).hasProperty(9013)) {
                byte[] values = node.getChild(i).getProperty(9013);
                int count = ConversionUtil.joinToInt(values, 0, 1);
                for (int j = 1; j <= count; j++) {
                    int relatedInfo = ConversionUtil.joinToInt(values, j, j + 1);
                    // An index missing from the atoms map falls back to the replacement atom from
                    // the abbreviation map.
                    if (relatedInfo == number && atoms.get(i) == null) {
                        // One coordinate bond is created for each matching entry, so an index
                        // listed twice in one child yields two bonds.
                        BondBuilder<B> bondBuilder = creator.createBondBuilder(centralAtom, abbrevs.get(i));
                        bondBuilder.setType(BondType.COORDINATE);
                        bondBuilder.add();
                    } else if (relatedInfo == number) {
                        BondBuilder<B> bondBuilder = creator.createBondBuilder(centralAtom, atoms.get(i));
                        bondBuilder.setType(BondType.COORDINATE);
                        bondBuilder.add();
                    }
                }
            }
        }
    }

    /**
     * Find the atoms which belong to the multicenter.
     */
    private void findMemberAtoms() {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChild(i).hasProperty(9012)) {
                byte[] values = node.getChild(i).getProperty(9012);
                int memberInfo = ConversionUtil.joinToInt(values);
                // The member is taken from the replacement map when the index has no entry in the
                // atoms map.
                if (memberInfo == number && atoms.get(i) == null) {
                    builder.addAtom(abbrevs.get(i));

                } else if (memberInfo == number) {
                    builder.addAtom(atoms.get(i));
                }
            }
        }
    }
}
