/*
 * Decides whether a structure is a hit by running a user-named calculation class and its companion
 * evaluator class, both loaded by name and instantiated once in the constructor. For each
 * structure, its string form fills the first parameter slot and the rest come from the parsed
 * parameter string. The calculation's result is then passed to the evaluator with the predicate
 * text, and the evaluator's boolean is the answer.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.JChemCartEvalModule;
import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.UserDefFuncInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;
import beldetia.jchem.cartridge.util.hitfinder.HitFinder;
import beldetia.jchem.cartridge.util.hitfinder.HitStructure;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserDefFuncHitFinder implements HitFinder<HitStructure> {

    private static final Log log = LogFactory.getLog(UserDefFuncHitFinder.class);

    private JChemCartModule userDefinedCalc;

    private JChemCartEvalModule userDefinedEval;

    private String[] parameters;

    private PredicateInfo predInfo;

    public UserDefFuncHitFinder(UserDefFuncInfo userDefFuncInfo)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        // The class is loaded through this class's loader without being initialized; asSubclass
        // throws ClassCastException if it is not a JChemCartModule, and newInstance needs an
        // accessible no-argument constructor.
        Class<?> clazz = Class.forName(userDefFuncInfo.getUserDefClassName(), false,
                UserDefFuncHitFinder.class.getClassLoader()).asSubclass(JChemCartModule.class);
        userDefinedCalc = (JChemCartModule) clazz.newInstance();

        // The evaluator class name is the calculation class name with "_eval" appended.
        clazz = Class.forName(userDefFuncInfo.getUserDefClassName() + "_eval", false,
                UserDefFuncHitFinder.class.getClassLoader()).asSubclass(JChemCartEvalModule.class);
        userDefinedEval = (JChemCartEvalModule) clazz.newInstance();

        parameters = parseParamStr(
                userDefFuncInfo.getParamDelimiter(),
                userDefFuncInfo.getParameters());
        // With no parameter string, a one-slot array still leaves room for the structure.
        if (parameters == null) {

            parameters = new String[1];

        }

        predInfo = userDefFuncInfo.getPredicateInfo();

    }

    @Override
    public boolean yieldsHit(HitStructure scanObject) throws Exception {

        if (scanObject == null) {

            return false;

        }

        // Slot 0 is reserved for the structure and rewritten on every call, while the other slots
        // keep the parsed values.
        parameters[0] = scanObject.getStructure().getAsString();
        Object result = userDefinedCalc.doFunc(parameters);
        return userDefinedEval.eval(result, predInfo.toString());

    }

    /**
     * Splits on the literal token {PARAM}, each value being the text that ends at a token, and
     * text after the last token is dropped; delim is only logged. For example "a{PARAM}b{PARAM}"
     * gives [null, "a", "b"], while "x" with no token gives [null].
     */
    private static String[] parseParamStr(String delim, String param) {

        if (log.isDebugEnabled()) {

            log.debug("delim=" + delim + ", param=" + param);

        }

        List<String> valueList = null;

        if (param != null) {

            valueList = new ArrayList<String>();
            // Null placeholder for the structure string that yieldsHit fills in.
            valueList.add(null); // first parameter
            int paramEnd, paramStart = 0;
            for (paramEnd = param.indexOf("{PARAM}");
                    paramEnd > -1;
                    paramEnd = param.indexOf(
                            "{PARAM}",
                            paramStart)) {

                String paramValue = param.substring(paramStart, paramEnd);
                if (log.isDebugEnabled()) {

                    log.debug("paramValue=" + paramValue);

                }

                valueList.add(paramValue);
                paramStart = paramEnd + "{PARAM}".length();

            }

            return valueList.toArray(new String[valueList.size()]);

        }

        return null;

    }

}
