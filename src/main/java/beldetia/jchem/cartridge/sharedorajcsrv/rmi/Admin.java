package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.LicenseInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of jccrmiserver's Admin service.
 *
 */
public interface Admin extends Remote {
   /**
    * Executes a command given in {@code command} parameter, if the {@code password}
    * is valid.
    * 
    * @param password
    * @param command
    * @throws WrongPassword
    *     if {@code password} is wrong.
    * @throws RemoteException
    */
   void execute(char[] password, String command) throws RemoteException, WrongPassword;

   /**
    * Gathers JVM memory statistics from the Hosts that the cartridge runs on.
    * @return
    * @throws RemoteException
    */
   GlobalMemoryInfo[] getGlobalMemoryInfo() throws RemoteException;

   /**
    * Gathers task information from jccrmiserver's tasks that are associated with the given cacheId.
    * @param cacheId
    * @return
    * @throws Exception
    */
   TaskInfo[] getTaskInfos(String cacheId) throws Exception;

   /**
    * Kills a task associated with the given cacheId.
    * @param cacheId
    * @param taskId
    * @return
    * @throws Exception
    */
   int killTask(String cacheId, Long taskId) throws Exception;

   /**
    * Removes Zombie processes associated with the given cacheId.
    * @param cacheId
    * @return
    * @throws Exception
    */
   int removeZombies(String cacheId) throws Exception;

   /**
    * Members below have no documented contract; their meaning rests on the server implementation.
    */
   void registerCacheIds(UserInfo userInfo, String myCacheId, String baseCacheId) throws RemoteException;
   String[] getAllJccCacheIds(UserInfo userInfo, String myCacheId) throws RemoteException;
   String getMyCacheId() throws RemoteException;
   String threadDump() throws RemoteException;
   String getProperty(String propName) throws RemoteException;
   LicenseInfo getLicenses() throws RemoteException;
   /**
    * The password travels as a String here, unlike the char[] that execute takes.
    */
   void changeCache(String cacheId, long cacheSize, String password, long cashingProfileId) throws RemoteException;
   void loadCache(TableOpInfo tableOpInfo, boolean verbose, boolean fingerprints) throws RemoteException;
   void unLoadCache(TableOpInfo tableOpInfo) throws RemoteException;
   void changeNode(String clientCacheId, String requestedNode) throws RemoteException;
   void restartNewNodes(UserInfo userInfo) throws RemoteException;
}
