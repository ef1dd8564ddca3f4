package com.lanmetia.nq.common;

import java.util.logging.Level;
import java.util.logging.Logger;

// The one trace log: every call writes one record through java.util.logging, naming the calling
// method and carrying the given level number. Errors are warnings, the rest is fine-grained.
public class TraceLog {
  private static final TraceLog traceLog = new TraceLog();
  private static final Logger   logger   = Logger.getLogger("com.lanmetia.nq");

  public static TraceLog get() {
    return traceLog;
  }

  public void enter(int level) {
    write(Level.FINER, "enter", level);
  }

  public void enter(Object arg, int level) {
    write(Level.FINER, "enter " + arg, level);
  }

  public void enter(String text, Object arg, int level) {
    write(Level.FINER, "enter " + text + arg, level);
  }

  public void exit(int level) {
    write(Level.FINER, "exit", level);
  }

  public void exit(Object result, int level) {
    write(Level.FINER, "exit " + result, level);
  }

  public void exit(String text, Object result, int level) {
    write(Level.FINER, "exit " + text + result, level);
  }

  public void message(String text, int level) {
    write(Level.FINE, text, level);
  }

  public void error(String text) {
    write(Level.WARNING, text, 10);
  }

  public void error(String text, int level) {
    write(Level.WARNING, text, level);
  }

  public void error(String text, Exception e, int level) {
    write(Level.WARNING, text + " " + e, level);
  }

  private void write(Level severity, String text, int level) {
    if (logger.isLoggable(severity)) {
      // [0] is write, [1] the TraceLog method, [2] its caller
      StackTraceElement caller = new Throwable().getStackTrace()[2];
      logger.logp(severity, caller.getClassName(), caller.getMethodName(), "[" + level + "] " + text);
    }
  }
}
