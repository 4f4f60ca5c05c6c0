package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;

import com.jacob.com.Dispatch;

/** A table held by the Windows add-in's COM table object. */
public class WinTableData extends TableData {

    private final Dispatch object;

    /**
     * The COM object is kept as given. No dispatch is created or released here.
     */
    public WinTableData(Dispatch object) {
        this.object = object;
    }

    /** The COM table object. */
    public Dispatch getObject() {
        return object;
    }
}
