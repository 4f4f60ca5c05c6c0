package beldetia.standardizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.standardizer.advancedactions.Clean3DAction;

import java.util.List;

import org.junit.Test;

/** Tasks switched off and on by their tags, and the final clean of the deprecated setters. */
public class StandardizerTasksTest {

    private static boolean[] active(Standardizer std) {
        List<StandardizerAction> actions = std.getConfiguration().getActions();
        boolean[] result = new boolean[actions.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = actions.get(i).isActive();
        }
        return result;
    }

    @Test
    public void tasksAreSwitchedByTag() {
        Standardizer std = new Standardizer("aromatize..removeexplicith..neutralize");
        StandardizerUtil.setInactiveTasks(std, "aromatize..neutralize");
        assertEquals("[false, true, false]", java.util.Arrays.toString(active(std)));
        assertTrue(StandardizerUtil.addInactiveTasks(std, "RemoveExplicitH"));
        assertFalse(StandardizerUtil.addInactiveTasks(std, "removeexplicith"));
        assertTrue(StandardizerUtil.removeInactiveTasks(std, "neutralize"));
        assertEquals("[false, false, true]", java.util.Arrays.toString(active(std)));
        StandardizerUtil.clearInactiveTasks(std);
        assertEquals("[true, true, true]", java.util.Arrays.toString(active(std)));
        try {
            StandardizerUtil.addInactiveTasks(std, "tautomerize");
            fail("no such task");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("tautomerize"));
        }
    }

    @SuppressWarnings("deprecation")
    @Test
    public void finalCleanIsOneLastTask() {
        Standardizer std = new Standardizer("aromatize");
        assertFalse(StandardizerUtil.isLastTaskClean(std));
        std.setFinalClean();
        assertTrue(StandardizerUtil.isLastTaskClean(std));
        std.setFinalClean(3);
        List<StandardizerAction> actions = std.getConfiguration().getActions();
        assertEquals(2, actions.size());
        assertTrue(actions.get(1) instanceof Clean3DAction);
        assertEquals(Standardizer.FINAL_CLEAN_ID, actions.get(1).getID());
    }
}
