package com.beldetia.calculations.solubility.impl;

import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.calculator.ProgressableCalculator;
import beldetia.struc.Molecule;

import com.beldetia.calculations.solubility.SolubilityCalculator;
import com.beldetia.calculations.solubility.SolubilityResult;
import com.beldetia.calculations.solubility.SolubilityUnit;
import com.beldetia.calculations.solubility.fragments.FragmentBasedSolubilityParameters;
import com.google.common.primitives.Doubles;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Cxcalc wrapper for the solubility calculations.
 */
@Parameter(description = "Solubility Calculator")
public class CxcalcSolubilityCalculator extends ProgressableCalculator<Molecule,SolubilityResult[]> {

	private final SolubilityCalculator calculator;
	
	private final SolubilityUnit unit;
	private final boolean intrinsic;
	private final boolean category;
	private final double pH;
	private final double lower;
	private final double upper;
	private final double step;
	
	public static class Builder implements CalculatorBuilder<CxcalcSolubilityCalculator> {

		private CalculatorLogger logger;
		
		@Parameter(name = "unit", shortName = "U", description = "measurement unit")
		private SolubilityUnit unit = SolubilityUnit.LOGS;
		
		@Parameter(name = "intrinsic", shortName = "i", description = "intrinsic solubility")
		private boolean intrinsic = false;
		
		@Parameter(name = "category", shortName = "c", description = "solubility category")
		private boolean category = false;

		@Parameter(name = "pH", shortName = "H", description = "<pH value> solubility at this pH")
		private double pH = Double.NaN;

		@Parameter(name = "lower", shortName = "l", description = "<pH lower limit>")
		private double lower = 0;
		
		@Parameter(name = "upper", shortName = "u", description = "<pH upper limit>")
		private double upper = 14;
		
		@Parameter(name = "step", shortName = "s", description = "<pH step size>")
		private double step = 1;

		@Parameter(name = "training-file", shortName = "T", description = "location of training file")
		private String trainingFile = "";

		/**
		 * Returns the measurement unit.
		 * @return measurement unit
		 */
		public SolubilityUnit getUnit() {
			return unit;
		}

		/**
		 * Set the measurement unit.
		 * @param unit measurement unit
		 * @return this
		 */
		public Builder setUnit(SolubilityUnit unit) {
			this.unit = unit;
			return this;
		}

		/**
		 * Set whether intrinsic solubility should be calculated.
		 * @param intrinsic intrinsic solubility
		 * @return this
		 */
		public Builder setIntrinsic(boolean intrinsic) {
			this.intrinsic = intrinsic;
			return this;
		}

		/**
		 * Returns whether intrinsic solubility should be calculated.
		 * @return whether intrinsic solubility should be calculated
		 */
		public boolean isIntrinsic() {
			return intrinsic;
		}
		
		/**
		 * Set whether category should be output.
		 * @param category solubility category
		 * @return this
		 */
		public Builder setCategory(boolean category) {
			this.category = category;
			return this;
		}

		/**
		 * Returns whether category should be output.
		 * @return whether category should be output
		 */
		public boolean isCategory() {
			return category;
		}

		/**
		 * Sets the pH value for which the solubility should be calculated.
		 * @param pH pH value
		 * @return this
		 */
		public Builder setPH(double pH) {
			this.pH = pH;
			return this;
		}

		/**
		 * Returns the pH value for which the solubility should be calculated.
		 * @return pH value
		 */
		public double getPH() {
			return pH;
		}

		/**
		 * Sets the lower limit of the pH range.
		 * @param lower lower limit
		 * @return this
		 */
		public Builder setLower(double lower) {
			this.lower = lower;
			return this;
		}

		/**
		 * Returns the lower limit of the pH range.
		 * @return lower limit
		 */
		public double getLower() {
			return lower;
		}
			
		/**
		 * Sets the upper limit of the pH range.
		 * @param upper upper limit
		 * @return this
		 */
		public Builder setUpper(double upper) {
			this.upper = upper;
			return this;
		}

		/**
		 * Returns the upper limit of the pH range.
		 * @return upper limit
		 */
		public double getUpper() {
			return upper;
		}

		/**
		 * Sets the pH step size used in the pH range.
		 * @param step step size
		 * @return this
		 */
		public Builder setStep(double step) {
			this.step = step;
			return this;
		}

		/**
		 * Returns the pH step size in the pH range.
		 * @return step size
		 */
		public double getStep() {
			return step;
		}

		/**
		 * Sets the location of the training file.
		 * @param trainingFile trainingFile
		 * @return this
		 */ 
		public Builder setTrainingFile(String trainingFile) {
			this.trainingFile = trainingFile;
			return this;
		}

		/**
		 * Returns the location of the training file.
		 * @return trainingFile
		 */ 
		public String getTrainingFile() {
			return trainingFile;
		}

		@Override
		public CxcalcSolubilityCalculator build() {
			return new CxcalcSolubilityCalculator(this);
		}

		@Override
		public Builder setLogger(CalculatorLogger logger) {
			this.logger = logger;
			return this;
		}

		public CalculatorLogger getLogger() {
			return logger;
		}

	}
	
	private CxcalcSolubilityCalculator(Builder calculatorBuilder) {
		// An empty path selects the built-in parameters. Any other value is read as a JSON
		// training file.
		if (!"".equals(calculatorBuilder.trainingFile)) {
			try {
				calculator = new SolubilityCalculator(FragmentBasedSolubilityParameters.readFromJson(FileUtils.readFileToString(new File(calculatorBuilder.trainingFile))));
			} catch (IOException e) {
				// A failure to read the file surfaces as IllegalArgumentException, so building
				// fails instead of falling back to the built-in parameters.
				throw new IllegalArgumentException("Training file parsing failed.", e);
			}
		} else {
			calculator = new SolubilityCalculator();
		}
		unit = calculatorBuilder.unit;
		intrinsic = calculatorBuilder.intrinsic;
		category = calculatorBuilder.category;
		pH = calculatorBuilder.pH;
		lower = calculatorBuilder.lower;
		upper = calculatorBuilder.upper;
		step = calculatorBuilder.step;
	}

	@Override
	public List<CalculatorInputValidator.CalculatorError> check(Molecule data) {
		// Input validation is left entirely to the underlying solubility calculator.
		return calculator.check(data);
	}

	/**
	 * Calculates solubility.
	 */
	@Override
	@Command(name = "logs", description = "Calculates solubility.", example = "-i true -H 7.4 test.mol", group = Command.Group.SOLUBILITY)
	public SolubilityResult[] calculate(Molecule data) throws IllegalArgumentException {
		// Results are added in a fixed order: intrinsic first, then the single pH. getHeader emits
		// its columns in this same order.
		List<SolubilityResult> result = new LinkedList<>();
		if (intrinsic) {
			result.add(calculator.calculateIntrinsicSolubility(data));
		}
		if (!Double.isNaN(pH)) {
			result.add(calculator.calculatePhDependentSolubility(data, pH));
		}
		// The range scan runs only when neither intrinsic nor a single pH was asked for. Otherwise
		// the result holds just those one or two values.
		if (!intrinsic && Double.isNaN(pH)) {
			List<Double> pHs = new LinkedList<>();
			// Number of pH points, both ends included. For lower 0, upper 14 and step 1 this is
			// (14 - 0) / 1 + 1 = 15 points. The cast truncates, so lower 0, upper 1 and step 0.3
			// give 4 points (0, 0.3, 0.6, 0.9) and the upper limit itself is not reached.
			int length = (int) ((upper - lower) / step) + 1;
			double pH = lower;
			for (int i = 0; i < length; i++) {
				pHs.add(pH);
				// Points are built by repeated addition, so later values can carry floating-point
				// rounding. getHeader builds its labels the same way, so the labels match.
				pH = pH + step;
			}
			result.addAll(Arrays.asList(calculator.calculatePhDependentSolubility(data, Doubles.toArray(pHs))));
		}
		return result.toArray(new SolubilityResult[result.size()]);
	}

	@Override
	public String getProductName() {
		return "Solubility Plugin";
	}

	@Override
	public CalculatorFormatter getFormatter() {
		return new CalculatorFormatter() {

			private final DecimalFormat formatter = new DecimalFormat("0.00");
			private final DecimalFormat scientificFormatter = new DecimalFormat("0.00E0");
			
			@Override
			protected String convertSingle(Object o) {
				return getAsString(o);
			}

			private String getAsString(Object o) {
				if (o instanceof SolubilityResult) {
					StringBuffer result = new StringBuffer();
					SolubilityResult calcResult = (SolubilityResult) o;
					// When category output is on, the category replaces the numeric value and the
					// unit is not used.
					if (category) {
						result.append(calcResult.getSolubilityCategory());
					} else {
						result.append(formatResult(calcResult.getSolubility(unit)));
					}
					// Each value ends with a tab, matching the tab written after each header
					// column.
					result.append("\t");
					return result.toString(); 
				}
				// Objects that are not solubility results fall back to their own string form.
				return o.toString();
			}

			private String formatResult(double d) {
				// Values strictly between -1 and 1 use scientific notation so that small results
				// keep their digits. For example, 0.0034 prints as 3.40E-3 rather than 0.00.
				if (d > -1 && d < 1) {
					return scientificFormatter.format(d);
				}
				return formatter.format(d);
			}

			@Override
			public String getHeader(String command) {
				// Only the logs command gets this custom header; other commands use the default
				// one.
				if (command.equalsIgnoreCase("logs")) {
					StringBuffer header = new StringBuffer();
					if (intrinsic) {
						header.append("logS_0");
						header.append("\t");
					}
					if (!Double.isNaN(pH)) {
						header.append("logS[pH=").append(pH).append("]");
						header.append("\t");
					}
					// An empty header means neither intrinsic nor a single pH was requested. That
					// is the same condition under which calculate scans the pH range.
					if (header.length() == 0) {
						// This must use the same count and start value as calculate, so that each
						// header column lines up with its result value.
						int length = (int) ((upper - lower) / step) + 1;
						double pH = lower;
						for (int i = 0; i < length; i++) {
							header.append("pH=").append(pH);
							header.append("\t");
							pH = pH + step;
						}
					}
					return header.toString();
				}
				return super.getHeader(command);
			}
		};
	}
	
}
