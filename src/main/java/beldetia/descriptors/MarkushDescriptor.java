/*
 * Holds Markush screen data in the storage field, built by the screen handler that its
 * MarkushDescriptorParameters carries. The generate methods for targets and queries replace
 * storage. toData and fromData turn it into bytes and back, and acceptTarget tests a query's
 * storage against a target's. Handler failures are logged and leave storage null. A null storage
 * or handler makes toData return one zero byte and makes acceptTarget accept. params must be a
 * MarkushDescriptorParameters, since most methods cast it.
 */
package beldetia.descriptors;

import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.sss.screen.MarkushScreenHandler;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenStorage;
import beldetia.struc.Molecule;

import com.beust.jcommander.internal.Lists;

import java.text.ParseException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Markush screen descriptor.
 */

public final class MarkushDescriptor extends MolecularDescriptor {

    private static final Log LOG = LogFactory.getLog(MarkushDescriptor.class);
    public static final String SHORT_NAME = "MSCR";

    /**
     * Screen data from the last generate or fromData call; null means no data. Any setParameters
     * call clears it.
     */
    MarkushScreenStorage storage = null;
    /**
     * Set only by generateQueryDescriptor, and passed to the handler's accept call in
     * acceptTarget.
     */
    MarkushScreenOptions screenOptions = null;

    public MarkushDescriptor() {
    }

    public MarkushDescriptor(MarkushDescriptorParameters params) {
        super(params);
    }

    public MarkushDescriptor(String params) {
        // With params still null, this builds a new MarkushDescriptorParameters by parsing the xml
        // string.
        setParameters(params);
    }

    @Override
    public float getDefaultThreshold(final int metricIndex) {
        return 0.5f;
    }

    @Override
    public float[] getDefaultDissimilarityMetricThresholds() {
        return new float[]{0.5f};
    }

    /**
     * Copy constructor; not supported.
     *
     * @param md MarkushDescriptor which would be copied.
     */
    public MarkushDescriptor(MarkushDescriptor md) {
        super(md.params);
        // super(md.params) runs first, but the throw means no copy is ever returned, so clone()
        // always throws as well.
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Cloning is not supported.
     */
    @Override
    public MarkushDescriptor clone() {
        return new MarkushDescriptor(this);
    }

    @Override
    public String getName() {
        return "Markush screen descriptor";
    }

    @Override
    public String getShortName() {
        return SHORT_NAME;
    }

    @Override
    public String getParametersClassName() {
        return "beldetia.descriptors.MarkushDescriptorParameters";
    }

    /**
     * Sets the parameters from an xml-formatted string and drops the stored screen data.
     */
    @Override
    public void setParameters(String parameters) throws MDParametersException {
        // The first call creates the parameters object. Later calls re-read the xml into the
        // existing object instead.
        if (params == null) {
            super.setParameters(new MarkushDescriptorParameters(parameters));
        } else {
            params.fromString(parameters);
        }

        // The stored data came from the earlier parameters, so it is dropped rather than kept.
        storage = null;
    }

    @Override
    public String[] generate(Molecule m) throws MDGeneratorException {
        // The result goes into storage and null is returned; callers read the data through toData.
        generateTargetDescriptor(m);
        return null;
    }


    public int getDataSize() {
        // The raw size is used only when both storage and handler exist. Otherwise 1 matches the
        // one-byte array that toData returns.
        if (storage != null) {
            MarkushScreenHandler screenHandler =
                    ((MarkushDescriptorParameters) params).screenHandler;
            if (screenHandler != null) {
                return storage.getRawDataSize();
            }
        }
        return 1;
    }


    @Override
    public byte[] toData() {
        try {
            MarkushScreenHandler screenHandler =
                    ((MarkushDescriptorParameters) params).screenHandler;
            if (storage == null || screenHandler == null) {
                // A single zero byte stands for no screen data. fromData treats any array of
                // length 1 or less as empty, so this round-trips to a null storage.
                return new byte[]{0};
            }

            return storage.toRawData();

        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            return new byte[]{0};
        }
    }


    @Override
    public void fromData(byte[] dbRepr) {
        try {
            MarkushScreenHandler screenHandler =
                    ((MarkushDescriptorParameters) params).screenHandler;

            // Empty and one-byte arrays, including the {0} marker from toData, clear storage
            // instead of being parsed.
            if (dbRepr == null || dbRepr.length <= 1 || screenHandler == null) {
                storage = null;
            } else {
                storage = screenHandler.fromRawData(dbRepr);
            }
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            storage = null;
        }
    }

    @Override
    public String toString() {
        // Bytes are written as signed decimals separated by spaces. For example, the marker {0}
        // gives "0", and {5, -1} gives "5 -1".
        byte[] data = toData();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; ++i) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(data[i]);
        }
        return sb.toString();
    }

    @Override
    public String toDecimalString() {
        return toString();
    }

    @Override
    public void fromString(String descr) throws ParseException {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public float[] toFloatArray() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void fromFloatArray(float[] descr) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public String toBinaryString() {
        return toString();
    }

    @Override
    public String[] getDissimilarityMetrics() {
        return new String[]{"Similarity"};
    }


    @Override
    public float getDissimilarity(MolecularDescriptor other) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public float getDissimilarity(MolecularDescriptor other, int parametrizedMetricIndex) {
        // The metric index is ignored and the one-argument overload is called, which throws, so
        // this always throws too.
        return getDissimilarity(other);
    }


    public void generateTargetDescriptor(Molecule targetMol) throws MDGeneratorException {
        try {
            MarkushScreenHandler screenHandler =
                    ((MarkushDescriptorParameters) params).screenHandler;

            if (screenHandler == null) {
                storage = null;
            } else {
                storage = screenHandler.generateTargetDescriptor(targetMol);
            }
        } catch (UnsupportedMarkushException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("MSCR known limitation: " + e.getMessage(), e);
            }
            storage = null;
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            storage = null;
        }
    }


    public void generateQueryDescriptor(Molecule queryMol, MarkushScreenOptions screenOptions)
            throws MDGeneratorException {
        try {
            MarkushScreenHandler screenHandler =
                    ((MarkushDescriptorParameters) params).screenHandler;
            if (screenHandler == null) {
                storage = null;
            } else {
                // Options are converted for this query molecule and kept on this descriptor, which
                // acceptTarget passes to the handler.
                this.screenOptions = screenHandler.convertScreenOptions(
                        screenOptions, queryMol);
                storage = screenHandler.generateQueryDescriptor(queryMol, this.screenOptions);
            }
        } catch (UnsupportedMarkushException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("MSCR known limitation: " + e.getMessage(), e);
            }
            storage = null;
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            storage = null;
        }
    }


    public boolean acceptTarget(MarkushDescriptor targetDescr) {
        try {
            MarkushScreenHandler screenHandler =
                    ((MarkushDescriptorParameters) params).screenHandler;

            // When either side has no screen data or there is no handler, the target is accepted,
            // so missing data never filters a target out.
            if (storage == null || targetDescr.storage == null ||
                    screenHandler == null) {
                return true;
            }

            return screenHandler.accept(storage, targetDescr.storage, screenOptions);

        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            // An exception during screening also accepts the target rather than rejecting it.
            return true;
        }
    }

    @Override
    List<String> getAliasNames() {
        // A new empty list each call, so this descriptor has no alias names.
        return Lists.newArrayList();
    }

}
