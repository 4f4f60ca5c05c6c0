/*
 * Turns a numeric argument, Double or Integer, into a new beldetia.struc.MolAtom built from its
 * int value and pushes the atom; a Double is truncated, so 6.9 gives 6. Any other argument type
 * raises ParseException.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;

import java.util.Stack;

public class MolAtom extends ChemFunction {

    public MolAtom() {
        super(1);
    }

    @Override
    public void run(Stack s) throws ParseException {
        beldetia.struc.MolAtom atom = null;

        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof Double) {
                atom = new beldetia.struc.MolAtom(((Double) p).intValue());
                s.push(atom);
            } else if (p instanceof Integer) {
                atom = new beldetia.struc.MolAtom(((Integer) p).intValue());
                s.push(atom);
            } else {
                throw new ParseException("Illegal argument: " + p);
            }
        }
    }
}
