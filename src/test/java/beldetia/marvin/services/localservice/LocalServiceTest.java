package beldetia.marvin.services.localservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A local service: a method of a class in a jar file, called through its ServiceHandler (a method
 * taking the molecule is called in {@link beldetia.marvin.services.ChemicalTermsServiceTest}).
 */
public class LocalServiceTest {

    /**
     * A class rule, so the folder and the jar built in buildJar last for every test in the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File jar;

    /** Compiles the service class into a jar, as a user would provide it. */
    @BeforeClass
    public static void buildJar() throws Exception {
        File src = tmp.newFolder("src"), classes = tmp.newFolder("classes");
        // The source sits under tools/ to match its package, which javac needs to place the class
        // correctly.
        File java = new File(src, "tools/Counter.java");
        java.getParentFile().mkdirs();
        Files.write(java.toPath(), ("package tools;\n"
                + "public class Counter {\n"
                + "  public Integer add(Integer a, Integer b) { return a + b; }\n"
                + "  public String repeat(String s, Integer n) { return s.repeat(n); }\n"
                + "  public String fail(String s) { throw new IllegalStateException(\"bad input \" + s); }\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        // This is null on a runtime without a compiler, so these tests need a JDK.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // A result of 0 means compilation succeeded. Null streams fall back to System.in, out and
        // err.
        assertEquals(0, javac.run(null, null, null, "-d", classes.getPath(), java.getPath()));
        jar = new File(tmp.getRoot(), "counter.jar");
        // The jar holds only the class entry and no manifest.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("tools/Counter.class"));
            out.write(Files.readAllBytes(new File(classes, "tools/Counter.class").toPath()));
        }
    }

    /**
     * Arguments carry only a type. The method is looked up by name and these types, in order.
     */
    private static LocalServiceDescriptor descriptor(String method, Class<?>... types) {
        LocalServiceDescriptor d = new LocalServiceDescriptor();
        d.setURL(jar.getPath());
        d.setClassName("tools.Counter");
        d.setMethodName(method);
        for (Class<?> type : types) {
            d.addArgument(ServiceArgument.createArgumentAs(null, type));
        }
        return d;
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(ServiceDescriptor d, Object... args) throws ServiceException {
        return ((ServiceHandler<ServiceDescriptor>) d.getServiceHandler()).callService(d, args);
    }

    @Test
    public void callsTheMethodOfTheJar() throws Exception {
        assertEquals(Integer.valueOf(5), call(descriptor("add", Integer.class, Integer.class), 2, 3));
        assertEquals("abab", call(descriptor("repeat", String.class, Integer.class), "ab", 2));
    }

    @Test
    public void failuresOfTheMethodOrTheConfigurationAreServiceExceptions() {
        try {
            call(descriptor("fail", String.class), "x");
            fail();
        } catch (ServiceException e) {
            // The method's own exception sits two causes deep, below the exception that wraps it.
            assertTrue(String.valueOf(e.getCause().getCause()), e.getCause().getCause().getMessage().contains("bad input x"));
        }
        try {
            // Counter has add(Integer, Integer) only, so looking up add(String) fails.
            call(descriptor("add", String.class), "x");
            fail("no add(String) method");
        } catch (ServiceException e) {
            // The NoSuchMethodException sits two causes deep.
            assertTrue(String.valueOf(e.getCause()), e.getCause().getCause() instanceof NoSuchMethodException);
        }
    }
}
