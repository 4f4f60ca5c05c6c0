package beldetia.nfunk.jep;

import beldetia.nfunk.jep.function.PostfixMathCommandI;

import org.nfunk.jep.Node;
import org.nfunk.jep.type.Complex;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Expression parser and evaluator. Parsing and evaluation hand on to the JEP library
 * ({@link org.nfunk.jep.JEP}); this class reports their errors as {@link ParseException}s and
 * records which parser is evaluating on the current thread, so that functions can reach it
 * (see {@link #getEvaluating()}).
 */
public class JEP {

    private static final ThreadLocal<Deque<JEP>> EVALUATING = ThreadLocal.withInitial(ArrayDeque::new);

    /** The symbol table; a subclass may replace it before parsing. */
    protected SymbolTable symTab;

    private final Engine engine;
    private Node topNode;

    public JEP() {
        engine = new Engine();
        engine.keepUndecided();
        engine.addStandardFunctions();
        engine.addStandardConstants();
        symTab = (SymbolTable) engine.getSymbolTable();
    }

    /**
     * Returns the parser whose expression is being evaluated on this thread (the innermost one),
     * or null outside evaluation.
     */
    public static JEP getEvaluating() {
        return EVALUATING.get().peek();
    }

    public void setAllowUndeclared(boolean allow) {
        engine.setAllowUndeclared(allow);
    }

    public void addFunction(String name, PostfixMathCommandI function) throws ParseException {
        engine.addFunction(name, function);
    }

    /** Returns the function registered under the name, or null. */
    public PostfixMathCommandI getFunction(String name) {
        org.nfunk.jep.function.PostfixMathCommandI f = engine.getFunctionTable().get(name);
        if (f == null || f instanceof PostfixMathCommandI) {
            return (PostfixMathCommandI) f;
        }
        return new Adapter(f);
    }

    /** Adds a named constant to the symbol table. */
    public void addConstant(String name, Object value) {
        engine.syncSymbolTable();
        symTab.addConstant(name, value);
    }

    /**
     * Parses the expression; it is the one that {@link #getValue()} and {@link #getValueAsObject()}
     * evaluate afterwards.
     */
    public Node parseExpression(String expression) throws ParseException {
        engine.syncSymbolTable();
        topNode = null;
        try {
            topNode = engine.parse(expression);
        } catch (ParseException e) {
            throw e;
        } catch (org.nfunk.jep.ParseException e) {
            throw new ParseException(e.getMessage(), e);
        } catch (RuntimeException | Error e) {
            // the library's token manager reports lexical errors as errors
            throw new ParseException("Syntax error in \"" + expression + "\": " + e.getMessage(), e);
        }
        return topNode;
    }

    /**
     * Evaluates the parsed expression; a parse error, or an error that a function reports, is
     * thrown.
     */
    public Object getValueAsObject() throws ParseException {
        if (topNode == null) {
            throw new ParseException("No expression parsed.");
        }
        Deque<JEP> stack = EVALUATING.get();
        stack.push(this);
        try {
            return engine.evaluate(topNode);
        } catch (ParseException e) {
            throw e;
        } catch (org.nfunk.jep.ParseException e) {
            throw unwrap(e);
        } finally {
            stack.pop();
        }
    }

    /**
     * Evaluates the parsed expression as a number: booleans count as 1 and 0, a complex number
     * gives its real part; a result that is not a number gives NaN.
     */
    public double getValue() throws ParseException {
        Object value = getValueAsObject();
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        if (value instanceof Complex) {
            return ((Complex) value).re();
        }
        return Double.NaN;
    }

    private static ParseException unwrap(org.nfunk.jep.ParseException e) {
        // the library's evaluator wraps what functions throw into its own exception
        for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
            if (t instanceof ParseException) {
                return (ParseException) t;
            }
        }
        return new ParseException(e.getMessage(), e);
    }

    /** The library parser, with this class's symbol table. */
    private final class Engine extends org.nfunk.jep.JEP {

        /**
         * Makes the comparisons and logical operators keep an undecided (NaN) operand: the result
         * is NaN, except that "false && x" is false and "true || x" is true.
         */
        void keepUndecided() {
            org.nfunk.jep.OperatorSet ops = getOperatorSet();
            for (org.nfunk.jep.Operator op : new org.nfunk.jep.Operator[] {ops.getLT(), ops.getGT(), ops.getLE(),
                    ops.getGE(), ops.getEQ(), ops.getNE(), ops.getNot()}) {
                op.setPFMC(new Undecided(op.getPFMC(), 0));
            }
            ops.getAnd().setPFMC(new Undecided(ops.getAnd().getPFMC(), 1));
            ops.getOr().setPFMC(new Undecided(ops.getOr().getPFMC(), 2));
        }

        @Override
        public void initSymTab() {
            symTab = new SymbolTable();
        }

        /** Takes over a symbol table that a subclass set on the outer parser. */
        void syncSymbolTable() {
            if (JEP.this.symTab != null && symTab != JEP.this.symTab) {
                symTab = JEP.this.symTab;
            }
        }
    }

    /** An operator that gives NaN for an undecided (NaN) operand; see {@link Engine#keepUndecided()}. */
    private static final class Undecided extends org.nfunk.jep.function.PostfixMathCommand {
        private final org.nfunk.jep.function.PostfixMathCommandI op;
        /** 0: any NaN operand gives NaN; 1: "and"; 2: "or". */
        private final int kind;

        Undecided(org.nfunk.jep.function.PostfixMathCommandI op, int kind) {
            this.op = op;
            this.kind = kind;
            numberOfParameters = op.getNumberOfParameters();
        }

        @Override
        public void run(java.util.Stack s) throws org.nfunk.jep.ParseException {
            int n = op.getNumberOfParameters() < 0 ? curNumberOfParameters : op.getNumberOfParameters();
            boolean undecided = false;
            boolean decides = false;
            for (int i = 1; i <= n; i++) {
                Object o = s.get(s.size() - i);
                if (o instanceof Number) {
                    double d = ((Number) o).doubleValue();
                    undecided |= Double.isNaN(d);
                    decides |= !Double.isNaN(d) && (kind == 1 ? d == 0 : kind == 2 && d != 0);
                }
            }
            if (undecided && !decides) {
                for (int i = 0; i < n; i++) {
                    s.pop();
                }
                s.push(Double.NaN);
            } else {
                op.setCurNumberOfParameters(curNumberOfParameters);
                op.run(s);
            }
        }
    }

    /** Shows a function of the library as one of this package. */
    private static final class Adapter implements PostfixMathCommandI {
        private final org.nfunk.jep.function.PostfixMathCommandI f;

        Adapter(org.nfunk.jep.function.PostfixMathCommandI f) {
            this.f = f;
        }

        public void run(java.util.Stack s) throws org.nfunk.jep.ParseException {
            f.run(s);
        }

        public int getNumberOfParameters() {
            return f.getNumberOfParameters();
        }

        public void setCurNumberOfParameters(int n) {
            f.setCurNumberOfParameters(n);
        }

        public boolean checkNumberOfParameters(int n) {
            return f.checkNumberOfParameters(n);
        }
    }
}
