/*
 * Prints a tree of timed sub-tasks to a PrintStream, like ConsolePO, but has no done callbacks and
 * does not validate its arguments. Each node owns a Timer and a TimingThrottle. When a child
 * finishes, its parent credits the child's recorded weight through worked. Output always comes
 * from the root, which renders itself and its active children, recursively, separated by " | ".
 */
package com.beldetia.calculations.common;

import com.google.common.annotations.Beta;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@Beta
final class ConsoleSubPo implements SubProgressObserver {
  
  private final Timer timer;
  /**
   * This is always a TimingThrottle, even when the delay is zero.
   */
  private final TimingThrottle at;
  private long totalWork = -1;
  
  /**
   * These are parallel lists: a child and its weight share the same index, and subFinished removes
   * both together.
   */
  private final List<ConsoleSubPo> activeSubs = new ArrayList<ConsoleSubPo>();
  private final List<Long> activeSubWorks = new ArrayList<Long>();
  
  private final ConsoleSubPo parent;
  private final long targetDelay;
  private final PrintStream console;
  
  private boolean fillAsyncWorkInfo = false;
  private volatile boolean done = false;
  private volatile long asyncWorked = 0;
  
  /**
   * Prints interim line to System.err with 5000 ms refresh rate.
   * @param name 
   */
  public ConsoleSubPo(String name) {
    this(null, System.err, name, 5000);
  }

  /**
   * Prints interim line to specified printstream with 5000 ms refresh rate.
   * @param ps
   * @param name 
   */
  public ConsoleSubPo(PrintStream ps, String name) {
    this(null, ps, name, 5000);
  }

  /**
   * Prints interim line to System.err
   * with specified refresh rate.
   * @param name 
   */
  public ConsoleSubPo(String name, long targetDelay) {
    this(null, System.err, name, targetDelay);
  }

  /**
   * Prints interim line to specified printstream
   * with specified refresh rate.
   * @param ps
   * @param name 
   */
  public ConsoleSubPo(PrintStream ps, String name, long targetDelay) {
    this(null, ps, name, targetDelay);
  }
  
  ConsoleSubPo(ConsoleSubPo parent, PrintStream console, String name, long targetDelay) {
    this.targetDelay = targetDelay;
    this.at = new TimingThrottle(targetDelay, true);
    this.parent = parent;
    this.timer = new Timer(name);
    this.console = console;
  }
  
  /**
   * Turns on async counting, seeded with the work logged so far. The supplier returns absent once
   * done is set; until then it returns statistics with the current time as the stop time.
   */
  public Supplier<Optional<TimerStatistics>> getAsyncStatSnapshotSupplier() {
    fillAsyncWorkInfo = true;
    asyncWorked = timer.getInvocationCount();
    return new Supplier<Optional<TimerStatistics>>() {
      @Override
      public Optional<TimerStatistics> get() {
        if ( ConsoleSubPo.this.done )
          return Optional.absent();
        long stop = System.currentTimeMillis();
        return Optional.of(new TimerStatistics(timer.getName(), timer.getStartTime(), stop, asyncWorked));
      }
    };
  }

  @Override
  public void switchToDeterminate(long totalWork) {
    // There are no checks here: repeated calls overwrite the total, and a non-positive value hides
    // the percentage.
    this.totalWork = totalWork;
  }
  
  /**
   * Any work value is accepted, including zero or a negative value.
   */
  public void worked(long work, boolean force) {
    if ( fillAsyncWorkInfo )
      asyncWorked += work;
    this.timer.invoke(work);
    if ( at.invocation() || force )
      printFromRoot();
  }

  @Override
  public void worked(long work) {
    worked(work, false);
  }

  @Override
  public SubProgressObserver subTask(String name, long work) {
    ConsoleSubPo ret = new ConsoleSubPo(this, console, name, targetDelay);
    activeSubs.add(ret);
    activeSubWorks.add(work);
    return ret;
  }
  
  private void subFinished(ConsoleSubPo sub) {
    // The child is looked up by identity; calling done on a child a second time throws here
    // because it has already been removed.
    int i = activeSubs.indexOf(sub);
    if ( i < 0 )
      throw new IllegalStateException("Not found in active list "+sub.toString());
    long w = activeSubWorks.remove(i);
    activeSubs.remove(i);
    // The child's weight counts as this node's work, which prints only if the throttle allows it.
    worked(w);
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public void done() {
    done = true;
    timer.stop();
    // Only the root prints on done; a finishing child shows up only through its parent's throttled
    // worked call.
    if ( parent == null )
      printFromRoot();
    if ( parent != null )
      parent.subFinished(this);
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
      // Integer percentage: 3 of 12 gives 100*3/12 = 25 %.
      ret.append(" (").append(invs).append(" of ").append(tots).append("; ").append(100*timer.getInvocationCount()/totalWork).append(" %)");
    }
    for ( ConsoleSubPo sub : activeSubs ) {
      ret.append(" | "); // string organization due to timer prefix
      ret.append(sub.toString());
    }
    return ret.toString();
  }
  
  public TimerStatistics getStatistics() {
    return timer.getStatistics();
  }

}
