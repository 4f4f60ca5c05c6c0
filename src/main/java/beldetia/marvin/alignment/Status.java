/*
 * Mutable result record for an alignment run. It holds the scores, step count, time, termination
 * flags and a list of per-molecule StatusMol entries. The list is created on the first
 * addStatusMol call. clone copies the scalar fields and clones each StatusMol, so the copy's list
 * holds separate StatusMol objects.
 */
package beldetia.marvin.alignment;

import java.util.ArrayList;

public class Status {

	private double volumeScore;
	private double constraintScore;
	private int stepCount;

	private long time;

	/**
	 * A new Status reports converged and no limit reached until a setter changes it.
	 */
	private boolean converged = true;
	private boolean timeLimeitReached = false;
	private boolean stepLimeitReached = false;


	private ArrayList<StatusMol> mols;

	@Override
	protected Status clone() {
		Status ret = new Status();
		ret.volumeScore = this.volumeScore;
		ret.constraintScore = this.constraintScore;
		ret.stepCount = this.stepCount;
		ret.time = this.time;
		ret.converged = this.converged;
		ret.timeLimeitReached = this.timeLimeitReached;
		ret.stepLimeitReached = this.stepLimeitReached;

		// A null list stays null in the clone.
		if (mols != null) {
			ret.mols = new ArrayList<StatusMol>();
			for (StatusMol statusMol : mols) {
				ret.mols.add(statusMol.clone());
			}
		}
		return ret;
	}

	public int getStepCount() {
		return stepCount;
	}

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getConstraintScore() {
		return constraintScore;
	}

	/**
	 * The constraint score is printed as "RmsdScore" by toString.
	 */
	public void setConstraintScore(double rmsdScore) {
		this.constraintScore = rmsdScore;
	}

	public double getVolumeScore() {
		return volumeScore;
	}

	public void setVolumeScore(double volumeScore) {
		this.volumeScore = volumeScore;
	}

	public boolean isConverged() {
		return converged;
	}

	public void setConverged(boolean converged) {
		this.converged = converged;
	}

	public boolean isStepLimeitReached() {
		return stepLimeitReached;
	}

	public void setStepLimitReached(boolean stepLimeitReached) {
		this.stepLimeitReached = stepLimeitReached;
	}

	public boolean isTimeLimeitReached() {
		return timeLimeitReached;
	}

	public void setTimeLimitReached(boolean timeLimeitReached) {
		this.timeLimeitReached = timeLimeitReached;
	}

	/**
	 * The index follows the insertion order of addStatusMol. This throws NullPointerException if
	 * no StatusMol was ever added, because the list is still null.
	 */
	public StatusMol getStatusMol(int i) {
		return mols.get(i);
	}

	public void addStatusMol(StatusMol st) {
		if (mols == null) {
			mols = new ArrayList<StatusMol>();
		}
		mols.add(st);
	}

	@Override
	public String toString() {
		String s = "StepCount: " + stepCount
				+ " \nConverged: " + converged + "\nStepLimitReached: " + stepLimeitReached;
		s += "\nTimeLimitReached:" + timeLimeitReached +
				"\nVolumeScore: " + volumeScore +
				"\nRmsdScore: " + constraintScore + " \n";
		if (mols != null) {
			for (StatusMol r : mols) {
				s += r.toString() + "\n";
			}
		}
		return s;
	}
}
