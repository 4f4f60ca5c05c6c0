package com.beldetia.calculations.elemanal.formula.tree;

import com.beldetia.calculations.elemanal.formula.parser.FormulaLexer;
import com.beldetia.calculations.elemanal.formula.parser.FormulaParser;
import com.google.common.base.Predicate;
import com.google.common.collect.TreeTraverser;

import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * Represents a tree structure for a formula.
 */
public class FormulaTree {

    private final FormulaTreeNode root;

    private final TreeTraverser<FormulaTreeNode> treeTraverser;


    public FormulaTree(FormulaTreeNode root) {
        this.root = root;
        // Children are read live from each node, so traversals reflect nodes added after this tree
        // was built.
        this.treeTraverser = new TreeTraverser<FormulaTreeNode>() {
            @Override
            public Iterable<FormulaTreeNode> children(FormulaTreeNode root) {
                return root.getChildren();
            }
        };
    }


    /**
     * Create a tree from a formula string.
     * @param formula the formula String
     * @return the tree representation of the formula.
     */
    public static FormulaTree createFromFormula(String formula) {
        FormulaLexer lexer = new FormulaLexer(new ANTLRInputStream(formula));
        FormulaParser parser = new FormulaParser(new CommonTokenStream(lexer));
        FormulaParser.RootContext tree = parser.root();

        FormulaTreeBuilder listener = new FormulaTreeBuilder();
        ParseTreeWalker.DEFAULT.walk(listener, tree);

        return new FormulaTree(listener.getRootNode());
    }


    /**
     * Gets the list of terminal nodes, e.g.: C, N or O nodes.
     * @return the list of terminal nodes
     */
    public List<FormulaTreeNode> createTerminalNodeList() {
        // Pre-order keeps the formula's left-to-right order of atoms in the result.
        return treeTraverser.preOrderTraversal(root)
                .filter(new TerminalNodeFilter())
                .toList();
    }


    /**
     * Calculates effective multiplicity of the node: it's own multiplicity multiplied by parent multiplicities.
     * @param node node to be processed
     * @return the effective multiplicity
     */
    public static int calculateMultiplicity(FormulaTreeNode node) {
        // Example: for Ca(OH)2, H has multiplicity 1 and its group 2, giving 2. Deep nesting
        // multiplies the factors and may overflow int.
        int multiplicity = node.getMultiplicity();
        if (node.getParent().isPresent()) {
            multiplicity *= calculateMultiplicity(node.getParent().get());
        }
        return multiplicity;
    }


    /**
     * Gets the tree representation as a String.
     * @return the tree representation as a String.
     */
    public String toStringTree() {
        return toStringTree(root, "");
    }


    /**
     * Each level is indented four spaces; only non-root nodes get the "+--" marker.
     */
    private static String toStringTree(FormulaTreeNode node, String offset) {
        StringBuilder sb = new StringBuilder();
        sb.append(offset);
        if (node.getParent().isPresent()) {
            sb.append("+--" + node);
        } else {
            sb.append(node);
        }
        sb.append("\n");

        for (FormulaTreeNode child : node.getChildren()) {
            sb.append(toStringTree(child, offset + "    "));
        }

        return sb.toString();
    }


    /**
     * A leaf counts as terminal even if it has no symbol.
     */
    private static class TerminalNodeFilter implements Predicate<FormulaTreeNode> {
        @Override
        public boolean apply(FormulaTreeNode input) {
            return input.getChildren().isEmpty();
        }
    }

}
