/*
 * Turns any failure raised while serving a remote call into a RemoteException for the client.
 * handleError logs the failure, then walks the cause chain from the outermost throwable inward.
 * For each link, handleException first looks for an exact class match in the shared
 * handled-exception list, then checkToConvert maps structure-format, cancellation and
 * expression-evaluation errors to their client-side types. The first link that matches is thrown;
 * if none matches, the original RemoteException or a new one carrying the joined chain message is
 * thrown. isLocalClient separately decides whether the current RMI caller runs on this host.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.HandledExceptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.util.hitfinder.CancelledOperationException;
import beldetia.nfunk.jep.ParseException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class produces the remote exception objects thrown from the rmi process.
 */
public class RmiExceptionHandler {

    /**
     * Records failures under this class's name; the caller's logger passed to handleError only
     * decides whether anything is logged at all.
     */
    private static final Logger logger = Logger.getLogger(RmiExceptionHandler.class.getName());
    
    /**
     * Holds only static helpers, so no instances are made.
     */
    private RmiExceptionHandler() {
    }
    
    /**
     * Never returns normally, because every path ends in a throw; the type parameter only lets
     * callers use it where a value is expected.
     */
    public static <T> T handleError(Logger theirLoggers, Throwable throwable) throws RemoteException {
        if (theirLoggers.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, throwable.getMessage(), throwable);
        }
        
        String          throwMsg = "";
        
        // The message grows before each link is tested, so a cause converted early discards the
        // text gathered so far. For an IOException "a" caused by an SQLException "b" with no
        // match, the message becomes "java.io.IOException: a; nested exception is:
        // \n\tjava.sql.SQLException: b".
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (!throwMsg.equals("")) {
                throwMsg += "; nested exception is: \n\t";
            }
            
            throwMsg += cause.getClass().getName() + ": " + cause.getMessage();
            handleException(cause);
        }
        
        // Reached only when no link in the chain was handled or converted.
        if (throwable instanceof RemoteException) {
            throw (RemoteException)throwable;
        }
        
        throw new RemoteException(throwMsg);
    }

    
    private static void handleException(Throwable cause) throws RemoteException {
        // Classes are compared exactly, so a subclass of a listed exception is not matched here,
        // though checkToConvert still tests with instanceof.
        for (Class<? extends Exception> handledException : HandledExceptions.getHandledExceptions()) {
            if (cause.getClass().equals(handledException)) {
                if (cause instanceof RemoteException) {
                    throw (RemoteException)cause;
                }
                else {
                    throw new RemoteException(cause.getMessage(), cause);
                }
            }
        }
        
        checkToConvert(cause);
    }
    
    
    /**
     * Returns quietly when the cause matches none of these types, letting the loop in handleError
     * move on to the next link.
     */
    private static void checkToConvert(Throwable cause) throws RemoteException {
        
        if (cause instanceof MolFormatException) {
            MolFormatException      mfe = (MolFormatException)cause;
            throw new StructureFormatException(mfe);
        }
        else if (cause instanceof CancellationException) {
            throw new CancelledOperationException(cause.getMessage());
        }
        else if ((cause instanceof beldetia.jchem.cartridge.rmi.impl.scanresult.EvaluationException) ||
                (cause instanceof ParseException)) {
            throw new beldetia.jchem.cartridge.sharedorajcsrv.rmi.EvaluationException(cause.getMessage());
        }   
    }
    

    // return whether client host is on same machine from where this method gets called (server machine)
    public static boolean isLocalClient(String[] clientHost) 
                throws ServerNotActiveException, UnknownHostException, SocketException {
    
        // clientHost is an output parameter: element 0 receives the caller's host string, so the
        // array needs at least one slot. getClientHost throws ServerNotActiveException when called
        // outside a remote call.
        if (logger.isLoggable(Level.FINEST)) logger.finest("BEGIN");
    
        // this is how it works
        //  - we get the address of the client
        //  - we fetch all the addresses on the server
        //  - we return true if client address is equal to one of the addresses of the server
        clientHost[0] = UnicastRemoteObject.getClientHost();
        InetAddress clientInetAddress = InetAddress.getByName(clientHost[0]);
        
        if (logger.isLoggable(Level.FINE)) logger.fine("checking " + clientInetAddress + "...");
        
        Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
        while(niEnum.hasMoreElements()) {
                
            NetworkInterface netif = niEnum.nextElement();
            if (logger.isLoggable(Level.FINE)) logger.fine("...against " + netif + "...");
            
            Enumeration<InetAddress> iaEnum = netif.getInetAddresses();
            while(iaEnum.hasMoreElements()) {
                
                InetAddress localInetAddress = iaEnum.nextElement();
                if (logger.isLoggable(Level.FINE)) logger.fine("...having " + localInetAddress + "...");
                    
                // The first address equal to the client's ends the search with true; false means
                // no address on any interface matched.
                if (clientInetAddress.equals(localInetAddress)) {
                    if (logger.isLoggable(Level.FINE)) logger.fine(clientInetAddress + " equals " + localInetAddress);
                    return true;
                }
            }
        }
        return false;
    }    
}
