/*
 * Provides shared desktop-application services around one ApplicationHelper instance. The
 * constructor derives the class-path resource root from the constructing class's package, and the
 * per-user data folder from the company and application names plus build.properties;
 * initApplicationHome and initLog4j2 then create that folder, its log subfolder and the Log4j 2
 * setup. Swing helpers show information, error, confirmation and input dialogs, parented on the
 * newest active or visible window in openWindows, which TrackedJFrame and TrackedJDialog maintain
 * themselves. Resources loads class-path images through two expiring caches. sendErrorMail needs
 * logHome, which only initLog4j2 sets, and localized texts come from a ResourceBundle loaded at
 * class initialization.
 */
package de.zalvaRen;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;

import java.awt.AlphaComposite;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class ApplicationHelper {
  /**
   * Registry of open tracked windows in creation order. Tracked frames and dialogs add themselves
   * in their constructors and remove themselves in dispose, and getActiveForm scans it from the
   * end so the newest window wins.
   */
  public static final List<Window> openWindows = Lists.newArrayList();

  /**
   * Contains the user's home directory.
   */
  protected final Path userHome = Paths.get(System.getProperty("user.home"));

  /**
   * Contains the path to the application's configuration directory.
   */
  protected Path applicationHome;

  /**
   * Contains the path to the application's logging directory.
   */
  protected Path logHome;

  /**
   * If set, errors will be supported appending this message to the thrown error message.
   */
  protected String errorSupportMessage;

  /**
   * Contains the company name. This information is used for file system paths.
   */
  protected String companyName;

  /**
   * Contains the application name. This information is used for file system paths.
   */
  protected String applicationName;

  /**
   * Loaded lazily by getBuildProperties on first use. After that first attempt it stays non-null,
   * even when the resource could not be read.
   */
  protected Properties buildProperties;

  /**
   * Source of every dialog and error text: the keys hint, error.1 to error.4, pictureLoadError.0
   * and .1, button.cancel and confirmation. Being static, a locale switch affects all instances.
   */
  protected static ResourceBundle resourceBundle;

  static {
    // Runs when the class is initialized, so the bundle exists before any constructor or static
    // helper needs a text. setApplicationLocaleThroughProgramArguments can replace it later.
    loadResourceBundle(Locale.getDefault());
  }


  /**
   * Collects every file below logHome into a temporary zip, then writes and starts a VBScript that
   * opens a prefilled mail item with that zip attached for the user to send. It throws at once if
   * initLog4j2 has not run, because logHome is still null then. The script is launched without
   * waiting, so the method returns while the mail window may still be opening.
   */
  public void sendErrorMail(String title, String text, String mailto) throws Exception {
    if (logHome == null) throw new Exception("logHome not initialized");
    final Path zipFile = Files.createTempFile("logs", ".zip");
    // createTempFile has already created the empty file, so it is opened for appending rather than
    // created again.
    OutputStream outputStream = Files.newOutputStream(zipFile, StandardOpenOption.APPEND);
    ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
    zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
    final byte[] buffer = new byte[1024];
    try {
      // Walks the whole tree, subfolders included. Visit failures return CONTINUE, so an
      // unreadable file is skipped and does not abort the zip.
      Files.walkFileTree(logHome, new FileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
          InputStream inputStream = Files.newInputStream(path, StandardOpenOption.READ);
          try {
            String pathName = path.toString();
            // Gzipped logs are unpacked on the fly and stored under their name without ".gz". For
            // example, log/app-1.log.gz becomes the entry "app-1.log".
            if (pathName.endsWith(".gz")) {
              inputStream = new GZIPInputStream(inputStream);
              path = Paths.get(pathName.substring(0, pathName.length() - 3));
            }
            // Entry names are relative to logHome, so the archive reproduces the folder layout
            // without the user's absolute path.
            zipOutputStream.putNextEntry(new ZipEntry(logHome.relativize(path).toString()));
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
              zipOutputStream.write(buffer, 0, bytesRead);
            }
            zipOutputStream.closeEntry();
          } finally {
            inputStream.close();
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path path, IOException e) throws IOException {
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path path, IOException e) throws IOException {
          return FileVisitResult.CONTINUE;
        }
      });
    } finally {
      // Closing the zip stream writes the central directory. The archive is only complete after
      // this point, which is why the script is written afterwards.
      zipOutputStream.close();
    }

    // The script uses the platform default charset, because it is run by wscript rather than read
    // back by Java.
    final Path vbsFile = Files.createTempFile("sendLogs", ".vbs");
    BufferedWriter bufferedWriter = Files.newBufferedWriter(vbsFile, Charset.defaultCharset(), StandardOpenOption.APPEND);
    bufferedWriter.write("Const olByValue = 1");
    bufferedWriter.newLine();
    bufferedWriter.write("Const olMailItem = 0");
    bufferedWriter.newLine();
    bufferedWriter.write("Dim oOApp");
    bufferedWriter.newLine();
    bufferedWriter.write("Dim oOMail");
    bufferedWriter.newLine();
    bufferedWriter.write("Set oOApp = CreateObject(\"Outlook.Application\")");
    bufferedWriter.newLine();
    bufferedWriter.write("Set oOMail = oOApp.CreateItem(olMailItem)");
    bufferedWriter.newLine();
    bufferedWriter.write("With oOMail");
    bufferedWriter.newLine();
    // Each user-supplied value goes through escapeVbsString, so quotes and line breaks cannot end
    // the string literal early.
    bufferedWriter.write(".To = \"" + escapeVbsString(mailto) + "\"");
    bufferedWriter.newLine();
    bufferedWriter.write(".Subject = \"" + escapeVbsString(title) + "\"");
    bufferedWriter.newLine();
    bufferedWriter.write(".Body = \"" + escapeVbsString(text) + "\"");
    bufferedWriter.newLine();
    // The zip path is inserted unescaped. It comes from createTempFile, not from the caller.
    bufferedWriter.write(".Attachments.Add \"" + zipFile + "\", olByValue, 1");
    bufferedWriter.newLine();
    // Display(True) shows the mail item modally instead of sending it, so the user still reviews
    // and sends it.
    bufferedWriter.write(".Display(True)");
    bufferedWriter.newLine();
    bufferedWriter.write("End With");
    bufferedWriter.newLine();
    bufferedWriter.close();

    executeCommand(new String[]{"wscript", vbsFile.toAbsolutePath().toString()}, false);
  }

  // escapes a value for use inside a VBScript string literal
  private static String escapeVbsString(String value) {
    // A null value yields null, which string concatenation in sendErrorMail then writes as the
    // text "null".
    if (value == null) return null;
    // Quotes are doubled first, the VBScript way of embedding one. Then each line break becomes a
    // concatenation with vbCrLf. For example, a"b then LF then c becomes a""b" & vbCrLf & "c. CRLF
    // is replaced before lone CR and LF so that it yields one vbCrLf instead of two.
    return value.replace("\"", "\"\"")
        .replace("\r\n", "\" & vbCrLf & \"")
        .replace("\r", "\" & vbCrLf & \"")
        .replace("\n", "\" & vbCrLf & \"");
  }

  /**
   * Starts cmd as a child process with stderr merged into stdout, logging the command before the
   * start and on failure. A start failure is logged, printed and rethrown. When wait is false the
   * method returns as soon as the process has started.
   */
  public void executeCommand(String[] cmd, boolean wait) throws Exception {
    // The comma-joined form is only for the log lines. The process gets the array unchanged, so
    // arguments with spaces need no quoting.
    String command = Joiner.on(',').join(cmd);
    LogManager.getLogger().info("Starting external process {}", command);
    try {
      Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      if (wait) {
        // The merged output is read to its end, so a child that writes much cannot block on a full
        // pipe.
        ByteStreams.exhaust(process.getInputStream());
        //noinspection ResultOfMethodCallIgnored
        process.waitFor();
      }
      // The child's pipes are then closed. With wait false this happens right after start, unread,
      // while the process keeps running.
      process.getErrorStream().close();
      process.getInputStream().close();
      process.getOutputStream().close();
    } catch (Exception e) {
      e.printStackTrace();
      LogManager.getLogger().error("Error while starting external process {}", command, e);
      throw e;
    }
  }

  /**
   * Index 0 of getStackTrace is getStackTrace itself, 1 is this method and 2 is the method that
   * called getCaller. Index 3 is therefore that method's caller. Returns null when the stack is
   * too short.
   */
  public static StackTraceElement getCaller() {
    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
    if (stackTraceElements.length > 3) {
      return stackTraceElements[3];
    } else {
      return null;
    }
  }

  /**
   * Like getCaller(), but starting at index 3 it skips frames whose method name is in methodNames,
   * and returns the first other frame. Matching is by method name only, in any class. Returns null
   * if every frame is excluded.
   */
  public static StackTraceElement getCaller(String... methodNames) {
    List<String> excludedNames = Arrays.asList(methodNames);
    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
    for (int i = 3; i < stackTraceElements.length; i++) {
      StackTraceElement element = stackTraceElements[i];
      if (!excludedNames.contains(element.getMethodName())) {
        return element;
      }
    }
    return null;
  }

  /**
   * Checked exception that Resources.getImage throws for an empty name or a failed load. The
   * message is always a localized text from resourceBundle.
   */
  protected static class PictureNotFoundException extends Exception {
    public PictureNotFoundException() {
    }

    public PictureNotFoundException(String message, Throwable cause, boolean enableSuppression,
        boolean writableStackTrace) {
      super(message, cause, enableSuppression, writableStackTrace);
    }

    public PictureNotFoundException(String message, Throwable cause) {
      super(message, cause);
    }

    public PictureNotFoundException(String message) {
      super(message);
    }

    public PictureNotFoundException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Static class-path access for images and text files, relative to RESOURCES_PATH.
   */
  public static class Resources {
    /**
     * Set once by the first ApplicationHelper constructor and left unchanged by later ones.
     * Relative resource names resolve against it; before it is set they resolve against the text
     * "null".
     */
    protected static String RESOURCES_PATH;

    public static String getResourcesPath() {
      return RESOURCES_PATH;
    }

    /**
     * Caches the raw image per file name and drops entries not accessed for ten minutes. A failed
     * load is not cached, so the next request tries again.
     */
    protected static LoadingCache<String, ImageIcon> imageCache = CacheBuilder.newBuilder()
        .concurrencyLevel(1)
        .expireAfterAccess(10, TimeUnit.MINUTES)
        .build(new CacheLoader<String, ImageIcon>() {
          @Override
          public ImageIcon load(String fileName) throws Exception {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The 1 MiB buffer is only for reading. All bytes go into the ByteArrayOutputStream
            // before the image is created.
            byte[] buffer = new byte[1024 * 1024];
            int bytesRead;
            InputStream inputStream = getInputStream(fileName);
            do {
              bytesRead = inputStream.read(buffer);
              if (bytesRead > 0) byteArrayOutputStream.write(buffer, 0, bytesRead);
            } while (bytesRead != -1);
            inputStream.close();
            // An empty resource is turned into an exception here, because Toolkit.createImage
            // would otherwise yield an unusable icon. The cache wraps it in an ExecutionException,
            // which getImage turns into a PictureNotFoundException.
            if (byteArrayOutputStream.size() == 0) {
              throw new Exception("Empty file");
            }
            return new ImageIcon(Toolkit.getDefaultToolkit().createImage(byteArrayOutputStream.toByteArray()));
          }
        });

    /**
     * Keyed by the icon object that imageCache returns, with the same ten-minute expiry. It turns
     * an icon into a grayed, disabled-looking copy.
     */
    protected static LoadingCache<ImageIcon, ImageIcon> grayImageCache = CacheBuilder.newBuilder()
        .concurrencyLevel(1)
        .expireAfterAccess(10, TimeUnit.MINUTES)
        .build(new CacheLoader<ImageIcon, ImageIcon>() {
          @Override
          public ImageIcon load(ImageIcon imageIcon) throws Exception {
            int width = imageIcon.getIconWidth();
            int height = imageIcon.getIconHeight();
            // The icon is painted into an ARGB buffer so that transparency survives before
            // GrayFilter is applied.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();

            // start from a fully transparent image
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
            g2d.fillRect(0, 0, width, height);

            // draw the icon, the gray filter is applied afterwards
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
            imageIcon.paintIcon(null, g2d, 0, 0);
            g2d.dispose();
            return new ImageIcon(GrayFilter.createDisabledImage(image));
          }
        });

    /**
     * Buffers the class-path stream for the resolved name. A missing resource gives a null stream
     * here, which only fails when it is read.
     */
    public static InputStream getInputStream(String fileName) {
      return new BufferedInputStream(Resources.class.getResourceAsStream(getPathForResource(fileName)));
    }

    /**
     * Rejects a null or empty name with pictureLoadError.0. The normal image is always loaded
     * first, and only then the gray copy when requested. Any load failure becomes
     * pictureLoadError.1 formatted with the file name.
     */
    public static ImageIcon getImage(String fileName, boolean gray) throws PictureNotFoundException {
      if (Strings.isNullOrEmpty(fileName))
        throw new PictureNotFoundException(resourceBundle.getString("pictureLoadError.0"));
      try {
        ImageIcon image = imageCache.get(fileName);
        if (gray) {
          image = grayImageCache.get(image);
        }
        return image;
      } catch (ExecutionException e) {
        throw new PictureNotFoundException(
            String.format(resourceBundle.getString("pictureLoadError.1"), fileName), e);
      }
    }

    /**
     * A leading slash means an absolute class-path name, used as given. Otherwise the name is
     * prefixed, so "icon.png" becomes "/com/example/app/resources/icon.png" when RESOURCES_PATH is
     * "/com/example/app/resources/".
     */
    protected static String getPathForResource(String filename) {
      if (filename.startsWith("/")) return filename;
      return RESOURCES_PATH + filename;
    }

    /**
     * Reads the whole resource as UTF-8 text. Closing with swallowIOException true means a close
     * error never hides the text that was already read.
     */
    public static String readResourceAsString(String filename) throws IOException {
      String path = getPathForResource(filename);
      InputStream ressource = Resources.class.getResourceAsStream(path);
      String result = CharStreams.toString(new InputStreamReader(ressource, Charsets.UTF_8));
      Closeables.close(ressource, true);
      return result;
    }
  }

  /**
   * JDialog that records itself in openWindows, so getActiveForm can use it as the parent of
   * dialogs. Every constructor logs and registers after the super constructor. A subclass's class
   * name appears in the logs.
   */
  public static class TrackedJDialog extends JDialog {
    @Override
    public void dispose() {
      // Removal follows super.dispose, so a window stays registered until Swing has released it.
      super.dispose();
      openWindows.remove(this);
      LogManager.getLogger().info("Dialog closed: " + getClass().getName());
    }

    public TrackedJDialog() {
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Dialog owner, boolean modal) {
      super(owner, modal);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
      super(owner, title, modal, gc);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Dialog owner, String title, boolean modal) {
      super(owner, title, modal);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Dialog owner, String title) {
      super(owner, title);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Dialog owner) {
      super(owner);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Frame owner, boolean modal) {
      super(owner, modal);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
      super(owner, title, modal, gc);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Frame owner, String title, boolean modal) {
      super(owner, title, modal);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Frame owner, String title) {
      super(owner, title);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Frame owner) {
      super(owner);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Window owner, ModalityType modalityType) {
      super(owner, modalityType);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Window owner, String title, ModalityType modalityType, GraphicsConfiguration gc) {
      super(owner, title, modalityType, gc);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Window owner, String title, ModalityType modalityType) {
      super(owner, title, modalityType);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Window owner, String title) {
      super(owner, title);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJDialog(Window owner) {
      super(owner);
      LogManager.getLogger().info("Dialog opened: " + getClass().getName());
      openWindows.add(this);
    }
  }

  /**
   * JFrame counterpart of TrackedJDialog, with the same registration in the constructors and
   * removal in dispose, logged as "Window" instead of "Dialog".
   */
  public static class TrackedJFrame extends JFrame {
    @Override
    public void dispose() {
      super.dispose();
      openWindows.remove(this);
      LogManager.getLogger().info("Window closed: " + getClass().getName());
    }

    public TrackedJFrame() throws HeadlessException {
      LogManager.getLogger().info("Window opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJFrame(GraphicsConfiguration gc) {
      super(gc);
      LogManager.getLogger().info("Window opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJFrame(String title, GraphicsConfiguration gc) {
      super(title, gc);
      LogManager.getLogger().info("Window opened: " + getClass().getName());
      openWindows.add(this);
    }

    public TrackedJFrame(String title) throws HeadlessException {
      super(title);
      LogManager.getLogger().info("Window opened: " + getClass().getName());
      openWindows.add(this);
    }

  }

  /**
   * Convenience form that loads the normal, non-gray image.
   */
  public ImageIcon getImage(String fileName) {
    return getImage(fileName, false);
  }

  /**
   * On failure it shows the error dialog with exit set to true, so a missing image ends the
   * application through exit. It returns null only if that exit does not happen.
   */
  public ImageIcon getImage(String fileName, boolean gray) {
    try {
      return Resources.getImage(fileName, gray);
    } catch (PictureNotFoundException e) {
      e.printStackTrace();
      showError(e.getMessage(), e, true);
      return null;
    }
  }

  /**
   * For optional dialog icons: failures return null. JOptionPane then falls back to its default
   * icon for the message type.
   */
  protected ImageIcon getImageEatExceptions(String fileName) {
    try {
      return Resources.getImage(fileName, false);
    } catch (PictureNotFoundException e) {
      return null;
    }
  }


  /**
   * The order of steps matters. RESOURCES_PATH is derived once, from the class of whoever called
   * this constructor: frame 3 is a subclass constructor or the code that used new, so class
   * com.example.app.Main gives "/com/example/app/resources/". The application name comes before
   * getAppDataFolder, because that folder is built from both names. Since getBuildCustomer falls
   * back to "development", applicationHome always gains a customer subfolder, for example
   * .../MyApp/development.
   */
  public ApplicationHelper(String companyName, String applicationName) {
    if (Resources.RESOURCES_PATH == null) {
      String className = getCaller().getClassName();
      Resources.RESOURCES_PATH = "/" + className.substring(0, className.lastIndexOf('.')).replaceAll("\\.", "/")
          + "/resources/";
    }
    setApplicationName(applicationName);
    this.companyName = companyName;
    applicationHome = getAppDataFolder();
    String buildCustomer = getBuildCustomer();
    if (buildCustomer != null && !"".equals(buildCustomer)) applicationHome = applicationHome.resolve(filterForFileName(buildCustomer));
  }

  /**
   * Creates applicationHome with any missing parents. It must run before files are written there,
   * since the constructor only computes the path.
   */
  public void initApplicationHome() throws Exception {
    createPath(applicationHome);
  }

  /**
   * Wraps any failure in an Exception whose message names the path. Folders that already exist are
   * not an error.
   */
  protected void createPath(Path path) throws Exception {
    try {
      Files.createDirectories(path);
    } catch (Exception e) {
      throw new Exception("Could not create the path " + path, e);
    }
  }

  /**
   * Returns the file location of this code. If the code is running in an IDE, this will be the location of the
   * compiled sources (target/classes), not the sources!
   * <p>
   * Returns the current directory (".") if the file location could not be identified.
   */
  public Path getJarLocation() {
    // Returns the code location itself: the jar file, or the classes folder when running unpacked.
    // A URL with a host, as for a network share, is rebuilt as a "//host/path" name, since
    // File(URI) rejects URIs with an authority. Any failure is logged and yields ".".
    try {
      ProtectionDomain protectionDomain = this.getClass().getProtectionDomain();
      if (protectionDomain != null) {
        CodeSource codeSource = protectionDomain.getCodeSource();
        if (codeSource != null) {
          URL location = codeSource.getLocation();
          if (location != null) {
            String path;
            if (!Strings.isNullOrEmpty(location.getHost())) {
              path = "//" + location.getHost() + "/" + location.toURI().getPath();
            } else {
              path = new File(location.toURI()).getPath();
            }
            return new File(path).toPath();
          }
        }
      }
    } catch (Exception e) {
      LogManager.getLogger().error("Error getting jar file location", e);
    }
    return Paths.get(".");
  }

  /**
   * Returns the application folder. If the code is running in an IDE, this will be the location of the
   * compiled sources (target/classes).
   * <p>
   */
  public Path getApplicationFolder() {
    // Same lookup as getJarLocation, but it returns the parent of the code location, so a jar at
    // /opt/app/app.jar yields /opt/app. Falls back to "." on error.
    try {
      ProtectionDomain protectionDomain = this.getClass().getProtectionDomain();
      if (protectionDomain != null) {
        CodeSource codeSource = protectionDomain.getCodeSource();
        if (codeSource != null) {
          URL location = codeSource.getLocation();
          if (location != null) {
            URI uri = location.toURI();
            if (uri.getHost() != null) {
              return Paths.get("//" + uri.getHost() + "/" + uri.getPath()).getParent();
            } else {
              return new File(uri).toPath().getParent();
            }
          }
        }
      }
    } catch (Exception e) {
      LogManager.getLogger().error("Error getting application folder", e);
    }
    return Paths.get(".");
  }

  /**
   * Writes a framed startup banner with build data, JVM, CPU, memory and look-and-feel facts,
   * followed by every environment variable and system property, one log line each.
   */
  public void logStartBlock(Logger logger) {
    List<String> lookAndFeels = Lists.newArrayList();
    for (UIManager.LookAndFeelInfo lookAndFeelInfo : UIManager.getInstalledLookAndFeels()) {
      lookAndFeels.add(lookAndFeelInfo.getName());

    }
    List<String> keywords = Lists.newArrayList();
    // The keyword list stays empty outside a terminal session, so the CPU line then ends with a
    // space and nothing after it.
    if (isRunningOnTerminalServer()) keywords.add("(Terminal Server)");
    logger.info("----------------------------------------------------------------------------------------------");
    logger.info("| " + applicationName + " " + getBuildVersion() + " " + getBuildCustomer() + " built at "
        + getBuildTime() + " started");
    logger.info("----------------------------------------------------------------------------------------------");
    logger.info("| Java Version: " + System.getProperty("java.version"));
    logger.info("| CPU Count: {} {}", Runtime.getRuntime().availableProcessors(), Joiner.on(", ").join(keywords));
    logger.info("| Max Memory: " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MB");
    logger.info("| Available L&F: {}", Joiner.on(", ").join(lookAndFeels));
    logger.info("| Application folder: {}", getApplicationFolder());
    logger.info("----------------------------------------------------------------------------------------------");
    logger.info("| Environment: ");
    for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
      logger.info("|  " + entry.getKey() + "=" + entry.getValue());
    }
    logger.info("----------------------------------------------------------------------------------------------");
    logger.info("| System properties: ");
    for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
      logger.info("|  " + entry.getKey() + "=" + entry.getValue());
    }
    logger.info("----------------------------------------------------------------------------------------------");
  }

  /**
   * @return Returns <code>true</code> if fewer than two processors are available or the current Java Virtual
   * Machine is running on a Windows Terminal Server.
   */
  public static boolean isRunningOnLowSpecSystem() {
    // A single processor counts as low spec on its own. Otherwise the answer is the
    // terminal-server check.
    if (Runtime.getRuntime().availableProcessors() < 2) {
      return true;
    }
    return isRunningOnTerminalServer();
  }

  /**
   * Looks up SESSIONNAME case-insensitively by scanning the environment map. A value beginning
   * with "con", as for a local console session, means no terminal server, and so does a missing
   * variable.
   */
  public static boolean isRunningOnTerminalServer() {
    for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
      if ("sessionname".equalsIgnoreCase(entry.getKey())) {
        return entry.getValue() != null && !entry.getValue().toLowerCase().startsWith("con");
      }
    }
    return false;
  }

  /**
   * Keeps only ASCII letters, digits, whitespace, hyphens and underscores, so "My App 2.0!"
   * becomes "My App 20". Null passes through as null.
   */
  private String filterForFileName(String input) {
    if (input == null) return null;
    return input.replaceAll("[^a-zA-Z0-9\\s\\-_]", "");
  }

  /**
   * On macOS it uses ~/Library/Application Support/company/application, and on Windows
   * %APPDATA%\company\application, each only if the base folder exists. Otherwise it falls back to
   * ~/.application, which leaves out the company.
   */
  protected Path getAppDataFolder() {
    String company = filterForFileName(companyName);
    String application = filterForFileName(applicationName);
    Path dir;
    if (SystemUtils.IS_OS_MAC_OSX) {
      dir = userHome.resolve("Library").resolve("Application Support");
      if (Files.exists(dir)) {
        return dir.resolve(company).resolve(application);
      }
    }
    if (SystemUtils.IS_OS_WINDOWS) {
      String appData = System.getenv("APPDATA");
      if (!StringUtils.isEmpty(appData)) {
        dir = Paths.get(appData);
        if (Files.exists(dir)) {
          return dir.resolve(company).resolve(application);
        }
      }
    }
    // fallback: hidden folder in the user's home
    return userHome.resolve("." + application);
  }

  /**
   * Loads /build.properties once. If reading fails, the error is only logged and the empty
   * Properties object is kept, so every getter below returns its default.
   */
  public Properties getBuildProperties() {
    if (buildProperties == null) {
      buildProperties = new Properties();
      try (BufferedInputStream buildPropertyStream = new BufferedInputStream
          (ApplicationHelper.class.getResourceAsStream("/build.properties"))) {
        buildProperties.load(buildPropertyStream);
      } catch (IOException e) {
        LogManager.getLogger().info("build.properties not found");
      }
    }
    return buildProperties;
  }

  public String getBuildTime() {
    return getBuildTime("unknown");
  }

  /**
   * An empty or missing build.time is treated like absent and yields defaultValue.
   */
  public String getBuildTime(String defaultValue) {
    String buildTime = getBuildProperties().getProperty("build.time");
    if (Strings.isNullOrEmpty(buildTime)) return defaultValue;
    return buildTime;
  }

  /**
   * Never returns null or empty. Missing data yields "development", which the constructor then
   * uses as a folder name.
   */
  public String getBuildCustomer() {
    String customer = getBuildProperties().getProperty("build.customer");
    if (Strings.isNullOrEmpty(customer)) return "development";
    return customer;
  }

  /**
   * Despite its parameter name, this takes build.applicationName from build.properties first. It
   * uses the constructor's argument only when that property is missing or empty.
   */
  private void setApplicationName(String defaultValue) {
    this.applicationName = getBuildProperties().getProperty("build.applicationName");
    if (Strings.isNullOrEmpty(this.applicationName)) this.applicationName = defaultValue;
  }

  public String getBuildVersion() {
    String version = getBuildProperties().getProperty("build.version");
    if (Strings.isNullOrEmpty(version)) return "development";
    return version;
  }

  /**
   * Needs applicationHome and is what sets logHome. It creates applicationHome/log and deletes the
   * older log files in it. It then writes applicationHome/log4jconfiguration.xml with ${logPath}
   * pointing at that folder, and starts Log4j from that file. sendErrorMail depends on this having
   * run.
   */
  public void initLog4j2(String log4jConfigurationFileName) throws Exception {
    this.logHome = applicationHome.resolve("log");
    createPath(logHome);
    Files.walkFileTree(logHome, new FileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
        // Every file whose name contains a hyphen is deleted, in subfolders too, so names such as
        // app-2.log go while app.log stays. This happens before Log4j opens any file.
        if (path.getFileName().toString().contains("-")) {
          Files.delete(path);
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path path, IOException exc) throws IOException {
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path path, IOException e) throws IOException {
        return FileVisitResult.CONTINUE;
      }
    });
    Path log4jConfiguration = applicationHome.resolve("log4jconfiguration.xml");
    // A configuration file that exists but is read-only is left untouched and used as is. In every
    // other case it is rewritten on each start.
    if (!Files.exists(log4jConfiguration) || Files.isWritable(log4jConfiguration)) {
      try {
        // read the log4j configuration from the application folder
        String log4jXML = null;
        // A log4jconfiguration.xml placed next to the jar takes priority over the bundled
        // resource. A read error there is logged and the resource is used instead.
        Path log4jConfigurationOutside = getApplicationFolder().resolve("log4jconfiguration.xml");
        if (Files.isReadable(log4jConfigurationOutside)) {
          try {
            log4jXML = new String(Files.readAllBytes(log4jConfigurationOutside), StandardCharsets.UTF_8);
          } catch (Exception e) {
            LogManager.getLogger().error("Could not read {}", log4jConfigurationOutside);
          }
        }
        // read the log4j configuration from the resources
        if (log4jXML == null) log4jXML = Resources.readResourceAsString(log4jConfigurationFileName);
        // Only the literal ${logPath} placeholder is replaced, always with a trailing separator,
        // for example C:\Users\x\AppData\Roaming\Co\App\development\log\.
        log4jXML = log4jXML.replace("${logPath}", logHome + File.separator);
        Files.write(log4jConfiguration, log4jXML.getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING);
      } catch (Exception e) {
        throw new Exception("Could not write " + log4jConfiguration + ", reason: " + e.getLocalizedMessage(), e);
      }
    }
    // Log4j reads the configuration from the file just written, not from the text in memory.
    Configurator.initialize("config", null, log4jConfiguration.toUri());
  }

  /**
   * Logs which code requested the exit, then always ends the JVM with status 0, for error exits
   * too. Starting at frame 2, the direct caller, it skips frames of this class's showError and any
   * method named exit, so the log names the real origin.
   */
  public void exit(String reason) {
    StackTraceElement element = null;
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    if (stackTrace.length > 2) {
      element = stackTrace[2];
      int j = 2;
      while ((element.getClassName().equals(ApplicationHelper.class.getName()) && "showError".equals(element.getMethodName()))
          || "exit".equals(element.getMethodName())) {
        element = stackTrace[++j];
      }
    }
    LogManager.getLogger().info("Exiting {}, exited from: {} reason: {}", applicationName, element, reason);
    System.exit(0);
  }

  /**
   * Returns the application Windows that has the focus or at least is visible.
   */
  public Window getActiveForm() {
    // Active windows are searched first, then visible ones, each time from the newest entry
    // backwards. The result is the parent for the dialogs, and null means no owner.
    if (openWindows != null) {
      // first check, if any of the windows has the focus
      for (int i = openWindows.size() - 1; i >= 0; i--) {
        Window w = openWindows.get(i);
        if (w.isActive()) {
          LogManager.getLogger().info("getActiveForm returns: {}", w);
          return w;
        }
      }
      // next check, of any of the windows is visible
      for (int i = openWindows.size() - 1; i >= 0; i--) {
        Window w = openWindows.get(i);
        if (w.isVisible()) {
          LogManager.getLogger().info("getActiveForm returns: {}", w);
          return w;
        }
      }
    }
    LogManager.getLogger().info("getActiveForm returns: null");
    return null;
  }

  /**
   * Shows a modal information dialog with the title "hint". It runs directly on the event dispatch
   * thread, and from any other thread it waits through invokeAndWait until the user closes it.
   * Failures of that hand-over are only logged.
   */
  public void showInformation(final String message) {
    Runnable showInformation = new Runnable() {
      @Override
      public void run() {
        JOptionPane.showMessageDialog(getActiveForm(),
            message,
            resourceBundle.getString("hint"),
            JOptionPane.INFORMATION_MESSAGE,
            getImageEatExceptions("applicationHelper_QuestionImage.png"));
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      showInformation.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(showInformation);
      } catch (InvocationTargetException | InterruptedException e) {
        LogManager.getLogger().error("Error while showing dialog", e);
      }
    }
  }

  /**
   * Queues the same dialog on the event queue and returns at once, without waiting for it to be
   * shown or closed.
   */
  public void showDelayedInformation(final String message) {
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        JOptionPane.showMessageDialog(getActiveForm(),
            message,
            resourceBundle.getString("hint"),
            JOptionPane.INFORMATION_MESSAGE,
            getImageEatExceptions("applicationHelper_QuestionImage.png"));
      }
    });
  }

  /**
   * Uses the current active window as the parent.
   */
  public void showError(String errorMessage, Throwable throwable, boolean exit) {
    showError(getActiveForm(), errorMessage, throwable, exit);
  }

  /**
   * Fills a missing message: an SQLException's text goes through the error.2 format, any other
   * throwable gives its own text, and otherwise error.1 is used. It logs the error, shows a modal
   * dialog and waits until it is closed, and only after that exits if exit is set.
   */
  public void showError(final Window parent, String errorMessage, final Throwable throwable, final boolean exit) {
    if (errorMessage == null) {
      if (throwable != null && throwable.getLocalizedMessage() != null) {
        if (throwable instanceof SQLException) {
          errorMessage = String.format(ApplicationHelper.resourceBundle.getString("error.2"), throwable.getLocalizedMessage());
        } else {
          errorMessage = throwable.getLocalizedMessage();
        }
      } else {
        errorMessage = ApplicationHelper.resourceBundle.getString("error.1");
      }
    }
    String className = ApplicationHelper.class.getName();
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // Logs under the class that called into showError: frames of ApplicationHelper.showError are
    // skipped, so the overload chain showError(Throwable, boolean) called from Foo.bar logs under
    // Foo.
    if (stackTrace.length > 2) {
      StackTraceElement stackTraceElement = stackTrace[2];
      int j = 2;
      while ((stackTraceElement.getClassName().equals(ApplicationHelper.class.getName()) && "showError".equals(stackTraceElement.getMethodName()))) {
        stackTraceElement = stackTrace[++j];
      }
      className = stackTraceElement.getClassName();
    }
    LogManager.getLogger(className).error(errorMessage, throwable);
    if (errorSupportMessage != null && errorSupportMessage.length() > 0) {
      // HTML messages need <br> tags for the blank line, because JOptionPane renders "<html>" text
      // as HTML and ignores the newlines.
      if (errorMessage.contains("<html>")) {
        errorMessage += "<br><br>" + errorSupportMessage;
      } else {
        errorMessage += "\n\n" + errorSupportMessage;
      }
    }
    final String finalErrorMessage = errorMessage;
    Runnable showMessageDialog = new Runnable() {
      @Override
      public void run() {
        // Database errors get the error.3 title and all others error.4. Both use the same error
        // icon.
        if (throwable instanceof SQLException) {
          JOptionPane.showMessageDialog(parent,
              finalErrorMessage,
              resourceBundle.getString("error.3"),
              JOptionPane.ERROR_MESSAGE,
              getImageEatExceptions("applicationHelper_ErrorImage.png"));
        } else {
          JOptionPane.showMessageDialog(parent,
              finalErrorMessage,
              resourceBundle.getString("error.4"),
              JOptionPane.ERROR_MESSAGE,
              getImageEatExceptions("applicationHelper_ErrorImage.png"));
        }
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      showMessageDialog.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(showMessageDialog);
      } catch (InvocationTargetException | InterruptedException e) {
        LogManager.getLogger().error("Error while showing dialog", e);
      }
    }
    if (exit) exit("Error");
  }

  /**
   * The message comes from the throwable, or error.1 if it has none.
   */
  public void showError(Throwable throwable, boolean exit) {
    showError(null, throwable, exit);
  }

  public void showError(String errorMessage, boolean exit) {
    showError(errorMessage, null, exit);
  }

  /**
   * The icon depends on the text. A lower-cased " lösch" or " delete", with the leading space,
   * selects the delete image, so "Really delete file?" matches but a text starting with "Delete"
   * does not. Returns true only when the first option, okText, is picked. Closing the dialog gives
   * -1 and so false.
   */
  public boolean showContinue(String question, String okText) {
    Object[] options = {okText,
        resourceBundle.getString("button.cancel")};
    String lowerCaseText = question.toLowerCase();
    if ((lowerCaseText.indexOf(" lösch") > -1) ||
        (lowerCaseText.indexOf(" delete") > -1)) {
      return JOptionPane.showOptionDialog(getActiveForm(),
          question,
          resourceBundle.getString("confirmation"),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.PLAIN_MESSAGE,
          getImageEatExceptions("applicationHelper_DeleteImage.png"),
          options,
          options[0]) == JOptionPane.YES_OPTION;
    } else {
      return JOptionPane.showOptionDialog(getActiveForm(),
          question,
          resourceBundle.getString("confirmation"),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.PLAIN_MESSAGE,
          getImageEatExceptions("applicationHelper_QuestionImage.png"),
          options,
          options[0]) == JOptionPane.YES_OPTION;
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  public boolean showContinue(String question) {
    String lowerCaseText = question.toLowerCase();
    if ((lowerCaseText.indexOf(" lösch") > -1) ||
        (lowerCaseText.indexOf(" delete") > -1)) {
      return JOptionPane.showConfirmDialog(getActiveForm(),
          question,
          resourceBundle.getString("confirmation"),
          JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
          getImageEatExceptions("applicationHelper_DeleteImage.png")) == JOptionPane.YES_OPTION;
    } else {
      return JOptionPane.showConfirmDialog(getActiveForm(),
          question,
          resourceBundle.getString("confirmation"),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.PLAIN_MESSAGE,
          getImageEatExceptions("applicationHelper_QuestionImage.png")) == JOptionPane.YES_OPTION;
    }
  }

  /**
   * Returns the entered text, or null when the user cancels.
   */
  public String askQuestion(String question) {
    return JOptionPane.showInputDialog(getActiveForm(), question);
  }

  @SuppressWarnings("UnusedDeclaration")
  public String askQuestion(String question, String title) {
    return JOptionPane.showInputDialog(getActiveForm(), question, title, JOptionPane.PLAIN_MESSAGE);
  }

  @SuppressWarnings("UnusedDeclaration")
  public String askPredefinedQuestion(String question, String predefined) {
    return JOptionPane.showInputDialog(getActiveForm(),
        question,
        predefined);
  }

  @SuppressWarnings("UnusedDeclaration")
  public String askPredefinedQuestion(String question, String title, String predefined) {
    return (String) JOptionPane.showInputDialog(getActiveForm(),
        question,
        title,
        JOptionPane.PLAIN_MESSAGE,
        null,
        null,
        predefined);
  }


  public Path getUserHome() {
    return userHome;
  }

  public Path getApplicationHome() {
    return applicationHome;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public String getErrorSupportMessage() {
    return errorSupportMessage;
  }

  public void setErrorSupportMessage(String errorSupportMessage) {
    this.errorSupportMessage = errorSupportMessage;
  }

  /**
   * Moves the window, without resizing it, so that it fits the screen area of its current graphics
   * configuration. That area is reduced by the screen insets such as a taskbar when
   * getScreenInsets is set. With a 1920-wide screen at x 0, a 400-wide window at x 1800 moves to x
   * 1520.
   */
  public void ensureWholeWindowIsOnScreen(Window window, boolean getScreenInsets) {
    GraphicsConfiguration configuration = window.getGraphicsConfiguration();
    Rectangle screenBounds = configuration.getBounds();
    if (getScreenInsets) {
      Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
      screenBounds = new Rectangle(
          screenBounds.x + insets.left,
          screenBounds.y + insets.top,
          screenBounds.width - insets.left - insets.right,
          screenBounds.height - insets.top - insets.bottom);
    }
    Rectangle windowBounds = window.getBounds();
    if (windowBounds.x + windowBounds.width > screenBounds.x + screenBounds.width)
      windowBounds.x = screenBounds.x + screenBounds.width - windowBounds.width;
    if (windowBounds.y + windowBounds.height > screenBounds.y + screenBounds.height)
      windowBounds.y = screenBounds.y + screenBounds.height - windowBounds.height;
    // The left and top limits are applied after the right and bottom ones, so a window larger than
    // the screen keeps its top-left corner visible. A 2000-wide window first gets x -80, which
    // this line then raises to 0.
    if (windowBounds.x < screenBounds.x) windowBounds.x = screenBounds.x;
    if (windowBounds.y < screenBounds.y) windowBounds.y = screenBounds.y;
    window.setBounds(windowBounds);
  }


  /**
   * Returns the value that follows name in args. Scanning from the second-to-last element
   * backwards means the last occurrence wins, and a name that is the final argument has no value.
   * For {"-language", "de", "-language", "en"} with "-language", the result is "en". Arrays with
   * fewer than two elements give null.
   */
  public static String getProgramArgument(String[] args, String name) {
    for (int i = args.length - 2; i >= 0; i--) {
      if (name.equals(args[i])) return args[i + 1];
    }
    return null;
  }

  /**
   * Selects a locale from -language and -country. A missing country matches only locales without a
   * country, and a missing language matches any language. Each match sets the default locale and
   * reloads the bundle, so the last matching available locale wins. With neither argument nothing
   * changes.
   */
  public static void setApplicationLocaleThroughProgramArguments(String[] args) {
    String language = ApplicationHelper.getProgramArgument(args, "-language");
    String country = ApplicationHelper.getProgramArgument(args, "-country");
    if (language != null || country != null) {
      for (Locale locale : Arrays.asList(Locale.getAvailableLocales())) {
        if ((country == null ? "".equals(locale.getCountry()) : country.equalsIgnoreCase(locale.getCountry())) &&
            (language == null || language.equalsIgnoreCase(locale.getLanguage()))) {
          Locale.setDefault(locale);
          loadResourceBundle(locale);
        }
      }
    }
  }

  /**
   * The bundle's base name is this class's full name, so its property files sit in the de/zalvaRen
   * package as ApplicationHelper*.properties.
   */
  public static void loadResourceBundle(Locale locale) {
    resourceBundle = ResourceBundle.getBundle(ApplicationHelper.class.getName(), locale);
  }

}
