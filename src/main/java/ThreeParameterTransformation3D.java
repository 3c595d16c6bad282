import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import java.util.Locale;
import java.util.Vector;

/**
 * 3D rotation with three angles in radians, without translation or scale. It is fitted
 * iteratively to identical points of a source set (S) and a target set (Z).
 */
class ThreeParameterTransformation3D extends Transformation {

  /**
   * Index 0 prefixes every error text, 1 means the fit failed, 2 means too few pairs, and 3 is the
   * header that toString prints.
   */
  private String[] messages = { "Error in ThreeParameterTransformation3D: ", "Parameters could not be calculated error-free!", "Not enough points!",
      "No Transformationparameters!" };

  /**
   * Takes the angles as given: no points are matched and no fit runs, yet the instance counts as
   * complete.
   */
  public ThreeParameterTransformation3D(double Rx, double Ry, double Rz) {
    this.Rx = Rx;
    this.Ry = Ry;
    this.Rz = Rz;
    this.isComplete = true;
  }

  /**
   * The angles passed here are only start values for the iteration.
   */
  public ThreeParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ, double Rx, double Ry, double Rz, boolean isL2Norm, String modelType) {
    // Fresh vectors: the pairs are kept here and the vectors passed in are never modified.
    this.PointsS = new Vector<Point23>();
    this.PointsZ = new Vector<Point23>();

    this.Rx = Rx;
    this.Ry = Ry;
    this.Rz = Rz;
    this.modelType = modelType;
    this.is3DTransformation = true;

    // Find double points
    for (int i = 0; i < PointsS.size(); i++) {
      // A pair is kept only when the names are equal and both points are isPP and 3D. The same
      // index in PointsS and PointsZ always refers to one pair.
      for (int j = 0; j < PointsZ.size(); j++) {
        // Every name match counts, so a source point whose name occurs twice among the targets is
        // added as two pairs.
        if (PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT())) {
          if (PointsS.get(i).isPP() && PointsZ.get(j).isPP()) {
            if (PointsS.get(i).is3DPoint() && PointsZ.get(j).is3DPoint()) {
              this.PointsS.add(PointsS.get(i));
              this.PointsZ.add(PointsZ.get(j));
            }
          }
        }
      }
    }
    // Set before the fit below runs.
    this.isL2Norm = isL2Norm;

    // Test if at least two points are found
    if (this.PointsS.size() < 2) {
      // One pair leaves the rotation about its own direction open, so two pairs are the fewest.
      // With fewer pairs no fit runs and isComplete is left as it was.
      errMsg += messages[0] + "\n" + messages[2];
      return;
    } else {
      // The fit starts from the angles stored just above.
      this.isComplete = calculateTransformationParameters();
      if (!isComplete) {
        errMsg += messages[0] + "\n" + messages[1];
        return;
      }
    }
  }

  /**
   * Returns null until the parameters are complete; the point name and the isPP flag are carried
   * over unchanged.
   */
  @Override
  public Point23 transPoint(Point23 P) {
    // Also null after a failed fit or after a constructor that found fewer than two pairs.
    if (!isComplete)
      return null;

    // p' = R*p;
    double x = cos(Ry) * cos(Rz) * P.getX() + (cos(Rx) * sin(Rz) + sin(Rx) * sin(Ry) * cos(Rz)) * P.getY()
        + (sin(Rx) * sin(Rz) - cos(Rx) * sin(Ry) * cos(Rz)) * P.getZ();
    double y = -cos(Ry) * sin(Rz) * P.getX() + (cos(Rx) * cos(Rz) - sin(Rx) * sin(Ry) * sin(Rz)) * P.getY()
        + (sin(Rx) * cos(Rz) + cos(Rx) * sin(Ry) * sin(Rz)) * P.getZ();
    // The z row has no Rz term. With Rx = Ry = 0 and Rz = 0.3, the point (100, 0, 0) becomes
    // (95.53, -29.55, 0).
    double z = sin(Ry) * P.getX() + -sin(Rx) * cos(Ry) * P.getY() + cos(Rx) * cos(Ry) * P.getZ();

    return new Point23(P.getPKT(), x, y, z, P.isPP());
  }

  /**
   * The cofactor matrix depends only on the points, so it is built once before the loop. Returns
   * false as soon as one step yields no parameters.
   */
  private boolean calculateTransformationParameters() {
    // **************************************
    // Calculate Cofactor Matrix
    // **************************************

    double[][] P = getCofactorMatrix();

    // **************************************
    // Calculate Matrixes
    // **************************************
    do {
      // Rebuilt from the angles of the previous pass, so each pass linearises at the latest
      // estimate.
      double[] X = { Rx, Ry, Rz };

      // True only on the first pass: Levenberg-Marquardt refines the start values once, and a
      // null result keeps the unrefined ones.
      if (maxruns == runs) {
        // A copy, so X keeps the start values if levenbergMarquardt changes its argument and then
        // returns null.
        double[] X0 = new double[X.length];
        System.arraycopy(X, 0, X0, 0, X.length);
        X0 = levenbergMarquardt(X0, lambda);
        if (X0 != null)
          System.arraycopy(X0, 0, X, 0, X0.length);
      }
      // Counts every pass, so the loop ends after maxruns passes even if it has not converged.
      runs--;

      // For any other modelType, X is not re-estimated and the pass only reduces the angles.
      if (this.modelType.equalsIgnoreCase("GHM")) {

        // Create Mathematical Model
        MathematicalModel ghm = getMathModel("GHM", PointsS, PointsZ, X);
        ghm.setCofactorMatrix(P);
        X = calculateTransformationParameters(ghm);
        if (X == null)
          return false;

      } else if (this.modelType.equalsIgnoreCase("GMM")) {

        // Create Mathematical Model
        MathematicalModel gmm = getMathModel("GMM", PointsS, PointsZ, X);
        gmm.setCofactorMatrix(P);
        X = calculateTransformationParameters(gmm);
        if (X == null)
          return false;

      }
      // Java's % keeps the sign, so the angles stay within (-2π, 2π).
      Rx = X[0] % (2 * PI);
      Ry = X[1] % (2 * PI);
      Rz = X[2] % (2 * PI);
    } while (max_dx > stopiteration && (runs > 0));

    return true;
  }

  /**
   * Linearises the model at X. Rows are grouped by coordinate: rows 0..n-1 hold x, n..2n-1 y and
   * 2n..3n-1 z. With 4 points A is 12×3, B is 12×24 and w has 12 entries. B and the kind of model
   * returned follow this.modelType.
   */
  @Override
  public MathematicalModel getMathModel(String modelType, Vector<Point23> pointsS, Vector<Point23> pointsZ, double[] X) {
    // **************************************
    // Calculate Matrixes
    // **************************************
    double[][] A = new double[3 * pointsS.size()][X.length];
    // Six observation columns per point, three source and three target coordinates.
    double[][] B = new double[3 * pointsS.size()][6 * pointsS.size()];
    double[] w = new double[A.length];

    for (int i = 0; i < pointsS.size(); i++) {
      // Columns 0-2 hold the partial derivatives of the transformed coordinate with respect to Rx,
      // Ry and Rz.
      A[i][0] = (-sin(X[0]) * sin(X[2]) + cos(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getY()
          + (cos(X[0]) * sin(X[2]) + sin(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getZ();
      A[i][1] = -sin(X[1]) * cos(X[2]) * pointsS.get(i).getX() + sin(X[0]) * cos(X[1]) * cos(X[2]) * pointsS.get(i).getY()
          + -cos(X[0]) * cos(X[1]) * cos(X[2]) * pointsS.get(i).getZ();
      A[i][2] = -cos(X[1]) * sin(X[2]) * pointsS.get(i).getX() + (cos(X[0]) * cos(X[2]) - sin(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getY()
          + (sin(X[0]) * cos(X[2]) + cos(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getZ();

      // y rows: the partial derivatives of the second row of the rotation with respect to Rx, Ry
      // and Rz.
      A[i + pointsS.size()][0] = (-sin(X[0]) * cos(X[2]) - cos(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getY()
          + (cos(X[0]) * cos(X[2]) - sin(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getZ();
      A[i + pointsS.size()][1] = sin(X[1]) * sin(X[2]) * pointsS.get(i).getX() - sin(X[0]) * cos(X[1]) * sin(X[2]) * pointsS.get(i).getY()
          + cos(X[0]) * cos(X[1]) * sin(X[2]) * pointsS.get(i).getZ();
      A[i + pointsS.size()][2] = -cos(X[1]) * cos(X[2]) * pointsS.get(i).getX()
          + (-cos(X[0]) * sin(X[2]) - sin(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getY()
          + (-sin(X[0]) * sin(X[2]) + cos(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getZ();

      A[i + 2 * pointsS.size()][0] = -cos(X[0]) * cos(X[1]) * pointsS.get(i).getY() - sin(X[0]) * cos(X[1]) * pointsS.get(i).getZ();
      A[i + 2 * pointsS.size()][1] = cos(X[1]) * pointsS.get(i).getX() + sin(X[0]) * sin(X[1]) * pointsS.get(i).getY()
          - cos(X[0]) * sin(X[1]) * pointsS.get(i).getZ();
      // The third row of the rotation does not contain Rz.
      A[i + 2 * pointsS.size()][2] = 0;

      // Misclosure: the source point rotated with X, minus the target point, using the same
      // rotation as transPoint.
      w[i] = cos(X[1]) * cos(X[2]) * pointsS.get(i).getX() + (cos(X[0]) * sin(X[2]) + sin(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getY()
          + (sin(X[0]) * sin(X[2]) - cos(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getZ() - pointsZ.get(i).getX();
      // Rows must keep the grouping of A: x at i, y at i+n, z at i+2n.
      w[i + pointsS.size()] = -cos(X[1]) * sin(X[2]) * pointsS.get(i).getX()
          + (cos(X[0]) * cos(X[2]) - sin(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getY()
          + (sin(X[0]) * cos(X[2]) + cos(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getZ() - pointsZ.get(i).getY();
      w[i + 2 * pointsS.size()] = sin(X[1]) * pointsS.get(i).getX() + -sin(X[0]) * cos(X[1]) * pointsS.get(i).getY()
          + cos(X[0]) * cos(X[1]) * pointsS.get(i).getZ() - pointsZ.get(i).getZ();

      // Each point owns six observation columns, 6i to 6i+5: source x, y, z, then target x, y, z.
      // Source columns take the matching rotation-matrix row and target columns take -1. For GMM,
      // B stays zero and is not passed on.
      if (this.modelType.equalsIgnoreCase("GHM")) {
        // These entries are the first row of the rotation used in transPoint, so they must change
        // together with it.
        B[i][6 * i + 0] = cos(X[1]) * cos(X[2]);
        B[i][6 * i + 1] = cos(X[0]) * sin(X[2]) + sin(X[0]) * sin(X[1]) * cos(X[2]);
        B[i][6 * i + 2] = sin(X[0]) * sin(X[2]) - cos(X[0]) * sin(X[1]) * cos(X[2]);
        B[i][6 * i + 3] = -1;
        B[i][6 * i + 4] = 0;
        B[i][6 * i + 5] = 0;

        B[i + pointsS.size()][6 * i + 0] = -cos(X[1]) * sin(X[2]);
        B[i + pointsS.size()][6 * i + 1] = cos(X[0]) * cos(X[2]) - sin(X[0]) * sin(X[1]) * sin(X[2]);
        B[i + pointsS.size()][6 * i + 2] = sin(X[0]) * cos(X[2]) + cos(X[0]) * sin(X[1]) * sin(X[2]);
        B[i + pointsS.size()][6 * i + 3] = 0;
        B[i + pointsS.size()][6 * i + 4] = -1;
        B[i + pointsS.size()][6 * i + 5] = 0;

        B[i + 2 * pointsS.size()][6 * i + 0] = sin(X[1]);
        B[i + 2 * pointsS.size()][6 * i + 1] = -sin(X[0]) * cos(X[1]);
        B[i + 2 * pointsS.size()][6 * i + 2] = cos(X[0]) * cos(X[1]);
        B[i + 2 * pointsS.size()][6 * i + 3] = 0;
        B[i + 2 * pointsS.size()][6 * i + 4] = 0;
        B[i + 2 * pointsS.size()][6 * i + 5] = -1;
      }
    }
    // The GMM model gets no B; every other value gets one.
    if (this.modelType.equalsIgnoreCase("GMM"))
      return new MathematicalModel(A, X, w);
    else
      return new MathematicalModel(A, B, X, w);
  }

  @Override
  public String toString() {
    String str = "";
    // The header also appears for a complete fit whenever earlier error text exists.
    if (!isComplete || !errMsg.isEmpty()) {
      str += "<hr>" + messages[3] + "\n" + errMsg + "\n<hr>\n";
    }
    // Transformation parameters
    try {
      str += String.format(Locale.ENGLISH, " &Omega;  = " + resolutionOmega + "\r\n\r\n", omega);
      // Redundancy is 3n - 3: three coordinates per pair minus three angles. With 4 pairs, σ² = Ω
      // / 9.
      str += String.format(Locale.ENGLISH, " &sigma;<sup>2</sup> = " + resolutionOmega + "\r\n\r\n", omega / (3 * PointsS.size() - 3));
      // sqrt(3) merges the three coordinate components into one point error.
      str += String.format(Locale.ENGLISH, " s<sub>P</sub> = " + resolutionOmega + "\r\n\r\n", sqrt(3) * sqrt(abs(omega / (3 * PointsS.size() - 3))));
      // Angles are in radians.
      str += String.format(Locale.ENGLISH, " R<sub>x</sub> = " + resolutionAngle + "\r\n", Rx);
      str += String.format(Locale.ENGLISH, " R<sub>y</sub> = " + resolutionAngle + "\r\n", Ry);
      str += String.format(Locale.ENGLISH, " R<sub>z</sub> = " + resolutionAngle + "\r\n", Rz);
      str += "\n";
      str += String.format(Locale.ENGLISH, " &sigma<sub>Rx</sub> = " + resolutionStdAngle + "\n", standardDeviation[0]);
      str += String.format(Locale.ENGLISH, " &sigma<sub>Ry</sub> = " + resolutionStdAngle + "\n", standardDeviation[1]);
      str += String.format(Locale.ENGLISH, " &sigma<sub>Rz</sub> = " + resolutionStdAngle + "\n", standardDeviation[2]);
      // xyz (Z) - xyz transformed (S)
      for (int i = 0; i < PointsS.size(); i++)
        str += PointsZ.get(i).diff(transPoint(PointsS.get(i))).toHTML() + "\r\n";
    } catch (Exception err) {
    }
    // Any exception while listing ends the listing early, and the text built so far is still
    // returned.
    return "<pre>" + str + "</pre>";
  }

}
