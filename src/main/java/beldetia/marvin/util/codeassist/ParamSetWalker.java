package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The signatures of a function with optional parameters: the mandatory parameters alone, then with each
 * optional parameter added in turn (optional parameters can only be left out from the end).
 */
public class ParamSetWalker {

    private final List<UserParam[]> variants = new ArrayList<>();
    private int next;

    /**
     * Example: mandatory a, b then optional c, d give [a, b], [a, b, c], [a, b, c, d]; null or
     * empty params give one empty signature. After the first optional parameter, each later one
     * adds a signature.
     */
    public ParamSetWalker(UserParam[] params) {
        UserParam[] p = params == null ? new UserParam[0] : params;
        List<UserParam> current = new ArrayList<>();
        int i = 0;
        while (i < p.length && p[i].isMandatory()) {
            current.add(p[i++]);
        }
        variants.add(current.toArray(new UserParam[0]));
        for (; i < p.length; i++) {
            current.add(p[i]);
            variants.add(current.toArray(new UserParam[0]));
        }
    }

    public boolean hasNext() {
        return next < variants.size();
    }

    /** The next signature's parameters. */
    public UserParam[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        UserParam[] v = variants.get(next++);
        // A copy, so callers cannot alter the stored signatures.
        return Arrays.copyOf(v, v.length);
    }
}
