package beldetia.jchem.db.distributed.rmi.transferobj;

import java.io.Serializable;

/**
 * The hits a search node found since it was last asked, whether its search still runs, and
 * per hit extra data (such as hit colouring).
 */
public class AvailableHitsOnNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set. The setters store arrays as given, without copying.
     */
    private int[] hits;
    /**
     * False until set. It tells whether more hits may still come.
     */
    private boolean running;
    private byte[][] extraInformation;

    /** The ids not yet returned, in no particular order. */
    public int[] getHits() {
        return hits;
    }

    public void setHits(int[] hits) {
        this.hits = hits;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public byte[][] getExtraInformation() {
        return extraInformation;
    }

    public void setExtraInformation(byte[][] extraInformation) {
        this.extraInformation = extraInformation;
    }
}
