package beldetia.marvin;

public class Sketch {

    /**
     * @param args command line arguments passed to the sketch application
     */
    public static void main(String[] args) {
        // Passes the arguments unchanged to SketchApplication.
        SketchApplication.main(args);
    }

}
