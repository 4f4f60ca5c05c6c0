package beldetia.marvin;

public class View {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Delegates straight to the viewer application's entry point with the same arguments.
        ViewApplication.main(args);
    }
}
