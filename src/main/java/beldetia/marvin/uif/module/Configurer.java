package beldetia.marvin.uif.module;

/** Sets up the actions of a GUI module after they are created (called once per action). */
public interface Configurer {

    /**
     * Takes an Object, so implementations check the type themselves.
     */
    void configure(Object action);
}
