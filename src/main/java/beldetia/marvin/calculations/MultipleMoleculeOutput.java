package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.beldetia.calculations.util.CmdlineUtils;

import java.io.IOException;
import java.util.Properties;

/**
 * Output of plugins whose result is a set of structures (e.g. an enumeration): either the number
 * of structures, or the structures themselves written to the standard output in the format of
 * the "format" parameter (SMILES by default).
 */
public class MultipleMoleculeOutput extends CalculatorPluginOutput {

    /** Result kind: the number of structures. */
    public static final int TYPE_COUNT = 1;
    /** Result kind: the structures. */
    public static final int TYPE_STRUCTURES = 2;

    /** Writes the result structures. */
    protected MolExporter exporter;

    @Override
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        try {
            // The exporter is built when parameters are set and writes SMILES unless "format" says
            // otherwise. An IOException becomes a PluginException that keeps its cause.
            exporter = new MolExporter(CmdlineUtils.getOut(), params.getProperty("format", "smiles"));
        } catch (IOException e) {
            throw new PluginException("Cannot write structures: " + e.getMessage(), e);
        }
    }

    /**
     * The result of the plugin run on the target: the number of structures for
     * {@link #TYPE_COUNT}; for {@link #TYPE_STRUCTURES} the structures are written
     * ({@link #exportMolecule(Molecule)}) and the text is empty.
     */
    public String getResult(Molecule target, int type) throws PluginException {
        // Any type other than TYPE_COUNT writes the structures.
        if (type == TYPE_COUNT) {
            return getCountString();
        }
        PluginMDocSource source = plugin.getResultSource();
        try {
            MDocument doc;
            // Documents are read until nextDoc returns null and written one by one. An IOException
            // stops the loop, and structures already written stay written.
            while ((doc = source.nextDoc()) != null) {
                // The main graph of each document is cast to Molecule.
                exportMolecule((Molecule) doc.getMainMoleculeGraph());
            }
        } catch (IOException e) {
            throw new PluginException(e);
        }
        // The structures went to the standard output, so the returned text is empty.
        return "";
    }

    /** The number of structures as text. */
    protected String getCountString() throws PluginException {
        // The count is that of the plugin's first result type.
        return String.valueOf(plugin.getResultCount(plugin.getResultTypes()[0]));
    }

    /** Writes a result structure. */
    protected void exportMolecule(Molecule mol) throws PluginException {
        try {
            exporter.write(mol);
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }
}
