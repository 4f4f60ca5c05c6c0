/*
 * Runs a caller-named module class as a remote user-defined function. single guards singleUc,
 * turning any failure into a RemoteException. singleUc splits the parameter string into arguments,
 * creates the module and returns the text of its doFunc result.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.UserDefFunc;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class UserDefFuncImpl implements UserDefFunc {

    private static Logger logger = Logger.getLogger(JCartProfilerImpl.class.getName());

    public String single(String className, String paramDelimiter, String params) throws RemoteException {
        try {
            return singleUc(className, paramDelimiter, params);
        }
        catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }


    public String singleUc(String className, String paramDelimiter, String params) throws Exception {
        // The class is loaded without initializing it, and any class that is not a JChemCartModule
        // subclass is rejected with a ClassCastException. newInstance later needs an accessible
        // no-argument constructor.
        Class<?> cl = Class.forName(className, false, UserDefFuncImpl.class.getClassLoader()).asSubclass(JChemCartModule.class);

        List<String> aList = new ArrayList<String>();

        // Splits at every delimiter and keeps empty pieces: with "," the text "a,,b," gives a, an
        // empty string, b and another empty string. Without a delimiter, the whole string is one
        // argument.
        if (paramDelimiter != null && paramDelimiter.length() > 0) {
            for (
                    int idx = params.indexOf(paramDelimiter);
                    idx > -1;
                    idx = params.indexOf(paramDelimiter)
            ) {
                aList.add(params.substring(0, idx));
                params = params.substring(idx + paramDelimiter.length());
            }
        }

        aList.add(params);

        String[] args = new String[aList.size()];

        for (int i = 0; i < aList.size(); ++i) {
            args[i] = aList.get(i);
        }
        
        Object clo = cl.newInstance();
        return ((JChemCartModule) clo).doFunc(args).toString();
    }
}
