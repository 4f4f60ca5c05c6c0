/*
 * Plugs the composite descriptor into the byte-based screen handler: target and query descriptors
 * come from CompositeScreenGenerator with queryMode false and true. accept decides whether a
 * target may contain the query. Its length-checked overloads validate sizes and delegate to the
 * four-argument accept, which walks both descriptors in step through the presence, ring-count and
 * packed atom-count sections. intersect merges two descriptors section by section.
 */
package beldetia.sss.screen.composite;

import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.util.ScreenUtil;
import beldetia.struc.Molecule;

public class CompositeScreenHandlerBytes implements ScreenHandlerBytes {

    @Override
    public byte[] generateTargetDescriptor(Molecule targetMol) throws UnsupportedMoleculeException {
        // Null options are accepted for targets because generateDescriptor reads options only in
        // query mode.
        return CompositeScreenGenerator.generateDescriptor(targetMol, false, null);
    }

    @Override
    public byte[] generateQueryDescriptor(Molecule queryMol, ScreenOptions screenOptions) throws
            UnsupportedMoleculeException {
        return CompositeScreenGenerator.generateDescriptor(queryMol, true, screenOptions);
    }

    @Override
    public boolean accept(byte[] queryDescr, byte[] targetDescr, ScreenOptions screenOptions) throws
            IllegalArgumentException {
        if (queryDescr.length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException(
                    String.format("Query descriptor length mismatch. Expected: %d, actual: %d",
                            CompositeScreenGenerator.LENGTH_IN_BYTES, queryDescr.length));
        }
        if (targetDescr.length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException(
                    String.format("Target descriptor length mismatch. Expected: %d, actual: %d",
                            CompositeScreenGenerator.LENGTH_IN_BYTES, targetDescr.length));
        }

        return accept(queryDescr, targetDescr, 0, screenOptions);
    }

    @Override
    public boolean accept(
            byte[] queryDescr, byte[] targetDescrArray, int start, int length, ScreenOptions screenOptions
    ) throws IllegalArgumentException {
        if (queryDescr.length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException(
                    String.format("Query descriptor length mismatch. Expected: %d, actual: %d",
                            CompositeScreenGenerator.LENGTH_IN_BYTES, queryDescr.length));
        }
        if (length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException(
                    String.format("Target descriptor length mismatch. Expected: %d, actual: %d",
                            CompositeScreenGenerator.LENGTH_IN_BYTES, length));
        }

        // The target descriptor occupies start to start+15 of a larger array, so descriptors can
        // be stored back to back.
        return accept(queryDescr, targetDescrArray, start, screenOptions);
    }

    /**
     * Lengths are not checked here: queryDescr must hold 16 bytes, and targetDescrArray must hold
     * 16 bytes from start. Offsets 0-5 need every query bit set in the target, offsets 6-7 need
     * query counts no larger, and offsets 8-15 compare each 4-bit count separately.
     */
    public boolean accept(byte queryDescr[], byte targetDescrArray[], int start, ScreenOptions screenOptions) {
        int fpLength = CompositeScreenGenerator.FP_BYTE_COUNT;
        int totalLength = CompositeScreenGenerator.LENGTH_IN_BYTES;
        int countLength = CompositeScreenGenerator.ATOMSTAT_COUNT;

        // fingerprint test
        int qPos = 0;
        int tPos = start;
        while (qPos < fpLength) {
            byte qByte = queryDescr[qPos];
            // A nitrogen query byte 0x23 passes target 0xA3 but fails target 0x81, since 0x81 &
            // 0x23 is 0x01.
            if ((targetDescrArray[tPos] & qByte) != qByte) {
                return false;
            }
            ++qPos;
            ++tPos;
        }
        // Ring stats test (one count per byte)
        while (qPos < countLength) {
            // countLength is 8 and qPos starts at 6, so this loop covers exactly offsets 6 and 7.
            if (queryDescr[qPos] > targetDescrArray[tPos]) {
                return false;
            }
            ++qPos;
            ++tPos;
        }
        // Atom counts test (two 4-bit counts per byte)
        while (qPos < totalLength) {
            // Masking promotes to non-negative ints, so a stored -1 (0xFF) compares as 15 in each
            // nibble. Query 0x32 against target 0x2F fails on the high nibble alone.
            if ((queryDescr[qPos] & 0xF0) > (targetDescrArray[tPos] & 0xF0)) return false;
            if ((queryDescr[qPos] & 0x0F) > (targetDescrArray[tPos] & 0x0F)) return false;
            ++qPos;
            ++tPos;
        }
        return true;
    }

    @Override
    public void intersect(byte[] descr1, byte[] descr2) throws UnsupportedOperationException, IllegalArgumentException {
        if (descr1.length != CompositeScreenGenerator.LENGTH_IN_BYTES ||
                descr2.length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException("Descriptor length mismatch");
        }
        // The six presence bytes go through intersectAnd, and the ten statistic bytes from offset
        // 6 go through intersectMin.
        ScreenUtil.intersectAnd(descr1, descr2, 0, CompositeScreenGenerator.FP_BYTE_COUNT);
        ScreenUtil.intersectMin(descr1, descr2, CompositeScreenGenerator.FP_BYTE_COUNT,
                CompositeScreenGenerator.STAT_BYTE_COUNT);
    }
}
