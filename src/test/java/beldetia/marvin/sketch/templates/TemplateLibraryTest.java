package beldetia.marvin.sketch.templates;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The My Templates set of the template library. */
public class TemplateLibraryTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** Seeding from the property registers My Templates when no stored set was registered. */
    @Test
    public void seedingWithoutRegisteredSetAddsMyTemplates() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
        try {
            Constructor<TemplateLibrary> c = TemplateLibrary.class.getDeclaredConstructor();
            c.setAccessible(true);
            TemplateLibrary library = c.newInstance();
            library.setMyTemplatesProperty("");
            assertEquals(1, library.getTemplateSetCount());
            assertEquals("My Templates", library.getMyTemplatesSet().getName());
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
