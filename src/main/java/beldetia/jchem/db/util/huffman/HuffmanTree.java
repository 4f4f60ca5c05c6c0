/*
 * Builds a Huffman tree from byte frequencies plus one pseudo-EOF symbol with weight zero. It
 * repeatedly merges the two lightest trees until one root is left. Leaves carry a symbol code and
 * no children; inner nodes carry the summed weight of their children.
 */
package beldetia.jchem.db.util.huffman;

import java.util.ArrayList;
import java.util.Collections;

public class HuffmanTree {

    public static final int PSEUDO_EOF = 256;

    private final Node root;

    private HuffmanTree(Node root) {
        this.root = root;
    }

    public Node getRoot() {
        return root;
    }

    public static HuffmanTree createWithPseudoEofFromFrequencyTable(FrequencyTable frequencyTable) {
        // This requires at least one byte with non-zero frequency. With the pseudo-EOF leaf added,
        // the root then always has two children.
        if (frequencyTable.getNonZeroCount() < 1) {
            throw new IllegalArgumentException("There must be at last 1 symbols with non-zero frequency.");
        }
        ArrayList<Node> trees = new ArrayList<Node>();
        for (int i = 0; i <= 255; i++) {
            int frequency = frequencyTable.getFrequency((byte) i);
            if (frequency != 0) {
                trees.add(new Node(i, frequency));
            }
        }
        // With weight 0, pseudo-EOF sorts first and joins the first merge, which places it among
        // the deepest leaves.
        trees.add(new Node(PSEUDO_EOF, 0));
        // Collections.sort is stable, so nodes of equal weight keep their list order, and building
        // from the same table always gives the same tree.
        Collections.sort(trees);
        // With n leaves the loop makes n - 1 merges. For example, weights 0, 2 and 3 merge into 2,
        // then into 5.
        while (trees.size() > 1) {
            Node smallest = trees.get(0);
            Node small = trees.get(1);
            trees.remove(0);
            trees.remove(0);
            // The lighter tree becomes the left child and gets bit 0.
            trees.add(new Node(smallest, small));
            Collections.sort(trees);
        }

        Node root = trees.get(0);
        return new HuffmanTree(root);
    }

    public static final class Node implements Comparable<Node> {

        private final int totalWeight;
        private final int code;
        private final Node left;
        private final Node right;

        public Node(int code, int frequency) {
            this.code = code;
            this.totalWeight = frequency;
            this.left = null;
            this.right = null;
        }

        public Node(Node left, Node right) {
            this.left = left;
            this.right = right;
            // Inner nodes have no symbol; their 0 here is never read, because leaves are
            // recognised by their null children.
            this.code = 0;
            this.totalWeight = left.totalWeight + right.totalWeight;
        }

        public int getCode() {
            return code;
        }

        public Node getLeft() {
            return left;
        }

        public Node getRight() {
            return right;
        }

        @Override
        public int compareTo(Node that) {
            // Orders nodes by ascending total weight.
            return this.totalWeight - that.totalWeight;
        }
    }
}
