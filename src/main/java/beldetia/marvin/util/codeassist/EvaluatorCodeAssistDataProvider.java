/*
 * Supplies code assist with completion items and keywords built from the evaluator's function
 * data, its symbol table and the user's saved macros. The constructor calls reloadEvaluatorData,
 * which rebuilds both lists from scratch. addItem, addKeyword and the remove methods then edit the
 * per-instance lists, and any reload discards those edits. Categories and the macros helper are
 * static and shared by all instances: categories collected by one instance are reported by every
 * instance, and a reload rereads the one macros file.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.CTFunctionData;
import beldetia.jep.Evaluator;
import beldetia.jep.UserParam;
import beldetia.nfunk.jep.ParseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Code assist data provider implementation using Evaluator data.
 */
public class EvaluatorCodeAssistDataProvider implements CodeAssistDataProvider {

    private final List<Completable> itemList;
    private final List<String> keywordList;
    /**
     * This set only grows, because reloads add to it and nothing clears it.
     */
    private static final Set<String> categorySet = new HashSet<String>();
    /**
     * Created at class initialization, which already reads the macros file once.
     */
    private static final CodeAssistMacrosHelper macrosHelper = new CodeAssistMacrosHelper();
    private final Context context;
    private final boolean servicesAdded;

    @Override
    public Iterator<Completable> getItemIterator() {
        // Wraps the list iterator so callers cannot remove through it. The wrapper still reads the
        // live list, so changing the list during iteration is caught by the underlying fail-fast
        // iterator.
        final Iterator<Completable> source = this.itemList.iterator();
        return new Iterator<Completable>() {

            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public Completable next() {
                return source.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Iterator<String> getKeywordIterator() {
        final Iterator<String> source = this.keywordList.iterator();
        return new Iterator<String>() {

            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public String next() {
                return source.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Creates a new instance with the given context.
     * @param context context applies
     * @throws ParseException may occur while getting Evaluator function data
     */
    public EvaluatorCodeAssistDataProvider(CodeAssistDataProvider.Context context) throws ParseException {
        this(context, true);

    }

    public EvaluatorCodeAssistDataProvider(CodeAssistDataProvider.Context context, boolean addServices) throws ParseException {
        this.servicesAdded = addServices;
        this.context = context;

        keywordList = new ArrayList<String>();
        itemList = new LinkedList<Completable>();

        reloadEvaluatorData();
    }

    /**
     * Returns an iterator over available categories.
     * @return iterator over categories
     */
    @Override
    public Iterator<String> getCategoryIterator() {
        return categorySet.iterator();
    }

    @Override
    public void addItem(Completable item) {
        itemList.add(item);
    }

    @Override
    public void addKeyword(String keyword) {
        keywordList.add(keyword);
    }

    @Override
    public boolean removeItem(Completable item) {
        return itemList.remove(item);
    }

    @Override
    public boolean removeKeyword(String keyword) {
        return keywordList.remove(keyword);
    }

    /**
     * Reloads data from Evaluator according to its context.
     * @throws ParseException may occur while getting Evaluator function data
     */
    public void reloadEvaluatorData() throws ParseException {
        // Keywords are reset to the three logical operators, so any keywords added earlier are
        // dropped. Items are cleared in the same way.
        keywordList.clear();
        keywordList.add("and");
        keywordList.add("or");
        keywordList.add("not");

        itemList.clear();
        Evaluator evaluator = new Evaluator();
        Hashtable<String, CTFunctionData> functionDataTable = evaluator.getFunctionData(servicesAdded);
        Set<String> keys = functionDataTable.keySet();
        Iterator<String> iterator = keys.iterator();

        while (iterator.hasNext()) {
            String functName = iterator.next();
            CTFunctionData data = functionDataTable.get(functName);

            StringBuffer example = new StringBuffer();
            String general = data.getGeneralExample();
            // The context picks which extra example joins the general one: the molecule example
            // for MOLECULE, and the reaction example for any other context. With general f(1) and
            // extra f(2) the text is f(1)<br>f(2); with only the extra example it starts with
            // <br>.
            String extended = context == Context.MOLECULE
                    ? data.getMoleculeContextExample()
                    : data.getReactionContextExample();

            if (general != null && general.trim().length() > 0) {
                example.append(general);
            }

            if (extended != null && extended.trim().length() > 0) {
                example.append("<br>" + extended);
            }

            UserParam[] functParams = data.getUserParams();
            String[] cats = data.getCategories();

            // Null and empty category names are not added to the shared set.
            for (int i = 0; i < cats.length; i++) {
                if (cats[i] != null && cats[i].length() > 0) {
                    categorySet.add(cats[i]);
                }
            }

            // Functions flagged as plug-in functions become PLUG_IN items and all others become
            // FUNCTION. The raw parameter text goes into the parameter description, which the
            // display helper shows when expert mode is off or there are no typed parameters.
            DefaultCompletable completable = new DefaultCompletable(functName,
                    (data.getFunctionType() == CTFunctionData.PLUGIN_FUNCTION) ? Completable.CompletableType.PLUG_IN : Completable.CompletableType.FUNCTION, 
                    functParams, data.getReturnType(), data.getDescription(), example.toString(), data.getCategories());

            completable.setParameterDescription(data.getParameters());
            itemList.add(completable);
        }

        Set<String> constants = evaluator.getSymbolTable().keySet();
        Hashtable<String, String> displayTable = evaluator.getFunctionalGroupDisplayMolTable();

        Iterator<String> constantIterator = constants.iterator();
        // Each symbol-table key becomes a CONSTANT item. A key missing from the display table gets
        // null image data, so no picture is rendered for it.
        while (constantIterator.hasNext()) {
            String constant = constantIterator.next();
            DefaultCompletable constantCompletable = new DefaultCompletable(
                    constant, Completable.CompletableType.CONSTANT, evaluator.getSymbolTable().get(constant));
            constantCompletable.setImageData(displayTable.get(constant));
            itemList.add(constantCompletable);
        }

        // Macros are reread from disk and appended last. The list therefore holds functions in
        // hash-table key order, then constants, then macros.
        macrosHelper.readMacros();
        Iterator<Completable> it = macrosHelper.getMacros().iterator();
        while (it.hasNext()) {
            itemList.add(it.next());
        }
    }
}
