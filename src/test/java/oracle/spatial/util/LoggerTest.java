/*
 * Checks Logger: per-logger levels decide what prints, and flags add thread name or time to the
 * "[name, LEVEL]" prefix. Global settings reach loggers that already exist, and configuration can
 * be read from Properties. Output goes to an in-memory stream that printed() drains between
 * checks. Global level and flags are shared by all loggers, so resetGlobals restores INFO and no
 * flags after each test.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LoggerTest
{
  final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  /**
   * Autoflush makes every message reach the byte buffer as soon as it is logged.
   */
  final PrintStream stream = new PrintStream(bytes, true);

  /**
   * Returns and clears the buffer, so each check sees only the output written since the last call.
   */
  String printed()
  {
    String s = bytes.toString();
    bytes.reset();
    return s;
  }

  @AfterEach
  void resetGlobals()
  {
    Logger.setGlobalLevel(Logger.LEVEL_INFO);
    Logger.setGlobalFlags(0);
  }

  @Test
  void levelsFlagsAndStreams()
  {
    // At WARN, info and debug messages are dropped, and warn and above print.
    Logger log = Logger.getLogger("test.levels", Logger.LEVEL_WARN);
    log.setOutputStream(stream);
    log.info("hidden");
    log.debug(new Exception("hidden"));
    assertEquals("", printed());
    log.warn("shown");
    assertEquals("[test.levels, WARN] shown\n", printed());
    // When a class and method are given, "Cls::method" replaces the logger name in the prefix.
    log.fatal("shown", "Cls", "method");
    assertEquals("[Cls::method, FATAL] shown\n", printed());
    // A Throwable is printed with its stack trace, whose lines start with a tab and "at ".
    log.error(new IllegalStateException("boom"));
    assertTrue(printed().startsWith("[test.levels, ERROR] java.lang.IllegalStateException: boom\n\tat "));

    String thread = Thread.currentThread().getName();
    log.setFlags(Logger.LOG_THREAD_NAME);
    log.warn("m");
    // The thread flag puts "#name," before the level with no space; the time flag puts the time
    // and ", " there. With both set, the time comes first, then ",#name, ".
    assertEquals("[test.levels, #" + thread + ",WARN] m\n", printed());
    log.setFlags(Logger.LOG_TIME);
    log.warn("m");
    assertTrue(printed().matches("\\[test\\.levels, \\w{3} \\w{3} .+ \\d{4}, WARN\\] m\n"));
    log.setFlags(Logger.LOG_TIME | Logger.LOG_THREAD_NAME);
    log.warn("m");
    assertTrue(printed().matches("\\[test\\.levels, \\w{3} \\w{3} .+ \\d{4},#" + thread + ", WARN\\] m\n"));

    // A null stream silences this logger even at FATAL.
    log.setOutputStream(null);
    log.fatal("silenced");
    assertEquals("", printed());
  }

  @Test
  void globalStreamsAndConfiguration()
  {
    Logger a = Logger.getLogger("test.global.a");
    Logger b = Logger.getLogger("test.global.b", Logger.LEVEL_FINEST);
    a.setOutputStream(null);
    b.setOutputStream(null);
    // Both loggers' own streams are null, so only the global stream receives their messages.
    Logger.addGlobalOutputStream(stream);
    a.info("a");
    b.finest("b");
    assertEquals("[test.global.a, INFO] a\n[test.global.b, FINEST] b\n", printed());

    Properties p = new Properties();
    p.setProperty("log_level", "error");
    p.setProperty("log_thread", "TRUE");
    p.setProperty("log_time", "false");
    // "error" names the ERROR level, and "TRUE" counts as true. The new global level and flags
    // also overwrite the level and flags of the existing loggers, so b drops from FINEST to ERROR.
    Logger.readGlobalConfig(p);
    assertEquals(Logger.LEVEL_ERROR, Logger.getGlobalLevel());
    assertEquals(Logger.LOG_THREAD_NAME, Logger.getGlobalFlags());
    assertEquals(Logger.LEVEL_ERROR, b.getLevel());
    assertEquals(Logger.LOG_THREAD_NAME, a.getFlags());
    b.warn("below the level");
    assertEquals("", printed());

    // An unknown level name falls back to INFO. log_thread_name sets the thread flag as log_thread
    // did, and log_time adds the time flag.
    p.setProperty("log_level", "nonsense");
    p.remove("log_thread");
    p.setProperty("log_thread_name", "true");
    p.setProperty("log_time", "true");
    Logger.readGlobalConfig(p);
    assertEquals(Logger.LEVEL_INFO, Logger.getGlobalLevel());
    assertEquals(Logger.LOG_THREAD_NAME | Logger.LOG_TIME, Logger.getGlobalFlags());

    // the prefix forms reach only the loggers whose names begin with it
    Logger.setGlobalLevel(Logger.LEVEL_FATAL, "test.global.a");
    assertEquals(Logger.LEVEL_FATAL, a.getLevel());
    assertEquals(Logger.LEVEL_INFO, b.getLevel());
    // The prefix "test.global." matches both loggers, so b loses its output as well.
    Logger.setGlobalOutputStream(null, "test.global.");
    b.fatal("silenced");
    assertEquals("", printed());
  }
}
