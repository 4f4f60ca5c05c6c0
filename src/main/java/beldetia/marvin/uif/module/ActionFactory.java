package beldetia.marvin.uif.module;

import javax.swing.Action;

/** Makes a group of actions for a GUI module (each with its id as action command). */
public interface ActionFactory {

    /**
     * Each returned action is expected to carry its id as ACTION_COMMAND_KEY, which registries and
     * configurers key on.
     */
    Action[] createActions();
}
