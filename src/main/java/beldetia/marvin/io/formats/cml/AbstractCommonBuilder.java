package beldetia.marvin.io.formats.cml;

import beldetia.formats.GeneralExportOptions;

/**
 * Builder of the options that the MRV and CML exporters share.
 * @param <T> the concrete builder type
 */
public abstract class AbstractCommonBuilder<T extends AbstractCommonBuilder<T>> extends GeneralExportOptions.Builder<T> {

    /**
     * Package-private so the CmlMrvCommonExportOptions constructor can read it. Stays false unless
     * prettyPrint() is called.
     */
    boolean prettyPrint;

    /** Writes one element a line instead of the whole structure on one line. */
    public T prettyPrint() {
        prettyPrint = true;
        return self();
    }

    @Override
    protected abstract T self();

    @Override
    public abstract CmlMrvCommonExportOptions build();
}
