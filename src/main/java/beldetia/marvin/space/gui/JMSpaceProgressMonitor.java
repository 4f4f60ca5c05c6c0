/*
 * Adapts the MProgressMonitor interface onto a JMSpaceProgressBar. It forwards the message,
 * bounds, progress and cancel state to the bar, and it reports no child monitor and level 0.
 */
package beldetia.marvin.space.gui;

import beldetia.common.util.MProgressMonitor;

/**
 * Implements the MProgressMonitor interface to give the basic functionality of the progress bar.
 */
public class JMSpaceProgressMonitor implements MProgressMonitor {
  /**
   * Every method dereferences this field, so the constructor must receive a non-null bar.
   */
  private JMSpaceProgressBar progressBar = null;

  public JMSpaceProgressMonitor(JMSpaceProgressBar pg) {
    this.progressBar = pg;
  }

  @Override
  public void initProgressMonitor(String note, int min, int max) {
    this.progressBar.setMessage(note);
    this.progressBar.setMinimum(min);
    this.progressBar.setMaximum(max);
  }

  @Override
  public boolean setProgressValue(int x) {
    // The cancel flag is returned after each update, so a caller's loop can stop as soon as it is
    // true.
    this.progressBar.setProgress(x);
    return this.isCanceled();
  }

  @Override
  public int getMaximum() {
    return this.progressBar.getMaximum();
  }

  @Override
  public void setMaximum(int v) {
    this.progressBar.setMaximum(v);
  }

  @Override
  public boolean isCanceled() {
    return this.progressBar.isCanceled();
  }

  @Override
  public MProgressMonitor getChild() {
    // Nested monitors are not supported; this method, like newInstance, returns null.
    return null;
  }

  @Override
  public int getLevel() {
    return 0;
  }

  @Override
  public boolean isDialogVisible() {
    return this.progressBar.progressPanel.isVisible();
  }

  @Override
  public MProgressMonitor newInstance() {
    return null;
  }
}
