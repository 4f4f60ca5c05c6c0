/*
 * Copies the fields held in a data Sgroup dialog state onto a DataSgroup, comparing each one with
 * its current value and reporting whether anything changed. The state is fixed at construction,
 * and subclasses call modifyDataSgroup on each group they build or edit.
 */
package beldetia.marvin.sketch.command.sgroup.data;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.DataSgroupState;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

public abstract class AbstractDataSgroupModifierCommand extends DefaultRunnableSketchCommand {

    /**
     * Source of every value written by modifyDataSgroup; it is read afresh on each call.
     */
    private final DataSgroupState state;

    public AbstractDataSgroupModifierCommand(DataSgroupState state) {
        this.state = state;
    }

    /*
     * Properties of DATA SGROUP
     */
    protected boolean modifyDataSgroup(DataSgroup dsg) {
        boolean absPlacement = state.isAbsPlacement();
        String contextName = state.getContextName();
        String data = state.getDataLinesAsString();
        boolean dataDetached = state.isDataDetached();
        int displayedChars = state.getDisplayedCharsLength();
        int displayedLines = state.getDisplayedLinesLength();
        String fieldName = state.getFieldName();
        String queryOp = state.getQueryOp();
        String queryCode = state.getQueryCode();
        char tagChar = state.getTagChar();
        boolean unitDisplayed = state.isUnitDisplayed();
        String unitValue = state.getUnitValue();

        // Becomes true as soon as any field is written, and is returned as the change result.
        boolean needUpdate = false;

        if (dsg.isAbsolutePlacement() != absPlacement) {
            dsg.setAbsolutePlacement(absPlacement);
            needUpdate = true;
        }

        if (dsg.getData() == null || !dsg.getData().equals(data)) {
            dsg.setData(data);
            // Check for URL
            if (NetUtil.isURL(data)) {
                dsg.setFieldType(DataSgroup.FT_URL);
            }
            needUpdate = true;
        }

        if (dsg.isDataDetached() != dataDetached) {
            dsg.setDataDetached(dataDetached);
            needUpdate = true;
        }

        if (dsg.getDisplayedChars() != displayedChars) {
            dsg.setDisplayedChars(displayedChars);
            needUpdate = true;
        }

        if (dsg.getDisplayedLines() != displayedLines) {
            dsg.setDisplayedLines(displayedLines);
            needUpdate = true;
        }

        if (dsg.getFieldName() == null || !dsg.getFieldName().equals(fieldName)) {
            dsg.setFieldName(fieldName);
            needUpdate = true;
        }

        // A query code of "none" leaves the stored code untouched rather than clearing it.
        if (!queryCode.equals("none") && (dsg.getQueryCode() == null || !dsg.getQueryCode().equals(queryCode))) {
            dsg.setQueryCode(queryCode);
            needUpdate = true;
        }

        // For the operator, "none" means no operator and is stored as null.
        if (queryOp.equals("none")) {
            queryOp = null;
        }
        if (dsg.getQueryOp() == null || !dsg.getQueryOp().equals(queryOp)) {
            dsg.setQueryOp(queryOp);
            needUpdate = true;
        }

        if (dsg.getTag() != tagChar) {
            dsg.setTag(tagChar);
            needUpdate = true;
        }

        if (dsg.isUnitDisplayed() != unitDisplayed) {
            dsg.setUnitDisplayed(unitDisplayed);
            needUpdate = true;
        }

        if (dsg.getUnits() == null || !dsg.getUnits().equals(unitValue)) {
            dsg.setUnits(unitValue);
            needUpdate = true;
        }

        // contextName must not be null, since equals is called on it; a null stored context counts
        // as a change.
        if (!contextName.equals(dsg.getContext())) {
            dsg.setContext(contextName);
            needUpdate = true;
        }
        return needUpdate;
    }
}
