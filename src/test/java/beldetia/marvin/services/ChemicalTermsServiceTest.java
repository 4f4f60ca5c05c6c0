package beldetia.marvin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.jep.function.Service;
import beldetia.marvin.services.localservice.LocalServiceDescriptor;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Chemical Terms function that calls a service ({@link Service}), inside expressions
 * evaluated on a molecule; the services are methods of {@link Tools}.
 */
public class ChemicalTermsServiceTest {

    /** The local service class. */
    public static class Tools {
        /**
         * The parameter types are the boxed ones given to the descriptor: Molecule, Double,
         * Double.
         */
        public Integer heavyAtoms(Molecule m) {
            return m.getAtomCount();
        }

        public Double scale(Double x, Double factor) {
            if (factor < 0) {
                // This message must reach the caller through the ParseException of the failing
                // evaluation.
                throw new IllegalArgumentException("negative factor");
            }
            return x * factor;
        }
    }

    private static LocalServiceDescriptor descriptor(String method, Class<?>... types) throws Exception {
        LocalServiceDescriptor d = new LocalServiceDescriptor();
        // The class is loaded from the code source of Tools, which is where the test classes are.
        d.setURL(Tools.class.getProtectionDomain().getCodeSource().getLocation().toString());
        d.setClassName(Tools.class.getName());
        d.setMethodName(method);
        for (Class<?> type : types) {
            // Arguments carry only a type. Their values come from the expression at each call.
            d.addArgument(ServiceArgument.createArgumentAs(null, type));
        }
        return d;
    }

    private static Object evaluate(String expression, Molecule m) throws Exception {
        ChemJEP jep = new ChemJEP(MolContext.class);
        // Expressions use the name given to addFunction, "heavy", not the method name.
        jep.addFunction("heavy", new Service(descriptor("heavyAtoms", Molecule.class)));
        jep.addFunction("scale", new Service(descriptor("scale", Double.class, Double.class)));
        jep.compile(expression);
        return jep.evaluate(new MolContext(m));
    }

    @Test
    public void serviceFunctionsTakeTheMoleculeOfTheContextWhenItIsLeftOut() throws Exception {
        Molecule ethanol = MolImporter.importMol("CCO", "smiles");
        // heavy() leaves out its molecule argument, so the context's molecule is passed. Ethanol
        // has 3 heavy atoms.
        assertEquals(3, ((Number) evaluate("heavy()", ethanol)).intValue());
        // 3 + 1 × 2.5 = 5.5. The integer 1 is passed to a Double parameter.
        assertEquals(5.5, ((Number) evaluate("heavy() + scale(1, 2.5)", ethanol)).doubleValue(), 1e-9);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servicesOfTheEvaluatorsConfigurationAreCalledByTheirAlias() throws Exception {
        LocalServiceDescriptor heavy = descriptor("heavyAtoms", Molecule.class);
        heavy.setName("Heavy atom count");
        // The alias is what expressions call. The name is only for display.
        heavy.setAlias("heavy");
        File config = tmp.newFile("servicesconfig.xml");
        try (OutputStream out = new FileOutputStream(config)) {
            List<ServiceDescriptor> services = Arrays.asList(heavy);
            ServiceDescriptorTools.getDefaultServiceDescriptorWriter().writeServiceDescriptors(services, out);
        }
        Evaluator evaluator = new Evaluator();
        // The path must be set before the functions are listed or anything is compiled.
        evaluator.setServicesConfigurationPath(config.getPath());
        assertTrue(evaluator.getFunctionData(true).containsKey("heavy"));
        ChemJEP jep = evaluator.compile("heavy() + 1");
        // 3 heavy atoms of ethanol + 1 = 4.
        assertEquals(4, ((Number) jep.evaluate(new MolContext(MolImporter.importMol("CCO", "smiles")))).intValue());
    }

    @Test
    public void failingServiceOrWrongArgumentsStopTheEvaluation() throws Exception {
        Molecule ethanol = MolImporter.importMol("CCO", "smiles");
        try {
            // The failure comes out as a ParseException that carries either the service's message
            // or a ServiceException cause.
            evaluate("scale(1.0, -1.0)", ethanol);
            fail();
        } catch (ParseException e) {
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("negative factor")
                    || e.getCause() instanceof ServiceException);
        }
        try {
            // One argument where the service takes two stops evaluation with "Wrong number of
            // arguments".
            evaluate("scale(1.0)", ethanol);
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Wrong number of arguments"));
        }
    }
}
