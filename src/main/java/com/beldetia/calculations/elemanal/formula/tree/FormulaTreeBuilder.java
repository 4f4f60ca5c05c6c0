/*
 * Builds a tree of linked FormulaTreeNodeImpl nodes while a ParseTreeWalker walks the formula
 * parse tree. The root rule maps to one node with no symbol and multiplicity 1. Each group rule
 * creates a node, attaches it to the node already recorded for its parent context, then records
 * itself so that its own nested groups can find it.
 */
package com.beldetia.calculations.elemanal.formula.tree;

import com.beldetia.calculations.elemanal.formula.parser.FormulaBaseListener;
import com.beldetia.calculations.elemanal.formula.parser.FormulaParser;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Builds the tree.
 */
class FormulaTreeBuilder extends FormulaBaseListener { 

    final FormulaTreeNodeImpl root = new FormulaTreeNodeImpl(Optional.<String>absent(), 1);

    final Map<ParserRuleContext, FormulaTreeNodeImpl> map = Maps.newHashMap();


    @Override
    public void enterRoot(FormulaParser.RootContext ctx) {
        map.put(ctx, root);
    }


    @Override
    public void enterGroup(FormulaParser.GroupContext ctx) {
        FormulaTreeNodeImpl ftn = new FormulaTreeNodeImpl(nodeSymbol(ctx),  nodeMultiplicity(ctx));
        // This relies on the walker entering a parent before its children; if the parent context
        // was never recorded, this is null and setParent throws.
        FormulaTreeNodeImpl parentNode = map.get(ctx.getParent());
        ftn.setParent(parentNode);
        parentNode.addChild(ftn);
        map.put(ctx, ftn);
    }


    private static Optional<String> nodeSymbol(FormulaParser.GroupContext ctx) {
        return (ctx.atom() != null) ? Optional.of(ctx.atom().getText()) : Optional.<String>absent();
    }


    private static int nodeMultiplicity(FormulaParser.GroupContext ctx) {
        // A missing count means 1; text beyond int range makes parseInt throw
        // NumberFormatException.
        return (ctx.Number() != null) ? Integer.parseInt(ctx.Number().getText()) : 1;
    }


    public FormulaTreeNode getRootNode() {
        return root;
    }

}
