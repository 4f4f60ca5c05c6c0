package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface for user defined functions.
 */
public interface UserDefFunc extends Remote {
    /**
     * Evaluates the function.
     * 
     * @param struct the structure
     * @param variables the input data for the function
     * @param options options passed on to the function evaluator
     * @return the result of evaluation
     * @throws RemoteException
     */
    public String single(String struct, String variables, String options) throws RemoteException;
}
