package beldetia.alchemist.configbuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertToEnhancedStereoElement;

import org.junit.Test;

/**
 * Elements added to a configuration are clones of the element list's entries.
 */
public class ConfigElementTest {

    @Test
    public void groupsAddedToACloneStayOnTheClone() throws Exception {
        ConfigElement original = new ConvertToEnhancedStereoElement();
        // The clone must get its own group list; adding a group to it must leave the original
        // untouched.
        ConfigElement clone = original.clone();
        clone.addGroup("reactant1");

        // The original started with no groups, so any group here would have come through the
        // clone.
        assertFalse(original.hasGroups());
        assertArrayEquals(new String[] {"reactant1"}, clone.getGroups());
    }
}
