import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives a real KoordTrans window as a user would, the file choosers aside.
 */
class Gui {
  /**
   * Every Gui opens its own window.
   */
  final KoordTrans kt = new KoordTrans();

  /**
   * Depth-first, so nested panels are searched too.
   */
  static List<Component> all(Container c) {
    List<Component> list = new ArrayList<Component>();
    for (Component child : c.getComponents()) {
      list.add(child);
      if (child instanceof Container)
        list.addAll(all((Container) child));
    }
    return list;
  }

  /** The button (or radio button, check box) of the window with this text or name */
  AbstractButton button(String textOrName) {
    // The first match wins. Radio buttons match by name because TransSettingPanel names them by
    // their key.
    for (Component c : all(kt.getContentPane()))
      if (c instanceof AbstractButton && (textOrName.equals(((AbstractButton) c).getText()) || textOrName.equals(c.getName())))
        return (AbstractButton) c;
    throw new AssertionError("no button " + textOrName);
  }

  AbstractButton button(String section, int index) {
    return button(kt.lc.getEntry(section, index));
  }

  /** Clicks on the event thread and closes the message dialog the click shows; returns its message or null */
  static String click(AbstractButton b) throws Exception {
    // Single-element arrays hold results that the event-thread lambdas write.
    final String[] msg = { null };
    final Throwable[] failure = { null };
    final CountDownLatch finished = new CountDownLatch(1);
    // invokeLater rather than invokeAndWait, because doClick can block in a modal dialog. The test
    // thread keeps polling and closes that dialog.
    SwingUtilities.invokeLater(() -> {
      try {
        b.doClick(0);
      } catch (Throwable t) {
        failure[0] = t;
      } finally {
        finished.countDown();
      }
    });
    // Polls every 20 ms until the click returns. If several dialogs appear, only the last message
    // is kept.
    while (!finished.await(20, TimeUnit.MILLISECONDS))
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing()) {
            for (Component c : all(w))
              if (c instanceof JOptionPane)
                msg[0] = String.valueOf(((JOptionPane) c).getMessage());
            w.dispose();
          }
      });
    if (failure[0] != null)
      throw new AssertionError(failure[0]);
    return msg[0];
  }

  String click(String section, int index) throws Exception {
    return click(button(section, index));
  }

  static File write(File dir, String name, String text) throws Exception {
    File f = new File(dir, name);
    Files.write(f.toPath(), text.getBytes());
    return f;
  }

  /** Sets the chosen files and presses "read files" */
  String read(File source, File target) throws Exception {
    // Sets the files directly, bypassing the file choosers.
    kt.settingP.sourceFile1 = source;
    kt.settingP.sourceFile2 = target;
    return click("Buttons", 1);
  }

  String report() throws Exception {
    return kt.resultP.getDocument().getText(0, kt.resultP.getDocument().getLength());
  }

  /** The coordinates of each transformed point that the report lists, by point number */
  java.util.Map<String, double[]> reportedPoints() throws Exception {
    String r = report();
    // Parses only after the last "Transformation". If the report lacks that word, lastIndexOf
    // gives -1 and substring throws.
    r = r.substring(r.lastIndexOf("Transformation"));
    java.util.Map<String, double[]> points = new java.util.HashMap<String, double[]>();
    // The Z group is optional, so 2D points get two values and 3D points get three.
    Matcher m = Pattern.compile("Nr\\. (\\S+)\\s+X = (\\S+)\\s+Y = (\\S+)(\\s+Z = (\\S+))?").matcher(r);
    while (m.find())
      points.put(m.group(1), m.group(5) == null ? new double[] { Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)) }
          : new double[] { Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(5)) });
    return points;
  }

  /** The numbers of the parameter part of the report */
  List<Double> reportedNumbers() throws Exception {
    String r = report();
    List<Double> numbers = new ArrayList<Double>();
    // Matches only numbers with a decimal point. "-0.5" is taken, but "12" is skipped.
    Matcher m = Pattern.compile("[-+]?\\d+\\.\\d+").matcher(r.substring(0, r.lastIndexOf("Transformation")));
    while (m.find())
      numbers.add(Double.parseDouble(m.group()));
    return numbers;
  }
}
