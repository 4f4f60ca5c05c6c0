/*
 * Settable implementation of MolIndexEntry. The cache index is fixed at construction, while every
 * other field is filled in afterwards through setters and read back through the interface getters.
 * Fields left unset keep their defaults, so getters can return null or zero.
 */
package beldetia.jchem.db.index;

import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.model.Fingerprint;

public class MutableMolIndexEntry implements MolIndexEntry {
    private final int cacheId;
    
    /**
     * Defaults to -1 until setCdId is called; the hash fields default to 0 and the references to
     * null.
     */
    private int cdId = -1;
                
    private byte[] originalStructure = null;
    private byte[] searchStructure = null;
    private StructureFlagSet flags = null;
    private Fingerprint fingerprint = null;
    private int hash = 0;
    private int tautomerHash = 0;
    private int[] tautomerFragmentHash = null;
    private byte[] screenDescriptor = null;
    private byte[] mdData = null;
    private byte[] extraInformation = null;
        
    public MutableMolIndexEntry(int cacheId) {
        this.cacheId = cacheId;
    }

    @Override
    public int getCacheIndex() {
        return cacheId;
    }
    
    public void setCdId(int cdId) {
        this.cdId = cdId;
    }
    
    @Override
    public int getCdId() {
        return cdId;
    }

    @Override
    public byte[] getOriginalStructure() {
        return originalStructure;
    }
    
    /**
     * Setters keep the caller's array reference, so later changes to that array show through this
     * entry.
     */
    public void setOriginalStructure(byte[] originalStructure) {
        this.originalStructure = originalStructure;
    }

    public void setSearchStructure(byte[] searchStructure) {
        this.searchStructure = searchStructure;
    }

    @Override
    public byte[] getSearchStructure() {
        return searchStructure;
    }

    public void setFlags(StructureFlagSet inputFlags) {
        this.flags = inputFlags;
    }

    @Override
    public StructureFlagSet getFlags() {
        return flags;
    }

    public void setFingerprint(Fingerprint buffer) {
        fingerprint = buffer;
    }

    @Override
    public Fingerprint getFingerprint() {
        return fingerprint;
    }
    
    /**
     * setFlags must be called first: while flags is still null, getFlags().isNoRingInfoInFp()
     * throws NullPointerException. Because the method is final, subclasses cannot change this
     * delegation.
     */
    @Override
    public final boolean isNoRingInfoInFp() {
        return getFlags().isNoRingInfoInFp();
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    @Override
    public int getHash() {
        return hash;
    }

    public void setTautomerHash(int tautomerHash) {
        this.tautomerHash = tautomerHash;
    }

    @Override
    public int getTautomerHash() {
        return tautomerHash;
    }

    public void setTautomerFragmentHash(int[] tautomerFragmentHash) {
        this.tautomerFragmentHash = tautomerFragmentHash;
    }

    @Override
    public int[] getTautomerFragmentHash() {
        return tautomerFragmentHash;
    }

    public void setScreenDescriptor(byte[] screenDescriptor) {
        this.screenDescriptor = screenDescriptor;
    }

    @Override
    public byte[] getScreenDescriptor() {
        return screenDescriptor;
    }

    public void setMdData(byte[] md_data) {
        this.mdData = md_data;
    }
    
    @Override
    public byte[] getMdData() {
        return mdData;
    }

    @Override
    public byte[] getExtraInformation() {
        return extraInformation;
    }
    
    public void setExtraInformation(byte[] extraInformation) {
        this.extraInformation = extraInformation;
    }
    
    /**
     * Hashes by cache index alone, which never changes after construction. equals is not
     * overridden, so equality stays identity, and two entries for the same slot remain distinct
     * keys.
     */
    @Override
    public int hashCode() {
        return getCacheIndex();
    }
}
