/*
 * Tests ApplicationHelper's dialogs, window tracking and screen placement on a real display. A
 * test queues an answer first and then calls the blocking dialog method on its own thread. The
 * answerer thread finds the dialog, fills it on the event thread and clicks, which unblocks the
 * call, and answered collects the pane within 20 seconds. Under the Timeout rule each test runs in
 * a thread named Time-limited test, which appears in logged lines. After each test the tracked
 * windows are disposed and the support message is cleared.
 */
package de.zalvaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Runs under a display. Each dialog is answered from another thread, which finds the showing option
 * pane by its title and presses one of its buttons.
 */
public class DialogTest {
  /**
   * One thread takes answers in the order submitted; shutdownNow interrupts one still polling.
   */
  private static final ExecutorService answerer = Executors.newSingleThreadExecutor();
  private static ApplicationHelper helper;

  @Rule
  public Timeout timeout = Timeout.seconds(60);

  @BeforeClass
  public static void startApplication() throws Exception {
    helper = new ApplicationHelper("zalvaRen", "Dialog Test");
    // Removes the old log so assertions only see lines from this run.
    Files.deleteIfExists(ApplicationHelperTest.logFile(helper));
    helper.initApplicationHome();
    helper.initLog4j2("log4jconfiguration.xml");
  }

  @AfterClass
  public static void stopAnswerer() {
    answerer.shutdownNow();
  }

  private static ApplicationHelper.TrackedJFrame showFrame() {
    ApplicationHelper.TrackedJFrame frame = new ApplicationHelper.TrackedJFrame("Main");
    frame.setBounds(50, 50, 300, 200);
    frame.setVisible(true);
    return frame;
  }

  @After
  public void disposeWindows() {
    helper.setErrorSupportMessage(null);
    // Copied first because disposing a window removes it from openWindows during the loop.
    for (Window window : Lists.newArrayList(ApplicationHelper.openWindows)) {
      window.dispose();
    }
  }

  /**
   * Searches depth-first and returns the first component of the type. A text is compared only
   * after a cast to AbstractButton, so it may only be given for button types.
   */
  private static <T extends Component> T find(Container container, Class<T> type, String text) {
    for (Component component : container.getComponents()) {
      if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
        return type.cast(component);
      }
      if (component instanceof Container) {
        T found = find((Container) component, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Waits for the dialog titled title, types input into its text field unless it is null, and
   * presses the button labelled button. Returns the dialog's option pane.
   */
  private static Future<JOptionPane> answer(final String title, final String input, final String button) {
    return answerer.submit(new Callable<JOptionPane>() {
      @Override
      public JOptionPane call() throws Exception {
        while (true) {
          for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
              final JOptionPane pane = find((JDialog) window, JOptionPane.class, null);
              // closing empties the dialog, so its owner is kept with the pane
              pane.putClientProperty(Window.class, window.getOwner());
              // Text and click happen on the event thread; the click closes the dialog and lets
              // the waiting helper call return.
              SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                  if (input != null) find(pane, JTextComponent.class, null).setText(input);
                  find(pane, AbstractButton.class, button).doClick();
                }
              });
              return pane;
            }
          }
          // Polls every 50 ms with no limit of its own; answered and the test timeout bound the
          // wait.
          Thread.sleep(50);
        }
      }
    });
  }

  private static JOptionPane answered(Future<JOptionPane> answer) throws Exception {
    // Throws a TimeoutException when no matching dialog was answered within 20 seconds.
    return answer.get(20, TimeUnit.SECONDS);
  }

  private static Window owner(JOptionPane pane) {
    return (Window) pane.getClientProperty(Window.class);
  }

  @Test
  public void trackedWindowsAndTheActiveForm() throws Exception {
    ApplicationHelper.TrackedJFrame older = new ApplicationHelper.TrackedJFrame("Older");
    ApplicationHelper.TrackedJDialog newer = new ApplicationHelper.TrackedJDialog(older, "Newer");
    assertTrue(ApplicationHelper.openWindows.contains(older));
    assertTrue(ApplicationHelper.openWindows.contains(newer));
    // Neither window is visible yet, so there is no active form.
    assertNull(helper.getActiveForm());

    older.setBounds(0, 0, 200, 100);
    newer.setBounds(300, 0, 200, 100);
    // Non-focusable windows cannot be activated; with no active window, newer, the one tracked
    // later, is returned.
    older.setFocusableWindowState(false);
    newer.setFocusableWindowState(false);
    older.setVisible(true);
    newer.setVisible(true);
    assertSame(newer, helper.getActiveForm());

    older.setFocusableWindowState(true);
    // Retries until the window system activates older, which then takes precedence.
    while (!older.isActive()) {
      older.toFront();
      older.requestFocus();
      Thread.sleep(50);
    }
    assertSame(older, helper.getActiveForm());
    newer.dispose();
    assertFalse(ApplicationHelper.openWindows.contains(newer));
  }

  @Test
  public void informationShowsTheHintDialog() throws Exception {
    ApplicationHelper.TrackedJFrame frame = showFrame();
    Future<JOptionPane> answer = answer("Hint", null, "OK");
    helper.showInformation("Saved");
    JOptionPane pane = answered(answer);
    assertEquals("Saved", pane.getMessage());
    assertSame(ApplicationHelper.Resources.getImage("applicationHelper_QuestionImage.png", false), pane.getIcon());
    // The dialog is owned by the visible tracked frame.
    assertSame(frame, owner(pane));

    // The answer is queued only after this call returns, so the delayed variant does not wait for
    // the dialog to close.
    helper.showDelayedInformation("Later");
    assertEquals("Later", answered(answer("Hint", null, "OK")).getMessage());
  }

  @Test
  public void errorShowsTheErrorDialogAndLogsUnderTheCaller() throws Exception {
    ApplicationHelper.TrackedJFrame frame = showFrame();
    Future<JOptionPane> answer = answer("Error", null, "OK");
    // The given text replaces the throwable's message, and the line is logged at ERROR under the
    // calling class.
    helper.showError("Disk full", new IllegalStateException("ignored"), false);
    JOptionPane pane = answered(answer);
    assertEquals("Disk full", pane.getMessage());
    assertSame(ApplicationHelper.Resources.getImage("applicationHelper_ErrorImage.png", false), pane.getIcon());
    assertSame(frame, owner(pane));
    assertTrue(ApplicationHelperTest.log(helper).contains("ERROR [Time-limited test] de.zalvaRen.DialogTest - Disk full"));
  }

  @Test
  public void errorMessageComesFromTheThrowableWithTheSupportMessage() throws Exception {
    Future<JOptionPane> answer = answer("Database error", null, "OK");
    // A SQLException gets its own title and a fixed prefix before its message.
    helper.showError(new SQLException("no table"), false);
    assertEquals("A database error has occurred: no table", answered(answer).getMessage());

    answer = answer("Error", null, "OK");
    helper.showError(new IllegalStateException("broken"), false);
    assertEquals("broken", answered(answer).getMessage());

    answer = answer("Error", null, "OK");
    // Without a message the fallback text is shown.
    helper.showError(new IllegalStateException(), false);
    assertEquals("An unknown error has occurred.", answered(answer).getMessage());

    helper.setErrorSupportMessage("Call 123");
    answer = answer("Error", null, "OK");
    // An html message gets the support text after two br tags; a plain one gets it after two line
    // breaks.
    helper.showError("<html>Bad</html>", false);
    assertEquals("<html>Bad</html><br><br>Call 123", answered(answer).getMessage());

    answer = answer("Error", null, "OK");
    helper.showError("Bad", false);
    assertEquals("Bad\n\nCall 123", answered(answer).getMessage());
  }

  @Test
  public void confirmationIsTrueOnlyForTheOkButton() throws Exception {
    Future<JOptionPane> answer = answer("Confirmation", null, "Delete");
    // The second argument labels the confirming button; clicking it returns true, and the delete
    // image is shown whatever the label.
    assertTrue(helper.showContinue("Really delete it?", "Delete"));
    assertSame(ApplicationHelper.Resources.getImage("applicationHelper_DeleteImage.png", false), answered(answer).getIcon());

    answer = answer("Confirmation", null, "Cancel");
    // Any other button, here Cancel, gives false.
    assertFalse(helper.showContinue("Wirklich l\u00f6schen?", "OK"));
    assertSame(ApplicationHelper.Resources.getImage("applicationHelper_DeleteImage.png", false), answered(answer).getIcon());

    answer = answer("Confirmation", null, "Yes");
    // Without a label the button is Yes and the question image is used.
    assertTrue(helper.showContinue("Delete nothing?"));
    assertSame(ApplicationHelper.Resources.getImage("applicationHelper_QuestionImage.png", false), answered(answer).getIcon());
  }

  @Test
  public void inputReturnsTheTypedTextOrNull() throws Exception {
    Future<JOptionPane> answer = answer("Name", "Ann", "OK");
    // The second argument is the title, and the typed text is returned.
    assertEquals("Ann", helper.askQuestion("Your name?", "Name"));
    assertEquals("Your name?", answered(answer).getMessage());

    answer = answer("Input", null, "OK");
    // Without a title the dialog is named Input, and OK returns the preset text unchanged.
    assertEquals("Bob", helper.askPredefinedQuestion("Your name?", "Bob"));

    answer = answer("Name", null, "Cancel");
    // Cancel gives null even though the field held the preset Eve.
    assertNull(helper.askPredefinedQuestion("Your name?", "Name", "Eve"));
    assertEquals("Eve", find(answered(answer), JTextComponent.class, null).getText());
  }

  @Test
  public void windowIsMovedOntoTheScreen() {
    ApplicationHelper.TrackedJFrame frame = new ApplicationHelper.TrackedJFrame("Moved");
    Rectangle screen = frame.getGraphicsConfiguration().getBounds();
    // A 300 px frame starting 100 px before the right edge is moved left by 200, so its right edge
    // meets the screen edge.
    frame.setBounds(screen.x + screen.width - 100, screen.y + 10, 300, 200);
    helper.ensureWholeWindowIsOnScreen(frame, true);
    assertEquals(new Rectangle(screen.x + screen.width - 300, screen.y + 10, 300, 200), frame.getBounds());

    // A frame larger than the screen is put at the screen's top left corner and keeps its size.
    frame.setBounds(screen.x + 20, screen.y + 20, screen.width + 100, screen.height + 100);
    helper.ensureWholeWindowIsOnScreen(frame, true);
    assertEquals(new Rectangle(screen.x, screen.y, screen.width + 100, screen.height + 100), frame.getBounds());
  }
}
