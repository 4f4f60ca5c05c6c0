package com.beldetia.calculations.elemanal.formula.tree;

import com.google.common.base.Optional;

import java.util.List;

/**
 * Represents a tree node with multiplicity, symbol and children.
 */
public interface FormulaTreeNode {

    Optional<String> getSymbol();


    int getMultiplicity();


    Optional<FormulaTreeNode> getParent();


    List<FormulaTreeNode> getChildren();

}
