package beldetia.jchem.cartridge.util;

import org.junit.Test;

import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.Assert.*;

public class JCartLoggerJdkAdapterTest {

    @Test
    public void levelIsInheritedFromParent() {
        Logger parent = Logger.getLogger("beldetia.jcartloggertest");
        parent.setLevel(Level.WARNING);
        Logger child = Logger.getLogger("beldetia.jcartloggertest.Child");
        // The child has no level of its own, so the parent's WARNING applies, and the adapter
        // reports that as 1.
        assertEquals(1, new JCartLoggerJdkAdapter(child.getName(), child).getLevel());
    }
}
