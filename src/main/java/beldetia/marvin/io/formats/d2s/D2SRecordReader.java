package beldetia.marvin.io.formats.d2s;

import beldetia.common.util.LongVector;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.naming.document.D2S;
import beldetia.naming.document.D2SOptionParser;
import beldetia.naming.document.TextToStructure;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class D2SRecordReader extends AbstractMRecordReader {

    public D2SRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
        // Both "d2s:opts" and bare "d2s" are accepted; the prefix is stripped before parsing.
        if (opts != null && opts.startsWith("d2s:")) {
            opts = opts.substring(4);
        } else if ("d2s".equals(opts)) {
            opts = null;
        }
        D2S.Options options;
        try {
            options = D2SOptionParser.parseOptions(opts);
        } catch (D2SOptionParser.UnknownOptionException e) {
            throw new IOException(e);
        }
        // Byte positions are required so each record can report its file offsets.
        options.saveBytePosition = true;
        d2s = new D2S(istr, options);
    }

    @Override
    public MRecord nextRecord () throws MRecordParseException, IOException {
        Molecule next = ensure(position);
        if (next == null) {
            return null;
        }
        // A record spans from the previous structure's end offset to its own; the first starts at
        // 0.
        long prevPos = position == 0 ? 0 : filePositions.get(position - 1);
        long filePos = filePositions.get(position);
        position++;
        return new LoadedMolRecord(next, prevPos, filePos);
    }

    /**
     * Reads structures until no more is available, or the structure at position
     * has been read. If the requested structure is already loaded, simply
     * returns it. Otherwise, reimports the structure.
     * @param target position of requested structure
     * @return the requested structure, or null if there is no structure at this position
     * @throws IOException if reading the structure fails
     */
    private Molecule ensure(int target) throws IOException {
        // Reads forward until the list covers target; for targets already read, the loop body is
        // skipped.
        while (structures.size() <= target) {
            Molecule m = d2s.read();

            if (m == null) {
                // no more structure
                return null;
            }
            structures.add(m);

            // forget structures beyond limit
            if (structures.size() >= MAX_KEPT_STRUCTURES) {
                reclaimMemory(structures.size() - MAX_KEPT_STRUCTURES);
            }

            // forget properties beyond limit
            if (structures.size() >= MAX_KEPT_RECORDS) {
                properties.set(structures.size() - MAX_KEPT_RECORDS, null);
            }

            // A structure without a byte property is recorded at offset 0.
            Long filePos = (Long)m.properties().getObject("byte");
            if (filePos == null) {
                filePos = 0L;
            }
            filePositions.add(filePos);


            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Loaded structure #" + structures.size());
            }

            if (structures.size() == target + 1) {
                return m;
            }
        }

        // the structure was read before; use the cached one if still kept
        Molecule saved = structures.get(target);
        if (saved != null) {
            return saved;
        }

        // reimport the structure
        HashMap<String, Object> props = properties.get(target);

        // Reimport relies on the "text" property; a structure whose saved properties lack it
        // cannot be rebuilt.
        String sourceText = (String)props.get("text");

        List<Molecule> mols = TextToStructure.extract(sourceText, getOptions());
        Molecule res;
        // If reimport yields anything other than exactly one structure, a placeholder named after
        // the text is returned.
        if (mols.size() == 1) {
            res = mols.get(0);
        } else {
            logger.warning("Could not reimport source text: " + sourceText);
            res = new Molecule();
            res.setName(sourceText);
        }
        // Saved properties are restored on top of whatever the reimport produced.
        for (Map.Entry<String, Object> e : props.entrySet()) {
            res.properties().setObject(e.getKey(), e.getValue());
        }
        return res;
    }

    /**
     * Forgets the content of the specified structure (and stores the state of
     * its properties to reimport it when necessary).
     * @param rank position of the structure
     */
    private void reclaimMemory(int rank) {
        // Structures are replaced by null rather than removed, so indices keep matching positions
        // and filePositions.
        Molecule m = structures.set(rank, null);
        MPropertyContainer propCon = m.properties();
        HashMap<String, Object> props = new HashMap<String, Object>(propCon.size());
        for (String key : propCon.getKeys()) {
            props.put(key, propCon.getObject(key));
        }
        set(properties, rank, props);
    }

    /**
     * Sets/replaces the value in position. Increases list size if necessary.
     * @param <T> type of elements
     * @param list the list
     * @param rank position to modify
     * @param value the new value
     */
    private <T> void set(List<T> list, int rank, T value) {
        // Pads with nulls so rank can be written even past the current end.
        while (list.size() <= rank) {
            list.add(null);
        }
        list.set(rank, value);
    }

    @Override
    public void close () {
        d2s.close();
        super.close();
    }

    @Override
    public MRecord skipRecord () throws MRecordParseException, IOException {
        return nextRecord();
    }

    @Override
    public boolean isSeekable () {
        return true;
    }

    @Override
    public void seek (long p, int lcount, int k) throws IOException {
        // Backward seeks fail only when both the structure and its properties have been dropped;
        // the byte offset p is ignored.
        if (k < position && structures.get(k) == null && properties.get(k) == null) {
            throw new IOException("Cannot seek backwards by more than " + MAX_KEPT_RECORDS + " structures");
        }
        position = k;
    }

    static class LoadedMolRecord extends MRecord {

        LoadedMolRecord(Molecule m, long fileStartPosition, long fileEndPosition) {
            super(fileStartPosition, fileEndPosition, 0, m.getName(), m.properties(), null);
            molecule = m;
            // The byte property is cleared after being passed to the record, so it does not appear
            // among the exported properties.
            m.properties().setObject("byte", null);
        }

        @Override
        public String getMolString () {
            try {
                return MolExporter.exportToFormat(molecule, "mrv");
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not convert structure to MRV", e);
                return null;
            }
        }

        final Molecule molecule;
    }


    private D2S d2s;
    private ArrayList<Molecule> structures = new ArrayList<Molecule>();
    private ArrayList<HashMap<String, Object>> properties = new ArrayList<HashMap<String, Object>>();
    private LongVector filePositions = new LongVector();
    /** Current position in the structures list. */
    private int position;

    /** Maximum number of structures kept in memory. */
    public final static int MAX_KEPT_STRUCTURES = 1000;
    /** Maximum number of structure properties kept in memory. */
    final static int MAX_KEPT_RECORDS = 20000;

    private static final Logger logger = LoggingUtil.getLogger(D2SRecordReader.class);
}
