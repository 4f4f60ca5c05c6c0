/*
 * A mutable settings holder that the composer reads while building Markush structures. Defaults
 * are normal mode, nesting, position variation, list atoms and R-group merging enabled, stereo
 * disabled, and minimum common sizes of 2 and 4 atoms. The two size setters reject values below 1
 * with IllegalArgumentException, and the stereo switch is package-private.
 */
package com.beldetia.markush.composer;

import com.google.common.annotations.Beta;

/**
 * Collect options that influence the generated Markush structure.
 */
@Beta
public final class MarkushComposerOptions {

  @Beta
  public enum CalculationMode {
    NORMAL, FAST
  }

  @Beta
  public enum FeatureSupport {
    /**
     * The package-private checks below let same-package code test a setting without comparing
     * constants directly.
     */
    ENABLED, DISABLED;

    boolean isEnabled() {
      return this == ENABLED;
    }

    boolean isDisabled() {
      return this == DISABLED;
    }
  }

  private CalculationMode calcMode = CalculationMode.NORMAL;
  private boolean nestingRGroups = true;
  private FeatureSupport positionVariationSuppport = FeatureSupport.ENABLED;
  private FeatureSupport listAtomSupport = FeatureSupport.ENABLED;
  private boolean mergingRGroups = true;
  /**
   * Off by default, and only same-package code can turn it on. While it is off, the composer
   * strips bond stereo and absolute stereo from every result.
   */
  private boolean stereoSupport = false;
  /**
   * The minimum common size is counted in atoms. Its setter rejects values below 1.
   */
  private int minCommonSizeForScaffold = 2;
  /**
   * Also counted in atoms, with the same lower bound of 1 enforced by its setter.
   */
  private int minCommonSizeForRGroupNesting = 4;

  /**
   * Sets the calculation mode. The default is {@link CalculationMode#NORMAL}.
   *
   * @param calcMode the calculation mode
   */
  public void setCalculationMode(CalculationMode calcMode) {
    this.calcMode = calcMode;
  }

  public CalculationMode getCalculationMode() {
    return calcMode;
  }

  public void setNestedRGroupEnabled(boolean enabled) {
    nestingRGroups = enabled;
  }

  public boolean isNestedRGroupEnabled() {
    return nestingRGroups;
  }

  public void setListAtomSupport(FeatureSupport listAtomSupport) {
    this.listAtomSupport = listAtomSupport;
  }

  public FeatureSupport getListAtomSupport() {
    return listAtomSupport;
  }

  public void setPositionVariationSupport(FeatureSupport positionVariationSuppport) {
    this.positionVariationSuppport = positionVariationSuppport;
  }

  public FeatureSupport getPositionVariationSuppport() {
    return positionVariationSuppport;
  }

  public void setMergingRGroupsEnabled(boolean enabled) {
    mergingRGroups = enabled;
  }

  public boolean isMergingRGroupsEnabled() {
    return mergingRGroups;
  }

  void setStereoSupport(boolean enabled) {
    this.stereoSupport = enabled;
  }

  boolean isStereoSupported() {
    return stereoSupport;
  }

  public void setMinCommonSizeForScaffold(int atomCount) {
    if (atomCount < 1) {
      throw new IllegalArgumentException("Size limit (atom count) should be at least 1.");
    }
    minCommonSizeForScaffold = atomCount;
  }

  public int getMinCommonSizeForScaffold() {
    return minCommonSizeForScaffold;
  }

  public void setMinCommonSizeForRGroupNesting(int atomCount) {
    if (atomCount < 1) {
      throw new IllegalArgumentException("Size limit (atom count) should be at least 1.");
    }
    minCommonSizeForRGroupNesting = atomCount;
  }

  public int getMinCommonSizeForRGroupNesting() {
    return minCommonSizeForRGroupNesting;
  }

}
