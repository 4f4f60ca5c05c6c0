package beldetia.jchem.cartridge.install.schema;

import java.util.ArrayList;
import java.util.List;

/*********************************************************************
<code>UpgradePlan</code> is the sequence of upgrade steps to bring the schema
from the current state to the target state.
**********************************************************************/

public class UpgradePlan { 
	private List<UpgradeStep> plan;

	public UpgradePlan() {
		plan = new ArrayList<UpgradeStep>();
	}

	void addSteps(List<UpgradeStep> steps) {
		plan.addAll(steps);
	}
			
	/**
	 * Steps are numbered from 1 in plan order; the number is used only in log messages.
	 */
	public void execute() throws Exception {
		int s = 0;
		for (UpgradeStep step: plan) {  
			step.perform(++s);
		}
	}
		
	@Override
	public String toString() {
		// Each step is shown as "#n: " followed by its first three SQL lines, with lines joined by
		// the platform separator.
		String LS = System.getProperty("line.separator");
		
		StringBuilder sb = new StringBuilder();
		int i = 1;
		for (UpgradeStep step: plan) {	
			if (sb.length() > 0)
				sb.append(LS);
			
			sb.append("#").append(i).append(": ").append(step.toString());
			i++;
		}

		return sb.toString();
	}
}
