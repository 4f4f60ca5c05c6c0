/*
 * Remote evaluation interface whose three methods share one parameter list: a structure, an
 * expression, and format, options and pH strings. They differ only in result, one String for two
 * of them and a String array for evaluateToArray.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.base.persist.impl.InputData;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Evaluator extends Remote {
   public String evaluateToNumeric(InputData structure, String expression,
      String format, String options, String pH)
   throws RemoteException;

   public String evaluate(InputData structure, String expression,
      String format, String options, String pH)
   throws RemoteException;

   public String[] evaluateToArray(InputData structure, String expression,
      String format, String options, String pH)
   throws RemoteException;
}
