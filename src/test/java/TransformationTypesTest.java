/*
 * Each run takes one row of Data.TYPES: a type key, a Data.Model and the parameter values the fit
 * should find. A key containing "3D" switches to 3D points. Runs drive Gui by choosing the type,
 * reading source and target files generated from Data, and pressing calculate. They then check the
 * reported parameters and points, the variance factor after a blunder with one point dropped, and
 * the A and B Jacobians of getMathModel against central differences.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Every transformation type fitted and applied through the window, and its mathematical model
 * against finite differences.
 */
@RunWith(Parameterized.class)
public class TransformationTypesTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * name = "{0}" labels each run with its type key.
   */
  @Parameters(name = "{0}")
  public static Collection<Object[]> types() {
    return Arrays.asList(Data.TYPES);
  }

  private final String key;
  private final Data.Model model;
  private final double[] known;
  private final boolean is3D;

  public TransformationTypesTest(String key, Data.Model model, double[] known) {
    this.key = key;
    this.model = model;
    this.known = known;
    // The key text alone decides the point dimension used for files, B columns and redundancy.
    this.is3D = key.contains("3D");
  }

  /** Reads the files of the type and presses calculate (model type GHM, as the window starts) */
  private Gui fit() throws Exception {
    return fit(0);
  }

  /**
   * blunder goes to Data.targets; 0 gives targets that the known parameters map exactly.
   */
  private Gui fit(double blunder) throws Exception {
    Gui g = new Gui();
    Gui.click(g.button(key));
    g.read(Data.source(dir.getRoot(), is3D), Data.target(dir.getRoot(), Data.targets(model, blunder)));
    g.click("Buttons", 2);
    return g;
  }

  @Test
  public void fitsKnownParametersAndTransformsOntoTargets() throws Exception {
    Gui g = fit();
    List<Double> numbers = g.reportedNumbers();
    // A known value may appear anywhere among the reported numbers, within 1e-9 relative, for
    // example ±1e-6 for a value of 1000.
    for (double p : known)
      assertTrue(key + " reports " + p + " in " + numbers, numbers.stream().anyMatch(n -> Math.abs(n - p) < 1e-9 * Math.max(1, Math.abs(p))));
    Map<String, double[]> points = g.reportedPoints();
    double[][] targets = Data.targets(model, 0);
    // Every pass point is reported once under the name "P" + i and must land on its exact target
    // to within 1e-8.
    assertEquals(Data.POINTS.length, points.size());
    for (int i = 0; i < targets.length; i++)
      assertArrayEquals(targets[i], points.get("P" + i));
    // After a successful calculation the window shows tab index 3.
    assertEquals(3, g.kt.ToolsjTabbedPane.getSelectedIndex());

    // too few common points: every pass point unticked
    for (int i = 0; i < Data.POINTS.length; i++)
      g.kt.passpointPanel.passPointTable.setValueAt(false, i, 7);
    g.click("Buttons", 2);
    assertTrue(g.report(), g.report().contains("Not enough points!"));
  }

  /** σ² is Ω by the redundancy, the coordinates of the pass points less the unknowns */
  @Test
  public void varianceFactorDividesOmegaByTheRedundancy() throws Exception {
    Assume.assumeFalse(key.equals("Poly2D")); // reports Ω per axis only
    Gui g = fit(3);
    // Dropping point 0 makes the redundancy dims·(n − 1) − unknowns; for instance, 2D with 5
    // points and 4 unknowns gives 2·4 − 4 = 4.
    g.kt.passpointPanel.passPointTable.setValueAt(false, 0, 7);
    g.click("Buttons", 2);
    List<Double> numbers = g.reportedNumbers();
    int dims = is3D ? 3 : 2;
    double sigma2 = numbers.get(0) / (dims * (Data.POINTS.length - 1) - known.length);
    // The blunder of 3 keeps Ω clearly above zero, so the ratio checks below test a real division.
    assertTrue(numbers.get(0) > 0.1);
    assertEquals(key, sigma2, numbers.get(1), 1e-12);
    assertEquals(key, Math.sqrt(dims * sigma2), numbers.get(2), 1e-12);
  }

  /**
   * Compares element by element with a fixed tolerance of 1e-8.
   */
  static void assertArrayEquals(double[] expected, double[] actual) {
    assertEquals(expected.length, actual.length);
    for (int i = 0; i < expected.length; i++)
      assertEquals(expected[i], actual[i], 1e-8);
  }

  /** A by the unknowns and B by the observations, at a point off the solution */
  @Test
  public void mathModelMatchesFiniteDifferences() throws Exception {
    // Only getMathModel of the fitted transformation is used, evaluated at parameters moved away
    // from the solution.
    Transformation t = fit().kt.settingP.getTransformation();
    Vector<Point23> s = new Vector<Point23>(), z = new Vector<Point23>();
    double[][] targets = Data.targets(model, 3);
    for (int i = 0; i < 4; i++) {
      double[] p = Data.POINTS[i];
      s.add(is3D ? new Point23("P" + i, p[0], p[1], p[2]) : new Point23("P" + i, p[0], p[1]));
      z.add(is3D ? new Point23("P" + i, targets[i][0], targets[i][1], targets[i][2]) : new Point23("P" + i, targets[i][0], targets[i][1]));
    }
    double[] X = new double[known.length];
    for (int j = 0; j < X.length; j++)
      X[j] = known[j] + 1e-3 * (j + 1) * Math.max(1, Math.abs(known[j]));
    MathematicalModel m = t.getMathModel("GHM", s, z, X);
    double[][] A = m.getJacobiA(), B = m.getJacobiB();
    for (int j = 0; j < X.length; j++) {
      // Central difference per unknown, (w(X + h) − w(X − h)) / 2h, with h = 1e-5 scaled by the
      // size of the value.
      double h = 1e-5 * Math.max(1, Math.abs(X[j]));
      double[] Xp = X.clone(), Xm = X.clone();
      Xp[j] += h;
      Xm[j] -= h;
      double[] wp = t.getMathModel("GHM", s, z, Xp).getErrorVector(), wm = t.getMathModel("GHM", s, z, Xm).getErrorVector();
      for (int r = 0; r < A.length; r++)
        assertEquals(key + " A[" + r + "][" + j + "]", (wp[r] - wm[r]) / (2 * h), A[r][j], 1e-6 * (1 + Math.abs(A[r][j])));
    }
    // B columns run point by point, source coordinates first and then target coordinates. For
    // example, in 2D the target y of point 1 (c = 3) is column 2·2·1 + 3 = 7.
    int perPoint = is3D ? 3 : 2;
    for (int i = 0; i < s.size(); i++)
      for (int c = 0; c < 2 * perPoint; c++) {
        Point23 p = (c < perPoint ? s : z).get(i);
        // Steps of ±1e-4 give the divisor 2e-4.
        double[] wp = observe(t, s, z, X, p, c % perPoint, 1e-4), wm = observe(t, s, z, X, p, c % perPoint, -1e-4);
        for (int r = 0; r < B.length; r++)
          assertEquals(key + " B[" + r + "][" + (2 * perPoint * i + c) + "]", (wp[r] - wm[r]) / 2e-4, B[r][2 * perPoint * i + c],
              1e-6 * (1 + Math.abs(B[r][2 * perPoint * i + c])));
      }
  }

  /** w with coordinate c of point p moved by h */
  private static double[] observe(Transformation t, Vector<Point23> s, Vector<Point23> z, double[] X, Point23 p, int c, double h) {
    // z is read only from 3D points; 0 stands in otherwise and is never written to them.
    double[] old = { p.getX(), p.getY(), p.is3DPoint() ? p.getZ() : 0 };
    if (c == 0) p.setX(old[0] + h);
    if (c == 1) p.setY(old[1] + h);
    if (c == 2) p.setZ(old[2] + h);
    double[] w = t.getMathModel("GHM", s, z, X).getErrorVector();
    // The coordinates are restored so that the next column's differences start from the unchanged
    // points; z is written back only when c is 2, the only case that moved it.
    p.setX(old[0]);
    p.setY(old[1]);
    if (c == 2) p.setZ(old[2]);
    return w;
  }
}
