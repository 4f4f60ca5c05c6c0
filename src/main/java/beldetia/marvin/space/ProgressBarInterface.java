package beldetia.marvin.space;

/**
 * Where a long MarvinSpace operation (reading a structure, computing a surface) reports its
 * progress, and learns whether the user cancelled it.
 */
public interface ProgressBarInterface {

    /** Shows what is being done. */
    void setMessage(String message);

    /**
     * The lowest progress value; setProgress is expected to stay between this and getMaximum.
     */
    void setMinimum(int min);

    void setMaximum(int max);

    int getMaximum();

    /** Sets the progress, between the minimum and the maximum. */
    void setProgress(int value);

    /** True once the user has asked to cancel the running operation. */
    boolean isCanceled();
}
