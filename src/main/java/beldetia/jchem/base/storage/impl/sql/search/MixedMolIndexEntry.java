/*
 * Provides MolIndexEntry views that join a cached index entry with data from another source. The
 * class takes the cd id, descriptor bytes and extra information from a StructureRecord, and takes
 * everything structural (flags, structures, fingerprint, hashes, screen descriptor) from the cache
 * entry. The static factory instead returns an anonymous entry that keeps every value of the cache
 * entry except the descriptor data, which comes from a supplied byte array.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;

public class MixedMolIndexEntry implements MolIndexEntry {
    /**
     * May be null, in which case getCacheIndex reports -1.
     */
    private final MolIndexEntry cacheIndexEntry;
    private final StructureRecord sr;
    /**
     * Key used to look up the descriptor bytes among the record's values.
     */
    private final String molecularDescriptorName;

    public MixedMolIndexEntry(MolIndexEntry cacheIndexEntry, StructureRecord sr, String molecularDescriptorName) {
        this.cacheIndexEntry = cacheIndexEntry;
        this.sr = sr;
        this.molecularDescriptorName = molecularDescriptorName;
    }

    @Override
    public int getCacheIndex() {
        // -1 is returned when no cache entry was given.
        return cacheIndexEntry == null ? -1 : cacheIndexEntry.getCacheIndex();
    }

    @Override
    public int getCdId() {
        // The id comes from the record, not from the cache entry, and is converted with intValue.
        return sr.getId().intValue();
    }

    @Override
    public byte[] getOriginalStructure() {
        return cacheIndexEntry.getOriginalStructure();
    }

    @Override
    public StructureFlagSet getFlags() {
        return cacheIndexEntry.getFlags();
    }

    @Override
    public final boolean isNoRingInfoInFp() {
        // Derived through getFlags, so it follows the cache entry's flags; being final, subclasses
        // cannot break that link.
        return getFlags().isNoRingInfoInFp();
    }

    @Override
    public byte[] getSearchStructure() {
        return cacheIndexEntry.getSearchStructure();
    }

    @Override
    public Fingerprint getFingerprint() {
        return cacheIndexEntry.getFingerprint();
    }

    @Override
    public int getHash() {
        return cacheIndexEntry.getHash();
    }

    @Override
    public int getTautomerHash() {
        return cacheIndexEntry.getTautomerHash();
    }

    @Override
    public int[] getTautomerFragmentHash() {
        return cacheIndexEntry.getTautomerFragmentHash();
    }

    @Override
    public byte[] getScreenDescriptor() {
        return cacheIndexEntry.getScreenDescriptor();
    }

    @Override
    public byte[] getMdData() {
        // Bytes are read from the record under molecularDescriptorName and cast to byte[], so the
        // stored value must be a byte array or null.
        return (byte[]) sr.getValue(molecularDescriptorName);
    }

    @Override
    public byte[] getExtraInformation() {
        String rowid = sr.getRowid();
        // A record without a rowid yields null; otherwise the rowid string is converted to bytes
        // with ByteArrayConverterUtil.
        if (rowid == null) {
            return null;
        }
        return ByteArrayConverterUtil.convertToByteArray(rowid);
    }

    /**
     * Both arguments are captured by the returned object. Every method except getMdData delegates
     * to cachedIndexEntry, including isNoRingInfoInFp, which here is taken from the cache entry
     * directly rather than through getFlags.
     */
    public static MolIndexEntry fromEntryAndDescriptorData(byte[] descriptorData, MolIndexEntry cachedIndexEntry) {
        return new MolIndexEntry() {
            @Override
            public int getCacheIndex() {
                return cachedIndexEntry.getCacheIndex();
            }

            @Override
            public int getCdId() {
                return cachedIndexEntry.getCdId();
            }

            @Override
            public byte[] getOriginalStructure() {
                return cachedIndexEntry.getOriginalStructure();
            }

            @Override
            public StructureFlagSet getFlags() {
                return cachedIndexEntry.getFlags();
            }

            @Override
            public boolean isNoRingInfoInFp() {
                return cachedIndexEntry.isNoRingInfoInFp();
            }

            @Override
            public byte[] getSearchStructure() {
                return cachedIndexEntry.getSearchStructure();
            }

            @Override
            public Fingerprint getFingerprint() {
                return cachedIndexEntry.getFingerprint();
            }

            @Override
            public int getHash() {
                return cachedIndexEntry.getHash();
            }

            @Override
            public int getTautomerHash() {
                return cachedIndexEntry.getTautomerHash();
            }

            @Override
            public int[] getTautomerFragmentHash() {
                return cachedIndexEntry.getTautomerFragmentHash();
            }

            @Override
            public byte[] getScreenDescriptor() {
                return cachedIndexEntry.getScreenDescriptor();
            }

            @Override
            public byte[] getMdData() {
                // The one value that differs from the cached entry: the supplied array itself, not
                // a copy, so later changes to it show through here.
                return descriptorData;
            }

            @Override
            public byte[] getExtraInformation() {
                return cachedIndexEntry.getExtraInformation();
            }
        };
    }
}
