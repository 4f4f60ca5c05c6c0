package beldetia.marvin.alignment;

/**
 * Property choices for MCS based alignment. Usage is analogous to
 * {@link beldetia.marvin.alignment.AlignmentProperties}.
 *
 * @see beldetia.marvin.alignment.AlignmentProperties
 */

public final class MMPAlignmentProperties {
  
  private final AlignmentProperties.FlexibilityMode flexibilityMode;
  private final AlignmentAccuracyMode accuracyMode;
  private final double mcsSimilarityLimit;
  private final boolean fastMode;
    private final int confTryCountLimit;
 
  /**
   * The default constructor. Default values for input molecule flexibility and
   * alignment accuracy are KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA and ACCURATE respectively,
   * the MCS similarity limit is 0.3.
     * 
     * @see AlignmentAccuracyMode#ACCURATE 
   */
  public MMPAlignmentProperties() {
    // Defaults: extra-flexible second molecule, accurate mode, similarity limit 0.3, fast mode
    // off, one conformer try.
    this(AlignmentProperties.FlexibilityMode.KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA,
            AlignmentAccuracyMode.ACCURATE, 0.3);
  }
  
  /**
   * A constructor setting the input molecule flexibility and alignment accuracy mode parameters.
     * 
   * @param flex flexibility mode for the input molecules
   * @param mode accuracy mode for alignment
   * @param mcsLimit mcs similarity limit between two molecules
   * @see beldetia.marvin.alignment.AlignmentProperties.FlexibilityMode
   * @see AlignmentAccuracyMode
   */
  public MMPAlignmentProperties(AlignmentProperties.FlexibilityMode flex,
          AlignmentAccuracyMode mode, double mcsLimit){
      // Conformer try count limit defaults to 1 and fast mode to false.
      this(flex, mode, mcsLimit, 1);      
  }
  
  /**
   * @param flex flexibility mode for the input molecules
   * @param mode accuracy mode for alignment
   * @param mcsLimit mcs similarity limit between two molecules
     * @param confTryCountLimit the conformer try count limit
   */
  public MMPAlignmentProperties(AlignmentProperties.FlexibilityMode flex,
          AlignmentAccuracyMode mode, double mcsLimit, int confTryCountLimit){
      this.flexibilityMode = flex;
      this.accuracyMode = mode;
      this.mcsSimilarityLimit = mcsLimit;
      // This constructor has no fast mode parameter, so fast mode is always off here.
      this.fastMode = false;
      this.confTryCountLimit = confTryCountLimit;
  }
  
  /**
   * A constructor setting the input molecule flexibility, alignment accuracy mode parameters
   * and the fast mode option.
     * 
   * @param flex flexibility mode for the input molecules
   * @param mode accuracy mode for alignment
   * @param mcsLimit mcs similarity limit between two molecules
     * @param fastMode whether fast mode is used
   * @see beldetia.marvin.alignment.AlignmentProperties.FlexibilityMode
   * @see AlignmentAccuracyMode
   */
  
  public MMPAlignmentProperties(AlignmentProperties.FlexibilityMode flex,
          AlignmentAccuracyMode mode, double mcsLimit, boolean fastMode){
      // Fast mode variant with a conformer try count limit of 1.
      this(flex, mode, mcsLimit, fastMode, 1);
  }
  
  /**
   * @param flex flexibility mode for the input molecules
   * @param mode accuracy mode for alignment
   * @param mcsLimit mcs similarity limit between two molecules
     * @param fastMode whether fast mode is used
     * @param confTryCountLimit the conformer try count limit
   */
  public MMPAlignmentProperties(AlignmentProperties.FlexibilityMode flex, 
          AlignmentAccuracyMode mode, double mcsLimit, 
          boolean fastMode, int confTryCountLimit){
    this.flexibilityMode = flex;
    this.accuracyMode = mode;
    this.mcsSimilarityLimit = mcsLimit;
    this.fastMode = fastMode;
    this.confTryCountLimit = confTryCountLimit;
  }
  
  /**
   * A constructor setting the input molecule flexibility and alignment accuracy mode,
   * with an MCS similarity limit of 0.5.
     * 
   * @param flex flexibility mode for the input molecules
   * @param mode accuracy mode for alignment
   * @see AlignmentAccuracyMode
   * @deprecated
   */
  @Deprecated
  public MMPAlignmentProperties(AlignmentProperties.FlexibilityMode flex, AlignmentAccuracyMode mode){
      // Unlike the default constructor, this older variant uses a similarity limit of 0.5.
      this(flex, mode, 0.5);
  }

    public AlignmentAccuracyMode getAccuracyMode() {
        return accuracyMode;
    }

    public AlignmentProperties.FlexibilityMode getFlexibilityMode() {
        return flexibilityMode;
    }

    public double getMcsSimilarityLimit() {
        return mcsSimilarityLimit;
    }

    /**
     * Package-private, so fast mode can be read only inside this package.
     */
    boolean isFastMode() {
        return fastMode;
    }

    public int getConfTryCountLimit() {
        return confTryCountLimit;
    }  
}
