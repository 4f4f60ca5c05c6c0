package beldetia.util.expression;

import beldetia.formats.MolImporter;
import beldetia.jep.Evaluator;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

/**
 * Prepares the static context of molecule expressions from a configuration element: the
 * molecule constants it defines ({@code <MolConstant ID="name" Structure="SMILES or SMARTS"/>} or
 * {@code <MolConstant ID="name" File="path"/>}, a relative path taken from the configuration's
 * directory) and, after {@link #setFunctions()}, the Chemical Terms functions the expressions may
 * call. A {@code ChemicalTermsConfig="file"} attribute of the configuration element names a
 * properties file of user-defined identifiers for the evaluator.
 */
public class MolEvaluator {

    private Element config;
    private String dir;
    private StaticContext staticContext;

    /**
     * Sets the configuration element and the directory its relative file names refer to (null for
     * the working directory).
     */
    public void setConfig(Element config, String dir) {
        this.config = config;
        this.dir = dir;
    }

    /**
     * Creates the static context: installs the Chemical Terms functions and reads the molecule
     * constants of the configuration.
     *
     * @throws ParseException if a constant cannot be read
     */
    public void setFunctions() throws ParseException, IOException {
        String ctConfig = config == null ? null : config.attributeValue("ChemicalTermsConfig");
        // The evaluator is created even without a configuration; ChemicalTermsConfig is resolved
        // like the other relative paths.
        staticContext = new StaticContext(new Evaluator(ctConfig == null ? null : file(ctConfig)));
        if (config == null) {
            return;
        }
        // ".//" finds MolConstant elements at any depth, not only direct children; a repeated ID
        // replaces the earlier molecule.
        for (Object o : config.selectNodes(".//MolConstant")) {
            Element e = (Element) o;
            String id = e.attributeValue("ID");
            if (id == null) {
                throw new ParseException("MolConstant without ID");
            }
            staticContext.setVariable(id, readMolecule(e));
        }
    }

    private Molecule readMolecule(Element e) throws ParseException, IOException {
        String structure = e.attributeValue("Structure");
        // The Structure attribute wins over the element text, and the text is used only when it is
        // not blank.
        if (structure == null && !e.getTextTrim().isEmpty()) {
            structure = e.getTextTrim();
        }
        if (structure != null) {
            return MolImporter.importMol(structure);
        }
        String path = e.attributeValue("File");
        if (path == null) {
            throw new ParseException("MolConstant " + e.attributeValue("ID") + " has neither Structure nor File");
        }
        // Only the first molecule of the file is read; the importer is closed even when reading
        // fails.
        MolImporter mi = new MolImporter(file(path).getPath());
        try {
            Molecule m = mi.read();
            if (m == null) {
                throw new ParseException("No molecule in " + path);
            }
            return m;
        } finally {
            mi.close();
        }
    }

    private File file(String path) {
        File f = new File(path);
        // Absolute paths ignore dir; with a null dir, relative paths resolve against the working
        // directory.
        return f.isAbsolute() || dir == null ? f : new File(dir, path);
    }

    /** The static context made by {@link #setFunctions()}. */
    public StaticContext getStaticContext() {
        if (staticContext == null) {
            throw new IllegalStateException("setFunctions() has not been called");
        }
        return staticContext;
    }

}
