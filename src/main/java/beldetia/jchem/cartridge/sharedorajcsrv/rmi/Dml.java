package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertFpReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of jccrmiserver's Dml service which deals with
 * molecule insertion.
 *
 *
 *
 */
public interface Dml extends Remote {
   /**
    * Creates insert data for a single molecule
    * @param ir
    * @return
    * @throws RemoteException
    */
   InsertRespData createInsertData(InsertReqData ir) throws RemoteException;
   /**
    * Creates insert data for a single molecule
    * @param ir
    * @return
    * @throws RemoteException
    */
   InsertRespData createInsertData(InsertFpReqData ir) throws RemoteException;
   
   /**
    * Creates insert data for a multiple molecules
    * @param id
    * @return
    * @throws RemoteException
    */
   public InsertRespData[] createMultiInsertData(InsertReqData id)
   throws RemoteException;

   /**
    * Tests if a molecule can be inserted into a table
    * @param mol input molecule
    * @param tableTag Domain index id
    * @return whether the molecule is insertable
    * @throws Exception
    */
   boolean isInsertable(InputData mol, int tableTag) throws Exception;
}
