package beldetia.sss.screen;

/**
 * A Markush screen descriptor: its raw bytes.
 */
public class MarkushScreenStorage {

    private final byte[] data;

    public MarkushScreenStorage(byte[] data) {
        // Kept without copying. toRawData returns a copy, while bytes() returns this array itself.
        this.data = data;
    }

    public byte[] toRawData() {
        return data.clone();
    }

    public int getRawDataSize() {
        return data.length;
    }

    byte[] bytes() {
        return data;
    }
}
