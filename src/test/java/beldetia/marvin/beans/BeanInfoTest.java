package beldetia.marvin.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.view.swing.ViewPanel;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/**
 * The beans as an IDE sees them: every property their bean infos name has its accessors, and a
 * property set is the panel's.
 */
public class BeanInfoTest {

    /**
     * Properties the Introspector finds, by name, including their read and write methods.
     */
    private static Map<String, PropertyDescriptor> properties(Class<?> bean) throws IntrospectionException {
        Map<String, PropertyDescriptor> m = new HashMap<>();
        for (PropertyDescriptor pd : Introspector.getBeanInfo(bean).getPropertyDescriptors()) {
            m.put(pd.getName(), pd);
        }
        return m;
    }

    @Test
    public void everyNamedPropertyHasItsAccessorsAndTheViewerItsIcons() throws Exception {
        BeanInfo view = Introspector.getBeanInfo(MViewPane.class);
        PropertyDescriptor[] named = new MViewPaneBeanInfo().getPropertyDescriptors();
        // The count of properties named in the bean info; adding or removing one changes it.
        assertEquals(33, named.length);
        Map<String, PropertyDescriptor> found = properties(MViewPane.class);
        for (PropertyDescriptor pd : named) {
            assertNotNull(pd.getName(), found.get(pd.getName()).getReadMethod());
            assertNotNull(pd.getName(), found.get(pd.getName()).getWriteMethod());
        }
        assertNotNull(view.getIcon(BeanInfo.ICON_COLOR_16x16));
        assertNotNull(view.getIcon(BeanInfo.ICON_COLOR_32x32));

        Vector<PropertyDescriptor> shared = new Vector<>();
        // This fills the vector with the properties shared by the sketch pane: 21 of them.
        new MarvinPaneBeanInfo().getPropertyDescriptors(MSketchPane.class, shared);
        assertEquals(21, shared.size());
        Map<String, PropertyDescriptor> sketch = properties(MSketchPane.class);
        for (PropertyDescriptor pd : shared) {
            // Only write methods are required of the shared properties.
            assertNotNull(pd.getName(), sketch.get(pd.getName()).getWriteMethod());
        }
    }

    /** Properties without an accessor of the panel are its parameters; params lists them. */
    @Test
    public void propertiesHandOnToThePanelParameters() {
        // The settings file sits in the temporary directory.
        MViewPane v = new MViewPane(new UserSettings(
            new File(System.getProperty("java.io.tmpdir"), "beantest.properties").getPath()));
        v.setAtomsize(0.55);
        // The property reaches the panel parameter as its string form.
        assertEquals("0.55", v.getMolPanel().getParameter("atomsize"));
        v.setAnimSync(true);
        assertEquals("true", v.getMolPanel().getParameter("animSync"));
        // key=value lines separated by newlines: 2 rows by 3 columns give 6 cells.
        v.setParams("rows=2\ncols=3");
        assertEquals(6, ((ViewPanel) v.getMolPanel()).getCellCount());
        // getParams lists keys in lower case (animsync) and ends each entry with a newline.
        assertTrue(v.getParams(), v.getParams().contains("animsync=true\n") && v.getParams().contains("rows=2\n"));
    }
}
