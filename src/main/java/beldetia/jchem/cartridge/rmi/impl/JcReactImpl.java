/*
 * Runs reactions for RMI callers. reactUc parses the options, starts a JCartReactor that feeds
 * products into a bounded queue, then wraps the reactor and the queue in a ReactProductsImpl that
 * the caller reads from. react hands that object back open, while reactSimple reads just the first
 * batch, disposes the object and returns the first product string. Failures go to
 * RmiExceptionHandler.handleError, with null returned if that call returns.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.servlets.react.JCartReactor;
import beldetia.jchem.cartridge.sharedorajcsrv.StringAndIntAndFormatterUtils;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JcReact;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ReactProducts;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.interop.reactor.InteropReactOption;
import beldetia.util.CxOptions;

import java.rmi.RemoteException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JcReactImpl implements JcReact {
    
    private static Logger logger = Logger.getLogger(JcReactImpl.class.getName());
    
    @Override
	public String reactSimple(InputData reaction, InputData[] reactantArray, String options, boolean oldJcReact, SessionInfo userInfo) throws RemoteException {
        // The reactants are joined with ';' only when FINE logging is on, so all inputs appear on
        // one log line.
        if (logger.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < reactantArray.length; i++) {
                InputData reactant = reactantArray[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(reactant);
            }
            logger.fine("reaction=" + reaction +
                    ", reactants=" + sb.toString() + 
                    ", options=" + options +
                    ", oldJcReact=" + oldJcReact + 
                    ", userId=" + userInfo);
        }
        try {
            String[] result = null;
            // Separate output molecules are off and the chunk size is 0 here, whereas react passes
            // the caller's values through.
            ReactProducts rp = reactUc(reaction, reactantArray, options,
                    oldJcReact, false, userInfo, 0);
            try {
                result = rp.getNextProducts();
            } finally {
                // dispose runs even if reading the first batch throws.
                rp.dispose();
            };
            if (result == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("No products");
                }
                return null;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Returning " + result[0]);
            }
            // Only the first element of the first batch is returned; any other products go with
            // the dispose above.
            return result[0];
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        return null;
    }

    @Override
	public ReactProducts react(InputData reaction, InputData[] reactantArray, String options, boolean oldJcReact, boolean separateOutMols, SessionInfo userInfo, int resultChunkSize) throws RemoteException {
        if (logger.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < reactantArray.length; i++) {
                InputData reactant = reactantArray[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(reactant);
            }
            logger.fine("reaction=" + reaction +
                    ", reactants=" + sb.toString() + 
                    ", options=" + options +
                    ", oldJcReact=" + oldJcReact +
                    ", userId=" + userInfo +
                    ", separateOutMols=" + separateOutMols +
                    ", resultChunkSize=" + resultChunkSize);
        }
        try {
            // The returned ReactProducts stays open, and the caller reads and disposes it the way
            // reactSimple does.
            ReactProducts rp = reactUc(reaction, reactantArray, options, oldJcReact, separateOutMols, userInfo, resultChunkSize);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Returning ReactProducts");
            }
            return rp;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        return null;
    }

    private ReactProducts reactUc(InputData reaction, InputData[] reactantArray, String options, boolean oldJcReact, boolean separateOutMols, SessionInfo userInfo, int resultChunkSize) throws Throwable {
        // The options string is parsed against the option names from InteropReactOption; usrOpId
        // is read from the result below.
        CxOptions jcOptions = new CxOptions(InteropReactOption.getNames(), options);
        // Queue capacity scales with the processor count at 1000 per processor; for example, 4
        // processors give room for 4000 entries between the reactor and the reader.
        LinkedBlockingQueue<Object> lbq = new LinkedBlockingQueue<Object>(1000 * Runtime.getRuntime().availableProcessors());
        JCartReactor jcartReactor = new JCartReactor(reaction, reactantArray, jcOptions, separateOutMols, userInfo, lbq, oldJcReact);
        try {
            jcartReactor.start();
            String taskDescription = "reaction=" + reaction +
            ", reactants=" + StringAndIntAndFormatterUtils.flattenArray(reactantArray) + 
            ", options=" + options;
        return new ReactProductsImpl(userInfo, jcOptions.getStringValue("usrOpId"), taskDescription, lbq, jcartReactor, resultChunkSize);
    } catch (Throwable throwable) {
            // If anything fails after the reactor starts, including building the task description
            // or the ReactProductsImpl, the reactor is stopped before the error is rethrown.
            jcartReactor.stop();
            throw throwable;
    }
    }
}
