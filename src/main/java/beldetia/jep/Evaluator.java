package beldetia.jep;

import beldetia.common.util.Pair;
import beldetia.jep.context.MolContext;
import beldetia.jep.function.MolString;
import beldetia.jep.function.Service;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.SymbolTable;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import com.beldetia.calculations.elemanal.LegacyElementalAnalysisWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.function.Supplier;

/**
 * Compiles Chemical Terms expressions ("mass() > 100", "charge(ratom(1)) < 0") into
 * {@link ChemJEP} objects, which evaluate them on a context ({@link MolContext},
 * {@link beldetia.jep.context.ReactionContext} ...). Besides the parser's arithmetic, logical and
 * mathematical functions, the expressions may call the built-in chemical functions listed by
 * {@link #getFunctionData(boolean)}, the functions of the context class (e.g. "reactant(0)") and
 * the user-defined identifiers read from a configuration file.
 */
public class Evaluator {

    /**
     * These arrays are shared by every function's CTFunctionData and returned by getUserParams, so
     * they must not be changed.
     */
    private static final UserParam[] MOL_PARAMS = {new UserParam("molecule", "molecule", false, false)};
    private static final UserParam[] ATOM_PARAMS = {
            new UserParam("molecule", "molecule", false, false), new UserParam("atom", "atom", false, false)};

    /** Built-in functions by name: a factory (each compiled expression gets its own instances) and its data. */
    private final Map<String, Supplier<ChemFunction>> functions = new LinkedHashMap<>();
    /**
     * Holds the same names as functions: a function left out by addByName has neither entry.
     */
    private final Hashtable<String, CTFunctionData> functionData = new Hashtable<>();
    /** User-defined identifiers: name to definition text. */
    private final Hashtable<String, String> identifiers = new Hashtable<>();
    /**
     * Name to a Double for number values, or to the text otherwise. These are copied into each
     * compiled expression's symbol table.
     */
    private final Map<String, Object> constants = new LinkedHashMap<>();
    private String servicesConfigurationPath = null;
    /** Category of the built-in functions being added. */
    private String category;

    public Evaluator() throws ParseException {
        this(null);
    }

    /**
     * @param config a properties file of user-defined identifiers ({@code name=value}; a number
     *               value is a numeric constant, any other a string constant such as a SMARTS
     *               pattern), or null for none
     */
    public Evaluator(File config) throws ParseException {
        // Built-ins go first, so readIdentifiers can reject identifiers named like a built-in
        // function.
        addBuiltins();
        if (config != null) {
            readIdentifiers(config);
        }
    }

    private void readIdentifiers(File config) throws ParseException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(config)) {
            p.load(in);
        } catch (IOException e) {
            throw new ParseException("Cannot read Chemical Terms configuration " + config + ": " + e.getMessage(), e);
        }
        for (String name : p.stringPropertyNames()) {
            // The value is trimmed before the number test, so " 1.5 " becomes 1.5.
            String value = p.getProperty(name).trim();
            // Such a name would be rewritten as a call by translateKeywords. Only functions
            // actually added count: a name whose class failed to load is accepted.
            if (functions.containsKey(name)) {
                throw new ParseException("Identifier '" + name + "' in " + config + " names a built-in function.");
            }
            identifiers.put(name, value);
            Object c;
            try {
                // Double.valueOf also takes "1e3" (1000.0), "2d", "NaN" and "Infinity" as numbers.
                c = Double.valueOf(value);
            } catch (NumberFormatException e) {
                c = value;
            }
            constants.put(name, c);
        }
    }

    /** Compiles the expression for a {@link MolContext}. */
    public ChemJEP compile(String expression) throws ParseException {
        return compile(expression, MolContext.class);
    }

    /**
     * Compiles the expression for contexts of the given class: the functions that the class names
     * ({@link ChemContext#getContextFunctionNames()}) become callable.
     *
     * @throws ParseException on a syntax error or an unknown function
     */
    public ChemJEP compile(String expression, Class<? extends ChemContext> contextClass) throws ParseException {
        // Null or blank text is rejected before anything is built.
        if (expression == null || expression.trim().isEmpty()) {
            throw new ParseException("Empty Chemical Terms expression.");
        }
        // A new ChemJEP per compile; below, each gets new function instances from the suppliers.
        // Compiled expressions therefore never share the molecule and atom state of
        // StructureFunction.
        ChemJEP jep = new ChemJEP(contextClass);
        SymbolTable symbols = new SymbolTable();
        for (Map.Entry<String, Object> c : constants.entrySet()) {
            symbols.addConstant(c.getKey(), c.getValue());
        }
        // pi and e are added after the user constants.
        symbols.addConstant("pi", Math.PI);
        symbols.addConstant("e", Math.E);
        jep.setSymbolTable(symbols);
        for (Map.Entry<String, Supplier<ChemFunction>> f : functions.entrySet()) {
            // A name the new ChemJEP already has keeps its own function, and the built-in of that
            // name is not added.
            if (jep.getFunction(f.getKey()) == null) {
                jep.addFunction(f.getKey(), f.getValue().get());
            }
        }
        // The services file is read again on every compile; an unset or unreadable one adds
        // nothing.
        for (ServiceDescriptor d : readServices()) {
            jep.addFunction(serviceName(d), new Service(d));
        }
        // Only built-in names get "()" added, so a service or context function without arguments
        // must be written with its parentheses.
        jep.compile(translateKeywords(expression, functions.keySet()));
        return jep;
    }

    /**
     * Writes the keywords "and", "or" and "not" (whole words outside string literals) as the
     * parser's operators "&&", "||" and "!", and a function name not followed by "(" as a call
     * without arguments ("mass" as "mass()").
     */
    static String translateKeywords(String expression, Set<String> functionNames) {
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            // Inside a literal everything is copied until the same quote character recurs, so
            // 'a"b' is one literal. A backslash does not end or escape it.
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
                sb.append(c);
                i++;
            } else if (c == '"' || c == '\'') {
                quote = c;
                sb.append(c);
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < expression.length()
                        && (Character.isLetterOrDigit(expression.charAt(j)) || expression.charAt(j) == '_')) {
                    j++;
                }
                String word = expression.substring(i, j);
                // Example: "mass>1 or logP" gives "mass()>1  ||  logP()".
                sb.append(word.equals("and") ? " && " : word.equals("or") ? " || " : word.equals("not") ? " !" : word);
                // i stops before the whitespace, so that whitespace is still copied; j only looks
                // ahead for "(".
                i = j;
                while (j < expression.length() && Character.isWhitespace(expression.charAt(j))) {
                    j++;
                }
                // "mass (" counts as a call and gets nothing added. A function name at the very
                // end gets "()".
                if (functionNames.contains(word) && (j == expression.length() || expression.charAt(j) != '(')) {
                    sb.append("()");
                }
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * The data of the functions an expression may call, by name.
     *
     * @param servicesAdded whether functions of configured services are listed too
     */
    public Hashtable<String, CTFunctionData> getFunctionData(boolean servicesAdded) {
        // A copy, so listing services never changes the evaluator's own table.
        Hashtable<String, CTFunctionData> data = new Hashtable<>(functionData);
        if (servicesAdded) {
            for (ServiceDescriptor d : readServices()) {
                // Services are listed with no parameters and an Object return type; every example
                // is the bare call "name()".
                data.put(serviceName(d), new CTFunctionData(CTFunctionData.GENERAL_FUNCTION, d.getDescription(),
                        "Object", new UserParam[0], serviceName(d) + "()", serviceName(d) + "()", serviceName(d) + "()",
                        "Services"));
            }
        }
        return data;
    }

    /** The services of the configuration file set by {@link #setServicesConfigurationPath(String)}; none if unset. */
    private List<ServiceDescriptor> readServices() {
        if (servicesConfigurationPath == null) {
            return Collections.emptyList();
        }
        InputStream in = ServiceDescriptorTools.getServiceDescriptorConfigurationAsStream(servicesConfigurationPath);
        // A configuration that cannot be found gives no services.
        if (in == null) {
            return Collections.emptyList();
        }
        try (InputStream config = in) {
            return ServiceDescriptorTools.getDefaultServiceDescriptorReader().readServiceDescriptors(config);
        } catch (IOException e) {
            // A read error also gives no services, so compile goes on without them rather than
            // failing.
            return Collections.emptyList();
        }
    }

    /** A service is called by its alias, or by its name when it has none. */
    private static String serviceName(ServiceDescriptor d) {
        // An empty alias counts as none.
        return d.getAlias() != null && !d.getAlias().isEmpty() ? d.getAlias() : d.getName();
    }

    /** The user-defined identifiers: name to its definition text. */
    public Hashtable<String, String> getSymbolTable() {
        // The live table; changing it does not change the constants compiled into expressions.
        return identifiers;
    }

    /**
     * The user-defined identifiers that define structures (functional groups), name to the
     * structure text to display.
     */
    public Hashtable<String, String> getFunctionalGroupDisplayMolTable() {
        Hashtable<String, String> t = new Hashtable<>();
        for (Map.Entry<String, Object> c : constants.entrySet()) {
            // Every non-number identifier is listed, whether or not its text is a structure.
            if (c.getValue() instanceof String) {
                t.put(c.getKey(), (String) c.getValue());
            }
        }
        return t;
    }

    /** Sets the configuration file of the services that expressions may call; null for none. */
    public void setServicesConfigurationPath(String path) {
        servicesConfigurationPath = path;
    }

    private void add(String name, Supplier<ChemFunction> f, String description, String returnType,
            UserParam[] params, String example) {
        add(name, f, CTFunctionData.GENERAL_FUNCTION, description, returnType, params, example);
    }

    private void add(String name, Supplier<ChemFunction> f, int type, String description, String returnType,
            UserParam[] params, String example) {
        // A later add of the same name replaces the function but keeps the name's first position
        // in the map.
        functions.put(name, f);
        // Examples for molecule and reaction contexts are generated, e.g. "mass()" and
        // "mass(reactant(0))". The current category field is used, so set it before adding.
        functionData.put(name, new CTFunctionData(type, description, returnType, params,
                example, name + "()", name + "(reactant(0))", category));
    }

    /**
     * Adds a function served by a calculator plugin of {@code beldetia.marvin.calculations} (see
     * {@link beldetia.jep.function.Plugin}); the plugin class is loaded when the function first
     * runs, and the plugin's licence is checked then.
     *
     * @param type the plugin's result type the function gives, null for the plugin's first one
     */
    private void addPlugin(String name, String plugin, String type, String description, String example) {
        Properties params = new Properties();
        // Without a type, no "type" property is set.
        if (type != null) {
            params.setProperty("type", type);
        }
        // The plugin name is prefixed with the package, e.g. "logPPlugin" becomes
        // "beldetia.marvin.calculations.logPPlugin". Plugin functions are always listed as double
        // with atom parameters.
        addByName(name, "beldetia.jep.function.Plugin",
                new String[] {"java.lang.String", "java.lang.String", "java.lang.String", "java.util.Properties"},
                new Object[] {name, "beldetia.marvin.calculations." + plugin, null, params},
                CTFunctionData.PLUGIN_FUNCTION, description, "double", ATOM_PARAMS, example);
    }

    /**
     * Adds a function giving a result of the molecule's elemental analysis, the atoms of
     * abbreviated groups included.
     */
    private void addElemental(String name, java.util.function.Function<LegacyElementalAnalysisWrapper, Object> value,
            String description) {
        add(name, () -> new MolValue(m -> {
            // A new calculator on every evaluation.
            LegacyElementalAnalysisWrapper ea = new LegacyElementalAnalysisWrapper();
            ea.setMolecule(m, true);
            return value.apply(ea);
        }), description, "string", MOL_PARAMS, name + "()");
    }

    /** The isotope peaks at nominal masses as "m/z (relative intensity %)", in increasing mass order. */
    private static String massSpectrum(LegacyElementalAnalysisWrapper calc) {
        StringBuilder sb = new StringBuilder();
        for (Pair<BigDecimal, BigDecimal> p : calc.calcIsotopeDistribution(false)) {
            // Scales the fraction to a percentage with two decimals, rounding half up: 0.12345
            // gives 12.35. A peak that rounds to 0.00 is skipped.
            BigDecimal percent = p.right().movePointRight(2).setScale(2, RoundingMode.HALF_UP);
            if (percent.signum() > 0) {
                // Masses lose trailing zeros and exponent form: 180.00 gives "180". Output looks
                // like "180 (100.00%), 181 (6.50%)".
                sb.append(sb.length() > 0 ? ", " : "").append(p.left().stripTrailingZeros().toPlainString())
                        .append(" (").append(percent).append("%)");
            }
        }
        return sb.toString();
    }

    private void addBuiltins() {
        // add reads category, so each group's category is set before its functions.
        category = "Elemental Analysis";
        add("mass", () -> new MolValue(m -> m.getMass()), "Molecular mass (average isotope masses)",
                "double", MOL_PARAMS, "mass() > 100");
        add("exactMass", () -> new MolValue(m -> m.getExactMass()),
                "Monoisotopic mass (most abundant isotopes)", "double", MOL_PARAMS, "exactMass()");
        add("formula", () -> new MolValue(Molecule::getFormula), "Molecular formula", "string", MOL_PARAMS,
                "formula()");
        // AtomCount's no-argument constructor serves directly as the supplier.
        add("atomCount", AtomCount::new,
                "Number of atoms, implicit hydrogens included, or of atoms of the element given by its symbol "
                + "or atomic number", "integer",
                new UserParam[] {MOL_PARAMS[0], new UserParam("element", "string", false, false)},
                "atomCount(\"N\") > 1");
        addElemental("isotopeFormula", LegacyElementalAnalysisWrapper::isotopeFormula,
                "Molecular formula with the isotopes written apart");
        addElemental("dotDisconnectedIsotopeFormula", LegacyElementalAnalysisWrapper::dotDisconnectedIsotopeFormula,
                "Isotope formulas of the fragments, separated by dots");
        addElemental("isotopeComposition", c -> c.isotopeComposition(2),
                "Mass percentages of the elements, isotopes apart");
        addElemental("massSpectrum", Evaluator::massSpectrum,
                "Isotope distribution: m/z values with their intensities relative to the strongest peak");
        addByName("elementalAnalysis", "beldetia.jep.function.ElementalAnalysis", new String[0], new Object[0],
                "Elemental analysis of a formula text by the name of the calculation", "string",
                new UserParam[] {new UserParam("formula", "string", false, false),
                        new UserParam("calculation", "string", false, false)},
                "elementalAnalysis(\"C6H12O6\", \"mass\")");
        category = "Structure";
        add("bondCount", () -> new MolValue(m -> (double) m.getBondCount()), "Number of bonds", "integer",
                MOL_PARAMS, "bondCount()");
        add("fragmentCount", () -> new MolValue(m -> (double) m.getFragCount()), "Number of fragments",
                "integer", MOL_PARAMS, "fragmentCount() == 1");
        // Counts the rings returned by getSSSR().
        add("ringCount", () -> new MolValue(m -> (double) m.getSSSR().length),
                "Number of rings of the smallest set of smallest rings", "integer", MOL_PARAMS, "ringCount()");
        category = "Atom";
        // One supplier under two names: charge and formalCharge behave the same, each call still
        // making a new instance.
        Supplier<ChemFunction> charge = () -> new AtomValue(
                a -> (double) a.getCharge(), m -> (double) m.getTotalCharge());
        add("charge", charge, "Formal charge of the atom; of the molecule without an atom argument", "integer",
                ATOM_PARAMS, "charge(0) < 0");
        add("formalCharge", charge, "Formal charge of the atom; of the molecule without an atom argument",
                "integer", ATOM_PARAMS, "formalCharge(0)");
        // No molecule value is given, so atno with a molecule but no atom throws "Atom argument
        // expected."
        add("atno", () -> new AtomValue(a -> (double) a.getAtno(), null), "Atomic number of the atom", "integer",
                ATOM_PARAMS, "atno(0) == 8");
        add("hCount", () -> new AtomValue(a -> (double) (a.getImplicitHcount() + a.getExplicitHcount()), null),
                "Number of hydrogens on the atom, implicit and explicit", "integer", ATOM_PARAMS, "hCount(0)");
        category = "Search";
        addByName("match", "beldetia.jep.function.Match", new String[0], new Object[0],
                "Whether the molecule (or the atom) matches the query structure", "boolean",
                new UserParam[] {MOL_PARAMS[0], new UserParam("query", "string", true, false)},
                "match(\"[#6]C(=O)[OH]\")");
        // Uses the same class as match, built through its (int, SearchAttributes) constructor.
        addByName("matchCount", "beldetia.jep.function.Match", new String[] {"int", "beldetia.util.SearchAttributes"},
                new Object[] {1, null}, "Number of hits of the query structure in the molecule", "integer",
                new UserParam[] {MOL_PARAMS[0], new UserParam("query", "string", true, false)},
                "matchCount(\"[OH]\") > 1");
        addByName("dissimilarity", "beldetia.jep.function.Dissimilarity", new String[0], new Object[0],
                "Dissimilarity of two molecules by a molecular descriptor and metric", "double",
                new UserParam[] {new UserParam("descriptor", "string", false, false),
                        new UserParam("molecule", "molecule", false, false),
                        new UserParam("molecule", "molecule", true, false)},
                "dissimilarity(\"c1ccccc1\") < 0.5");
        addByName("molAtom", "beldetia.jep.function.MolAtom", new String[0], new Object[0],
                "A new atom of the given atomic number", "atom",
                new UserParam[] {new UserParam("atomic number", "integer", false, false)}, "molAtom(8)");
        category = "Protonation";
        addPlugin("pKa", "pKaPlugin", null, "pKa of the atom: acidic, or the type given (pKa plugin)",
                "pKa(\"basic\", 2) > 7");
        addPlugin("majorMicrospecies", "MajorMicrospeciesPlugin", null,
                "The major microspecies at the given pH (Major microspecies plugin)", "majorMicrospecies(\"7.4\")");
        category = "Partitioning";
        addPlugin("logP", "logPPlugin", null, "Octanol/water partition coefficient (logP plugin)", "logP() < 5");
        addPlugin("logD", "logDPlugin", null,
                "Octanol/water distribution coefficient at the given pH (logD plugin)", "logD(\"7.4\") < 3");
        category = "Charge";
        addPlugin("partialCharge", "ChargePlugin", null, "Partial charge of the atom (Charge plugin)",
                "partialCharge(0) < 0");
        addPlugin("polarizability", "PolarizabilityPlugin", null, "Molecular polarizability (Polarizability plugin)",
                "polarizability() > 10");
        category = "Isomers";
        // The type text reaches the plugin as its "type" property.
        addPlugin("tautomerCount", "TautomerizationPlugin", "count", "Number of tautomers (Tautomerization plugin)",
                "tautomerCount() > 1");
        addPlugin("stereoisomerCount", "StereoisomerPlugin", "count",
                "Number of stereoisomers (Stereoisomer plugin)", "stereoisomerCount() > 1");
        addPlugin("resonantCount", "ResonancePlugin", "count", "Number of resonance structures (Resonance plugin)",
                "resonantCount() > 1");
        category = "Geometry";
        addPlugin("topologicalPolarSurfaceArea", "TPSAPlugin", null, "Topological polar surface area (TPSA plugin)",
                "topologicalPolarSurfaceArea() < 140");
        addPlugin("molecularSurfaceArea", "MSAPlugin", null, "Van der Waals surface area (MSA plugin)",
                "molecularSurfaceArea() > 200");
        addPlugin("volume", "GeometryPlugin", null, "Molecular volume (Geometry plugin)", "volume() > 100");
        addPlugin("rotatableBondCount", "TopologyAnalyserPlugin", "rotatablebondcount",
                "Number of rotatable bonds (Topology analyser plugin)", "rotatableBondCount() < 10");
        addPlugin("aromaticRingCount", "TopologyAnalyserPlugin", "aromaticringcount",
                "Number of aromatic rings (Topology analyser plugin)", "aromaticRingCount() > 0");
        addPlugin("conformers", "MolecularDynamicsPlugin", null, "Conformers by molecular dynamics (Molecular dynamics plugin)",
                "conformers(0)");
        category = "H Bond Donor-Acceptor";
        addPlugin("donorCount", "HBDAPlugin", "donorcount", "Number of hydrogen bond donor atoms (HBDA plugin)",
                "donorCount() <= 5");
        addPlugin("acceptorCount", "HBDAPlugin", "acceptorcount",
                "Number of hydrogen bond acceptor atoms (HBDA plugin)", "acceptorCount() <= 10");
        category = "Markush";
        addPlugin("markushEnumerations", "MarkushEnumerationPlugin", null,
                "Structures enumerated from the Markush structure (Markush enumeration plugin)",
                "markushEnumerations(10)");
        category = "Other";
        addPlugin("refractivity", "RefractivityPlugin", null, "Molar refractivity (Refractivity plugin)",
                "refractivity() > 40");
        addPlugin("solubility", "SolubilityPlugin", "logS", "Aqueous solubility (Solubility plugin)",
                "solubility() > -4");
        add("field", Field::new, "Value of a molecule property (SDF field); a number if it reads as one",
                "string", new UserParam[] {MOL_PARAMS[0], new UserParam("name", "string", true, false)},
                "field(\"ACTIVITY\") > 5");
        add("molString", MolString::new, "The molecule in the given file format", "string",
                new UserParam[] {MOL_PARAMS[0], new UserParam("format", "string", true, false)},
                "molString(\"smiles\")");
        // Uses the same class as molString under another name.
        add("molFormat", MolString::new, "The molecule in the given file format", "string",
                new UserParam[] {MOL_PARAMS[0], new UserParam("format", "string", true, false)},
                "molFormat(\"name:ascii\")");
    }

    /**
     * Adds a function whose class is loaded by name, so that the evaluator does not need the
     * function's own dependencies (e.g. structure search for "match") to be present; a function
     * whose class cannot be loaded is left out.
     */
    private void addByName(String name, String className, String[] typeNames, Object[] args, String description,
            String returnType, UserParam[] params, String example) {
        addByName(name, className, typeNames, args, CTFunctionData.GENERAL_FUNCTION, description, returnType, params,
                example);
    }

    private void addByName(String name, String className, String[] typeNames, Object[] args, int functionType,
            String description, String returnType, UserParam[] params, String example) {
        Constructor<? extends ChemFunction> k;
        try {
            Class<?>[] types = new Class<?>[typeNames.length];
            for (int i = 0; i < types.length; i++) {
                // "int" is the only primitive name mapped. Class.forName fails on any other
                // primitive name, which would leave the function out.
                types[i] = "int".equals(typeNames[i]) ? int.class : Class.forName(typeNames[i]);
            }
            k = Class.forName(className).asSubclass(ChemFunction.class).getConstructor(types);
        } catch (ReflectiveOperationException | LinkageError e) {
            // Left out of both tables: the function is not callable, not listed, and not given
            // "()" by translateKeywords.
            return;
        }
        add(name, () -> {
            try {
                // Every instance gets the same args array.
                return k.newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the function " + name, e);
            }
        }, functionType, description, returnType, params, example);
    }

    /** Collects the molecule and atom that a function's arguments (or the context) give. */
    private abstract static class StructureFunction extends ChemFunction {
        protected Molecule mol;
        protected MolAtom atom;

        StructureFunction() {
            super(-1);
        }

        /** Pops the arguments; returns the string argument, if any. */
        protected String popArguments(Stack s, boolean atomic) throws ParseException {
            // Reset on every run, because a compiled expression reuses this instance across
            // evaluations.
            mol = null;
            atom = null;
            String text = null;
            int index = -1;
            // The stack yields the last argument first, so if two arguments have the same kind,
            // the one written first wins.
            for (int i = 0; i < curNumberOfParameters; i++) {
                Object p = s.pop();
                if (p instanceof Molecule) {
                    mol = (Molecule) p;
                } else if (p instanceof MolAtom) {
                    atom = (MolAtom) p;
                } else if (p instanceof Number && atomic) {
                    index = getInt(p);
                } else if (p instanceof String) {
                    text = (String) p;
                } else {
                    throw new ParseException("Illegal argument: " + p);
                }
            }
            // An atom's molecule is used when its parent is a Molecule.
            if (mol == null && atom != null) {
                MoleculeGraph parent = atom.getParent();
                mol = parent instanceof Molecule ? (Molecule) parent : null;
            }
            // The context's molecule is used only when neither a molecule nor an atom was given.
            if (mol == null && atom == null) {
                mol = (Molecule) callback("mol", null);
            }
            if (atomic && atom == null && mol != null) {
                if (index < 0) {
                    // With no index argument, the context's atom is used; a context without one
                    // gives -1.
                    Object a = callback("atom", null);
                    index = a == null ? -1 : getInt(a);
                }
                // An index equal to the atom count is already out of range: a 5-atom molecule has
                // indexes 0 to 4.
                if (index >= mol.getAtomCount()) {
                    throw new ParseException("Atom index " + index + " out of range: the molecule has "
                            + mol.getAtomCount() + " atoms.");
                }
                // A negative index gives no atom rather than an error.
                atom = index < 0 ? null : mol.getAtom(index);
            }
            return text;
        }
    }

    /** A property of the molecule. */
    private static final class MolValue extends StructureFunction {
        private final java.util.function.Function<Molecule, Object> value;

        MolValue(java.util.function.Function<Molecule, Object> value) {
            this.value = value;
        }

        @Override
        public void run(Stack s) throws ParseException {
            popArguments(s, false);
            // No molecule gives UNDECIDED rather than an exception.
            s.push(mol == null ? UNDECIDED : value.apply(mol));
        }
    }

    /** A property of an atom; with no atom given, the molecule's value (if it has one). */
    private static final class AtomValue extends StructureFunction {
        private final java.util.function.Function<MolAtom, Double> atomValue;
        private final java.util.function.Function<Molecule, Double> molValue;

        AtomValue(java.util.function.Function<MolAtom, Double> atomValue,
                java.util.function.Function<Molecule, Double> molValue) {
            this.atomValue = atomValue;
            this.molValue = molValue;
        }

        @Override
        public void run(Stack s) throws ParseException {
            popArguments(s, true);
            // An atom goes before the molecule, so charge(0) gives the atom's charge and charge()
            // without a context atom gives the total charge.
            if (atom != null) {
                s.push(atomValue.apply(atom));
            } else if (mol == null) {
                s.push(UNDECIDED);
            } else if (molValue != null) {
                s.push(molValue.apply(mol));
            } else {
                throw new ParseException("Atom argument expected.");
            }
        }
    }

    /** field([molecule], name): a property of the molecule, as a number if it reads as one. */
    private static final class Field extends StructureFunction {
        @Override
        public void run(Stack s) throws ParseException {
            String name = popArguments(s, false);
            if (name == null) {
                throw new ParseException("Field name expected.");
            }
            if (mol == null) {
                s.push(UNDECIDED);
                return;
            }
            Object value = mol.getPropertyObject(name);
            // The typed property is tried first, then the text property.
            if (value == null) {
                value = mol.getProperty(name);
            }
            if (value == null) {
                throw new ParseException("No field " + name + " in the molecule.");
            }
            if (value instanceof Boolean) {
                // Booleans map to the TRUE and FALSE instances, as logical results are compared by
                // identity.
                value = (Boolean) value ? TRUE : FALSE;
            } else if (value instanceof Number) {
                value = ((Number) value).doubleValue();
            } else {
                try {
                    // A text that reads as a number becomes one: " 5 " gives 5.0. Any other text
                    // stays text.
                    value = Double.valueOf(value.toString().trim());
                } catch (NumberFormatException e) {
                    value = value.toString();
                }
            }
            s.push(value);
        }
    }

    /**
     * atomCount([molecule], [element symbol or atomic number]): the atoms of the molecule's
     * formula, implicit hydrogens and the atoms of abbreviated groups included.
     */
    private static final class AtomCount extends StructureFunction {
        @Override
        public void run(Stack s) throws ParseException {
            String element = popArguments(s, false);
            if (mol == null) {
                s.push(UNDECIDED);
                return;
            }
            LegacyElementalAnalysisWrapper ea = new LegacyElementalAnalysisWrapper();
            ea.setMolecule(mol, true);
            if (element == null) {
                // The count is pushed as a double, like every numeric result here.
                s.push((double) ea.atomCount());
                return;
            }
            // Only digits count as an atomic number: "7" gives 7. Anything else, "-1" included, is
            // looked up as a symbol, and a result of 0 or less is an unknown element.
            int atno = element.trim().matches("[0-9]+") ? Integer.parseInt(element.trim())
                    : PeriodicSystem.getAtomicNumber(element.trim());
            if (atno <= 0) {
                throw new ParseException("Unknown element: " + element);
            }
            s.push((double) ea.atomCount(atno));
        }
    }
}
