package com.beldetia.markush.overlap;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

/**
 * MarkushOverlapCalculator is a user friendly class to calculate Markush overlap.
 * 
 */
@Beta
public final class MarkushOverlapCalculator {

	private Molecule query;
	private Molecule target;
	private OverlapAnalyzer analyzer;

	/**
	 * Construction fails with LicenseException when the "Markush Overlap" license is missing.
	 */
	public MarkushOverlapCalculator() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Markush Overlap");
	}

	/**
	 * Sets query for which the overlap calculation will be performed. The input structure can be
	 * arbitrary i.e., pure chemical structure or plain Markush.
	 * 
	 * @param query
	 *            query structure
	 */
	public void setQuery(Molecule query) {
		Preconditions.checkNotNull(query, "Query cannot be null.");
		this.query = query;
		// Changing the input drops the previous result, so the getters throw until calculate()
		// runs again.
		analyzer = null;
	}

	/**
	 * Sets target for the overlap calculation. The input structure can be
	 * arbitrary i.e., pure chemical structure or plain Markush.
	 * 
	 * @param target
	 *            target structure
	 */
	public void setTarget(Molecule target) {
		Preconditions.checkNotNull(target, "Target cannot be null.");
		this.target = target;
		analyzer = null;
	}

	/**
	 * This method performs the core calculation without returning anything.
	 */
	public void calculate() throws MarkushOverlapException {
		// Both inputs must be set first. Otherwise a NullPointerException with this message is
		// thrown.
		Preconditions.checkNotNull(query, "Query structure not specified.");
		Preconditions.checkNotNull(target, "Target structure not specified.");
		// A fresh analyzer is built on each call, so results from an earlier calculation are never
		// reused.
		analyzer = new OverlapAnalyzer();
		analyzer.setQuery(query);
		analyzer.setTarget(target);
		analyzer.analyze();
	}

	public Molecule getMarkushResult() throws MarkushOverlapException {
		checkResult();
		return analyzer.getMarkushResult();
	}

	public Molecule getFusedMarkushResult() throws MarkushOverlapException {
		checkResult();
		return analyzer.getFusedMarkushResult();
	}

	/**
	 * Measures the value of {@code enumerationCount(A and B) / enumerationCount(A)}, where
	 * {@code A} is the query and {@code B} is the target.
	 */
	public double getEnumCountRatio() throws MarkushOverlapException {
		checkResult();
		return analyzer.getEnumCountRatio();
	}

	/**
	 * Measures the value of {@code fragmentCount(A and B) / fragmentCount(A)}, where
	 * {@code A} is the query and {@code B} is the target.
	 */
	public double getFragmentCountRatio() throws MarkushOverlapException {
		checkResult();
		return analyzer.getFramentCountRatio();
	}

	/**
	 * Shared guard for the result getters. It throws when calculate() has not run since the last
	 * input change.
	 */
	private void checkResult() throws MarkushOverlapException {
		if (analyzer == null)
			throw new MarkushOverlapException("Markush overlap calculation was not performed yet.");
	}

}
