package beldetia.util.iterator;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A molecule iterator that can be restarted: it remembers the molecules of the iterator it
 * reads, so that {@link #restart()} replays them. The molecules are kept in memory while the
 * free memory of the JVM stays above a reserve; the rest go to a temporary file, written in the
 * given format. Every molecule returned is a separate copy, so callers may change it.
 */
public class CachedMoleculeIterator implements MoleculeIterator {

    private final MoleculeIterator source;
    private final String format;
    private final long reserveBytes;

    /** Cached molecules in memory: the first ones read. */
    private final List<Molecule> memCache = new ArrayList<>();
    /** Number of molecules cached in the file, after the ones in memory. */
    private int fileCount;
    private File cacheFile;
    private MolExporter cacheWriter;
    private MolImporter cacheReader;

    /** True while replaying the cache, after a restart. */
    private boolean replaying;
    /** Replay position. */
    private int position;

    /**
     * @param iterator the molecules to cache
     * @param format the format of the cache file, e.g. "mrv"
     * @param reserveMemorySize the free memory to keep, in megabytes; beyond it the molecules
     *     are cached in a file
     */
    public CachedMoleculeIterator(MoleculeIterator iterator, String format, double reserveMemorySize) {
        this.source = iterator;
        this.format = format;
        // Megabytes to bytes, with any fraction of a byte dropped: 10.5 gives 10.5 * 1024 * 1024 =
        // 11010048.
        this.reserveBytes = (long) (reserveMemorySize * 1024 * 1024);
    }

    private int cachedCount() {
        return memCache.size() + fileCount;
    }

    @Override
    public boolean hasNext() {
        // Before a restart this follows the source. After it, only the cached molecules count, and
        // null molecules from the source were never cached.
        return replaying ? position < cachedCount() : source.hasNext();
    }

    @Override
    public Molecule next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // The first pass returns the source's own molecule. cache() stores a clone first, so
        // caller changes to it never reach a replay.
        if (!replaying) {
            Molecule m = source.next();
            cache(m);
            return m;
        }
        Molecule m;
        if (position < memCache.size()) {
            // A fresh clone on each replay keeps the cached molecule unchanged by callers.
            m = memCache.get(position).cloneMolecule();
        } else {
            try {
                // Opened on the first file molecule after each restart. File molecules always
                // follow the memory ones, so reading in sequence matches position.
                if (cacheReader == null) {
                    cacheReader = new MolImporter(cacheFile, format);
                }
                m = cacheReader.read();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read molecule cache " + cacheFile, e);
            }
            // The file held fewer molecules than fileCount says.
            if (m == null) {
                throw new IllegalStateException("Molecule cache " + cacheFile + " ended early");
            }
        }
        ++position;
        return m;
    }

    /** Stores a copy of a molecule read from the source (a null one is not replayed). */
    private void cache(Molecule m) {
        if (m == null) {
            return;
        }
        try {
            // Once the file is in use, every later molecule goes there even if memory frees up.
            // This keeps memCache a prefix, so position order equals file order.
            if (cacheWriter == null && freeMemory() > reserveBytes) {
                memCache.add(m.cloneMolecule());
                return;
            }
            if (cacheWriter == null) {
                cacheFile = File.createTempFile("molcache", "." + format);
                cacheFile.deleteOnExit();
                cacheWriter = new MolExporter(cacheFile.getPath(), format);
            }
            cacheWriter.write(m);
            ++fileCount;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write molecule cache", e);
        }
    }

    private static long freeMemory() {
        Runtime rt = Runtime.getRuntime();
        // Maximum heap minus heap in use. Example: max 512 MB, total 256 MB, free 56 MB gives 512
        // - 200 = 312 MB.
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    /**
     * Starts the iteration again from the first molecule. The source is read to its end first,
     * if it was not yet.
     */
    public void restart() {
        // Only the first restart reads the rest of the source and closes the writer, so the file
        // is complete before it is read. Nothing is cached after this.
        if (!replaying) {
            while (source.hasNext()) {
                cache(source.next());
            }
            try {
                if (cacheWriter != null) {
                    cacheWriter.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write molecule cache", e);
            }
            replaying = true;
        }
        // Closing the reader makes the next file read reopen the file from its first molecule.
        closeReader();
        position = 0;
    }

    private void closeReader() {
        if (cacheReader != null) {
            try {
                cacheReader.close();
            } catch (IOException e) {
                // only read from; nothing is lost
            }
            cacheReader = null;
        }
    }

    @Override
    public double estimateProgress() {
        if (!replaying) {
            return source.estimateProgress();
        }
        int n = cachedCount();
        // An empty cache reports the replay as complete.
        return n == 0 ? 1 : (double) position / n;
    }

    @Override
    public Throwable getThrowable() {
        return source.getThrowable();
    }
}
