/*
 * Unit tests of the building blocks used by the transformations: table cell rules, point-file
 * parsing, matrix helpers, one adjustment step, and point arithmetic. Each test builds its inputs
 * inline and traces expected values by hand. Point files are written with Gui.write into a
 * TemporaryFolder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the jobs rest on: table, file reader, matrices and points.
 */
public class RulesTest {
  /**
   * JUnit creates a fresh folder before each test and deletes it afterwards, so written files
   * never carry over between tests.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void passPointTableEditsAndStoresWeights() {
    PPTableModel plane = new PPTableModel(2, false), space = new PPTableModel(2, true);
    // On row 1 the plane table locks columns 0, 3 and 6, while the space table opens 3 and 6;
    // column 0 stays locked in both.
    for (int c : new int[] { 0, 3, 6 })
      assertFalse(plane.isCellEditable(1, c));
    assertTrue(plane.isCellEditable(1, 1));
    assertTrue(space.isCellEditable(1, 3));
    assertTrue(space.isCellEditable(1, 6));
    assertFalse(space.isCellEditable(1, 0));

    // Values are parsed on entry: "-2.5" is kept as its absolute value "2.5", a non-number in
    // column 2 falls back to "1.0", and an empty string clears the cell to null.
    plane.setValueAt("-2.5", 0, 1);
    assertEquals("2.5", plane.getValueAt(0, 1));
    plane.setValueAt("heavy", 0, 2);
    assertEquals("1.0", plane.getValueAt(0, 2));
    plane.setValueAt("", 0, 1);
    assertNull(plane.getValueAt(0, 1));
    // Column 7 holds a Boolean that is false until set, and its class is reported as Boolean,
    // which a JTable shows as a check box.
    assertEquals(Boolean.FALSE, plane.getValueAt(1, 7));
    plane.setValueAt(true, 1, 7);
    assertEquals(Boolean.TRUE, plane.getValueAt(1, 7));
    assertEquals(Boolean.class, plane.getColumnClass(7));
  }

  @Test
  public void csvFileReaderTakesColumnsFromOneAndSkipsOtherLines() throws Exception {
    // Column indices are 1-based (number 3, x 1, y 2, z 4). The header, the blank line, the "bad"
    // line and the two-field "4;5" line are dropped, and " C " is trimmed, so two points remain.
    File f = Gui.write(dir.getRoot(), "points.txt", "x;y;Nr;z\n\n1.5;2.5;A;3.5\nbad;2;B;1\n4;5\n-1;-2; C ;-3\n");
    Vector<Point23> p = new CSVFileReader(f).getPointsFromFile(";", 3, 1, 2, 4);
    assertEquals(2, p.size());
    assertEquals("A", p.get(0).getPKT());
    assertArrayEquals(new Double[] { 1.5, 2.5, 3.5 }, new Double[] { p.get(0).getX(), p.get(0).getY(), p.get(0).getZ() });
    assertEquals("C", p.get(1).getPKT());
    // A null z column yields 2D points.
    assertFalse(new CSVFileReader(f).getPointsFromFile(";", 3, 1, 2, null).get(0).is3DPoint());

    // Leading blanks and runs of spaces do not create empty fields here: the name is field 1, and
    // "+1.000000" parses as a number.
    f = Gui.write(dir.getRoot(), "padded.txt", "        P1       +1.000000       -2.000000\n");
    p = new CSVFileReader(f).getPointsFromFile(" ", 1, 2, 3, null);
    assertEquals("P1", p.get(0).getPKT());
    assertEquals(-2.0, p.get(0).getY(), 0);

    // A missing file yields null, not an empty vector.
    assertNull(new CSVFileReader(new File(dir.getRoot(), "missing.txt")).getPointsFromFile(";", 1, 2, 3, null));
  }

  @Test
  public void matrixProductAndInverse() {
    MatrixOperation m = new MatrixOperation();
    // Both singular inputs, the rank-2 3×3 matrix and the zero matrix, give null.
    assertNull(m.inv(new double[][] { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 } }));
    assertNull(m.inv(new double[][] { { 0, 0 }, { 0, 0 } }));
    // The first pivot is zero, yet the inverse exists: det = 0·6 − 2·4 = −8, so the inverse is
    // (1/−8)·[[6, −2], [−4, 0]] = [[−0.75, 0.25], [0.5, 0]].
    double[][] inv = m.inv(new double[][] { { 0, 2 }, { 4, 6 } });
    assertArrayEquals(new double[] { -0.75, 0.25 }, inv[0], 1e-15);
    assertArrayEquals(new double[] { 0.5, 0 }, inv[1], 1e-15);
    // Row by column: 1·5 + 2·7 = 19 and 3·6 + 4·8 = 50.
    double[][] ab = m.multi(new double[][] { { 1, 2 }, { 3, 4 } }, new double[][] { { 5, 6 }, { 7, 8 } });
    assertArrayEquals(new double[] { 19, 22 }, ab[0], 0);
    assertArrayEquals(new double[] { 43, 50 }, ab[1], 0);
    // With true, the vectors give the 1×1 inner product 1·3 + 2·4 = 11. With false, they give the
    // outer product, whose first row is 1·{3, 4}.
    assertEquals(11, m.multi(new double[] { 1, 2 }, new double[] { 3, 4 }, true)[0][0], 0);
    assertArrayEquals(new double[] { 3, 4 }, m.multi(new double[] { 1, 2 }, new double[] { 3, 4 }, false)[0], 0);
  }

  @Test
  public void adjustmentStepGivesResidualsOfTheObservations() {
    // observations 1 and 3 of one unknown, started at 0: x = 2, residuals -1 and +1
    double[][] A = { { 1 }, { 1 } }, B = { { -1, 0 }, { 0, -1 } }, P = { { 1, 0 }, { 0, 1 } };
    double[] w = { -1, -3 };
    Transformation t = new FourParameterTransformation2D_1(1, 0, 0, 0);
    // Ω is the sum of squared residuals, 1² + 1² = 2. With redundancy 2 − 1 = 1, the variance
    // factor is 2, and the unknown's standard deviation is √(2 · (AᵀPA)⁻¹) = √(2 · ½) = 1.
    assertEquals(2, t.calculateTransformationParameters(new MathematicalModel(A, new double[] { 0 }, w, P))[0], 1e-12);
    assertEquals(2, t.omega, 1e-12);
    assertEquals(1, t.standardDeviation[0], 1e-12);
    // The five-argument model adds B = −I, and it must give the same x, Ω and deviation; omega and
    // standardDeviation are overwritten by each call.
    assertEquals(2, t.calculateTransformationParameters(new MathematicalModel(A, B, new double[] { 0 }, w, P))[0], 1e-12);
    assertEquals(2, t.omega, 1e-12);
    assertEquals(1, t.standardDeviation[0], 1e-12);
  }

  @Test
  public void pointDifferencesDistancesAndDirections() {
    Point23 a = new Point23("A", 1.0, 2.0, 3.0), b = new Point23("B", 4.0, 6.0, 15.0), c = new Point23("C", 4.0, 6.0);
    // diff subtracts coordinate by coordinate and names the result "B-A"; if either point is 2D,
    // the difference and the sum are 2D.
    Point23 d = b.diff(a);
    assertEquals("B-A", d.getPKT());
    assertArrayEquals(new Double[] { 3.0, 4.0, 12.0 }, new Double[] { d.getX(), d.getY(), d.getZ() });
    assertFalse(c.diff(a).is3DPoint());
    Point23 s = a.sum(c);
    assertEquals(5, s.getX(), 0);
    assertFalse(s.is3DPoint());
    assertFalse(c.sum(a).is3DPoint());
    // Differences of 3, 4 and 12 give 5 in the plane and 13 in space.
    assertEquals(5, a.distance2D(b), 1e-15);
    assertEquals(13, a.distance3D(b), 1e-15);
    Point23 o = new Point23("O", 0.0, 0.0);
    // From O to (1, 1) the direction is π/4, while the coordinate overload gives −3π/4, the
    // direction from (1, 1) towards O.
    assertEquals(Math.PI / 4, o.riwi(new Point23("P", 1.0, 1.0)), 1e-15);
    assertEquals(-3 * Math.PI / 4, o.riwi(1, 1), 1e-15);

    // From (1, 2), a distance of 10 at angle π/2 moves only y: x = 1 + 10·cos, y = 2 + 10·sin,
    // giving (1, 12). The result is 2D although a is 3D.
    Point23 polar = new Point23(a, "P", 10, Math.PI / 2);
    assertEquals(1, polar.getX(), 1e-12);
    assertEquals(12, polar.getY(), 1e-12);
    assertFalse(polar.is3DPoint());
    // At angle 0 the distance adds to x, giving (11, 2), and the last argument becomes z = 7.
    polar = new Point23(1, 2, "Q", 10, 0, 7);
    assertArrayEquals(new Double[] { 11.0, 2.0, 7.0 }, new Double[] { polar.getX(), polar.getY(), polar.getZ() });
  }
}
