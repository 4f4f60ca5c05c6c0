package beldetia.util.expression;

import beldetia.jep.ChemJEP;
import beldetia.jep.context.AtomContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * A set of named atom expressions evaluated together on one molecule. Each
 * {@code <AtomSet ID="id" Expression="..."/>} child of the compiled element (the expression may
 * also be the element's text) holds a Chemical Terms expression that is evaluated for every atom
 * of the input molecule, with that atom as the current atom (e.g. {@code atno() == 8 && hCount() > 0}).
 * {@link #evaluate()} returns, for each ID, the set of atom indexes for which the expression is
 * true.
 */
public class MultipleExpression {

    private final StaticContext staticContext;
    private DynamicContext dynamicContext = new DynamicContext();
    /**
     * Linked maps keep compile order; a repeated ID keeps its first position but takes the last
     * expression.
     */
    private final Map<String, ChemJEP> atomSets = new LinkedHashMap<>();
    private final Map<String, String> texts = new LinkedHashMap<>();

    public MultipleExpression(StaticContext staticContext) {
        this.staticContext = staticContext;
    }

    /**
     * Compiles the AtomSet expressions of the element.
     *
     * @throws ParseException on an AtomSet without ID or expression, or an invalid expression
     */
    public void compile(Element root) throws ParseException {
        // A second compile replaces all earlier sets.
        atomSets.clear();
        texts.clear();
        for (Object o : root.elements("AtomSet")) {
            Element e = (Element) o;
            String id = e.attributeValue("ID");
            String text = e.attributeValue("Expression");
            if (text == null) {
                text = e.getTextTrim();
            }
            // An empty Expression attribute is not replaced by the text; it fails here like a
            // missing one.
            if (id == null || text == null || text.isEmpty()) {
                throw new ParseException("AtomSet needs an ID and an expression: " + e.asXML());
            }
            if (atomSets.containsKey(id) && staticContext.isVerbose()) {
                System.err.println("Warning: AtomSet " + id + " is defined more than once; the last one is used.");
            }
            atomSets.put(id, staticContext.getEvaluator().compile(text, AtomContext.class));
            texts.put(id, text);
        }
    }

    /**
     * Evaluates every AtomSet expression on the input molecule of the dynamic context.
     *
     * @return the atom index sets by AtomSet ID
     * @throws ParseException if an expression cannot be evaluated on the molecule
     */
    public HashMap<String, BitSet> evaluate() throws ParseException {
        Molecule mol = dynamicContext.getInputMolecule();
        if (mol == null) {
            throw new ParseException("No input molecule to evaluate on.");
        }
        // A new map is made on each call, and its order is HashMap order, not compile order.
        HashMap<String, BitSet> result = new HashMap<>();
        // One context serves all expressions and atoms; only the current atom changes.
        AtomContext ctx = new AtomContext();
        ctx.setMolecule(mol);
        for (Map.Entry<String, ChemJEP> e : atomSets.entrySet()) {
            BitSet atoms = new BitSet(mol.getAtomCount());
            for (int i = 0; i < mol.getAtomCount(); i++) {
                ctx.setAtom(i);
                double v = e.getValue().evaluate_double(ctx);
                // An undecided (NaN) value leaves the atom out of the set, as false does.
                if (Double.isNaN(v)) {
                    if (staticContext.isVerbose()) {
                        System.err.println("Warning: " + texts.get(e.getKey()) + " is undecided for atom " + (i + 1));
                    }
                } else if (v > 0.5) {
                    atoms.set(i);
                }
            }
            result.put(e.getKey(), atoms);
        }
        return result;
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }

    public DynamicContext getDynamicContext() {
        return dynamicContext;
    }

    public void setDynamicContext(DynamicContext dynamicContext) {
        this.dynamicContext = dynamicContext;
    }
}
