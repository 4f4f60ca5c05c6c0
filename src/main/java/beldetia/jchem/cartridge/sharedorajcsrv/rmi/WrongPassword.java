package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

/**
 * Exception class for not matching password.
 */
public class WrongPassword extends Exception {

}
