package de.zalvaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Runs what ends the JVM or reads the environment in a second JVM, started by main below.
 */
public class ExitTest {
  public static void main(String[] args) throws Exception {
    if ("system".equals(args[0])) {
      System.out.print(ApplicationHelper.isRunningOnLowSpecSystem() + " " + ApplicationHelper.isRunningOnTerminalServer());
      return;
    }
    ApplicationHelper helper = new ApplicationHelper("zalvaRen", "Exit " + args[0]);
    helper.initApplicationHome();
    helper.initLog4j2("log4jconfiguration.xml");
    if ("exit".equals(args[0])) helper.exit("done");
    if ("error".equals(args[0])) helper.showError("Fatal", true);
    if ("picture".equals(args[0])) helper.getImage("missing.png");
    System.exit(3);
  }

  /**
   * Runs main with the mode in a new JVM with that many processors and returns its exit code and
   * output. Without a session name, its environment has no SESSIONNAME.
   */
  private static String run(String processors, String sessionName, String mode) throws Exception {
    List<String> command = Lists.newArrayList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-XX:ActiveProcessorCount=" + processors, "-Djava.awt.headless=true",
        "-Duser.language=en", "-Duser.home=" + System.getProperty("user.home"),
        "-cp", System.getProperty("java.class.path"), ExitTest.class.getName(), mode);
    ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(true);
    processBuilder.environment().remove("SESSIONNAME");
    if (sessionName != null) processBuilder.environment().put("sessionName", sessionName);
    Process process = processBuilder.start();
    String output;
    try (InputStream inputStream = process.getInputStream()) {
      output = new String(ByteStreams.toByteArray(inputStream), StandardCharsets.UTF_8);
    }
    return process.waitFor() + " " + output;
  }

  /**
   * Runs main with the mode on two processors, after removing the log it writes, and returns its
   * exit code and output followed by that log.
   */
  private static String runAndLog(String mode) throws Exception {
    ApplicationHelper child = new ApplicationHelper("zalvaRen", "Exit " + mode);
    Files.deleteIfExists(ApplicationHelperTest.logFile(child));
    return run("2", null, mode) + "\n" + ApplicationHelperTest.log(child);
  }

  @Test
  public void exitLogsTheCallerAndEndsTheJvm() throws Exception {
    String log = runAndLog("exit");
    assertTrue(log, log.startsWith("0 \n"));
    assertTrue(log, log.contains("Exiting Exit exit, exited from: de.zalvaRen.ExitTest.main(ExitTest.java:"));
    assertTrue(log, log.contains(") reason: done"));
  }

  @Test
  public void fatalErrorsExitAfterTheDialog() throws Exception {
    String log = runAndLog("error");
    assertTrue(log, log.startsWith("0 "));
    assertTrue(log, log.contains("ERROR [main] de.zalvaRen.ExitTest - Fatal"));
    assertTrue(log, log.contains("exited from: de.zalvaRen.ExitTest.main(ExitTest.java:"));
    assertTrue(log, log.contains(") reason: Error"));

    log = runAndLog("picture");
    assertTrue(log, log.startsWith("0 "));
    assertTrue(log, log.contains("The picture missing.png could not be loaded."));
    assertTrue(log, log.contains("reason: Error"));
  }

  @Test
  public void lowSpecOnOneCpuOrARemoteSession() throws Exception {
    assertEquals("0 true false", run("1", null, "system"));
    assertEquals("0 false false", run("2", "Console", "system"));
    assertEquals("0 true true", run("2", "RDP-Tcp#0", "system"));
  }
}
