/*
 * Keeps structures in an in-memory cache and lets callers address each one by their own string
 * identifier, mapped to a numeric id taken from a counter. insertStructure adds a molecule and
 * records the mapping. save rebuilds a StructureRecord from the cached entry, attaches the
 * identifier and serializes both into a MemoryTargetRow; load deserializes such a row and inserts
 * the record straight into the cache. The counter and the identifier map are the shared state:
 * load raises the counter so later inserts never reuse a loaded id, and both insert and load try
 * to refresh the cache afterwards.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persister.method.PersistencyMethod;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of target collection, where carrier string can be added as an identifier to structures when inserting into 
 * a target collection, so these can be matched later again easily. All string identifiers have to be unique within the collection.
 */
public class StringIndexedMemoryTargetCollection extends AbstractMemoryTargetCollection {
  
  private final static Logger LOGGER = Logger.getLogger(StringIndexedMemoryTargetCollection.class.getName());
  
  private final PersistencyMethod<StructureRecordWithIdentifier, String> persistencyMethod;
  /**
   * Starts at zero, so the first inserted structure gets id 1.
   */
  private final AtomicLong id = new AtomicLong(0);
  /**
   * The constructor replaces this with the supplied map, which must not be null; keys are the
   * identifiers and values their numeric ids.
   */
  private Map<String, Long> identifier2IdMap = new HashMap<>();

  StringIndexedMemoryTargetCollection(StructureCollectionMetaData metadata, 
          PersistencyMethod<StructureRecordWithIdentifier, String> persistencyMethod, JChemCache cache) throws Exception {
    this(metadata, persistencyMethod, cache, new HashMap<String, Long>());
  }
  
  StringIndexedMemoryTargetCollection(StructureCollectionMetaData metadata, 
                                      PersistencyMethod<StructureRecordWithIdentifier, String> persistencyMethod,
                                      JChemCache cache, Map<String, Long> identifier2IdMap) throws Exception {
    super(metadata, cache);
    Preconditions.checkNotNull(persistencyMethod);
    Preconditions.checkNotNull(identifier2IdMap);
    this.persistencyMethod = persistencyMethod;
    this.identifier2IdMap = identifier2IdMap;
  }
  
  public boolean isDuplicateChecking() throws PersistenceException {
    return getMetaData().isDuplicateFiltering();
  }
  
  public boolean insertStructure(String identifier, Molecule mol) throws Exception {
    // The id is taken before insertion, so a structure that is not inserted still uses up a
    // number, and ids can have gaps.
    Long newId = id.incrementAndGet();
    boolean isInserted = super.insertStructure(newId, mol);
    if(isInserted) {
      // Only inserted structures are mapped; an identifier already in the map is not rejected
      // here, and put replaces its earlier id.
      identifier2IdMap.put(identifier, newId);
    }
    // Runs whether or not the insert succeeded; refresh failures are only logged, so they never
    // reach the caller.
    tryLoadCache();
    return isInserted;
  }

  public Collection<String> getAllIdentifiers() {
    // A read-only live view of the map's keys, so it reflects later inserts and loads.
    return Collections.unmodifiableCollection(identifier2IdMap.keySet());
  }
  
  /**
   * Saves information about the structure with specified carrier identifier.
   * 
   * {@link #load(MemoryTargetRow)}
   * 
   * @param identifier identifies structure.
   * @return a {@code MemoryTargetRow} object, that contains data specific to the implementation.
   * @throws PersistenceException
   */
  public MemoryTargetRow save(String identifier) throws PersistenceException {
    // Unknown identifiers are rejected before the cache is touched.
    if(!identifier2IdMap.containsKey(identifier)) {
      throw new IllegalArgumentException("Non-existent id was specified for saving: " + identifier);
    }
    Long currentId = identifier2IdMap.get(identifier);
    // The id is narrowed to int for the cache lookup, and the returned index then selects the
    // entry in the cache's store.
    int index = getCache().findID(currentId.intValue());
    MolIndexEntry molIndexEntry = getCache().getStore().get(index);
    StructureRecord structureRecord = molIndexEntry2StructureRecord(currentId, molIndexEntry);
    StructureRecordWithIdentifier recordWithIdentifier = new StructureRecordWithIdentifier(structureRecord, identifier);
    // get on the Guava Optional throws if the persistency method returned no value.
    String persistedResult = this.persistencyMethod.write(recordWithIdentifier).get();
    return new MemoryTargetRow(persistedResult);
  }

  private StructureRecord molIndexEntry2StructureRecord(Long currentId, MolIndexEntry molIndexEntry) throws PersistenceException  {
    StructureRecord structureRecord = new StructureRecordImpl();
    structureRecord.setFingerPrints(molIndexEntry.getFingerprint().asArray());
    structureRecord.setFlags(molIndexEntry.getFlags());
    structureRecord.setHash(molIndexEntry.getHash());
    structureRecord.setId(currentId);
    structureRecord.setStructureAsByteArray(molIndexEntry.getOriginalStructure());
    structureRecord.setScreenDescriptor(molIndexEntry.getScreenDescriptor());
    // The search structure bytes mean different things for each collection type: a SMARTS string
    // for query structures, raw Markush data plus descriptor slot 0 for Markush libraries, and a
    // SMILES string for any other type.
    switch (getMetaData().getCollectionType()) {
    case QUERY_STRUCTURES:
      structureRecord.setSmarts(ByteArrayConverterUtil.convertToString(molIndexEntry.getSearchStructure()));
      break;
    case MARKUSH_LIBRARIES:
      structureRecord.setMarkushData(molIndexEntry.getSearchStructure());
      structureRecord.setMarkushDescriptor(0, molIndexEntry.getMdData());
      break;
    default:
      structureRecord.setSmiles(ByteArrayConverterUtil.convertToString(molIndexEntry.getSearchStructure()));
      break;
    }
    structureRecord.setTautomerHash(molIndexEntry.getTautomerHash());
    structureRecord.setTautomerFragmentHash(molIndexEntry.getTautomerFragmentHash());
    return structureRecord;
  }
  
  /**
   * Loads a structure with information specified in {@code MemoryTargetRow}. Carrier identifier has to be unique in the collection.
   * 
   * {@link #save(String)}
   * 
   * @param persistedStructureRecord persisted data about the structure with carrier identifier.
   */
  public void load(MemoryTargetRow persistedStructureRecord) {
    String persisted = persistedStructureRecord.getData();
    StructureRecordWithIdentifier recordWithIdentifier = persistencyMethod.read(persisted).get();
    String identifier = recordWithIdentifier.getIdentifier();
    // The duplicate check comes before any cache change, so a rejected row leaves the collection
    // untouched.
    if(identifier2IdMap.containsKey(identifier)) {
      throw new IllegalArgumentException("Duplicate identifier: " + identifier);
    }
    StructureRecord record = recordWithIdentifier.getRecord();
    ((CacheDirectUpdater)getCache().getCacheUpdater()).insertRecord(record);
    // The identifier maps to the record's own stored id, not to a new id from the counter.
    identifier2IdMap.put(identifier, record.getId());
    // For example, with the counter at 3, loading a record with id 10 sets it to 10, so the next
    // insert gets 11; loading id 2 leaves it at 3.
    if (record.getId() > id.get()) {
      id.set(record.getId());
    }
    tryLoadCache();
  }

  /**
   * Logs any exception from loadCache at WARNING and swallows it, so insert and load complete even
   * when the refresh fails.
   */
  private void tryLoadCache() {
    try {
      loadCache();
    } catch(Exception e) {
      LOGGER.log(Level.WARNING, "Exception caught when trying to update cache", e);
    }
  }
}
