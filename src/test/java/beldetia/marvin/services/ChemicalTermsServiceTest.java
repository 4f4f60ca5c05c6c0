package beldetia.marvin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.jep.function.Service;
import beldetia.marvin.services.localservice.LocalServiceDescriptor;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The Chemical Terms function that calls a service ({@link Service}), inside expressions
 * evaluated on a molecule; the services are methods of {@link Tools}.
 */
public class ChemicalTermsServiceTest {

    /** The local service class. */
    public static class Tools {
        public Integer heavyAtoms(Molecule m) {
            return m.getAtomCount();
        }

        public Double scale(Double x, Double factor) {
            if (factor < 0) {
                throw new IllegalArgumentException("negative factor");
            }
            return x * factor;
        }
    }

    private static LocalServiceDescriptor descriptor(String method, Class<?>... types) throws Exception {
        LocalServiceDescriptor d = new LocalServiceDescriptor();
        d.setURL(Tools.class.getProtectionDomain().getCodeSource().getLocation().toString());
        d.setClassName(Tools.class.getName());
        d.setMethodName(method);
        for (Class<?> type : types) {
            d.addArgument(ServiceArgument.createArgumentAs(null, type));
        }
        return d;
    }

    private static Object evaluate(String expression, Molecule m) throws Exception {
        ChemJEP jep = new ChemJEP(MolContext.class);
        jep.addFunction("heavy", new Service(descriptor("heavyAtoms", Molecule.class)));
        jep.addFunction("scale", new Service(descriptor("scale", Double.class, Double.class)));
        jep.compile(expression);
        return jep.evaluate(new MolContext(m));
    }

    @Test
    public void serviceFunctionsTakeTheMoleculeOfTheContextWhenItIsLeftOut() throws Exception {
        Molecule ethanol = MolImporter.importMol("CCO", "smiles");
        assertEquals(3, ((Number) evaluate("heavy()", ethanol)).intValue());
        assertEquals(5.5, ((Number) evaluate("heavy() + scale(1, 2.5)", ethanol)).doubleValue(), 1e-9);
    }

    @Test
    public void failingServiceOrWrongArgumentsStopTheEvaluation() throws Exception {
        Molecule ethanol = MolImporter.importMol("CCO", "smiles");
        try {
            evaluate("scale(1.0, -1.0)", ethanol);
            fail();
        } catch (ParseException e) {
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("negative factor")
                    || e.getCause() instanceof ServiceException);
        }
        try {
            evaluate("scale(1.0)", ethanol);
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Wrong number of arguments"));
        }
    }
}
