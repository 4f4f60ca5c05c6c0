package beldetia.nfunk.jep.function;

/**
 * A function of the expression language: it pops its arguments from the stack and pushes its
 * result. Its {@code run} may throw {@link beldetia.nfunk.jep.ParseException}.
 */
public interface PostfixMathCommandI extends org.nfunk.jep.function.PostfixMathCommandI {
}
