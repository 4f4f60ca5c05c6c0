/*
 * Holds a structure given as either bytes or a string. The missing form is built on first request
 * through ByteArrayConverterUtil and then cached, so later calls reuse it.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;

import java.io.Serializable;

/**
 * Holder for input data.
 */
public class InputData implements Serializable {

    private byte[] inputAsByteArray;
    private String inputAsString;

    /**
     * Each constructor fills only one representation and leaves the other null until it is
     * requested.
     */
    public InputData(byte[] structure) {
        this.inputAsByteArray = structure;
    }

    public InputData(String structure) {
        this.inputAsString = structure;
    }

    public byte[] getAsByteArray() {
        if (inputAsByteArray == null) {
            inputAsByteArray = ByteArrayConverterUtil.convertToByteArray(inputAsString);
        }
        return inputAsByteArray;
    }

    public String getAsString() {
        if (inputAsString == null) {
            inputAsString = ByteArrayConverterUtil.convertToString(inputAsByteArray);
        }
        return inputAsString;
    }

    public boolean isNull() {
        return ((inputAsString == null) && (inputAsByteArray == null));
    }

    /**
     * A zero-length form already present counts as empty. isEmpty never triggers a conversion.
     */
    public boolean isEmpty() {
        return ((inputAsString != null && inputAsString.length() == 0)
                || (inputAsByteArray != null && inputAsByteArray.length == 0));
    }

    @Override
    public String toString() {
        // Calling this on byte input converts the bytes and caches the string.
        return getAsString();
    }

}
