/*
 * Turns a tree of SKC nodes into a reaction. The first type-14 node is parsed first, and its end
 * points are either drawn through a graphical builder or turned into the reaction type. Then each
 * qualifying top-level type-12 child is placed as a component by comparing the mean of its atom
 * coordinates with those end points. The child is then parsed into a component builder taken from
 * the reaction builder. The arrow must be read before any component, because every classification
 * uses its coordinates.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalReactionBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.struc.util.moleculeutil.RxnMoleculeUtil;
import beldetia.util.ConversionUtil;

import java.util.Iterator;
import java.util.Map;

public class SkcReactionMoleculeParser<A, B> {

    private final transient ReactionBuilder<A, B> reactionBuilder;
    private final transient SkcTreeNode root;
    private final transient StructureBuilderFactory<A, B> factory;

    public SkcReactionMoleculeParser(SkcTreeNode root, StructureBuilderFactory<A,B> factory, ReactionBuilder<A, B> reactionBuilder) {
        this.reactionBuilder = reactionBuilder;
        this.factory = factory;
        this.root = root;
    }

    /**
     * Finds the arrow before walking the molecule nodes, so each component's type can be worked
     * out from the arrow's end points.
     */
    public void parse() throws MolFormatException {
        final DPoint3[] arrowCoords = findAndParseArrow();
        for (SkcTreeNode node : root.getChildren()) {
            // molecule nodes (type 12), except those whose property 59 starts with 2
            if (node.getType() == 12 &&
                (!node.hasProperty(59) || node.getProperty(59)[0] != 2)) {
                final ReactionBuilder.ComponentType type = getComponentType(node, arrowCoords);
                MoleculeBuilder<A, B> componentBuilder =
                    reactionBuilder.createComponentBuilder(type);
                final SkcMoleculeParser<A,B> componentParser = new SkcMoleculeParser<A, B>(node, componentBuilder, factory);
                // The child parser fills componentBuilder, and construct is called only after that
                // parse has finished.
                componentParser.parse();
                componentBuilder.construct();
            }
        }
    }

    /**
     * Parses the first arrow node (type 14) found at the top level or
     * directly inside a molecule node (type 12).
     *
     * @return the arrow end points, or an empty array if there is no arrow
     */
    private DPoint3[] findAndParseArrow() {
        DPoint3[] result = new DPoint3[0];
        // The label lets a type-14 node nested in a type-12 node end both loops. Children are
        // scanned in order, so a nested arrow in an earlier molecule wins over a later top-level
        // one.
        outer:
        for (SkcTreeNode node : root.getChildren()) {
            if (node.getType() == 14) {
                result = parseArrow(node);
                break;
            } else if (node.getType() == 12) {
                for (SkcTreeNode child : node.getChildren()) {
                    if (child.getType() == 14) {
                        result = parseArrow(child);
                        break outer;
                    }
                }
            }
        }
        return result;
    }

    private DPoint3[] parseArrow(final SkcTreeNode node) {
        // Defaults apply when a property is absent: spins 1 and rtype 0, which getArrowType maps
        // to DEFAULT. If property 13 is absent, pos keeps two null entries.
        final Iterator<Map.Entry<Integer, byte[]>> piter = node.getPropertyIterator();
        DPoint3[] pos = new DPoint3[2];
        int spins = 1;
        int rtype = 0;
        Map.Entry<Integer, byte[]> propEntry;
        while (piter.hasNext()) {
            propEntry = piter.next();
            switch (propEntry.getKey()) {
                case 220:
                    // Java bytes are signed, so a stored 0xFF arrives here as -1. getArrowType
                    // handles -1 as a separate case.
                    rtype = propEntry.getValue()[0];
                    break;
                case 56:
                    byte[] value = propEntry.getValue();
                    if (value.length > 0) {
                        spins = value[0];
                    }
                    break;
                case 13:
                    pos = parseCoordinates(propEntry.getValue());
                    break;
                default:
                    break;
            }
        }

        // Normalises the point order before the points are drawn and before they are returned for
        // component classification.
        fixArrowEndPoints(pos, spins);

        if (reactionBuilder instanceof GraphicalReactionBuilder) {
            final GraphicalObjectBuilder arrowBuilder =
                ((GraphicalReactionBuilder<A,B>)reactionBuilder).createGraphicalBuilder();
            final DPoint3[] scaledPosition = new DPoint3[2];
            // parseCoordinates already negated y, so negating again restores the stored sign
            // before scaling. For example, a stored y of 10 becomes -10 in pos and 10 here. The
            // returned pos keeps the negated frame that parseAtomCoordinates also uses.
            scaledPosition[0] =
                SkcParserUtil.scale(pos[0].x, -pos[0].y, pos[0].z);
            scaledPosition[1] =
                SkcParserUtil.scale(pos[1].x, -pos[1].y, pos[1].z);
            arrowBuilder.setPolylinePoints(scaledPosition);
            arrowBuilder.setReactionArrowType(getArrowType(rtype, spins));
            arrowBuilder.add();
        } else {
            // Converts by enum constant name. Enum.valueOf throws IllegalArgumentException if
            // ReactionType has no constant with that name.
            reactionBuilder.setReactionType(getReactionType(getArrowType(rtype, spins)));
        }
        return pos;
    }

    private ReactionBuilder.ComponentType getComponentType(SkcTreeNode node, final DPoint3[] arrowCoords) {
        // calcCenter returns coordinate sums in x and y and the atom count in z, so dividing gives
        // the mean. For example, atoms at (2,4) and (4,8) give (6,12,2), which becomes (3,6,0).
        // With no atoms, z is 0 and the double division yields NaN or infinity.
        final DPoint3 molCenter = calcCenter(node);
        molCenter.x /= molCenter.z;
        molCenter.y /= molCenter.z;
        molCenter.z = 0;
        return RxnMoleculeUtil.determineType(molCenter, arrowCoords);
    }

    /**
     * recursively calculates the average position along X and Y axis.
     * Since we need the average coordinate of the atoms, the coordinates are
     * summed up and divided by the number of atoms.
     *
     * We store the actual summed values in the x and y fields of the arithmetic DPoint3,
     * and the number of atoms in the z field, so we can divide in the end.
     *
     * @param node where to search for atoms fragments
     * @return the full position vector
     */
    private DPoint3 calcCenter(SkcTreeNode node) {
        final DPoint3 molCenter = new DPoint3(0, 0, 0);
        int atomCount = 0;

        for (SkcTreeNode atom : node.getChildren()) {
            if (atom.getType() == 12) {
                // Nested type-12 and type-33 nodes are summed recursively. Their counts are merged
                // through add, and this level's own count is added to z at the end.
                final DPoint3 subMolCenter = calcCenter(atom);
                molCenter.add(subMolCenter);
            } else if (atom.getType() == 33) {
                final DPoint3 subMolCenter = calcCenter(atom);
                molCenter.add(subMolCenter);
                Iterator<Map.Entry<Integer, byte[]>> piter = atom.getPropertyIterator();
                while (piter.hasNext()) {
                    final Map.Entry<Integer, byte[]> propEntry = piter.next();
                    // Each property 22 of a type-33 node adds one atom position and one to the
                    // count.
                    if (propEntry.getKey() == 22) {
                        final DPoint3 atomCoords = parseAtomCoordinates(propEntry.getValue());
                        molCenter.add(atomCoords);
                        atomCount++;
                    }
                }
            }
        }
        molCenter.z += atomCount;
        return molCenter;
    }

    private DPoint3 parseAtomCoordinates(final byte[] value) {
        // The ranges 0–4 and 4–8 of the value are read as float bit patterns, unlike
        // parseCoordinates, which reads plain integers.
        double x = Float.intBitsToFloat(ConversionUtil.joinToInt(value, 0, 4));
        double y = Float.intBitsToFloat(ConversionUtil.joinToInt(value, 4, 8));
        // z is 0 so that adding the point to the accumulator in calcCenter leaves the atom count
        // held in z unchanged. y is negated to match the arrow coordinate frame.
        return new DPoint3(x, -y, 0);
    }

    private void fixArrowEndPoints(final DPoint3[] arrowEndPoints, final int arrowProp) {
        // A value of 2 calls swapPoints unconditionally. Values 3 to 5 call it only when point 0
        // has the larger x, or when the x values tie and point 0 has the smaller y. For example,
        // (5,0),(1,0) triggers the call but (1,0),(5,0) does not. Any other value leaves the
        // points as parsed.
        switch (arrowProp) {
        case 2:
            SkcParserUtil.swapPoints(arrowEndPoints);
            break;
        case 3:
        case 4:
        case 5:
            if (arrowEndPoints[0].x > arrowEndPoints[1].x) {
                SkcParserUtil.swapPoints(arrowEndPoints);
            } else if (arrowEndPoints[0].x == arrowEndPoints[1].x) {
                if (arrowEndPoints[0].y < arrowEndPoints[1].y) {
                    SkcParserUtil.swapPoints(arrowEndPoints);
                }
            }
            break;
        default:
            break;
        }
    }

    private DPoint3[] parseCoordinates(final byte[] bytes) {
        // Four two-byte ranges give the two end points as integers, and y is negated as for atoms.
        final double startPoint1X = ConversionUtil.joinToInt(bytes, 0, 2);
        final double startPoint1Y = ConversionUtil.joinToInt(bytes, 2, 4);
        final double startPoint2X = ConversionUtil.joinToInt(bytes, 4, 6);
        final double startPoint2Y = ConversionUtil.joinToInt(bytes, 6, 8);
        final DPoint3[] arrowEndPoints = new DPoint3[2];
        arrowEndPoints[0] = new DPoint3(startPoint1X, -startPoint1Y, 0);
        arrowEndPoints[1] = new DPoint3(startPoint2X, -startPoint2Y, 0);
        return arrowEndPoints;
    }

    private ReactionBuilder.ReactionType getReactionType(final GraphicalObjectBuilder.ReactionArrowType arrowType) {
        return ReactionBuilder.ReactionType.valueOf(arrowType.name());
    }

    private GraphicalObjectBuilder.ReactionArrowType getArrowType(final int rtypeByte,
                                                                      final int spinsByte) {
        final GraphicalObjectBuilder.ReactionArrowType result;
        // Example: rtype 3 gives RESONANCE only when spins is 3, and RETROSYNTHETIC otherwise.
        // rtype 0 or -1 gives RESONANCE with spins 3 and DEFAULT otherwise. Unknown rtype values
        // fall back to DEFAULT.
        switch (rtypeByte) {
        case 3:
            if (spinsByte == 3) {
                result = GraphicalObjectBuilder.ReactionArrowType.RESONANCE;
            } else {
                result = GraphicalObjectBuilder.ReactionArrowType.RETROSYNTHETIC;
            }
            break;
        case 2:
            result = GraphicalObjectBuilder.ReactionArrowType.RETROSYNTHETIC;
            break;
        case 4:
            result = GraphicalObjectBuilder.ReactionArrowType.EQUILIBRIUM;
            break;
        case -1:
        case 0:
            if (spinsByte == 3) {
                result = GraphicalObjectBuilder.ReactionArrowType.RESONANCE;
            } else {
                result = GraphicalObjectBuilder.ReactionArrowType.DEFAULT;
            }
            break;
        default:
            result = GraphicalObjectBuilder.ReactionArrowType.DEFAULT;
        }
        return result;
    }
}
