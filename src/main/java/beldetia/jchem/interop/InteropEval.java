package beldetia.jchem.interop;

import beldetia.formats.MolExporter;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for evaluating arbitrary expressions for molecules
 */
public class InteropEval {

    /**
     * Argument and result logging is wrapped in FINE checks so the strings are built only when
     * that level is on.
     */
    private static Logger logger = Logger.getLogger(InteropEval.class.getName());

    public Object evaluate(InputData query, String standizerConfig, String expression,
            String outFormat, boolean toArray, boolean numberResultOnly, String flags)
        throws Exception {
        return this.evaluate(query, standizerConfig, expression, outFormat, toArray,
                numberResultOnly, null, flags);
    }

    /**
     * @param query
     *            - the query structure; an empty structure is used if
     *            <tt>null</tt>
     * @param standizerConfig
     *            - String containing configuration for a Standardizer. If
     *            <tt>null</tt> then no standardization is performed before
     *            evaluation.
     * @param expression
     *            - the expression evaluated for the structure
     * @param outFormat
     *            - Format to use to render the result structures; if
     *            <tt>null</tt> the input format of the query is used
     * @param toArray
     *            - if true then the result structures are returned as an
     *            array, otherwise they are rendered into one string
     * @param numberResultOnly
     *            - if the value of the expression is not a number it is an
     *            error.
     * @param decimalSeparator
     *            - decimal separator used to format number results; if
     *            <tt>null</tt> the default number format is used
     * @param flags
     *            - flags used when importing the query structure
     * @return the result of the expression: a formatted number, a string,
     *         the exported structures, or <tt>null</tt>
     * @throws Exception
     *             if the query cannot be imported or the evaluation fails
     */
    public Object evaluate(InputData query, String standizerConfig, String expression,
            String outFormat, boolean toArray, boolean numberResultOnly, String decimalSeparator,
            String flags)
        throws Exception {
        Object result = null;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("query=" + query + ", standizerConfig=" + standizerConfig + ", expression="
                    + expression + ", outFormat=" + outFormat + ", toArray=" + toArray
                    + ", numberResultOnly=" + numberResultOnly + ", decimalSeparator="
                    + decimalSeparator + ", flags=" + flags);
        }
        if (query == null) {
            query = new InputData(
                    "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END");
        }
        ChemicalStructure mol;
        try {
            mol = InteropMiscellanious.getChemicalStructure(query, flags);
        } catch (Exception e) {
            e.printStackTrace();
            // The original exception is reduced to text in the message; only the printed stack
            // trace keeps its trace.
            throw new Exception("Problem importing query structure: " + query + ": " + e);
        }
        if (outFormat == null) {
            outFormat = mol.getInputFormat();
        }
        result = evaluate(mol, standizerConfig, expression, numberResultOnly);
        if (result != null) {
            // Non-structure results: strings pass through, and anything else is formatted as a
            // number if possible.
            if (!(result instanceof Molecule) && !(result instanceof Molecule[])) {
                if (!(result instanceof String)) {
                    try {
                        if (decimalSeparator == null) {
                            result = InteropUtil.getNumberFormat().format(result);
                        } else {
                            // Only the first character of decimalSeparator is used; an empty
                            // string would throw.
                            result = InteropUtil.getDecimalFormat(decimalSeparator.charAt(0)).format(
                                    result);
                        }
                    } catch (IllegalArgumentException iae) {
                        // Formatting throws IllegalArgumentException for values it cannot handle;
                        // their plain string form is returned instead.
                        result = String.valueOf(result);
                    }
                }
            } else {
                if (toArray) {
                    result = InteropMiscellanious.exportMoleculesToArray(result, outFormat);
                } else {
                    result = exportMolecules(result, outFormat);
                }

            }

        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Returning '" + result + "'");
        }
        return result;
    }

	/**
	 * Standardizes the structure in place, evaluates the expression on it, and normalises the
	 * result: booleans become 1 or 0, and NaN becomes null.
	 */
	public Object evaluate(ChemicalStructure mol, String standizerConfig,
			String expression, boolean numberResultOnly) throws Exception {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("mol="
					+ MolExporter.exportToFormat(mol.asMolecule(), "cxsmarts") +
					", standardizerConfig="
					+ standizerConfig
					+ ", expression="
					+ expression
					+ ", numberResultOnly=" + numberResultOnly);
		}
		Object result = null;
		Standardizer standardizer = null;
		if (standizerConfig != null) {
			standardizer = Pools.getCreateStandardizer(standizerConfig);
		}
		// Called even with a null standardizer; the structure is changed in place, so callers see
		// the standardized form.
		InteropMiscellanious.standardize(standardizer, mol.asMolecule(), true);
		if (standardizer != null) {
			// A standardizer is returned to the pool under its configuration string only after
			// use; if standardize throws, it is not recycled.
			Pools.recycleStandardizer(standizerConfig, standardizer);
		}
		MolContext context = new MolContext();
		context.setMolecule(mol.asMolecule());
		// The parser goes back to the pool only after a successful evaluation; on failure,
		// invalidateChemJep is called instead so a possibly broken parser is not reused.
		boolean invalidate = true;
		ChemJEP jep = createChemJep(expression);
		try {
			result = jep.evaluate(context);
			invalidate = false;
			recycleChemJep(expression, jep);
		} finally {
			if (invalidate) {
				invalidateChemJep(expression, jep);
			}
		}
		if (result instanceof Boolean) {
			Boolean b = (Boolean) result;
			// Booleans are turned into 1 or 0 so they count as numbers in the check below; for
			// example, true becomes 1.
			result = (b.booleanValue()) ? new Integer(1) : new Integer(0);
		}
		if (result instanceof Double || result instanceof Integer
				|| result instanceof Float || result instanceof Long) {
			if (result instanceof Double) {
				if (Double.isNaN(((Double) result).doubleValue())) {
					result = null;
				}
			} else if (result instanceof Float
					&& Float.isNaN(((Float) result).floatValue())) {
				result = null;
			}
		} else if (numberResultOnly) {
			throw new Exception("Expression " + expression + " yields "
					+ result.getClass().getName()
					+ ". Expressions must yield one single number!");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Returning '" + result + "'");
		}
		return result;
	}

    protected ChemJEP createChemJep(String expression) throws Exception {
        return Pools.getCreateChemJep(expression);
    }

    protected void recycleChemJep(String expression, ChemJEP jep) throws Exception {
        Pools.recycleChemJep(expression, jep);
    }

    /**
     * Does nothing by default; subclasses can override it to drop a parser that failed.
     */
    protected void invalidateChemJep(String expression, ChemJEP jep) throws Exception {
    }

    private static final String exportMolecules(Object molecules, String outFormat) throws Exception {
        return exportMolecules(molecules, outFormat, null);
    }

    private static final String exportMolecules(Object molecules, String outFormat,
            String[] productIds) throws Exception {
        String result = null;
        if (molecules == null) {
            return null;
        }
        if (molecules instanceof Molecule[]) {
            // Every structure in the array is written to one stream, so the result is a
            // multi-record text in outFormat.
            Molecule mols[] = (Molecule[]) molecules;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            MolExporter exporter = new MolExporter(bout, outFormat);
            for (int ix = 0; ix < mols.length; ix++) {
                exporter.write(mols[ix]);
            }

            return ByteArrayConverterUtil.convertToString(bout.toByteArray());
        } else if (molecules instanceof Molecule) {
            Molecule mol = (Molecule) molecules;
            result = MolExporter.exportToFormat(mol, outFormat);
            return result;
        }
        // Any other type is rejected, such as a structure list that is not an array.
        throw new IllegalArgumentException("Invalid argument type: "
                + molecules.getClass().getName());
    }
}
