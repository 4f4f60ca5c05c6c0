package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;

/**
 * A fixer repairs one kind of problem described by a checker result.
 */
public interface StructureFixer {
  /**
   * Performs the fix, returns <code>true</code> if fix was successful, otherwise, returns <code>false</code>.
   */
  boolean fix(StructureCheckerResult result);

  /**
   * @deprecated Use getDescriptor()
   */
  @Deprecated
  public String getDescription();

  /**
   * @deprecated Use getDescriptor()
   */
  @Deprecated
  public String getName();

  /**
   * @deprecated Use getDescriptor()
   */
  @Deprecated
  public void setDescription(String description);

  /**
   * @deprecated Use getDescriptor()
   */
  @Deprecated
  public void setName(String name);

  /**
   * @return The fixer's descriptor
   */
  public StructureFixerDescriptor getDescriptor();

}
