package beldetia.jchem.cartridge;

/**
 * A user defined function of the cartridge (jc_... user functions): a class the user puts on the
 * JChem Server's class path and names in the SQL call. The first argument is the structure, the
 * others are the parameters given in SQL.
 */
public interface JChemCartModule {

    /** Computes the function's value, which is returned to SQL as text. */
    Object doFunc(String[] args) throws Exception;
}
