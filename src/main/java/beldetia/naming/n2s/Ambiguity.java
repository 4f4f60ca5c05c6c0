package beldetia.naming.n2s;

import java.util.ArrayList;
import java.util.List;

/**
 * Named kinds of ambiguity that name conversion may tolerate. allow() checks whether this kind's
 * name is in the current options' Settings list, and if so marks the current conversion state as
 * ambiguous before returning true. A Settings level of 0 allows none of them; any other level
 * allows five kinds, and only levels above 5 also allow missing locants.
 */
public class Ambiguity {
    String name;
    
    Ambiguity(String name) {
        this.name = name;
    }
    
    static class Settings {
        List<String> allowed = new ArrayList<String>();
        Settings(int ambiguous) {  
            if (ambiguous == 0) {
                return;
            }            
            allowed.add(suspicious.name);
            allowed.add(stereochemistry.name);
            allowed.add(defaultLocant.name);
            allowed.add(invalidLocantCount.name);
            allowed.add(missingSpiroAtomPrimes.name);
            if (ambiguous > 5) {
                allowed.add(missingLocant.name);
            }
        }
    }
    
    public boolean allow() {
        // The allowed list is read from N2S's current options on every call, so changing the
        // options changes what later calls accept.
        boolean allow = N2S.getOptions().ambiguitySettings.allowed.contains(name);
        if (allow) {
            N2S.getState().ambiguous = true;
        }
        return allow;
    }

    public static final Ambiguity missingLocant = new Ambiguity("missing_locant");
    public static final Ambiguity defaultLocant = new Ambiguity("default_locant");
    public static final Ambiguity stereochemistry = new Ambiguity("stereochemistry");
    public static final Ambiguity suspicious = new Ambiguity("suspicious");
    public static final Ambiguity missingSpiroAtomPrimes = new Ambiguity("missing_spiro_atom_primes");
    public static final Ambiguity invalidLocantCount = new Ambiguity("invalid_locant_count");
}
