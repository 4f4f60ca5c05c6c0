/*
 * Holds a name, an optional total-work figure and a progress value for an IndexOperation that does
 * nothing when executed; subclasses advance progress through setSofar, total work defaults to 0
 * when not given, and the refresh period is 0.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

public class IndexOperationSkeleton implements IndexOperation {

    private String name;
    private int totalWork;
    private int sofar;

    public IndexOperationSkeleton(String name) {
        this.name = name;
    }

    public IndexOperationSkeleton(String name, int totalWork) {
        this.name = name;
        this.totalWork = totalWork;
    }

    public int getSofar() {
        return sofar;
    }

    protected void setSofar(int sofar) {
        this.sofar = sofar;
    }

    public String getOpName() {
        return name;
    }

    public int getTotalWork() throws Exception {
        return totalWork;
    }
    
    public long getProgressRefreshPeriod() {
        return 0;
    }

    public void execute() throws Exception {
    }
}
