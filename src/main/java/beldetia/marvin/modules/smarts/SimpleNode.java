package beldetia.marvin.modules.smarts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A node of the SMARTS atom expression tree built by SmartsAtomTreeParser: an operator (AND, OR,
 * NOT) over its children, or a primitive (ATOM, QUERY, CHIRALITY, RECURSIVE, MAP) holding its
 * text as value (see SmartsAtomTree.jjt). Nodes relabelled JJTREMOVED are terms already turned
 * into atom properties: {@link #toSmartsAtom()} leaves them out.
 */
public class SimpleNode implements Node, SmartsAtomTreeParserTreeConstants {

    private static final SimpleNode[] NO_CHILDREN = new SimpleNode[0];

    private Node parent;
    /**
     * The shared empty array is never written, because jjtAddChild copies it before storing into
     * it.
     */
    private SimpleNode[] children = NO_CHILDREN;
    private int id;
    private String value;

    public SimpleNode(int id) {
        this.id = id;
    }

    public void jjtOpen() {
    }

    /** An AND takes over the operands of its AND children, so ANDs never nest. */
    public void jjtClose() {
        if (id != JJTAND) {
            return;
        }
        List<SimpleNode> flat = new ArrayList<>();
        for (SimpleNode c : children) {
            // One level is enough, because an AND child was flattened when it was closed. For
            // example, AND(AND(a,b),c) becomes AND(a,b,c).
            flat.addAll(c.id == JJTAND ? Arrays.asList(c.children) : List.of(c));
        }
        children = flat.toArray(NO_CHILDREN);
        for (SimpleNode c : children) {
            // Operands taken from an AND child now point to this node as their parent.
            c.parent = this;
        }
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    public void jjtAddChild(Node n, int i) {
        // The array grows to exactly i+1, so children added out of order leave null slots until
        // those are filled.
        if (i >= children.length) {
            children = Arrays.copyOf(children, i + 1);
        }
        children[i] = (SimpleNode) n;
    }

    public SimpleNode jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        return children.length;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The text of a primitive (see the grammar), null for an operator. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Operand j of child i of this OR node when that child is an AND, else child i itself.
     */
    public SimpleNode getANDGrandChild(int i, int j) {
        SimpleNode child = children[i];
        // For a child that is not an AND, j is ignored.
        return child.id == JJTAND ? child.children[j] : child;
    }

    /**
     * Prints the tree back as a SMARTS atom expression without brackets, leaving out the
     * REMOVED terms: an AND or NOT of nothing left prints nothing, and so does an OR with a
     * removed alternative, which no longer constrains the atom. An AND over an OR is written
     * with ';', any other with '&'.
     */
    public String toSmartsAtom() {
        switch (id) {
        case JJTREMOVED:
            return "";
        case JJTNOT: {
            String s = children[0].toSmartsAtom();
            // A NOT over nothing is dropped rather than printed as a bare "!".
            return s.isEmpty() ? "" : "!" + s;
        }
        case JJTAND: {
            List<String> parts = new ArrayList<>();
            String op = "&";
            for (SimpleNode c : children) {
                String s = c.toSmartsAtom();
                if (!s.isEmpty()) {
                    parts.add(s);
                    // ';' is SMARTS's lowest-precedence AND, so an OR operand keeps its grouping.
                    // AND(OR(C,N),X) prints "C,N;X"; with '&' it would read as C or (N and X).
                    if (c.id == JJTOR) {
                        op = ";";
                    }
                }
            }
            return String.join(op, parts);
        }
        case JJTOR: {
            StringBuilder sb = new StringBuilder();
            for (SimpleNode c : children) {
                String s = c.toSmartsAtom();
                if (s.isEmpty()) {
                    // One removed alternative drops the whole OR.
                    return "";
                }
                sb.append(sb.length() == 0 ? "" : ",").append(s);
            }
            return sb.toString();
        }
        case JJTRECURSIVE:
            return "$(" + value + ")";
        case JJTMAP:
            return ":" + value;
        default:
            return value;
        }
    }

    /** Nodes are equal when they have the same id, value and equal children. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleNode)) {
            return false;
        }
        SimpleNode n = (SimpleNode) o;
        // Arrays.equals calls equals on each child, so the whole subtree is compared. The parent
        // is not compared.
        return id == n.id && Objects.equals(value, n.value) && Arrays.equals(children, n.children);
    }

    @Override
    public int hashCode() {
        // id, value and children can change, so a node changed while in a hash-based set or map is
        // no longer found.
        return Objects.hash(id, value, Arrays.hashCode(children));
    }

    @Override
    public String toString() {
        // id indexes jjtNodeName, so it must be one of the tree constants.
        String name = jjtNodeName[id] + (value == null ? "" : " " + value);
        if (children.length == 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < children.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(children[i]);
        }
        return sb.append(')').toString();
    }
}
