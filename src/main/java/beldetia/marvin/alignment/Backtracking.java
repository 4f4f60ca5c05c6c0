package beldetia.marvin.alignment;

/**
 * Abstract class to perform backtrack search.
 * 
 * <p>
 * Backtrack search has been widely used to solve combinatorial search
 * problems effectively. This abstract class assumes discrete boolean or
 * integer variables in the problems. The basic idea is that if there
 * are n variables which value can be selected from a set of integer
 * values: 0, 1, 2, ... base - 1, then the search is organized in a tree like
 * structure where in d-th layer of the tree the value of d-th variable
 * changes and for each branch every combination of variable values from
 * the d+1, d+2 ... n is examined.
 * 
 * This basic search turn to an effective solution when we cutoff branches
 * from the search tree where we can state no further modification of the branches
 * lead to a valid solution. In case of such a branch cutoff several combinations
 * of variables values can be skipped at once.
 * 
 *
 */
public abstract class Backtracking {
	/** Default limit of the search. */
	public static final long DEFAULT_STEP_LIMIT = Long.MAX_VALUE;
	/**
	 * Maximum number of iteration steps to perform.
	 */
	private long stepCountLimit = DEFAULT_STEP_LIMIT;
	/** Iteration step counter. */
	private long stepCount = 0;
	/**
	 * Set by find when the step budget runs out; cleared only by init, through findFirst or reset.
	 */
	private boolean stepCountLimitReached = false;
	/**
	 * Whether partial solutions are accepted.
	 */
	private boolean partialSolutionAllowed = false;

	/**
	 * Lower bound of the size of a partial solution.
	 */
	private int partialSolutionLowerBound = 1;
	
	/** Number of variables involved. */
	private int problemSize = 0;
	/**
	 * Number of possible value for the variables in the problem, one entry
	 * for each of the {@code problemSize} variables.
	 */
	private int[] baseNumber = null;
	/**
	 * Current value of each variable in the problem.
	 * The possible values are assumed to be integers starting with zero.
	 */
	private int[] state = null;
	/**
	 * Whether computations has reached the end of all possible states.
	 */
	private boolean carry = false;
	/**
	 * Current position in the iterators (see {@code state} member.
	 */
	private int pos = 0;

        /**
         * Creates a new instance with the specified parameters.
         *
         * @param problemSize number of variables
         * @param baseNumber number of possible values for each variable
         */
	public Backtracking(int problemSize, int[] baseNumber) {
		// baseNumber is kept as given, not copied, and needs at least problemSize entries. state
		// starts as all zeros.
		this.problemSize = problemSize;
		this.baseNumber = baseNumber;
		this.state = new int[problemSize];
	}

        /**
         * Creates a new instance with the specified parameters, where each
         * variable can take {@code problemSize} different values.
         *
         * @param problemSize number of variables
         */
	public Backtracking(int problemSize) {
		this(problemSize, null);
		// Every variable takes values 0 to problemSize - 1, so problemSize 3 gives 27 states.
		this.baseNumber = new int[problemSize];
		for (int i = 0; i < baseNumber.length; i++) {
			baseNumber[i] = problemSize;
		}
	}
	
    /**
     * Defines whether {@code partial} solutions are accepted when
     * invoking {@code findFirst} or {@code findNext}.
     * Default is no partial solution.
     * 
     * @param allow whether partial solutions are accepted
     */
	public void setAllowPartialSolution(boolean allow) {
	    partialSolutionAllowed = allow;
	}

    /**
     * Sets the minimum position index for position where a partial
     * solution is accepted, default is {@code 1}.
     * The default means partial solution can be returned even is the
     * search is finished/interrupted at the first position.
     * 
     * @param lowerBound the minimum position where the partial solution
     * is acceptable
     */
	public void setPartialSolutionLowerBound(int lowerBound) {
	   partialSolutionLowerBound = lowerBound;
	}
	   
	/**
	 * This method is invoked before any modification of the state of the
	 * iterations occurs. If the search space should be pruned or the possible
	 * values at the current position should be restricted
	 * this method should be overridden.
	 */
	abstract protected void processBeforeNext();

	/**
	 * This method is invoked after the iterators have been changed.
	 */
	abstract protected void processAfterNext();

	/**
	 * Sets a limit for the number of step allowed. This is useful when it is
	 * expected that the search would be time consuming. A step is counted
	 * each time the {@code good} method accepts a state.
	 * 
	 * @param maxNumberOfSteps number of steps allowed
	 */
	public void setStepCountLimit(long maxNumberOfSteps) {
		stepCountLimit = maxNumberOfSteps;
	}

	/**
	 * Checks whether the search was interrupted because the limit of the steps.
	 * 
	 * @return {@code true} if limit has been reached
	 */
	public boolean isStepCountLimitReached() {
		return stepCountLimitReached;
	}

	/**
	 * Finds the first solution. The search is always initiated from the
	 * first state.
	 * 
	 * @return {@code true} if a solution has been found
	 */
	public boolean findFirst() {
		// init zeroes the state but keeps stepCount, so the step budget is shared by repeated
		// searches until reset is called.
		init();
		carry = false;
		pos = 0;
		while (!carry) {
			if (find()) {
				return true;
			} else if (stepCountLimitReached) {
				return false;
			}
			next();
		}
		// The loop only exits when carry is set, so this always returns false.
		return !carry;
	}

	/**
	 * Finds the next solution. The search is always initiated from a valid state.
	 * 
	 * @return {@code true} if a solution has been found. In this case the
	 * scanner is positioned on the state when the solution is found.  
	 */
	public boolean findNext() {
		// After the limit is hit every call returns false until findFirst or reset.
		if (stepCountLimitReached) {
			return false;
		}
		// If carry is already set the space is exhausted, and the loop below does not run.
		if (!carry) { // move past the current solution
			next();
		}
		while (!carry) {
			if (find()) {
				return true;
			} else if (stepCount > stepCountLimit) {
				return false;
			}
			next();
		}
		return false;
	}

	/**
	 * Returns current position in the state of the scanner.
	 * 
	 * @return current position in the state
	 */
	public int getPos() {
		return pos;
	}

	/**
	 * Returns value of the current position in the state of the scanner.
	 * @return value of the current position in the state
	 */
	public int getValue() {
		return state[pos];
	}

	/**
	 * Returns value of the given position in the state of the scanner.
	 * 
	 * @param atPos position to query
	 * @return value of the given position in the state
	 */
	public int getValue(int atPos) {
		return state[atPos];
	}

	/**
	 * Returns the current state of the scanner. Note that this is the
	 * same array that is changed internally, so external changes
	 * affect the operation of the scanner.
	 * 
	 * @return current state of the scanner
	 */
	public int[] getValues() {
		return state;
	}

	/**
	 * Returns the number of possible values at the given position.
	 * @param atPos position to query
	 * @return number of possible values at the position
	 */
	public int getBaseNumber(int atPos) {
		return baseNumber[atPos];
	}

	/**
	 * Returns {@code true} if the current value in the state at the
	 * given position is the maximum possible value according to
	 * the max value at the position.
	 * 
	 * @param atPos position to query
	 * @return {@code true} if the current value in the state at the
	 * given position is the maximum possible
	 */
	public boolean isMaxValueAtPos(int atPos) {
		return state[atPos] == (baseNumber[atPos] - 1);
	}
	
	/**
	 * Returns complexity of the problem by the actual constraints.
	 * 
	 * @return number of steps needed to examined all the state
	 * of the search. 
	 */
	public double getComplexity() {
        // A double product avoids overflow: 20 variables with 10 values each give 1e20, which is
        // beyond a long.
        double complexity = 1;
        for (int i = 0; i < problemSize; i++) {
            complexity *= (double)baseNumber[i];
        }
        return complexity;
	}
	
	/**
	 * Dump a description of the current state of the object
	 * to the standard output for debugging purpose.
	 */
	public void dump() {
	    System.out.println("--> Backtracking.dump()");
	    
	    System.out.println("partialSolutionAllowed =" + partialSolutionAllowed);
	    System.out.println("partialSolutionLowerBound =" + partialSolutionLowerBound);
	    
	    System.out.println("problemSize =" + problemSize);
	    System.out.print("baseNumber=[");
	    for (int v : baseNumber) {
	        System.out.print(v + ", ");
	    }
	    System.out.println("]");

        System.out.print("state=[");
        for (int v : state) {
            System.out.print(v + ", ");
        }
        System.out.println("]");
        
        System.out.println("carry =" + carry);
        System.out.println("pos = " + pos);
        
	    System.out.println("<-- Backtracking.dump()");
	}

	/**
	 * Advances from pos while good accepts the state, counting one step per acceptance. A partial
	 * solution returns at the first accepted position at or above the lower bound, without
	 * advancing.
	 */
	private boolean find() {
		while (pos != problemSize) {
			if (!good()) {
				return false;
			} else if (++stepCount > stepCountLimit) {
				stepCountLimitReached = true;
				return false;
			}
			if (partialSolutionAllowed && pos >= partialSolutionLowerBound) {
			    return true;
			}
			pos += 1;
		}
		// The loop leaves pos at problemSize, so it is moved back to the last variable, which next
		// then varies first.
		pos -= 1;
		return true;
	}

	/**
	 * Odometer step at pos: if that value is below its maximum it is increased; otherwise it is
	 * reset to 0 and the step carries left. With bases {2, 3}, state {0, 2} at pos 1 becomes {1,
	 * 0} at pos 0, and find then checks again from position 0. A carry out of position 0 ends the
	 * search.
	 */
	private void next() {
		while (true) {
			// processBeforeNext runs before every change, processAfterNext after each step back.
			processBeforeNext();
			if (state[pos] < baseNumber[pos] - 1) {
				state[pos] += 1;
				carry = false;
				return;
			} else if (pos == 0) {
				carry = true;
				return;
			} else { // pos > 0
				state[pos--] = 0;
				processAfterNext();
			}
		}
	}

	/**
	 * pos and stepCount are left unchanged here.
	 */
	private void init() {
		for (int i = 0; i < state.length; i++) {
			state[i] = 0;
		}
		stepCountLimitReached = false;
	}

	/**
	 * Also restarts the step budget. carry is left as it was; findFirst clears it.
	 */
	public void reset() {
		init();
		pos = 0;
		stepCount = 0;
	}

	/**
	 * Checks whether the current state is valid element of the search space.
	 * This method should return {@code true} after the current state changes
	 * according to the {@code next} method if and only if the state is valid.
	 * Note that if this method returns with {@code false} then the current
	 * branch is cut off and the search continues with the next state.
	 *
	 * @return {@code true} if the current state is good
	 */
	abstract protected boolean good();
}
