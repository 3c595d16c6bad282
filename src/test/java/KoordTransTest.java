/*
 * Runs each job of the window through Gui on a real KoordTrans window, with point files written by
 * Data into a temporary folder. The helper read selects a type by key, writes matching source and
 * target files and expects the read to show no message dialog; later clicks on the calculate
 * button then work on that state. Results are checked through the report text, the pass point
 * table, the start-value fields and the Transformation the setting panel holds after a
 * calculation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the window, each as a user does it.
 */
public class KoordTransTest {
  /**
   * Each test gets a fresh folder, so files written under the same names never carry over between
   * tests.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Exact 4P2D1 targets without a blunder, shared by several tests as expected output or as input.
   */
  private static final double[][] HELMERT = Data.targets((Data.Model) Data.type("4P2D1")[1], 0);

  private Gui read(String key, double[][] targets) throws Exception {
    Gui g = new Gui();
    Gui.click(g.button(key));
    // A null message means the read showed no dialog. The source is 3D exactly when the key
    // contains "3D".
    assertNull(g.read(Data.source(dir.getRoot(), key.contains("3D")), Data.target(dir.getRoot(), targets)));
    return g;
  }

  private static double[] parameters(Transformation t) {
    // A fixed order, so two fits can be compared element by element with zeros for unused
    // parameters.
    return new double[] { t.M, t.R, t.Rx, t.Ry, t.Rz, t.Tx, t.Ty, t.Tz };
  }

  /** Distance of a 4P2D1 result from the known parameters, in units of the coordinates */
  private static double offKnown(Transformation t) {
    // Scale and rotation are weighted by 1000, so an error of 0.0001 in M adds 0.1, like 0.1 units
    // of translation. The values match the blundered data of
    // reWeightingBringsABlunderedFitNearerTheKnownParameters.
    return 1000 * Math.abs(t.M - 1.0002) + 1000 * Math.abs(t.R - 0.3) + Math.abs(t.Tx - 10) + Math.abs(t.Ty + 5);
  }

  @Test
  public void startShowsTabsMenuAndLanguageTexts() throws Exception {
    Gui g = new Gui();
    KoordTrans kt = g.kt;
    Component[] tabs = { kt.settingP, kt.transSettingP, kt.passpointPanel, kt.resultP.getParent().getParent() };
    // Four tabs in this order, each titled from the "Tabs" entries of the language table.
    assertEquals(4, kt.ToolsjTabbedPane.getTabCount());
    for (int i = 0; i < 4; i++) {
      assertEquals(tabs[i], kt.ToolsjTabbedPane.getComponentAt(i));
      assertEquals(kt.lc.getEntry("Tabs", i), kt.ToolsjTabbedPane.getTitleAt(i));
    }
    assertEquals(kt.opSItem, kt.getJMenuBar().getMenu(0).getItem(0));
    assertEquals(kt.opZItem, kt.getJMenuBar().getMenu(0).getItem(1));
    assertEquals(kt.spTransItem, kt.getJMenuBar().getMenu(0).getItem(2));

    List<String> texts = new ArrayList<String>();
    texts.add(kt.getTitle());
    texts.add(kt.getJMenuBar().getMenu(0).getText());
    for (int i = 0; i < 3; i++)
      texts.add(kt.getJMenuBar().getMenu(0).getItem(i).getText());
    for (Component c : Gui.all(kt.getContentPane())) {
      if (c instanceof JLabel)
        texts.add(((JLabel) c).getText());
      if (c instanceof AbstractButton)
        texts.add(((AbstractButton) c).getText());
      if (c instanceof javax.swing.JTextField)
        texts.add(((javax.swing.JTextField) c).getText());
      if (c instanceof JComponent && ((JComponent) c).getBorder() instanceof TitledBorder)
        texts.add(((TitledBorder) ((JComponent) c).getBorder()).getTitle());
    }
    // Enough texts prove the walk reached the panels; none may read "No Value!".
    assertTrue(texts.size() > 60);
    for (String s : texts)
      assertFalse(texts.toString(), s.contains("No Value!"));

    JLabel hint = null;
    for (Component c : Gui.all(kt.settingP))
      if (c instanceof JLabel && ((JLabel) c).getText().equals(kt.lc.getEntry("Labels", 25)))
        hint = (JLabel) c;
    // A click on the hint label (Labels entry 25) switches to tab 1.
    hint.dispatchEvent(new MouseEvent(hint, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    assertEquals(1, kt.ToolsjTabbedPane.getSelectedIndex());
  }

  @Test
  public void readFilesFillsPassPointTable() throws Exception {
    double[][] targets = Data.targets((Data.Model) Data.type("7P3D1")[1], 0);
    // The target file holds P0 to P5 only, so the table lists six pairs.
    Gui g = read("7P3D1", java.util.Arrays.copyOf(targets, 6)); // P6, P7 only in the source file
    assertTrue(g.button("Buttons", 2).isEnabled());
    JTable table = g.kt.passpointPanel.passPointTable;
    assertEquals(6, table.getRowCount());
    for (int i = 0; i < 6; i++) {
      assertEquals("P" + i, table.getValueAt(i, 0));
      // Columns 1 to 6 hold weights that start at "1.0", and column 7 holds the tick that marks a
      // point as used.
      for (int c = 1; c <= 6; c++)
        assertEquals("1.0", table.getValueAt(i, c));
      assertEquals(Boolean.TRUE, table.getValueAt(i, 7));
    }
    assertTrue(table.isCellEditable(0, 3));

    g = read("4P2D1", HELMERT);
    table = g.kt.passpointPanel.passPointTable;
    assertEquals(8, table.getRowCount());
    // For a 2D read the z weights in columns 3 and 6 are "0.0" and cannot be edited.
    assertEquals("0.0", table.getValueAt(0, 3));
    assertEquals("0.0", table.getValueAt(0, 6));
    assertFalse(table.isCellEditable(0, 3));

    g = new Gui();
    File source = Data.source(dir.getRoot(), false);
    g.kt.settingP.sourceFile1 = source;
    // Only a source file is set, so the read stops with message 3.
    assertEquals(g.kt.lc.getEntry("Message", 3), g.click("Buttons", 1));
    assertEquals(g.kt.lc.getEntry("Message", 1), g.read(source, new File(dir.getRoot(), "missing.txt")));
    // Two files with no point name in common give message 2 and leave calculation disabled.
    assertEquals(g.kt.lc.getEntry("Message", 2), g.read(source, Gui.write(dir.getRoot(), "other.txt", "Q1,1,2\nQ2,3,4\n")));
    assertFalse(g.button("Buttons", 2).isEnabled());
  }

  @Test
  public void ownStartValuesAreEditableForTheTypeAndStartTheFit() throws Exception {
    Gui g = read("7P3D1", Data.targets((Data.Model) Data.type("7P3D1")[1], 0));
    // RadioButton 1 opens start values; which fields are editable depends on the type, 7P3D1 and
    // 4P2D1 each having their own set. RadioButton 0 leaves no field editable.
    Gui.click(g.button("RadioButton", 1));
    assertEditable(g, 0, 1, 2, 4, 5, 7, 8);
    Gui.click(g.button("4P2D1"));
    assertEditable(g, 0, 1, 2, 5);
    Gui.click(g.button("RadioButton", 0));
    assertEditable(g);

    g = read("4P2D1", HELMERT);
    Gui.click(g.button("RadioButton", 1));
    // M = -1 and R = π + 0.3 give the same map: the fit keeps to the start it was given
    g.kt.settingP.approxValueTextfields.get(0).setText("-1");
    g.kt.settingP.approxValueTextfields.get(1).setText("3.4");
    // A non-numeric start value is read as zero and shown back as "0.0".
    g.kt.settingP.approxValueTextfields.get(2).setText("abc");
    g.click("Buttons", 2);
    Transformation t = g.kt.settingP.getTransformation();
    // Both results stay near the given start, not near 1.0002 and 0.3.
    assertEquals(-1.0002, t.M, 1e-9);
    assertEquals(0.3 + Math.PI, t.R, 1e-9);
    assertEquals("0.0", g.kt.settingP.approxValueTextfields.get(2).getText());
  }

  private static void assertEditable(Gui g, int... fields) {
    Vector<javax.swing.JTextField> tf = g.kt.settingP.approxValueTextfields;
    for (int i = 0; i < tf.size(); i++) {
      final int field = i;
      // A field must be editable exactly when its index is listed.
      assertEquals("field " + i, java.util.stream.IntStream.of(fields).anyMatch(f -> f == field), tf.get(i).isEditable());
    }
  }

  @Test
  public void givenParametersTransformTheTickedSourcePoints() throws Exception {
    Gui g = new Gui();
    // RadioButton 2 applies given parameters, so reading a source file alone is enough.
    Gui.click(g.button("RadioButton", 2));
    g.kt.settingP.sourceFile1 = Data.source(dir.getRoot(), false);
    assertNull(g.click("Buttons", 1));
    // Unticking row 1 leaves P1 out of the report, so 7 of 8 points appear.
    g.kt.passpointPanel.passPointTable.setValueAt(false, 1, 7);
    // Only the fields editable for 4P2D1 (0, 1, 2, 5) get values.
    String[] given = { "1.0002", "0.3", "1000", "", "", "-500" };
    for (int i = 0; i < given.length; i++)
      g.kt.settingP.approxValueTextfields.get(i).setText(given[i]);
    assertNull(g.click("Buttons", 2));
    Map<String, double[]> points = g.reportedPoints();
    assertEquals(7, points.size());
    assertNull(points.get("P1"));
    for (int i = 0; i < 8; i++)
      if (i != 1)
        TransformationTypesTest.assertArrayEquals(HELMERT[i], points.get("P" + i));

    for (String key : new String[] { "Bili2D", "Proj2D", "Poly2D" }) {
      Gui.click(g.button(key));
      // For these types given parameters are refused with message 4.
      assertEquals(g.kt.lc.getEntry("Message", 4), g.click("Buttons", 2));
    }

    // a read for an estimation, P6 and P7 only in the source file: still every source point
    g = read("4P2D1", java.util.Arrays.copyOf(HELMERT, 6));
    Gui.click(g.button("RadioButton", 2));
    for (int i = 0; i < given.length; i++)
      g.kt.settingP.approxValueTextfields.get(i).setText(given[i]);
    assertNull(g.click("Buttons", 2));
    assertEquals(8, g.reportedPoints().size());
    TransformationTypesTest.assertArrayEquals(HELMERT[7], g.reportedPoints().get("P7"));
    // and the source read for given parameters holds no target points for an estimation
    assertNull(g.click("Buttons", 1));
    Gui.click(g.button("RadioButton", 0));
    // Estimation needs target points, so it stops with message 2.
    assertEquals(g.kt.lc.getEntry("Message", 2), g.click("Buttons", 2));
  }

  @Test
  public void reWeightingBringsABlunderedFitNearerTheKnownParameters() throws Exception {
    // small translations: the first step after Levenberg-Marquardt is already below stopiteration
    double[][] blundered = Data.targets(Data.plane(1.0002, 1.0002, 0.3, 0.3, 10, -5), 5);
    // Model 3 is GMM and model 4 is GHM, as
    // modelTypesReachKnownParametersAndHeavySourceWeightsMakeGhmGmm asserts.
    for (int model = 3; model <= 4; model++) {
      Gui g = read("4P2D1", blundered);
      Gui.click(g.button("RadioButton", model));
      g.click("Buttons", 2);
      Transformation l2 = g.kt.settingP.getTransformation();
      g.kt.settingP.reWeight.setSelected(true);
      g.click("Buttons", 2);
      Transformation l1 = g.kt.settingP.getTransformation();
      assertTrue(l1.isComplete);
      // Reweighting must at least halve the distance from the known parameters.
      assertTrue(g.kt.settingP.getModelType() + ": " + offKnown(l1) + " < " + offKnown(l2), offKnown(l1) < offKnown(l2) / 2);
    }
  }

  @Test
  public void modelTypesReachKnownParametersAndHeavySourceWeightsMakeGhmGmm() throws Exception {
    Gui g = read("4P2D1", HELMERT);
    Gui.click(g.button("RadioButton", 3));
    g.click("Buttons", 2);
    assertEquals("GMM", g.kt.settingP.getModelType());
    // Exact data must give the known 4P2D1 parameters, with zeros for those the type lacks.
    TransformationTypesTest.assertArrayEquals(new double[] { 1.0002, 0.3, 0, 0, 0, 1000, -500, 0 }, parameters(g.kt.settingP.getTransformation()));

    for (String key : new String[] { "4P2D1", "7P3D1" }) {
      double[][] noisy = Data.targets((Data.Model) Data.type(key)[1], 0);
      for (int i = 0; i < noisy.length; i++)
        for (int c = 0; c < noisy[i].length; c++)
          noisy[i][c] += 0.01 * ((i + c) % 3 - 1);
      g = read(key, noisy);
      Gui.click(g.button("RadioButton", 3));
      g.click("Buttons", 2);
      double[] gmm = parameters(g.kt.settingP.getTransformation());
      for (int i = 0; i < noisy.length; i++)
        for (int c = 1; c <= 3; c++)
          g.kt.passpointPanel.passPointTable.setValueAt("1e8", i, c);
      Gui.click(g.button("RadioButton", 4));
      g.click("Buttons", 2);
      assertEquals("GHM", g.kt.settingP.getModelType());
      double[] ghm = parameters(g.kt.settingP.getTransformation());
      for (int i = 0; i < gmm.length; i++)
        assertEquals(key, gmm[i], ghm[i], 1e-7 * Math.max(1, Math.abs(gmm[i])));
    }
  }

  @Test
  public void saveWritesTransformedPointsThatReadBack() throws Exception {
    Gui g = read("7P3D1", Data.targets((Data.Model) Data.type("7P3D1")[1], 0));
    File out = new File(dir.getRoot(), "out.txt");
    // Before a calculation saving returns false and creates no file.
    assertFalse(g.kt.settingP.saveFileActionPerformed(out));
    assertFalse(out.exists());

    g.click("Buttons", 2);
    assertTrue(g.kt.settingP.saveFileActionPerformed(out));
    List<String> lines = Files.readAllLines(out.toPath());
    assertEquals(8, lines.size());
    // Each line: eight spaces, the name, then three signed values with six decimals and a trailing
    // space.
    assertTrue(lines.get(0), lines.get(0).matches(" {8}P0(, +[+-]\\d+\\.\\d{6}){3} "));
    // Reading the output back by columns 1 to 4 must give the exact 7P3D1 targets to 1e-6.
    Vector<Point23> back = new CSVFileReader(out).getPointsFromFile(",", 1, 2, 3, 4);
    double[][] targets = Data.targets((Data.Model) Data.type("7P3D1")[1], 0);
    for (int i = 0; i < 8; i++) {
      assertEquals("P" + i, back.get(i).getPKT());
      assertEquals(targets[i][0], back.get(i).getX(), 1e-6);
      assertEquals(targets[i][1], back.get(i).getY(), 1e-6);
      assertEquals(targets[i][2], back.get(i).getZ(), 1e-6);
    }
  }
}
