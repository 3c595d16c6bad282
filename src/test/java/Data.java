/*
 * Builds test input for every transformation type: eight fixed points, forward models that map
 * them with known parameters, and writers for the comma-separated files the window reads. TYPES
 * pairs each key with its model and the parameter values a fit of that type should return, and
 * type looks a row up by key. targets runs a model over all points and can shift one of them to
 * make a blunder; source and target then write the point files through Gui.write.
 */
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import java.io.File;

/**
 * Point files made from known parameters of each transformation type.
 */
class Data {
  /**
   * Plane models return two coordinates, space models three; z is ignored by plane models.
   */
  interface Model {
    double[] apply(double x, double y, double z);
  }

  /**
   * The z values reach only the space models and 3D source files.
   */
  static final double[][] POINTS = { { 120.5, 340.2, 10.3 }, { 560.1, 80.7, 55.2 }, { 910.4, 620.9, -20.7 }, { 300.3, 870.6, 30.1 },
      { 700.8, 450.2, 80.4 }, { 50.0, 60.0, 5.5 }, { 400.2, 300.9, -60.8 }, { 810.7, 120.3, 12.6 } };

  /** x' = T + scales and rotations per axis, the form of the 2D Helmert types */
  static Model plane(double Mx, double My, double Rx, double Ry, double Tx, double Ty) {
    // With Mx = My and Rx = Ry this is a similarity transform. For 3P2D1 the point (120.5, 340.2)
    // gives x' = 1000 + 0.955336·120.5 − 0.295520·340.2 ≈ 1014.58 and y' = −500 + 0.295520·120.5 +
    // 0.955336·340.2 ≈ −139.38.
    return (x, y, z) -> new double[] { Tx + Mx * cos(Rx) * x - My * sin(Ry) * y, Ty + Mx * sin(Rx) * x + My * cos(Ry) * y };
  }

  /** x' = T + R3(Rz) R2(Ry) R1(Rx) diag(Mx, My, Mz) x */
  static Model space(double Mx, double My, double Mz, double Rx, double Ry, double Rz, double Tx, double Ty, double Tz) {
    // Scaling comes first, then the rotations about x, y and z in that order. Swapping the order
    // would give other targets for the same parameters.
    return (x, y, z) -> {
      x *= Mx; y *= My; z *= Mz;
      double y1 = cos(Rx) * y + sin(Rx) * z, z1 = -sin(Rx) * y + cos(Rx) * z;
      double x2 = cos(Ry) * x - sin(Ry) * z1, z2 = sin(Ry) * x + cos(Ry) * z1;
      return new double[] { Tx + cos(Rz) * x2 + sin(Rz) * y1, Ty - sin(Rz) * x2 + cos(Rz) * y1, Tz + z2 };
    };
  }

  /** Each type: key, model, the known parameters (the unknowns of the type) */
  static final Object[][] TYPES = {
      { "2P2D1", plane(1, 1, 0.3, 0.32, 0, 0), new double[] { 0.3, 0.32 } },
      { "3P2D1", plane(1, 1, 0.3, 0.3, 1000, -500), new double[] { 0.3, 1000, -500 } },
      { "4P2D1", plane(1.0002, 1.0002, 0.3, 0.3, 1000, -500), new double[] { 1.0002, 0.3, 1000, -500 } },
      { "4P2D2", plane(1, 1, 0.3, 0.32, 1000, -500), new double[] { 0.3, 0.32, 1000, -500 } },
      { "5P2D1", plane(1.0002, 0.9995, 0.3, 0.3, 1000, -500), new double[] { 1.0002, 0.9995, 0.3, 1000, -500 } },
      { "5P2D2", plane(1.0002, 1.0002, 0.3, 0.32, 1000, -500), new double[] { 1.0002, 0.3, 0.32, 1000, -500 } },
      { "5P2D3", (Model) (x, y, z) -> new double[] { ((x - 1000) * cos(0.3) + (y + 500) * sin(0.3)) / 1.0002,
          (-(x - 1000) * sin(0.3) + (y + 500) * cos(0.3)) / 0.9995 }, new double[] { 1.0002, 0.9995, 0.3, 1000, -500 } },
      { "6P2D1", plane(1.0002, 0.9995, 0.3, 0.32, 1000, -500), new double[] { 1.0002, 0.9995, 0.3, 0.32, 1000, -500 } },
      { "3P3D1", space(1, 1, 1, 0.01, -0.02, 0.3, 0, 0, 0), new double[] { 0.01, -0.02, 0.3 } },
      { "4P3D1", space(1.0002, 1.0002, 1.0002, 0.01, -0.02, 0.3, 0, 0, 0), new double[] { 1.0002, 0.01, -0.02, 0.3 } },
      { "6P3D1", space(1, 1, 1, 0.01, -0.02, 0.3, 1000, -500, 20), new double[] { 0.01, -0.02, 0.3, 1000, -500, 20 } },
      { "7P3D1", space(1.0002, 1.0002, 1.0002, 0.01, -0.02, 0.3, 1000, -500, 20), new double[] { 1.0002, 0.01, -0.02, 0.3, 1000, -500, 20 } },
      { "9P3D1", space(1.0002, 0.9995, 1.0007, 0.01, -0.02, 0.3, 1000, -500, 20),
          new double[] { 1.0002, 0.9995, 1.0007, 0.01, -0.02, 0.3, 1000, -500, 20 } },
      { "Poly2D", (Model) (x, y, z) -> new double[] { 1000 + 0.02 * y + 1.01 * x, -500 + 0.99 * y - 0.03 * x },
          new double[] { 1000, 0.02, 1.01 } },
      { "Bili2D", (Model) (x, y, z) -> new double[] { 10 + 1.01 * x + 0.02 * y + 1e-5 * x * y, -5 - 0.03 * x + 0.99 * y + 2e-5 * x * y },
          new double[] { 10, 1.01, 0.02, 1e-5, -5, -0.03, 0.99, 2e-5 } },
      { "Proj2D", (Model) (x, y, z) -> new double[] { (10 + 1.01 * x + 0.02 * y) / (1 + 1e-4 * x - 2e-4 * y),
          (-5 - 0.03 * x + 0.99 * y) / (1 + 1e-4 * x - 2e-4 * y) }, new double[] { 10, 1.01, 0.02, -5, -0.03, 0.99, 1e-4, -2e-4 } } };

  /**
   * An unknown key fails the test at once instead of returning null.
   */
  static Object[] type(String key) {
    for (Object[] t : TYPES)
      if (t[0].equals(key))
        return t;
    throw new AssertionError(key);
  }

  /** Source file of the points, with a header line */
  static File source(File dir, boolean is3D) throws Exception {
    // The header line is written for 2D sources as well; only its first three columns apply then.
    StringBuilder s = new StringBuilder("Nr,X,Y,Z\n");
    for (int i = 0; i < POINTS.length; i++)
      s.append("P" + i + "," + POINTS[i][0] + "," + POINTS[i][1] + (is3D ? "," + POINTS[i][2] : "") + "\n");
    return Gui.write(dir, "source.txt", s.toString());
  }

  /** The targets of the points, one of them moved by blunder in x */
  static double[][] targets(Model m, double blunder) {
    double[][] t = new double[POINTS.length][];
    for (int i = 0; i < POINTS.length; i++)
      t[i] = m.apply(POINTS[i][0], POINTS[i][1], POINTS[i][2]);
    // The blunder always lands on the x of P2. With 0 the targets stay exact.
    t[2][0] += blunder;
    return t;
  }

  /**
   * The target file has no header and writes as many coordinates as the model returned, two or
   * three.
   */
  static File target(File dir, double[][] t) throws Exception {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < t.length; i++) {
      s.append("P" + i);
      for (double c : t[i])
        s.append("," + c);
      s.append("\n");
    }
    return Gui.write(dir, "target.txt", s.toString());
  }
}
