package com.beldetia.overlap.concurrent;

public interface Launch {


    /**
     * Launches the processing
     */
    public void launch();

    /**
     * Launches the processing with the given timeout (in milliseconds)
     */
    public void launch(long timeoutMilliseconds);

}
