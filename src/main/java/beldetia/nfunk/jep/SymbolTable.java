package beldetia.nfunk.jep;

import org.nfunk.jep.VariableFactory;

/**
 * Table of the variables and constants an expression may name.
 */
public class SymbolTable extends org.nfunk.jep.SymbolTable {

    public SymbolTable() {
        // Each table is built with a VariableFactory instance of its own.
        super(new VariableFactory());
    }
}
