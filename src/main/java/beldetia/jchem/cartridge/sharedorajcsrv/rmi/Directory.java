package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of jccrmiserver's Directory service.
 *
 *
 *
 */
public interface Directory extends Remote {
   /** Service names **************************************************************************/
   /** Name to bind this service in the RMI registry. */
   String MY_RMI_REGISTRY_NAME = "jcc/Directory";
   /**
    * Names passed to get(String) and getLocal(String) to select one service.
    */
   String ADMIN_SERVER = "AdminServer";
   String ERROR_CACHE = "ErrorCache";
   String META_DATA = "MetaData";
   String INDEX_SERVER = "IndexServer";
   String DML_SERVER = "DmlServer";
   String MOLSEARCH_SERVER = "MolSearchServer";
   String EVALUATOR_SERVER = "EvaluatorServer";
   String MISCELLANIOUS_SERVER = "MiscellaniousServer";
   String JCHEMSEARCH_SERVER = "JchemSearchServer";
   String EVALTABLESCANNER_SERVER = "EvalTableScanner";
   String REACTOR_SERVER = "Reactor";
   String TUNNEL = "Tunnel";
   String PROFILER = "Profiler";
   String USERDEFFUNC_SERVER = "UserDefFuncServer";
   String FORMULA_SEARCH_SERVER = "FormulaSearch";

   // slave services
   String NODE_ADMIN = "SlaveNodeAdministration";
   /**
    * Slave service names follow the same lookup as NODE_ADMIN.
    */
   String NODE_CACHE = "SlaveNodeCache";
   String NODE_INDEX_DATA = "SlaveNodeIndexData";
   String NODE_SEARCH = "SlaveNodeSearch";


   /**************** General information ************************/

   String[] getLocale() throws RemoteException;

   /** Gets one of specific services. */
   Remote get(String serverName) throws RemoteException;

   /**
    * Returns a plain Object rather than a Remote stub.
    */
   Object getLocal(String serverName) throws RemoteException;

   /**
        * Throws exception if the specified version does not equal to software version
        * @param version String
        * @throws RemoteException
        */
   void checkVersion(String version) throws RemoteException;

   /**
        * Returns the environment string for the given user.
        */
   public String getEnvironment(UserInfo user) throws RemoteException;
}
