/*
 * Adapts the cartridge's JCartLogger onto a java.util.logging Logger. Error, warning, info and
 * debug map to SEVERE, WARNING, INFO and FINER, and the numeric levels 0 to 3 map onto those same
 * JDK levels.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JCartLoggerJdkAdapter extends JCartLogger {

	private Logger jdkLogger;
	
	public JCartLoggerJdkAdapter(String name, Logger logger) {
		super(name);
		this.jdkLogger = logger;
	}

	
	@Override
	public boolean isInfoEnabled() {
		return jdkLogger.isLoggable(Level.INFO);
	}

	@Override
	public void info(String msg) {
		jdkLogger.info(msg);
	}


	@Override
	public boolean isWarningEnabled() {
		return jdkLogger.isLoggable(Level.WARNING);
	}


	@Override
	public void warning(String msg) {
		jdkLogger.warning(msg);
	}


	@Override
	public boolean isErrorEnabled() {
		return jdkLogger.isLoggable(Level.SEVERE);
	}


	@Override
	public void error(String msg) {
		jdkLogger.severe(msg);
	}

	@Override
	public void error(Throwable throwable) {
		jdkLogger.log(Level.SEVERE, "error", throwable);
	}


	@Override
	public boolean isDebugEnabled() {
		return jdkLogger.isLoggable(Level.FINER);
	}


	@Override
	public void debug(String msg) {
		jdkLogger.finer(msg);
	}

	// 0: error, 1: warning, 2: info, 3: debug
	@Override
	public int getLevel() {
		// The level set on this logger is used or, if unset, that of its nearest ancestor; OFF or
		// CONFIG throws.
		Level l = jdkLogger.getLevel();
		// If no logger in the chain has a level, l stays null and the lookup ends in the
		// IllegalStateException below.
		for (Logger p = jdkLogger.getParent(); l == null && p != null; p = p.getParent()) {
			l = p.getLevel();
		}
		// FINE and FINEST also count as debug, so setLevel(3), which stores FINER, reads back as
		// 3.
		if (l == Level.ALL || 
			l == Level.FINEST || 
			l == Level.FINER || 
			l == Level.FINE) {
			return 3;
		} else if (l == Level.INFO) {
			return 2;
		} else if (l == Level.WARNING) {
			return 1;
		} else if (l == Level.SEVERE) {
			return 0;
		} else {
			throw new IllegalStateException("Unknown level: " + l);
		}
	}

	@Override
	public void setLevel(int level) {
		// Only 0 to 3 are accepted. The level is set on this JDK logger alone, so child loggers
		// that have their own level keep it.
		switch(level) {
		case 0:
			jdkLogger.setLevel(Level.SEVERE);
			break;
		case 1:
			jdkLogger.setLevel(Level.WARNING);
			break;
		case 2:
			jdkLogger.setLevel(Level.INFO);
			break;
		case 3:
			jdkLogger.setLevel(Level.FINER);
			break;
		default:
			throw new IllegalArgumentException("Unknown level: " + level);
		}
	}

	/**
	 * Each call builds a new adapter, but Logger.getLogger returns the same JDK logger for the
	 * same name, so adapters for one class share their level.
	 */
	public static JCartLogger getLogger(String className) {
		return new JCartLoggerJdkAdapter(className, Logger.getLogger(className));
	}
}
