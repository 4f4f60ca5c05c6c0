package beldetia.jchem.cartridge;

/**
 * The predicate part of a user defined function used as an operator: a class named as the
 * function's class with the suffix <code>_eval</code>. It tells whether the function's value
 * satisfies the operator's condition (e.g. "= 1", "&gt; 3").
 */
public interface JChemCartEvalModule {

    /**
     * Returns true when the value satisfies the predicate text, e.g. value 5 with "> 3".
     */
    boolean eval(Object value, String predicate) throws Exception;
}
