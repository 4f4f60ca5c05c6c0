/*
 * Public face of the stereo descriptor calculator: an abstract calculator from a molecule to a
 * list of stereo centers, with a fluent builder. The builder holds an optional descriptor kind and
 * a logger, and build always yields the implementation class, which reads the kind once at
 * construction.
 */
package com.beldetia.calculations.stereoanal.core;

import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Parameter;
import beldetia.calculator.ProgressableCalculator;
import beldetia.struc.Molecule;

import com.beldetia.calculations.stereoanal.StereoConstants;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.google.common.annotations.Beta;

import java.util.List;

@Parameter(description = "Stereo Descriptor Calculator")
@Beta
public abstract class StereoDescriptorCalculator extends ProgressableCalculator<Molecule, List<StereoCenter>> {

	
	
	public static class Builder implements CalculatorBuilder<StereoDescriptorCalculator> {
			
		private CalculatorLogger logger;

		/**
		 * Null means no restriction, and the implementation then reports all four kinds; a set
		 * value limits the output to that one kind.
		 */
		@Parameter(name = "type",  shortName = "T", description = "stereo descriptor type")
    	private StereoConstants.Type type = null;
 
	    public StereoConstants.Type getType() {
	        return type;
	    }
	    
	    public Builder setType(StereoConstants.Type type) {
	    	this.type = type;
	    	return this;
	    }
				
		@Override
		public Builder setLogger(CalculatorLogger logger) {
			this.logger = logger;
			return this;
		}
		
		public CalculatorLogger getLogger() {
			return this.logger;
		}

		@Override
		public StereoDescriptorCalculator build() {
			return new StereoDescriptorCalculatorImpl(this);
		}
		
		/**
		 * Construction hook taking a configured builder; the implementation's wrapper uses the
		 * same constructor as build.
		 */
		protected static interface ConstructStereoDescriptorCalculator {
			public StereoDescriptorCalculator construct(Builder builder);
		}
	}

}
