package beldetia.marvin.util.codeassist;

import java.util.Iterator;

/**
 * What the Chemical Terms editor completes: the items (functions, constants, macros), the keywords, and
 * the categories the items are grouped into.
 */
public interface CodeAssistDataProvider {

    /** The context the expressions are evaluated in. */
    enum Context {
        MOLECULE, REACTION
    }

    /**
     * Items of every type; callers pick the types they need, as the function lists keep only
     * functions and plug-in functions.
     */
    Iterator<Completable> getItemIterator();

    Iterator<String> getKeywordIterator();

    Iterator<String> getCategoryIterator();

    void addItem(Completable item);

    void addKeyword(String keyword);

    /** @return true if the item was there */
    boolean removeItem(Completable item);

    /** @return true if the keyword was there */
    boolean removeKeyword(String keyword);
}
