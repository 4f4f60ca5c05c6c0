package beldetia.jchem.base.storage.impl;

/**
 * Immutable holder for the string from a persistency method; save() produces it and load() reads
 * it.
 */
public class MemoryTargetRow {
  private final String data;

  MemoryTargetRow(String persistedStructureRecord) {
    this.data = persistedStructureRecord;
  }

  /**
   * @return persisted information about the structure.
   */
  public final String getData() {
    return data;
  }
}
