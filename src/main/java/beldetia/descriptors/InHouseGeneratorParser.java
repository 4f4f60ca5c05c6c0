package beldetia.descriptors;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;

/**
 * Reads the output of a fingerprint or descriptor generator line by line and turns each line into
 * a value of type {@code T} (for example an {@code int[]} fingerprint).
 *
 * @param <T> the type of one parsed record
 */
public interface InHouseGeneratorParser<T> {

    /** Sets the reader the records are read from. */
    void setReader(BufferedReader br);

    /**
     * Reads and parses the next record.
     *
     * @return the parsed record, null at the end of the input
     * @throws IOException    if reading fails
     * @throws ParseException if the line is not a valid record
     */
    T readLine() throws IOException, ParseException;

    /** The text of the line read last, or null if the parser does not keep it. */
    String getLastLine();
}
