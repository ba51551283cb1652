/*
 * Tests ApplicationHelper against the real file system, log4j, external processes and class
 * loading. One shared helper is prepared once by startApplication: its home is wiped, its log
 * folder is seeded with stale and kept files, and then the home and log4j are initialised. Later
 * tests read the log file this configures through read, logFile and log. withBuildProperties
 * builds helpers whose build properties the test fixes. Some tests need a Unix shell, chattr,
 * symbolic links or the WSCRIPT_OUT variable.
 */
package de.zalvaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationHelperTest {
  private static ApplicationHelper helper;

  @BeforeClass
  public static void startApplication() throws Exception {
    // The name holds a colon and a slash on purpose, because the home folder test expects both to
    // be filtered out.
    helper = new ApplicationHelper("zalvaRen", "Helper: Test/1");
    Path logHome = helper.getApplicationHome().resolve("log");
    // A home left from an earlier run is removed so the seeded files below are the only ones
    // present. ALLOW_INSECURE lets Guava delete recursively on file systems without secure
    // directory streams, where it would otherwise refuse.
    if (Files.exists(helper.getApplicationHome())) {
      MoreFiles.deleteRecursively(helper.getApplicationHome(), RecursiveDeleteOption.ALLOW_INSECURE);
    }
    // Seeds the log folder before initialisation: app-1.log and old/app-2.log are expected to be
    // gone afterwards and old/kept.log to survive.
    Files.createDirectories(logHome.resolve("old"));
    Files.write(logHome.resolve("app-1.log"), new byte[]{1});
    Files.write(logHome.resolve("old").resolve("app-2.log"), new byte[]{2});
    Files.write(logHome.resolve("old").resolve("kept.log"), "kept".getBytes(StandardCharsets.UTF_8));
    helper.initApplicationHome();
    helper.initLog4j2("log4jconfiguration.xml");
  }

  static String read(Path path) throws IOException {
    return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
  }

  static Path logFile(ApplicationHelper applicationHelper) {
    return applicationHelper.getApplicationHome().resolve("log").resolve("application.log");
  }

  static String log(ApplicationHelper applicationHelper) throws IOException {
    return read(logFile(applicationHelper));
  }

  /**
   * Arguments alternate key and value, so an odd count fails with an index error at
   * keysAndValues[i + 1].
   */
  private static ApplicationHelper withBuildProperties(final String... keysAndValues) {
    return new ApplicationHelper("zalvaRen", "Unnamed") {
      @Override
      public Properties getBuildProperties() {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
          properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
      }
    };
  }

  @Test
  public void applicationHomeIsMadeUnderTheFilteredNameAndTheCustomer() throws Exception {
    // Helper: Test/1 loses its colon and slash and gains a leading dot, giving .Helper Test1, with
    // the customer folder development.
    Path home = Paths.get(System.getProperty("user.home"), ".Helper Test1", "development");
    assertEquals(home, helper.getApplicationHome());
    assertTrue(Files.isDirectory(home));

    // The customer is filtered the same way, so ACME/East becomes the folder ACMEEast.
    ApplicationHelper named = withBuildProperties("build.applicationName", "Named", "build.customer", "ACME/East");
    assertEquals("Named", named.getApplicationName());
    assertEquals(Paths.get(System.getProperty("user.home"), ".Named", "ACMEEast"), named.getApplicationHome());
  }

  @Test
  public void buildIdentityComesFromBuildPropertiesElseDefaults() {
    // The version must start with digits, a dot and digits, as in 1.4.2-SNAPSHOT, and the time
    // must have the form yyyy-MM-dd HH:mm:ss.
    assertTrue(helper.getBuildVersion(), helper.getBuildVersion().matches("\\d+\\.\\d+[\\w.-]*"));
    assertTrue(helper.getBuildTime(), helper.getBuildTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    assertEquals("development", helper.getBuildCustomer());

    // Empty values count as missing: version and customer fall back to development, and time falls
    // back to unknown.
    ApplicationHelper empty = withBuildProperties("build.version", "", "build.time", "", "build.customer", "");
    assertEquals("development", empty.getBuildVersion());
    assertEquals("unknown", empty.getBuildTime());
    assertEquals("development", empty.getBuildCustomer());
  }

  @Test
  public void log4jWritesIntoTheLogFolder() throws Exception {
    Path logHome = helper.getApplicationHome().resolve("log");
    assertFalse(Files.exists(logHome.resolve("app-1.log")));
    assertFalse(Files.exists(logHome.resolve("old").resolve("app-2.log")));
    assertTrue(Files.exists(logHome.resolve("old").resolve("kept.log")));
    String configuration = read(helper.getApplicationHome().resolve("log4jconfiguration.xml"));
    // The copied configuration has its placeholder replaced by the absolute log folder plus a
    // separator, so the appender writes log/application.log.
    assertTrue(configuration, configuration.contains("fileName=\"" + logHome + File.separator + "application.log\""));
    LogManager.getLogger().info("written through the configuration");
    assertTrue(log(helper).contains("ApplicationHelperTest - written through the configuration"));
  }

  @Test
  public void log4jConfigurationBesideTheApplicationWinsAndReadOnlyStays() throws Exception {
    ApplicationHelper second = new ApplicationHelper("zalvaRen", "Second");
    Path configuration = second.getApplicationHome().resolve("log4jconfiguration.xml");
    // The application folder is the parent of the compiled classes, and a configuration placed
    // there is used instead of the packaged resource.
    Path outside = second.getApplicationFolder().resolve("log4jconfiguration.xml");
    Files.write(outside, "<Configuration><!-- outside ${logPath} --></Configuration>".getBytes(StandardCharsets.UTF_8));
    try {
      second.initLog4j2("log4jconfiguration.xml");
    } finally {
      Files.delete(outside);
    }
    String written = read(configuration);
    // The outside text arrives with only ${logPath} replaced.
    assertEquals("<Configuration><!-- outside " + second.getApplicationHome().resolve("log") + File.separator
        + " --></Configuration>", written);

    // A configuration already in the home that cannot be written must be left unchanged by
    // initLog4j2.
    Files.write(configuration, "<Configuration><!-- kept --></Configuration>".getBytes(StandardCharsets.UTF_8));
    assertTrue(configuration.toFile().setWritable(false, false));
    // root may write any file, so the file is made immutable then
    boolean immutable = Files.isWritable(configuration) && chattr("+i", configuration);
    try {
      // Skips the rest when the file could not be made read-only by either means.
      Assume.assumeFalse(Files.isWritable(configuration));
      second.initLog4j2("log4jconfiguration.xml");
      assertEquals("<Configuration><!-- kept --></Configuration>", read(configuration));
    } finally {
      if (immutable) chattr("-i", configuration);
    }
  }

  private static boolean chattr(String flag, Path path) throws Exception {
    return new ProcessBuilder("chattr", flag, path.toString()).start().waitFor() == 0;
  }

  @Test
  public void startBlockIsLogged() throws Exception {
    helper.logStartBlock(LogManager.getLogger());
    String log = log(helper);
    assertTrue(log.contains("| Helper: Test/1 " + helper.getBuildVersion() + " development built at "
        + helper.getBuildTime() + " started"));
    assertTrue(log.contains("| Java Version: " + System.getProperty("java.version")));
    assertTrue(log.contains("| CPU Count: " + Runtime.getRuntime().availableProcessors()));
    // Bytes are divided by 1024 twice with integer division, so 536870912 is logged as 512 MB.
    assertTrue(log.contains("| Max Memory: " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MB"));
    assertTrue(log.contains("| Available L&F: Metal"));
    assertTrue(log.contains("| Application folder: " + helper.getApplicationFolder()));
    assertTrue(log.contains("|  PATH=" + System.getenv("PATH")));
    assertTrue(log.contains("|  user.home=" + System.getProperty("user.home")));
  }

  @Test
  public void errorMailCarriesTheEscapedTextsAndTheZippedLogs() throws Exception {
    Path logHome = helper.getApplicationHome().resolve("log");
    // The mail zip is expected to hold this gzip-compressed rolled log unpacked, under
    // old/rolled.log without the .gz ending.
    try (OutputStream gzip = new GZIPOutputStream(Files.newOutputStream(logHome.resolve("old").resolve("rolled.log.gz")))) {
      gzip.write("rolled text".getBytes(StandardCharsets.UTF_8));
    }
    LogManager.getLogger().info("before the mail");
    // WSCRIPT_OUT must be set by the test environment; it names where the generated mail script is
    // expected to appear.
    Path script = Paths.get(System.getenv("WSCRIPT_OUT"));
    Files.deleteIfExists(script);

    helper.sendErrorMail("Say \"hi\"", "first\r\nsecond\nthird", "support@example.org");

    // Polls up to 100 times at 100 ms, about ten seconds, until the script exists and already
    // contains End With, so a partly written script is not read.
    for (int i = 0; i < 100 && !(Files.exists(script) && read(script).contains("End With")); i++) Thread.sleep(100);
    String vbs = read(script);
    assertTrue(vbs, vbs.contains(".To = \"support@example.org\"\n"));
    // Quotes are doubled for VBScript, so Say "hi" becomes "Say ""hi""".
    assertTrue(vbs, vbs.contains(".Subject = \"Say \"\"hi\"\"\"\n"));
    // CRLF and LF breaks alike split the body into quoted parts joined by vbCrLf.
    assertTrue(vbs, vbs.contains(".Body = \"first\" & vbCrLf & \"second\" & vbCrLf & \"third\"\n"));
    // 18 is the length of .Attachments.Add followed by a space and a quote, so the substring is
    // the zip path up to the quote before olByValue.
    String zipName = vbs.substring(vbs.indexOf(".Attachments.Add \"") + 18, vbs.indexOf("\", olByValue"));
    try (ZipFile zip = new ZipFile(zipName)) {
      assertEquals("kept", entry(zip, "old/kept.log"));
      assertEquals("rolled text", entry(zip, "old/rolled.log"));
      assertTrue(entry(zip, "application.log").contains("before the mail"));
    }

    try {
      // A helper never initialised has no log folder, and sendErrorMail throws with this message.
      new ApplicationHelper("zalvaRen", "No Log").sendErrorMail("title", "text", "mailto");
      fail("logHome is not set");
    } catch (Exception e) {
      assertEquals("logHome not initialized", e.getMessage());
    }
  }

  private static String entry(ZipFile zip, String name) throws IOException {
    ZipEntry entry = zip.getEntry(name);
    assertTrue(name, entry != null);
    try (InputStream inputStream = zip.getInputStream(entry)) {
      return new String(ByteStreams.toByteArray(inputStream), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void commandRunsAndUnknownProgramIsRethrown() throws Exception {
    Path done = helper.getApplicationHome().resolve("done");
    Files.deleteIfExists(done);
    // With true the call is expected to return only after the command ends, since the file is
    // checked at once although the shell sleeps a second before touching it.
    helper.executeCommand(new String[]{"sh", "-c", "sleep 1; touch '" + done + "'"}, true);
    assertTrue(Files.exists(done));

    try {
      // The start fails for a missing program; the IOException is logged with the command parts
      // joined by commas and then rethrown.
      helper.executeCommand(new String[]{"no-such-program", "x"}, false);
      fail("unknown program");
    } catch (IOException e) {
      assertTrue(log(helper).contains("Error while starting external process no-such-program,x"));
    }
  }

  /**
   * getCaller gives the frame that called the method calling it, here the test method.
   */
  private static StackTraceElement callerOfThis() {
    return ApplicationHelper.getCaller();
  }

  /**
   * Frames of methods named relay are skipped too: the chain test method, relay, callerSkipping
   * yields the test method.
   */
  private static StackTraceElement callerSkipping() {
    return ApplicationHelper.getCaller("relay");
  }

  private static StackTraceElement relay() {
    return callerSkipping();
  }

  @Test
  public void callerIsTheCallersCallerWithoutExcludedNames() {
    assertEquals("callerIsTheCallersCallerWithoutExcludedNames", callerOfThis().getMethodName());
    assertEquals("callerIsTheCallersCallerWithoutExcludedNames", relay().getMethodName());
  }

  @Test
  public void resourcesAndPicturesLoadFromThePackageFolder() throws Exception {
    assertEquals("/de/zalvaRen/resources/", ApplicationHelper.Resources.getResourcesPath());
    ImageIcon colored = ApplicationHelper.Resources.getImage("applicationHelper_ErrorImage.png", false);
    ImageIcon gray = ApplicationHelper.Resources.getImage("applicationHelper_ErrorImage.png", true);
    // Images are cached per name and gray flag, so repeated calls return the same instance.
    assertSame(colored, ApplicationHelper.Resources.getImage("applicationHelper_ErrorImage.png", false));
    assertSame(gray, ApplicationHelper.Resources.getImage("applicationHelper_ErrorImage.png", true));
    int coloredPixel = pixel(colored);
    int grayPixel = pixel(gray);
    // At pixel (16, 16) the colored image has differing red and blue, while the gray one has equal
    // red, green and blue.
    assertTrue(((coloredPixel >> 16) & 0xff) != (coloredPixel & 0xff));
    assertEquals((grayPixel >> 16) & 0xff, grayPixel & 0xff);
    assertEquals((grayPixel >> 8) & 0xff, grayPixel & 0xff);
    // Names without a leading slash resolve under the resources folder; a leading slash resolves
    // from the classpath root.
    assertTrue(ApplicationHelper.Resources.readResourceAsString("log4jconfiguration.xml").contains("${logPath}"));
    assertTrue(ApplicationHelper.Resources.readResourceAsString("/build.properties").contains("build.version="));
    try (InputStream inputStream = ApplicationHelper.Resources.getInputStream("applicationHelper_QuestionImage.png")) {
      assertEquals(0x89, inputStream.read());
    }

    try {
      ApplicationHelper.Resources.getImage("", false);
      fail("empty name");
    } catch (ApplicationHelper.PictureNotFoundException e) {
      assertEquals("No picture name was given.", e.getMessage());
    }
    try {
      ApplicationHelper.Resources.getImage("missing.png", true);
      fail("missing picture");
    } catch (ApplicationHelper.PictureNotFoundException e) {
      assertEquals("The picture missing.png could not be loaded.", e.getMessage());
    }
  }

  /**
   * Reads the pixel at (16, 16), so the icon must be at least 17 pixels wide and high.
   */
  private static int pixel(ImageIcon icon) {
    BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    icon.paintIcon(null, image.getGraphics(), 0, 0);
    return image.getRGB(16, 16);
  }

  @Test
  public void codeLocationIsTheClassesFolderAndItsParent() throws Exception {
    Path classes = new File("target/classes").getAbsoluteFile().toPath();
    // Run from the compiled classes folder, the code location is that folder, and the application
    // folder is its parent.
    assertEquals(classes, helper.getJarLocation());
    assertEquals(classes.getParent(), helper.getApplicationFolder());

    // Loaded once more from a folder whose name has a space, the location comes back decoded.
    Path link = classes.resolveSibling("code location");
    Files.deleteIfExists(link);
    Files.createSymbolicLink(link, classes);
    List<URL> urls = Lists.newArrayList(link.toUri().toURL());
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      urls.add(new File(entry).toURI().toURL());
    }
    // The link URL comes first and the parent loader is the system loader's parent, so
    // ApplicationHelper is defined again from the link. Reflection is needed because the result is
    // a different Class.
    ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
    Class<?> located = loader.loadClass(ApplicationHelper.class.getName());
    Object locatedHelper = located.getConstructor(String.class, String.class).newInstance("zalvaRen", "Located");
    assertEquals(link, located.getMethod("getJarLocation").invoke(locatedHelper));
  }

  @Test
  public void programArgumentsPickTheLanguage() {
    String[] args = {"-language", "fr", "-language", "de", "-country"};
    // The last value after -language wins; a trailing flag without a value and an absent flag both
    // give null.
    assertEquals("de", ApplicationHelper.getProgramArgument(args, "-language"));
    assertNull(ApplicationHelper.getProgramArgument(args, "-country"));
    assertNull(ApplicationHelper.getProgramArgument(args, "-user"));

    Locale locale = Locale.getDefault();
    try {
      ApplicationHelper.setApplicationLocaleThroughProgramArguments(args);
      assertEquals(new Locale("de"), Locale.getDefault());
      // Setting the locale also reloads the static resourceBundle that holds the dialog texts.
      assertEquals("Hinweis", ApplicationHelper.resourceBundle.getString("hint"));
      assertEquals("Best\u00e4tigung", ApplicationHelper.resourceBundle.getString("confirmation"));
    } finally {
      // Restoring the locale and bundle lets later tests see the English texts again.
      Locale.setDefault(locale);
      ApplicationHelper.loadResourceBundle(locale);
    }
    assertEquals("Hint", ApplicationHelper.resourceBundle.getString("hint"));
  }
}
