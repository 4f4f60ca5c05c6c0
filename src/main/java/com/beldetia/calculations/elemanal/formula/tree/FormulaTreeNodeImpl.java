/*
 * A mutable tree node holding an optional symbol, a fixed multiplicity, an optional parent and an
 * ordered child list. Links change only through the package-private setParent and addChild, which
 * callers must pair so that the parent and the child agree.
 */
package com.beldetia.calculations.elemanal.formula.tree;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class FormulaTreeNodeImpl implements FormulaTreeNode {

    private final Optional<String> symbol;

    private final int multiplicity;

    private Optional<FormulaTreeNode> parent = Optional.absent();

    private List<FormulaTreeNode> children = Lists.newArrayList();


    public FormulaTreeNodeImpl(Optional<String> symbol, int multiplicity) {
        this.symbol       = symbol;
        this.multiplicity = multiplicity;
    }


    @Override
    public int getMultiplicity() {
        return multiplicity;
    }


    @Override
    public Optional<String> getSymbol() {
        return symbol;
    }


    void setParent(FormulaTreeNode parent) {
        Preconditions.checkNotNull(parent);
        // A node can be attached only once; a second call throws IllegalArgumentException.
        Preconditions.checkArgument(!this.parent.isPresent());
        this.parent = Optional.of(parent);
    }


    @Override
    public Optional<FormulaTreeNode> getParent() {
        return parent;
    }


    void addChild(FormulaTreeNode node) {
        children.add(node);
    }


    @Override
    public List<FormulaTreeNode> getChildren() {
        // This is the live list, so callers see later additions and can modify it.
        return children;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, multiplicity 2 with symbol O gives "[2]:O", and the symbol-less root gives
        // "[1]".
        sb.append("[");
        sb.append(multiplicity);
        sb.append("]");
        if (symbol.isPresent()) {
            sb.append(":");
            sb.append(symbol.get());
        }
        return sb.toString();
    }

}
