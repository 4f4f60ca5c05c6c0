package com.beldetia.calculations.util.cellfield;

import com.beldetia.apidiscovery.util.ServiceUtil;

/** Creates cell fields by the registered implementation. */
public final class CellFields {

    private CellFields() {
    }

    /** A new, empty cell field. */
    public static CellField create() {
        // The service is looked up on each call, and each call constructs a new field.
        return ServiceUtil.loadService(ConstructNewCellFieldImpl.class, true).construct();
    }

    /** The service that creates cell fields of an implementation. */
    public interface ConstructNewCellFieldImpl {
        CellField construct();
    }
}
