/*
 * Prints a tree of timed tasks as one line to a PrintStream. Each node owns a Timer and a throttle
 * that limits how often worked output is printed. subTask creates a child node and records its
 * work weight. When the child calls done, it detaches from its parent, which counts that weight as
 * its own work. All printing goes through the root, which renders itself and every active child,
 * recursively, separated by " | ". Callbacks registered with onDone run last, after the node has
 * finished.
 */
package com.beldetia.calculations.common;

import com.google.common.annotations.Beta;
import com.google.common.base.Supplier;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@Beta
public class ConsolePO implements SubProgressObserver {
  
  private final Timer timer;
  private final AutoThrottle at;
  /**
   * -1 means the total is unknown; toString shows a percentage only while this is positive.
   */
  private long totalWork = -1;
  
  /**
   * activeSubs and activeSubWorks are parallel lists, so index i in each refers to the same child;
   * subFinished removes both entries at that index.
   */
  private final List<ConsolePO> activeSubs = new ArrayList<ConsolePO>();
  private final List<Long> activeSubWorks = new ArrayList<Long>();
  
  private final ConsolePO parent;
  private final long targetDelay;
  private final PrintStream console;
  
  /**
   * asyncWorked keeps its own work count for the snapshot supplier; volatile lets a supplier
   * called from another thread see the latest done flag and count.
   */
  private boolean fillAsyncWorkInfo = false;
  private volatile boolean done = false;
  private volatile long asyncWorked = 0;
  
  private final List<Callback> onDone;
  
  /**
   * Prints interim line to System.err with 5000 ms refresh rate.
   * @param name 
   */
  public ConsolePO(String name) {
    this(null, System.err, name, 5000);
  }

  /**
   * Prints interim line to specified printstream with 5000 ms refresh rate.
   * @param ps
   * @param name 
   */
  public ConsolePO(PrintStream ps, String name) {
    this(null, ps, name, 5000);
  }

  /**
   * Prints interim line to System.err
   * with specified refresh rate.
   * @param name 
   */
  public ConsolePO(String name, long targetDelay) {
    this(null, System.err, name, targetDelay);
  }

  /**
   * Prints interim line to specified printstream
   * with specified refresh rate.
   * @param ps
   * @param name 
   */
  public ConsolePO(PrintStream ps, String name, long targetDelay) {
    this(null, ps, name, targetDelay);
  }
  
  ConsolePO(ConsolePO parent, PrintStream console, String name, long targetDelay) {
    this.targetDelay = targetDelay;
    // A zero delay selects AlwaysThrottle; any other value uses a TimingThrottle with that delay.
    this.at = targetDelay == 0 ? new AlwaysThrottle() : new TimingThrottle(targetDelay, true);
    this.parent = parent;
    this.timer = new Timer(name);
    this.console = console;
    this.onDone = new ArrayList<Callback>();
  }
  
  /**
   * Turns on async counting and seeds it with the work already logged. The supplier returns the
   * timer's final statistics once done is set; until then it builds statistics with the current
   * time as the stop time and asyncWorked as the count.
   */
  public Supplier<TimerStatistics> getAsyncStatSnapshotSupplier() {
    fillAsyncWorkInfo = true;
    asyncWorked = timer.getInvocationCount();
    return new Supplier<TimerStatistics>() {
      @Override
      public TimerStatistics get() {
        if ( ConsolePO.this.done )
          return timer.getStatistics();
        long stop = System.currentTimeMillis();
        return new TimerStatistics(timer.getName(), timer.getStartTime(), stop, asyncWorked);
      }
    };
  }
  
  public void onDone(Callback callback) {
    onDone.add(callback);
  }

  @Override
  public void switchToDeterminate(long totalWork) {
    // The total can be set only once and must be at least 1; for example switchToDeterminate(10)
    // followed by switchToDeterminate(20) throws.
    if ( this.totalWork > 0 )
      throw new IllegalStateException("Total work already set to "+this.totalWork+", can not set to "+totalWork);
    if ( totalWork < 1 )
      throw new IllegalArgumentException("Invalid total work "+totalWork);
    this.totalWork = totalWork;
  }
  
  public void worked(long work, boolean force) {
    if ( work <= 0 )
      throw new IllegalArgumentException("Illegal work unit count "+work);
    if ( fillAsyncWorkInfo )
      asyncWorked += work;
    this.timer.invoke(work);
    // force prints regardless of the throttle; printing always goes through the root, so the whole
    // tree line appears.
    if ( at.invocation() || force )
      printFromRoot();
  }

  @Override
  public void worked(long work) {
    worked(work, false);
  }

  @Override
  public SubProgressObserver subTask(String name, long work) {
    // The child shares this node's console and delay, and its weight is credited here only when it
    // calls done.
    ConsolePO ret = new ConsolePO(this, console, name, targetDelay);
    activeSubs.add(ret);
    activeSubWorks.add(work);
    return ret;
  }
  
  private void subFinished(ConsolePO sub) {
    // indexOf falls back to identity, since equals is not overridden; a child that calls done
    // twice is no longer listed and makes this throw.
    int i = activeSubs.indexOf(sub);
    if ( i < 0 )
      throw new IllegalStateException("Not found in active list "+sub.toString());
    long w = activeSubWorks.remove(i);
    activeSubs.remove(i);
    // The weight given to subTask must be positive, or this worked call throws; for example
    // subTask("x", 30) followed by the child's done adds 30 here.
    worked(w);
  }

  @Override
  public boolean isCancelled() {
    return false; // TODO: listen to ^C
  }

  @Override
  public void done() {
    // done sets the flag, stops the timer, prints the final line, detaches from the parent and
    // then runs the callbacks, so each callback sees a finished node.
    done = true;
    timer.stop();
    printFromRoot();
    if ( parent != null )
      parent.subFinished(this);
    for ( Callback callback : onDone )
      callback.invoke(this);
  }
  
  private void printFromRoot() {
    if ( parent == null )
      console.println(toString());
    else 
      parent.printFromRoot();
  }
  
  @Override
  public String toString() {
    StringBuilder ret = new StringBuilder();
    String ts = timer.toString(activeSubs.isEmpty());
    ret.append(ts);
    if ( totalWork > 0 ) {
      String invs = Timer.toSiPrefixedString(timer.getInvocationCount());
      String tots = Timer.toSiPrefixedString(totalWork);
      // Integer percentage: 250 of 1000 gives 100*250/1000 = 25 %.
      ret.append(" (").append(invs).append(" of ").append(tots).append("; ").append(100*timer.getInvocationCount()/totalWork).append(" %)");
    }
    for ( ConsolePO sub : activeSubs ) {
      ret.append(" | "); // string organization due to timer prefix
      ret.append(sub.toString());
    }
    return ret.toString();
  }
  
  public TimerStatistics getStatistics() {
    return timer.getStatistics();
  }
  
  public interface Callback {
    void invoke(ConsolePO progress);
  }

}
