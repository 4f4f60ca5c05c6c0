/*
 * Represents one code-assist entry (a function, plug-in or constant) with its parameters, return
 * type, description, examples and categories. It builds the signature text from which ordering and
 * equality are derived: toString produces the full signature, and equals, hashCode and compareTo
 * all work from it, so two entries with the same signature count as the same item. Optional image
 * data is rendered lazily to a temporary PNG file by getImageTag, which CompletableDisplayHelper
 * embeds in the HTML description.
 */
package beldetia.marvin.util.codeassist;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jep.UserParam;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.UIManager;

public class DefaultCompletable implements Completable, Comparable<Completable> {

    protected static final String UNCATEGORIZED = "Uncategorized";
    private static final String IMG_BGR_COLOR;

    static {
        // Computed once at class load from the look-and-feel tooltip color, falling back to the
        // same RGB as the description field. With the fallback, 255, 246, 158 becomes #fff69e,
        // which generateImage appends to the exporter options.
        Color bgr = (Color) UIManager.get("ToolTip.background");
        if (bgr == null) {
            bgr = new Color(255, 246, 158);
        }
        StringBuilder builder = new StringBuilder("#");
        builder.append(Integer.toHexString(bgr.getRed()));
        builder.append(Integer.toHexString(bgr.getGreen()));
        builder.append(Integer.toHexString(bgr.getBlue()));
        IMG_BGR_COLOR = builder.toString();
    }
    private String name;
    private String description;
    private UserParam[] parameters;
    private CompletableType type;
    private String returnType;
    private String[] categories;
    private String examples;
    private String parameterDesc;
    private String imageData = null;
    private String imagePath = null;

    /**
     * Each shorter constructor fills its missing arguments with defaults and delegates down to the
     * seven-argument one. The defaults are no parameters, return type Unknown, description No
     * Description, examples No Examples and the single category Uncategorized.
     */
    public DefaultCompletable(String name, CompletableType type) {
        this(name, type, new UserParam[0]);
    }

    public DefaultCompletable(String name, CompletableType type, String description) {
        this(name, type, new UserParam[0], "Unknown", description);
    }

    public DefaultCompletable(String name, CompletableType type, UserParam[] parameters) {
        this(name, type, parameters, "Unknown");
    }

    public DefaultCompletable(String name, CompletableType type, UserParam[] parameters, String returnType) {
        this(name, type, parameters, returnType, "No Description");
    }

    public DefaultCompletable(String name, CompletableType type, UserParam[] parameters, String returnType, String description) {
        this(name, type, parameters, returnType, description, "No Examples");
    }

    public DefaultCompletable(String name, CompletableType type, UserParam[] parameters, String returnType, String description, String examples) {
        this(name, type, parameters, returnType, description, examples, new String[]{UNCATEGORIZED});
    }

    /**
     * Null name, parameters, return type and description are replaced by defaults, but categories
     * and examples are kept exactly as given. The parameter description always starts as No
     * Description until setParameterDescription replaces it.
     */
    public DefaultCompletable(String name, CompletableType type, UserParam[] parameters, String returnType, String description, String examples, String[] categories) {
        this.name = name == null
                ? "Unnamed"
                : name;

        this.type = type;
        this.parameters = parameters == null
                ? new UserParam[0]
                : parameters;
        this.returnType = returnType == null
                ? "Unknown"
                : returnType;
        this.description = description == null
                ? "No Description"
                : description;
        this.categories = categories;
        this.examples = examples;
        parameterDesc = "No Description";
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    public UserParam[] getParameters() {
        return parameters;
    }

    public void setParameters(UserParam[] parameters) {
        this.parameters = parameters;
    }

    @Override
    public CompletableType getType() {
        return type;
    }

    public void setType(CompletableType type) {
        this.type = type;
    }

    public String getReturnType() {
        return returnType;
    }

    public String[] getCategories() {
        return categories;
    }

    @Override
    public String getExample() {
        return examples;
    }

    public String getParameterDescription() {
        return parameterDesc;
    }

    public void setParameterDescription(String description) {
        this.parameterDesc = description;
    }

    /**
     * Orders entries by their full signature text using a case-sensitive String.compareTo.
     */
    @Override
    public int compareTo(Completable o) {
        return toString().compareTo(o.toString());
    }

    /**
     * Builds the full signature: optional parameters are wrapped in brackets and repeatable ones
     * get a trailing "[..., name]". For f with a mandatory Integer x and an optional repeatable
     * String s, the result is f(Integer x, [String s, [..., s]]). With no parameters, a
     * non-constant gives f() and a constant just f. Blank types and names print as Unknown and
     * Unnamed.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(name);

        if (parameters.length > 0) {
            int i;
            for (i = 0; i < parameters.length; i++) {
                builder.append(i == 0 ? "(" : ", ");
                if (!parameters[i].isMandatory()) {
                    builder.append("[");
                }

                builder.append((parameters[i].getType().trim().length() == 0 ? "Unknown" : parameters[i].getType().trim()) + " ");
                builder.append(parameters[i].getName().trim().length() == 0 ? "Unnamed" : parameters[i].getName().trim());
                if (parameters[i].isMultiple()) {
                    builder.append(", [..., " + (parameters[i].getName().trim().length() == 0 ? "Unnamed" : parameters[i].getName().trim()) + "]");
                }

                if (!parameters[i].isMandatory()) {
                    builder.append("]");
                }
            }
            builder.append(")");
        } else if (type != CompletableType.CONSTANT) {
            builder.append("()");
        }

        return builder.toString();
    }

    /**
     * Lists only mandatory parameter names, so the same f gives f(x). If every parameter is
     * optional the result is f(), because the parentheses depend only on the array being
     * non-empty.
     */
    public String toSimpleString() {
        StringBuilder builder = new StringBuilder(name);
        if (parameters.length > 0) {
            builder.append("(");
            int argc = 0;
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].isMandatory()) {
                    if (argc > 0) {
                        builder.append(", ");
                    }

                    argc++;

                    builder.append(parameters[i].getName().trim().length() == 0 ? "Unnamed" : parameters[i].getName().trim());
                }

            }
            builder.append(")");
        } else if (type != CompletableType.CONSTANT) {
            builder.append("()");
        }

        return builder.toString();
    }

    /**
     * Matches case-insensitively, so "math" matches a category stored as "MATH".
     */
    public boolean matchCategory(String category) {
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].equalsIgnoreCase(category)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The copy shares the parameters and categories arrays with this entry. It starts without
     * image data and with the default parameter description.
     */
    public DefaultCompletable cloneCompletable() {
        return new DefaultCompletable(name, type, parameters, returnType, description, examples, categories);
    }

    /**
     * Two DefaultCompletable objects are equal when their signatures match ignoring case. Against
     * any other type this falls back to identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DefaultCompletable) {
            return toString().equalsIgnoreCase(obj.toString());
        }

        return super.equals(obj);
    }

    /**
     * Folds every signature character through upper case and then lower case before the usual
     * 31-based hash. Signatures that differ only in case, such as F() and f(), therefore hash
     * alike, as equals requires.
     */
    @Override
    public int hashCode() {
        String signature = toString();
        int hash = 0;
        for (int i = 0; i < signature.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(signature.charAt(i)));
        }
        return hash;
    }

    public void setImageData(String data) {
        imageData = data;
    }

    public String getImageData() {
        return imageData;
    }

    /**
     * A PNG is generated only when image data is set and no readable cached file exists. The
     * result is an img tag with the file's URI, or an empty string when nothing could be rendered.
     * Failed generation leaves the path null, so the next call tries again.
     */
    public String getImageTag() {
        String data;
        if (imageData != null
                && (imagePath == null || !(new File(imagePath)).canRead())) {
            generateImage();
        }

        if (imagePath != null) {
            String imageUrl = new File(imagePath).toURI().toString();

            data = "<img alt=\"image\" src=\"" + imageUrl + "\">";
        } else {
            data = "";
        }

        return data;
    }

    /**
     * Writes the molecule parsed from the image data into a temp PNG that is deleted when the JVM
     * exits. A null molecule or any exception leaves imagePath null. The exporter is closed before
     * the underlying stream.
     */
    private void generateImage() {
        FileOutputStream stream = null;
        MolExporter exporter = null;

        try {
            File tempFile = File.createTempFile("codeAssistImage", ".png");
            tempFile.deleteOnExit();

            stream = new FileOutputStream(tempFile);
            exporter = new MolExporter(stream, "png:w300,h200,b24" + IMG_BGR_COLOR);

            Molecule mol = MolImporter.importMol(getImageData());
            if (mol != null) {
                exporter.write(mol);
                imagePath = tempFile.getCanonicalPath();
            } else {
                imagePath = null;
            }
        } catch (Exception e) {
            imagePath = null;
        } finally {
            try {
                if (exporter != null) {
                    exporter.close();
                }
            } catch (IOException e) {
            }
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
