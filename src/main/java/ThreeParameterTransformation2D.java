/*
 * Fits and applies a 2D transformation with one rotation angle R and translations Tx and Ty
 * between source and target points paired by name. calculateTransformationParameters iterates,
 * optionally seeding the start values with levenbergMarquardt, rebuilding the linear model in
 * getMathModel and solving it with the inherited solver until it converges or runs out of passes.
 * transPoint applies the result, and toString reports it as HTML.
 */
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import java.util.Locale;
import java.util.Vector;

class ThreeParameterTransformation2D extends Transformation {

  private String[] messages = { "Error in ThreeParameterTransformation2D: ", "Parameters could not be calculated error-free!", "Not enough points!",
      "No Transformationparameters!" };

  /**
   * Builds a transformation from known values, with R in radians; no point lists are built.
   */
  public ThreeParameterTransformation2D(double R, double Tx, double Ty) {
    this.R = R;
    this.Tx = Tx;
    this.Ty = Ty;
    this.isComplete = true;
  }

  public ThreeParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ) {
    this(PointsS, PointsZ, true);
  }

  public ThreeParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm) {
    this(PointsS, PointsZ, 0, 0, 0, isL2Norm, "GHM");
  }

  public ThreeParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm, String modelType) {
    this(PointsS, PointsZ, 0, 0, 0, isL2Norm, modelType);
  }

  /**
   * R, Tx and Ty are only starting values for the iteration.
   */
  public ThreeParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, double R, double Tx, double Ty, boolean isL2Norm, String modelType) {
    this.PointsS = new Vector<Point23>();
    this.PointsZ = new Vector<Point23>();

    this.R = R;
    this.Tx = Tx;
    this.Ty = Ty;
    this.modelType = modelType;
    this.is3DTransformation = false;

    // Find double points
    for (int i = 0; i < PointsS.size(); i++) {
      for (int j = 0; j < PointsZ.size(); j++) {
        // Only name equality and isPP on both sides are required. List indices stay paired, and a
        // duplicated target name duplicates its source point.
        if (PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT())) {
          if (PointsS.get(i).isPP() && PointsZ.get(j).isPP()) {
            this.PointsS.add(PointsS.get(i));
            this.PointsZ.add(PointsZ.get(j));
          }
        }
      }
    }
    this.isL2Norm = isL2Norm;

    // Test if at least two points are found
    if (this.PointsS.size() < 2) {
      errMsg += messages[0] + "\n" + messages[2];
      return;
    } else {
      this.isComplete = calculateTransformationParameters();
      if (!isComplete) {
        errMsg += messages[0] + "\n" + messages[1];
        return;
      }
    }
  }

  @Override
  public Point23 transPoint(Point23 P) {
    if (!isComplete)
      return null;

    // p' = T + R*p;
    double x = Tx + cos(R) * P.getX() - sin(R) * P.getY();
    // Example: R = π/2 gives x = Tx − Y and y = Ty + X, so (1,0) maps to (Tx, Ty + 1).
    double y = Ty + sin(R) * P.getX() + cos(R) * P.getY();
    // The result has no z coordinate and keeps the source name and isPP flag.
    return new Point23(P.getPKT(), x, y, null, P.isPP());
  }

  /**
   * Returns false if the inherited solver yields null, and true after convergence or after the
   * last pass.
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
      // The order (R, Tx, Ty) matches the columns of A and the indices read back below.
      double[] X = { R, Tx, Ty };

      // The levenbergMarquardt refinement is applied only while runs still equals maxruns; a null
      // result keeps the start values.
      if (maxruns == runs) {
        double[] X0 = new double[X.length];
        System.arraycopy(X, 0, X0, 0, X.length);
        X0 = levenbergMarquardt(X0, lambda);
        if (X0 != null)
          System.arraycopy(X0, 0, X, 0, X0.length);
      }
      runs--;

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
      // % keeps the sign, so R stays inside (−2π, 2π).
      R = X[0] % (2 * PI);
      Tx = X[1];
      Ty = X[2];
    } while (max_dx > stopiteration && (runs > 0));

    return true;
  }

  /**
   * A holds the derivatives of x and y with respect to R, Tx and Ty, and w holds the transformed
   * source minus the target. Rows 0..n−1 are x and rows n..2n−1 are y, so with n = 3 pair 2 uses
   * rows 2 and 5.
   */
  @Override
  public MathematicalModel getMathModel(String modelType, Vector<Point23> pointsS, Vector<Point23> pointsZ, double[] X) {
    // **************************************
    // Calculate Matrixes
    // **************************************
    double[][] A = new double[2 * pointsS.size()][X.length];
    // Four columns per pair, for source x, y and target x, y, filled only for GHM.
    double[][] B = new double[2 * pointsS.size()][4 * pointsS.size()];
    double[] w = new double[A.length];

    for (int i = 0; i < pointsS.size(); i++) {
      A[i][0] = -sin(X[0]) * pointsS.get(i).getX() - cos(X[0]) * pointsS.get(i).getY();
      A[i][1] = 1;
      A[i][2] = 0;

      A[i + pointsS.size()][0] = cos(X[0]) * pointsS.get(i).getX() - sin(X[0]) * pointsS.get(i).getY();
      A[i + pointsS.size()][1] = 0;
      A[i + pointsS.size()][2] = 1;

      w[i] = X[1] + cos(X[0]) * pointsS.get(i).getX() - sin(X[0]) * pointsS.get(i).getY() - pointsZ.get(i).getX();
      w[i + pointsS.size()] = X[2] + sin(X[0]) * pointsS.get(i).getX() + cos(X[0]) * pointsS.get(i).getY() - pointsZ.get(i).getY();

      if (this.modelType.equalsIgnoreCase("GHM")) {
        B[i][4 * i + 0] = cos(X[0]);
        B[i][4 * i + 1] = -sin(X[0]);
        B[i][4 * i + 2] = -1;
        B[i][4 * i + 3] = 0;

        B[i + pointsS.size()][4 * i + 0] = sin(X[0]);
        B[i + pointsS.size()][4 * i + 1] = cos(X[0]);
        B[i + pointsS.size()][4 * i + 2] = 0;
        B[i + pointsS.size()][4 * i + 3] = -1;
      }
    }
    // GMM gets a model without B; every other type gets the B version.
    if (this.modelType.equalsIgnoreCase("GMM"))
      return new MathematicalModel(A, X, w);
    else
      return new MathematicalModel(A, B, X, w);
  }

  /**
   * Reports Ω, σ² = Ω/(2n−3) and s_P = √2·√|σ²|. With n = 4 the redundancy is 5, so Ω = 0.01 gives
   * σ² = 0.002 and s_P ≈ 0.0632.
   */
  @Override
  public String toString() {
    String str = "";
    if (!isComplete || !errMsg.isEmpty()) {
      str += "<hr>" + messages[3] + "\n" + errMsg + "\n<hr>\n";
    }
    // Transformation parameters
    try {
      str += String.format(Locale.ENGLISH, " &Omega;  = " + resolutionOmega + "\r\n\r\n", omega);
      str += String.format(Locale.ENGLISH, " &sigma;<sup>2</sup> = " + resolutionOmega + "\r\n\r\n", omega / (2 * PointsS.size() - 3));
      str += String.format(Locale.ENGLISH, " s<sub>P</sub> = " + resolutionOmega + "\r\n\r\n", sqrt(2) * sqrt(abs(omega / (2 * PointsS.size() - 3))));
      str += String.format(Locale.ENGLISH, " R  = " + resolutionAngle + "\r\n", R);
      str += String.format(Locale.ENGLISH, " T<sub>x</sub> = " + resolutionTranslation + "\r\n", Tx);
      str += String.format(Locale.ENGLISH, " T<sub>y</sub> = " + resolutionTranslation + "\r\n", Ty);
      str += "\n";
      str += String.format(Locale.ENGLISH, " &sigma<sub>R</sub>  = " + resolutionStdAngle + "\n", standardDeviation[0]);
      str += String.format(Locale.ENGLISH, " &sigma<sub>Tx</sub> = " + resolutionStdTranslation + "\n", standardDeviation[1]);
      str += String.format(Locale.ENGLISH, " &sigma<sub>Ty</sub> = " + resolutionStdTranslation + "\n", standardDeviation[2]);
      // xyz (Z) - xyz transformed (S)
      for (int i = 0; i < PointsS.size(); i++)
        str += PointsZ.get(i).diff(transPoint(PointsS.get(i))).toHTML() + "\r\n";
    } catch (Exception err) {
    }
    // An exception inside the try ends the output early, but the partial text is still wrapped and
    // returned.
    return "<pre>" + str + "</pre>";
  }
}
