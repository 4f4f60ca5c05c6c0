package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MFileFormat;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MByteArrayProp;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MFontProp;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.prop.MHashProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MListProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MObjectProp;
import beldetia.struc.prop.MStringProp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Static helpers that build MProp objects from a type name plus a value string, and turn
 * properties back into strings.
 */
public final class MPropHandler {

    /**
     * Maps XML Schema type names onto the type names createScalar and createArray accept: "int"
     * and "integer" both become "integer", "decimal" becomes "double", and any unmapped name gets
     * null from getProperty.
     */
    private static final Properties XSD_TYPE_MAP = new Properties();
    static {
        XSD_TYPE_MAP.put("string", "string");
        XSD_TYPE_MAP.put("boolean", "boolean");
        XSD_TYPE_MAP.put("int", "integer");
        XSD_TYPE_MAP.put("integer", "integer");
        XSD_TYPE_MAP.put("double", "double");
        XSD_TYPE_MAP.put("decimal", "double");
        XSD_TYPE_MAP.put("byte", "byte");
        XSD_TYPE_MAP.put("mfont", "mfont");
    }


    /**
     * Creates the array version of the specified property type.
     * Array versions of integer, double and byte properties are included.
     * Other types are looked up as property classes having a
     * (String, int, int) constructor.
     */
    public static MProp createArray(String type, String sval,
            int arrsize, int delim) throws MolFormatException, IllegalArgumentException {
        // A null type, which createArrayXSD passes for an unmapped XSD name, throws
        // NullPointerException here.
        if (type.equals("integer")) {
            return new MIntegerArrayProp(sval, arrsize, delim);
        } else if (type.equals("double")) {
            return new MDoubleArrayProp(sval, arrsize, delim);
        } else if (type.equals("byte")) {
            return new MByteArrayProp(sval, arrsize, delim);
        }
        // property class case
        String clname;
        // A name without a dot is a simple class name in beldetia.marvin.modules.mprop, so "Foo"
        // becomes "beldetia.marvin.modules.mprop.Foo". A dotted name is used as given.
        int dot = type.indexOf('.');
        if (dot < 0) {
            clname = "beldetia.marvin.modules.mprop." + type;
        } else {
            clname = type;
        }
        Constructor<?> c;
        try {
            // Class not found, not an MProp subclass, or no (String, int, int) constructor all end
            // up as the same MolFormatException.
            Class<?> cl = propertyClass(clname);
            c = cl.getConstructor(new Class<?>[]{String.class, int.class, int.class});
        } catch (Exception ex) {
            throw new MolFormatException("Invalid property class " + clname, ex);
        }
        try {
            // arrsize and delim are boxed to Integer, and reflection unboxes them for the int
            // parameters.
            return (MProp)c.newInstance(new Object[]{sval, arrsize, delim});
        } catch (InstantiationException ex) {
            throw new MolFormatException("Cannot create " + clname + ": " + ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            throw new MolFormatException("Cannot create " + clname + ": " + ex.getMessage(), ex);
        } catch (InvocationTargetException ex) {
            // A MolFormatException from the constructor is rethrown unchanged so its parse message
            // survives. Any other cause is wrapped.
            Throwable t = ex.getTargetException();
            if (t instanceof MolFormatException) {
                throw (MolFormatException)t;
            }
            throw new MolFormatException(t);
        }
    }

    /**
     * Creates a scalar property object of the specified type initialized
     * with the given string value representation.
     * <p>
     * Special behaviour is implemented for "object" and "MDocument" type.
     * If type is "Molecule", then the value string is expected to contain a
     * molecule including coordinates.
     * This method checks if the specified type has the basic type associated and
     * if not, then the className is left intact and the specified type is assumed
     * to be a subclass of MProp, and expected to have a (String, MProgressMonitor)
     * or a (String) constructor (the progress monitor is passed as null). </p>
     *
     * @param type Type name of the property, e.g. "integer", or the class name of the property.
     * @param sval The value of the property, it must be compatible with the type.
     *              For example if the type is "integer" then the valueString must consist
     *              digits.
     */
    public static MProp createScalar(String type, String sval) throws MolFormatException {
        return createScalar(type, sval, null);
    }

    /**
     * Looks up a property class by name without initializing it.
     * The class must be a subclass of MProp.
     */
    private static Class<? extends MProp> propertyClass(String clname) throws ClassNotFoundException {
        // Passing false means the static initializer does not run on lookup, only on first
        // instantiation. asSubclass throws ClassCastException for a non-MProp class, which callers
        // catch as Exception.
        Class<?> cl = Class.forName(clname, false, MPropHandler.class.getClassLoader());
        return cl.asSubclass(MProp.class);
    }

    /**
     * Creates a scalar property object of the specified type initialized
     * with the given string value representation.
     * <p>
     * Special behaviour is implemented for "object" and "MDocument" type.
     * If type is "Molecule", then the value string is expected to contain a
     * molecule including coordinates.
     * If type is not associated with a basic type, then the className is left
     * intact and the specified type is assumed to be the name of a subclass of
     * MProp, which is expected to have either a (String,MProgressMonitor) constructor,
     * or, if that is missing, a (String) constructor.
     * </p>
     *
     * @param type Type name of the property, e.g. "integer", or the class name of the property.
     * @param sval The value of the property, it must be compatible with the type.
     *              For example if the type is "integer" then the valueString must consist
     *              digits.
     * @param pmon A task monitor which will be passed to the constructor. Can be null
     */
    public static MProp createScalar(String type, String sval, MProgressMonitor pmon) throws MolFormatException {
        // NumberFormatException is an IllegalArgumentException, so a malformed value in any branch
        // below leaves as MolFormatException through the outer catch.
        try {
        if (type.equals("string")) {
            return new MStringProp(sval);
        } else if (type.equals("boolean")) {
            return new MBooleanProp(sval);
        } else if (type.equals("integer")) {
            return new MIntegerProp(sval);
        } else if (type.equals("double")) {
            return new MDoubleProp(sval);
        } else if (type.equals("byte")) {
            // A scalar "byte" is stored as an integer property. Only the array form has a
            // byte-specific class.
            return new MIntegerProp(sval);
        } else if (type.equals("mfont")) {
            return new MFontProp(sval);
        } else if (type.equals("Molecule")) {
            try {
                return createMMoleculeProp(sval);
            } catch (IOException e) {
                throw new MolFormatException(e);
            }
        } else if (type.equals("MDocument")) {
            try {
                // getBytes uses the platform default charset.
                return (MolImporter.importDoc(sval.getBytes())).getMProp();
            } catch (IOException e) {
                throw new MolFormatException(e);
            }
        } else if (type.equals("MHCoords3D")) {
            return new MHCoords3DProp(sval);
        } else if (type.equals("object")) {
            try {
                return new MObjectProp(sval);
            } catch (IOException e) {
                throw new MolFormatException(e);
            }
        }

        String clname;
        int dot = type.indexOf('.');
        // Same class-name rule as createArray: no dot means a class in
        // beldetia.marvin.modules.mprop.
        if (dot < 0) { // common property class
            clname = "beldetia.marvin.modules.mprop." + type;
        } else { // more complex class
            clname = type;
        }
        Constructor<?> c;
        int argc; // 1: (String) argument type, 2: (String,MProgressMonitor)
        try {
            Class<?> cl = propertyClass(clname);
            // The (String, MProgressMonitor) constructor is preferred. Only NoSuchMethodException
            // falls back to (String); a missing class goes straight to the outer catch.
            c = cl.getConstructor(new Class<?>[]{String.class, MProgressMonitor.class});
            argc = 2;
        } catch (NoSuchMethodException e) {
            try {
                Class<?> cl = propertyClass(clname);
                c = cl.getConstructor(new Class<?>[]{String.class});
            argc = 1;
            } catch (Exception ex) {
                throw new MolFormatException("Invalid property class " + clname, ex);
            }
        } catch (Exception ex) {
            throw new MolFormatException("Invalid property class " + clname, ex);
        }
        try {
            // pmon is passed as given, so a two-argument constructor must accept null.
            return (argc == 2) ?
                (MProp)c.newInstance(new Object[]{sval, pmon}) :
                (MProp)c.newInstance(new Object[]{sval});
        } catch (InstantiationException ex) {
            throw new MolFormatException("Cannot create " + clname + ": " + ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            throw new MolFormatException("Cannot create " + clname + ": " + ex.getMessage(), ex);
        } catch (InvocationTargetException ex) {
            Throwable t = ex.getTargetException();
            if (t instanceof MolFormatException) {
                throw (MolFormatException)t;
            }
            throw new MolFormatException(t);
        }
        } catch (IllegalArgumentException ex) {
            throw new MolFormatException(ex);
        }
    }

    /**
     * Creates a scalar property object of an appropriate type initialized
     * with the given string value representation.
     * <p>The type of the created object will comply to the specified
     * XML Schema data type (W3C) as listed below:
     * <ul>
     * <li> string
     * <li> boolean
     * <li> int    - integer
     * <li> integer- integer
     * <li> double - double
     * <li> decimal- double
     * <li> byte   - byte
     * <li> mfont  - mfont
     * </ul>
     * Other type names result in a string property. </p>
     *
     * @param xsdtype Name of the XML Schema data type (W3C)
     * @param sval The string representation of the value of the property.
     *              For example if the XSD type is "int" then the valueString
     *              must consist digits.
     */
    public static MProp createScalarXSD(String xsdtype, String sval) throws MolFormatException {
        String type = XSD_TYPE_MAP.getProperty(xsdtype);
        // Unmapped XSD names give a plain string property instead of failing.
        return (type != null) ? createScalar(type, sval) : new MStringProp(sval);
    }

    /**
     * Creates an array property object of an appropriate type initialized
     * with the given string value representation.
     * The type of the created object will comply to the specified
     * XML Schema data type (W3C) as listed below:
     * <ul>
     * <li> int    - integer
     * <li> integer- integer
     * <li> double - double
     * <li> decimal- double
     * <li> byte   - byte
     * </ul>
     * Other type names will cause an Exception thrown.
     *
     * @param xsdtype The name of the XML Schema data type (W3C)
     * @param sval The string representation of the value array of the property.
     *              For example if the XSD type is "int" then the valueString
     *              must consist of digits in particular format.
     */
    public static MProp createArrayXSD(String xsdtype, String sval,
            int size, int delim) throws MolFormatException {
        String type = XSD_TYPE_MAP.getProperty(xsdtype);
        // An unmapped xsdtype reaches createArray as a null type.
        return createArray(type, sval, size, delim);
    }


    /**
     * Converts a property to string.
     * If the property is complex (MHashProp or MListProp), conversion of
     * its elements is done recursively and the results are concatenated
     * into a flat string using the [] notation.
     *
     * @param p The property to be converted.
     * @param fmt If the property is a Molecule, it is exported
     * in this format. If not specified (null), the Molecule's input format
     * is used for export.
     */
    public static String convertToString(MProp p, String fmt) throws IllegalArgumentException {
        if (p instanceof MStringProp) {
            return ((MStringProp)p).stringValue();
        }
        if (p instanceof MHashProp) {
            return convertToString((MHashProp)p, fmt);
        }
        if (p instanceof MListProp) {
            return convertToString((MListProp)p, fmt);
        }
        if (p instanceof MMoleculeProp) {
            return convertToString((MMoleculeProp)p, fmt);
        }
        // The instanceof tests above are false for null, so this check may come after them. A null
        // property gives null, not "null".
        if (p == null) {
            return null;
        }
        return p.toString();
    }

    /**
     * Each entry is written as [key=value] and entries are separated by ", ". For example a=1, b=x
     * gives "[a=1], [b=x]". An empty hash gives "". A null value is appended as the text "null".
     */
    private static String convertToString(MHashProp p, String fmt) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            String key = p.getKey(i);
            MProp prop = p.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("[");
            sb.append(key);
            sb.append("=");
            sb.append(convertToString(prop, fmt));
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Same bracket form as the hash case but without keys. A null element gives "[]", so 1, null
     * gives "[1], []".
     */
    private static String convertToString(MListProp p, String fmt) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            MProp prop = p.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("[");
            if (prop != null) {
                sb.append(convertToString(prop, fmt));
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Export format priority: fmt, then the molecule's input format, then "mrv". "rdf" becomes
     * "rxn" for a reaction and "mol" otherwise, even when it came from the input format.
     */
    private static String convertToString(MMoleculeProp p, String fmt) {
        Molecule molecule = p.getMolecule();
        if (fmt == null) {
            fmt = molecule.getInputFormat();
        }
        if (fmt == null) {
            fmt = "mrv";
        } else if (fmt.equals("rdf")) {
            if (molecule.isReaction()) {
                fmt = "rxn";
            } else {
                fmt = "mol";
            }
        }
        String s;
        try {
            s = MolExporter.exportToFormat(molecule, fmt);
        } catch (IOException e) {
            // Export failure surfaces as IllegalArgumentException, which the container overload
            // turns into "".
            throw new IllegalArgumentException(e);
        }
        // A leading XML declaration is dropped and the rest is trimmed. For example "<?xml
        // version=\"1.0\"?>\n<cml/>" gives "<cml/>".
        if (!s.startsWith("<?xml") && !s.startsWith("<?XML")) {
            return s;
        }
        int i = s.indexOf("?>");
        return (s.substring(i + 2)).trim();
    }

    /**
     * Converts a property of the specified container to string.
     * Returns an empty string if the conversion fails.
     */
    public static String convertToString(MPropertyContainer p, String key) {
        // Returns null when the key is absent and "" when conversion fails, so callers can tell
        // the two cases apart.
        MProp o = p.get(key);
        if (o != null) {
            try {
                return convertToString(o, null);
            } catch (IllegalArgumentException ex) {
                return "";
            }
        }
        return null;
    }


    // reconstructing scalar property from string according to xsd type
    public static MProp stringToScalar(String xsdtype, String sval)
         throws IOException {
        if (xsdtype == null) {
            return new MStringProp(sval);
        }
        // "xsd:int" and "int" are treated alike.
        if (xsdtype.startsWith("xsd:")) {
            xsdtype = xsdtype.substring(4);
        }
        // The value must look like "MProp:<type>:<value>". For example "MProp:integer:42" calls
        // createScalar("integer", "42"). The search starts at 6, the length of "MProp:", and only
        // the first colon after it splits, so the value may itself contain colons.
        if (xsdtype.equals("ENTITY")) {
            if (!sval.startsWith("MProp:")) {
                throw new MolFormatException("Cannot read ENTITY type property, value does not start with \"MProp:\"");
            }
            int k = sval.indexOf(':', 6);
            if (k < 0) {
                throw new MolFormatException("Cannot read ENTITY type property, \"MProp:\" is not followed by type name");
            }
            return MPropHandler.createScalar(sval.substring(6, k), sval.substring(k + 1));
        }
        return MPropHandler.createScalarXSD(xsdtype, sval);
    }

    // reconstructing array property from string according to xsd type
    public static MProp stringToArray(String xsdtype, String sval,
            int size, int delim) throws IOException {
        // With no XSD type the array is read as bytes.
        if (xsdtype == null) {
            return new MByteArrayProp(sval, size, delim);
        }
        if (xsdtype.startsWith("xsd:")) {
            xsdtype = xsdtype.substring(4);
        }
        return MPropHandler.createArrayXSD(xsdtype, sval, size, delim);
    }

    /**
     * Parses a molecule string in MRV or CML to a Molecule object.
     */
    public static Molecule parseMolecule(String sval) throws IOException {
        // getBytes uses the platform default charset.
        byte[] data = sval.getBytes();
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(data));
        MolImportModule mi;
        // MolInputStream detects the format from the content. Only MRV and CML are accepted, and
        // the stream is closed before the rejection is thrown.
        String format = mis.getFormat();
        if ("mrv".equals(format)) {
            mi = (MFileFormat.MRV).createImportModule();
        } else if ("cml".equals(format)) {
            mi = (MFileFormat.CML).createImportModule();
        } else {
            mis.close();
            throw new IOException("argument is not in CML, nor in MRV format");
        }
        mi.initMolImport(mis);
        // Reads into a document seeded with an empty Molecule and returns its primary molecule.
        MDocument d = mi.readDocument(new MDocument(new Molecule()));
        return d.getPrimaryMolecule();
    }

    /**
     * Creates a property of type Molecule (MMoleculeProp) from a string in MRV or CML
     */
    public static MMoleculeProp createMMoleculeProp(String sval) throws IOException {
        return new MMoleculeProp(parseMolecule(sval));
    }

} //MPropHandler
