/*
 * Boots a desktop program through ApplicationHelper in a fixed order. The locale is taken from the
 * arguments before the helper exists, and the home folder is made before log4j is configured into
 * it. Only then is the start block logged and the main window opened. Any exception in that chain
 * ends in showError with true, which ends the JVM after the dialog.
 */
package de.zalvaRen;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;

/**
 * Starts an application the way one built on ApplicationHelper does: language, home folder,
 * logging, start block, a tracked main window and an information dialog.
 */
public class Example {
  public static void main(String[] args) {
    ApplicationHelper.setApplicationLocaleThroughProgramArguments(args);
    final ApplicationHelper applicationHelper = new ApplicationHelper("zalvaRen", "Example");
    try {
      applicationHelper.initApplicationHome();
      applicationHelper.initLog4j2("log4jconfiguration.xml");
      applicationHelper.logStartBlock(LogManager.getLogger());
      final ApplicationHelper.TrackedJFrame frame = new ApplicationHelper.TrackedJFrame(
          applicationHelper.getApplicationName() + " " + applicationHelper.getBuildVersion());
      // Closing is left to the listener below, so the window is disposed and the exit goes through
      // the helper with a logged reason.
      frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          frame.dispose();
          applicationHelper.exit("Main window closed");
        }
      });
      frame.setSize(400, 300);
      frame.setVisible(true);
      applicationHelper.ensureWholeWindowIsOnScreen(frame, true);
      applicationHelper.showInformation(applicationHelper.getApplicationHome().resolve("log").toString());
    } catch (Exception e) {
      applicationHelper.showError(e, true);
    }
  }
}
