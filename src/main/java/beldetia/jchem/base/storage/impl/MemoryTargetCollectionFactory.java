/*
 * Builds in-memory target collections by turning collection metadata or table options into a
 * JChemCache and wrapping that cache, together with a Base64 string serializer, in a
 * MemoryTargetCollection or StringIndexedMemoryTargetCollection. The options-based paths first
 * build a StructureCollectionMetaData view whose getters read the StructureTableOptions object on
 * every call, so later changes to those options show through. In that view, version checks and
 * timestamp updates do nothing. Markush library collections also get descriptor metadata for a
 * single descriptor named MSCR.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.storage.ObsoleteRegistrationCodes;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureRepositoryMetaData;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.util.ConnectionHandler;

import com.beldetia.util.BinaryDataUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

/**
 * Factory class that creates required (in-memory) structure collections.
 */
public enum MemoryTargetCollectionFactory {
  /**
   * The single shared instance; the factory has no fields, so one instance serves all callers.
   */
  INSTANCE;
  
  /**
   * Creates a new target collection.
   *  
   * @param structureCollectionMetaData structure collection meta data, not null.
   * @return new, empty in-memory target collection.
   * @throws Exception any exception can be thrown depending on the implementation.
   */
  public MemoryTargetCollection createMemoryTargetCollection(
          StructureCollectionMetaData structureCollectionMetaData) throws Exception {
    
    // The metadata is used as given, including its cache updater type; unlike the overload taking
    // a StructureCollectionType, nothing here forces the updater type.
    JChemCache cache = createCache(structureCollectionMetaData);
    
    return new MemoryTargetCollection(structureCollectionMetaData, new SerializableToStringPersistencyMethod<StructureRecord>(), 
                                      cache);
  }
  
  /**
   * Wraps the options in a metadata view and builds the cache from it; the cache updater type
   * already set in the options is kept.
   */
  public MemoryTargetCollection createMemoryTargetCollection(StructureTableOptions structureTableOptions) throws Exception {
    StructureCollectionMetaData structureCollectionMetaData = createStructureCollectionMetaData(structureTableOptions);
    JChemCache cache = createCache(structureCollectionMetaData);
    return new MemoryTargetCollection(structureCollectionMetaData, 
                                      new SerializableToStringPersistencyMethod<StructureRecord>(), cache);
  }
  
  /**
   * Builds options with the fixed name "dummy" and the table type constant of the given collection
   * type, and sets a direct unstored cache updater before delegating, so the collection's
   * qualified name reads back as "dummy".
   */
  public MemoryTargetCollection createMemoryTargetCollection(StructureCollectionType structureCollectionType) throws Exception {
    StructureTableOptions structureTableOptions = new StructureTableOptions("dummy", structureCollectionType.getTableTypeConstant());
    structureTableOptions.setCacheUpdaterType(CacheUpdaterType.DIRECT_UPDATER_UNSTORED);
    return createMemoryTargetCollection(structureTableOptions);
  }
  
  public StringIndexedMemoryTargetCollection createStringIndexedMemoryTargetCollection(
          StructureTableOptions structureTableOptions) 
          throws Exception {
    // This changes the caller's options object. It is set before the metadata and cache are built,
    // and the metadata view reads the options on each call, so the cache sees this updater type;
    // load in StringIndexedMemoryTargetCollection casts the cache updater to CacheDirectUpdater.
    structureTableOptions.setCacheUpdaterType(CacheUpdaterType.DIRECT_UPDATER_UNSTORED);
    StructureCollectionMetaData structureCollectionMetaData = createStructureCollectionMetaData(structureTableOptions);
    JChemCache cache = createCache(structureCollectionMetaData);
    return new StringIndexedMemoryTargetCollection(structureCollectionMetaData, 
                                                   new SerializableToStringPersistencyMethod(), cache);
  }

  
  /**
   * Hands the metadata, wrapped in CachedTargetCollectionMetaData, to MolSetSearchFactory with a
   * fresh ConnectionHandler; any persistence, SQL or search failure propagates to the factory
   * method's caller.
   */
  private JChemCache createCache(StructureCollectionMetaData structureCollectionMetaData) throws PersistenceException, SQLException,
      DatabaseSearchException {
    return MolSetSearchFactory.createJChemCache(new ConnectionHandler(), new CachedTargetCollectionMetaData(structureCollectionMetaData), 
            null, null, false);
  }
  
  
  /**
   * Returns an anonymous metadata view over the given options: fingerprint, duplicate, stereo,
   * standardizer and chemical-term settings are read from the options at each call, while the
   * index-table, compression, read-only and registration answers are fixed.
   */
  public StructureCollectionMetaData createStructureCollectionMetaData(final StructureTableOptions structureTableOptions) {
    return new StructureCollectionMetaData() {

      // No timestamp is kept for these collections, so updating validity does nothing and both
      // timestamp getters return an empty string.
      @Override
      public void updateValidityTimestamp() throws PersistenceException {
        // DO NOTHING
      }

      @Override
      public boolean isTautomerDuplicateFilteringEnabled() throws PersistenceException {
        return structureTableOptions.isTautomerDuplicateChecking();
      }

      @Override
      public boolean isIndexTable() {
        return false;
      }

      @Override
      public boolean isDuplicateFiltering() throws PersistenceException {
        return structureTableOptions.isDuplicateFiltering();
      }

      @Override
      public boolean isCompressedStructureFieldSupported() throws PersistenceException {
        return false;
      }

      @Override
      public boolean isAbsoluteStereo() throws PersistenceException {
        return structureTableOptions.isAbsoluteStereo();
      }

      @Override
      public String getValidityTimestamp() throws PersistenceException {
        return "";
      }

      // Both version checks do nothing, so they always pass.
      @Override
      public void checkVersion() throws PersistenceException {
        // DO NOTHING
      }

      @Override
      public void checkCollectionVersion(boolean inserting) throws PersistenceException {
        // DO NOTHING
      }

      // Without a structural key config there are no structural keys: null here, and zero
      // structural fingerprint columns below.
      @Override
      public String getStructuralKeys() throws PersistenceException {
        if(structureTableOptions.getStructuralKeyConfig() == null) {
          return null;
        }
        return structureTableOptions.getStructuralKeyConfig().getConfig();
      }

      @Override
      public String getStandardizerQueryConfig() throws PersistenceException {
        return null;
      }

      @Override
      public String getStandardizerConfig() throws PersistenceException {
        return structureTableOptions.getStandardizerConfig();
      }

      @Override
      public StructureRepositoryMetaData getRepositoryMetaData() {
        return new StructureRepositoryMetaData() {

          @Override
          public boolean isDatabaseReadOnly() throws PersistenceException {
            return false;
          }

          @Override
          public boolean isChemTermColumnDefined() throws PersistenceException {
            // True when at least one chemical-term column is configured in the options.
            return structureTableOptions.getChemTermColsConfig().size() > 0;
          }

          @Override
          public String getRepositoryUUID() throws PersistenceException {
            // Hex form of the identity hash of this anonymous repository object; each
            // getRepositoryMetaData call builds a new object, so separate calls may return
            // different values.
            return Integer.toHexString(System.identityHashCode(this));
          }

          @Override
          public String getRepositoryRegistry() {
            return null;
          }

          @Override
          public ObsoleteRegistrationCodes getObsoleteRegistrationCodes() throws PersistenceException {
            return null;
          }

          @Override
          public String getCacheRegistrationResourceName() throws PersistenceException {
            return null;
          }
        };
      }

      @Override
      public String getQualifiedCollectionName() throws PersistenceException {
        return structureTableOptions.getName();
      }

      @Override
      public int getNumberOfStructuralFPColumns() throws PersistenceException {
        if(structureTableOptions.getStructuralKeyConfig() == null) {
          return 0;
        }
        return structureTableOptions.getStructuralKeyConfig().getNumberOfIntegersNeeded();
      }

      @Override
      public int getNumberOfOnes() throws PersistenceException {
        return structureTableOptions.getFpNumberOfOnes();
      }

      @Override
      public int getNumberOfEdges() throws PersistenceException {
        return structureTableOptions.getFpNumberOfEdges();
      }

      @Override
      public int getNumberOfChemicalHashedFPColumns() throws PersistenceException {
        // Derives the column count from the bit count below through BinaryDataUtil, instead of
        // reading the int count from the options directly.
        return BinaryDataUtil.translateBitCountToIntCount(getNumberOfBits());
      }

      @Override
      public int getNumberOfBits() throws PersistenceException {
        // Each fingerprint int holds 32 bits; for example, 16 ints in the options give 512 bits.
        return structureTableOptions.getFpNumberOfInts() * 32;
      }

      @Override
      public String[] getMolecularDescriptorNames() throws PersistenceException {
        // Markush libraries expose exactly one descriptor name, MSCR; every other collection type
        // has none.
        if(getCollectionType() == StructureCollectionType.MARKUSH_LIBRARIES) {
          return new String[]{"MSCR"};
        }
        return new String[]{};
      }

      @Override
      public StructureCollectionMdMetaData getMdMetaData(String descriptorName) throws PersistenceException {
        // The descriptor name is not consulted: Markush collections get the fixed Markush
        // descriptor metadata, other types get null.
        return createStructureCollectionMdMetaData(structureTableOptions);
      }

      @Override
      public StructureCollectionType getCollectionType() throws PersistenceException {
        // Recomputed from the options' table type constant on every call.
        return StructureCollectionType.fromTableTypeConstant(structureTableOptions.getTableType());
      }

      @Override
      public String getChemTermForColumn(String columnName) throws PersistenceException {
        return structureTableOptions.getChemTermColsConfig().get(columnName);
      }

      @Override
      public String[] getChemTermColumns() throws PersistenceException {
        // Copies the configured column names into an array, in whatever order the options map's
        // key set gives.
        Set<String> chemTermsSet = structureTableOptions.getChemTermColsConfig().keySet();
        String[] chemTermColumns = new String[chemTermsSet.size()];
        chemTermsSet.toArray(chemTermColumns);
        return chemTermColumns;
      }

      @Override
      public String getCacheValidityTimestamp() throws PersistenceException {
        return "";
      }

      @Override
      public CacheUpdaterType getCacheUpdaterType() throws PersistenceException {
        return structureTableOptions.getCacheUpdaterType();
      }

      @Override
      public String[] getAutoCalculatedChemicalTerms() throws PersistenceException {
        // Looks up the configured term for each chemical-term column, then sorts the terms, so
        // positions no longer match getChemTermColumns; for example, columns a to "mass()" and b
        // to "logP()" give ["logP()", "mass()"].
        String[] ctColumns = getChemTermColumns();
        String[] terms = new String[ctColumns.length];
        for (int i = 0; i < ctColumns.length; i++) {
          terms[i] = structureTableOptions.getChemTermColsConfig().get(ctColumns[i]);
        }
        Arrays.sort(terms);
        return terms;
      }
    };
  }

  /**
   * Only Markush library tables get descriptor metadata, judged from the options' table type
   * constant; any other type yields null.
   */
  private StructureCollectionMdMetaData createStructureCollectionMdMetaData(final StructureTableOptions structureTableOptions) {
    if(StructureCollectionType.fromTableTypeConstant(structureTableOptions.getTableType()) == StructureCollectionType.MARKUSH_LIBRARIES) {
      return new StructureCollectionMdMetaData() {
        
        @Override
        public Properties getMdTableProperties() throws PersistenceException {
          // Gathers the four descriptor settings below under the keys Settings, Type, Comment and
          // UpdateOnInsert, with the boolean stored as the string "true".
          Properties props = new Properties();
          props.setProperty("Settings", getMDSettings());
          props.setProperty("Type", getMDType());
          props.setProperty("Comment", getMDComment());
          props.setProperty("UpdateOnInsert", Boolean.toString(getMDUpdateOnInsert()));
          return props;
        }
        
        @Override
        public boolean getMDUpdateOnInsert() throws PersistenceException {
          return true;
        }
        
        @Override
        public String getMDType() throws PersistenceException {
          // The descriptor type is the MarkushDescriptor class name, and its settings are the
          // default document frame of new MarkushDescriptorParameters.
          return MarkushDescriptor.class.getName();
        }
        
        @Override
        public String getMDSettings() throws PersistenceException {
          return new MarkushDescriptorParameters().getDefaultDocumentFrame();
        }
        
        @Override
        public String getMDComment() throws PersistenceException {
          return "Internal markush descriptor table";
        }
      };
    }
    
    return null;
  }
}
