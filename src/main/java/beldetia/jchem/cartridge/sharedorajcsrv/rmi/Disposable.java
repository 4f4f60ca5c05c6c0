/*
 * Contract for releasing an object; Resource extends it, adding description and memory queries.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

public interface Disposable {
   void dispose() throws Exception;
}
