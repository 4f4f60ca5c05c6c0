/*
 * Holds a numeric range taken from a PredicateInfo and tests values against it. A NaN start or
 * stop leaves that side of the range open, and isMatching picks its comparison from the exact
 * operator value.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;

public class CardinalPredicat {
	
	public final double start; 
	public final double stop;
	public final boolean includeStart;
	public final boolean includeStop;
	public int operator;
	
	public CardinalPredicat(PredicateInfo predInfo){
		try {
			this.start = predInfo.getStart();
			this.stop  = predInfo.getStop();
			this.operator = predInfo.getOpFlag(); 
			
			// bit 4: start is inclusive, bit 8: stop is inclusive
			this.includeStart = (operator & 4) == 4;
			this.includeStop  = (operator & 8)  == 8;
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean isMatching(double value){
		boolean matches = false;
		
		// A NaN start means there is no lower bound. Only an operator of exactly 8 makes the upper
		// bound inclusive, so operator 12 with stop 5 rejects 5.
		if(new Double(start).isNaN()){
			matches = (operator == 8) 
				? (value <= stop)  // <=STOP
				: (value < stop);  // <STOP
		}else if(new Double(stop).isNaN()){
			matches = (operator == 4)
				? (value >= start) // >=START
				: (value > start); // >START
		}else{
			// With both bounds set, the whole operator value chooses the test, not includeStart or
			// includeStop. For start 2 and stop 5, operator 12 accepts both 2 and 5, while
			// operator 13 accepts only 2.
			matches = (operator == 13) 
				? (value == start)  // =
				: (operator == 12) 
				? (value <= stop && value >= start) //<=  >=
				: (operator == 8) 
				? (value <= stop && value > start) // <=  >
				: (operator == 4) 
				? (value < stop && value >= start) // <   >=
				: (value < stop && value > start); // <   >
		}
		return matches;
	}
	
	@Override
	public String toString() {
		return "CardinalPredicat ["
				+ "start=" + start
				+ ", stop=" + stop
				+ ", includeStart=" + includeStart
				+ ", includeStop=" + includeStop
				+ ", operator=" + operator + "]";
	}

}
