package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ScreenParams;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of jccrmiserver's Miscellaneous service.
 *
 * 
 */
public interface Miscellanious extends Remote {
   /**
    * Takes the molecule as a String; the overload below takes InputData plus errorLevel.
    */
   public String standardize(String mol, String amends, String format)
   throws RemoteException;

   public String standardize(
      InputData mol, String amends, String format, String errorLevel)
   throws RemoteException;

   /**
    * commonFpParams and commonFpParams2 are the fingerprint settings of the first and second
    * molecule.
    */
   public double getChemFpDissimilarity(
      int metric,
      int[] commonFpParams,
      InputData molFile1, boolean calcP1,
      InputData molFile2, int[] commonFpParams2, String params1, String params2)
   throws RemoteException;

   /**
     * Calculates dissimilarity between two molecular descriptor
     * vectors of two given molecules
     * @param mol1Data first molecule input
     * @param mol2Data second molecule input
     * @param amends amends to calculation
     * @param params screening parameters
     * @return dissimilarity value
     */
   public double getMdDissimilarity(InputData mol1Data, InputData mol2Data, String amends, ScreenParams params)
   throws RemoteException;

   /**
    * molconvertb()
    * @param molFile
    * @param convertTo
    * @param amends
    * @param doTrim
    */
   public byte[] molconvertb(InputData molFile, String convertTo, String amends, Boolean doTrim)
   throws RemoteException;

   /**
    * fuse(molecules in table)
    * @param molFile1
    * @param molFile2
    * @param amends
    * @return the result of the fusion
    */
   public byte[] fuse(InputData molFile1, InputData molFile2, String amends)
   throws RemoteException;

   /**
    * calculates a molecule property from a molecule structure and the
    * name of the property.
    * @param mol
    * @param propName
    * @param locale
    * @return the property value
    */
   public Object getMolProperty(InputData mol, String propName, String locale)
   throws RemoteException;

   /**
    * Executes the named test with the given parameters.
    * @param testName
    * @param parameters
    */
   public String exec(String testName, String[] parameters)
   throws RemoteException;
}
