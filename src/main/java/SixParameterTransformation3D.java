/*
 * Fits and applies a 3D transformation made of three rotation angles and three translations,
 * mapping source points onto target points. The list constructors pair points that share a name.
 * calculateTransformationParameters then iterates: it can refine the start values with
 * levenbergMarquardt, rebuilds the linearized model in getMathModel at the current estimate,
 * solves it with the inherited solver and writes the result back into Rx..Tz. transPoint applies
 * the stored parameters, and toString reports them as HTML together with precision figures and
 * per-point residuals.
 */
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import java.util.Locale;
import java.util.Vector;

class SixParameterTransformation3D extends Transformation {

  /**
   * Index 0 prefixes every error, 1 reports a failed adjustment, 2 reports too few matched points,
   * and 3 heads the error block in toString.
   */
  private String[] messages = { "Error in SixParameterTransformation3D: ", "Parameters could not be calculated error-free!", "Not enough points!",
      "No Transformationparameters!" };

  /**
   * Builds a transformation from known parameters, with angles in radians. No point lists are
   * built here, so transPoint is the intended use.
   */
  public SixParameterTransformation3D(double Rx, double Ry, double Rz, double Tx, double Ty, double Tz) {
    this.Rx = Rx;
    this.Ry = Ry;
    this.Rz = Rz;
    this.Tx = Tx;
    this.Ty = Ty;
    this.Tz = Tz;
    this.isComplete = true;
  }

  /**
   * Defaults to isL2Norm true and the GHM model, and starts the iteration from zero parameters.
   */
  public SixParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ) {
    this(PointsS, PointsZ, true, "GHM");
  }

  public SixParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm) {
    this(PointsS, PointsZ, 0, 0, 0, 0, 0, 0, isL2Norm, "GHM");
  }

  public SixParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm, String modelType) {
    this(PointsS, PointsZ, 0, 0, 0, 0, 0, 0, isL2Norm, modelType);
  }

  /**
   * The six doubles are only starting values for the iteration; they are overwritten once the
   * parameters are calculated.
   */
  public SixParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ, double Rx, double Ry, double Rz, double Tx, double Ty, double Tz, boolean isL2Norm,
      String modelType) {
    // New lists are created, so the caller's vectors are only read; only matched pairs are copied
    // in.
    this.PointsS = new Vector<Point23>();
    this.PointsZ = new Vector<Point23>();

    this.Rx = Rx;
    this.Ry = Ry;
    this.Rz = Rz;
    this.Tx = Tx;
    this.Ty = Ty;
    this.Tz = Tz;
    this.modelType = modelType;
    this.is3DTransformation = true;

    // Find double points
    for (int i = 0; i < PointsS.size(); i++) {
      for (int j = 0; j < PointsZ.size(); j++) {
        // A pair is kept only when the names are equal and both points are isPP and 3D. Entry k of
        // PointsS always matches entry k of PointsZ, which getMathModel relies on. A name that
        // appears twice in the target list adds the same source point twice.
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
    this.isL2Norm = isL2Norm;

    // Test if at least two points are found
    if (this.PointsS.size() < 2) {
      errMsg += messages[0] + "\n" + messages[2];
      return;
    } else {
      // A false result leaves the object incomplete, so transPoint returns null.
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
    double x = Tx + cos(Ry) * cos(Rz) * P.getX() + (cos(Rx) * sin(Rz) + sin(Rx) * sin(Ry) * cos(Rz)) * P.getY()
        + (sin(Rx) * sin(Rz) - cos(Rx) * sin(Ry) * cos(Rz)) * P.getZ();
    // The three rows form a rotation matrix built from Rx, Ry and Rz. Example: Rx = Ry = 0 and Rz
    // = π/2 give x = Tx + Y, y = Ty − X and z = Tz + Z, so (1,0,0) maps to (Tx, Ty − 1, Tz).
    double y = Ty + -cos(Ry) * sin(Rz) * P.getX() + (cos(Rx) * cos(Rz) - sin(Rx) * sin(Ry) * sin(Rz)) * P.getY()
        + (sin(Rx) * cos(Rz) + cos(Rx) * sin(Ry) * sin(Rz)) * P.getZ();
    double z = Tz + sin(Ry) * P.getX() + -sin(Rx) * cos(Ry) * P.getY() + cos(Rx) * cos(Ry) * P.getZ();

    return new Point23(P.getPKT(), x, y, z, P.isPP());
  }

  /**
   * Returns false as soon as the inherited solver yields null. Otherwise it returns true once
   * max_dx drops to stopiteration or below, or once runs reaches zero.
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
      // The order (Rx, Ry, Rz, Tx, Ty, Tz) matches the columns of A in getMathModel and the
      // indices read back below.
      double[] X = { Rx, Ry, Rz, Tx, Ty, Tz };

      // Only while runs still equals maxruns, before the decrement below, is a copy of the start
      // vector refined by levenbergMarquardt; a null result keeps the original values.
      if (maxruns == runs) {
        double[] X0 = new double[X.length];
        System.arraycopy(X, 0, X0, 0, X.length);
        X0 = levenbergMarquardt(X0, lambda);
        if (X0 != null)
          System.arraycopy(X0, 0, X, 0, X0.length);
      }
      runs--;

      // A modelType other than GHM or GMM skips the solve and leaves X as it was.
      if (this.modelType.equalsIgnoreCase("GHM")) {

        // Create Mathematical Model
        MathematicalModel ghm = getMathModel("GHM", PointsS, PointsZ, X);
        // The cofactor matrix P is computed once, before the loop, and attached to every rebuilt
        // model.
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
      // Java's % keeps the sign of its left operand, so angles stay inside (−2π, 2π): 7.0 becomes
      // about 0.717 and −7.0 about −0.717.
      Rx = X[0] % (2 * PI);
      Ry = X[1] % (2 * PI);
      Rz = X[2] % (2 * PI);
      Tx = X[3];
      Ty = X[4];
      Tz = X[5];
    } while (max_dx > stopiteration && (runs > 0));

    return true;
  }

  /**
   * Linearizes the model at X for n pairs. A holds the partial derivatives of transPoint's x, y
   * and z with respect to the six parameters, and w holds the misclosure, transformed source minus
   * target. Both use row blocks: 0..n−1 for x, n..2n−1 for y, 2n..3n−1 for z. With n = 4, pair 1
   * uses rows 1, 5 and 9.
   */
  @Override
  public MathematicalModel getMathModel(String modelType, Vector<Point23> pointsS, Vector<Point23> pointsZ, double[] X) {
    // **************************************
    // Calculate Matrixes
    // **************************************
    double[][] A = new double[3 * pointsS.size()][X.length];
    // Six columns per pair, for source x, y, z and target x, y, z; pair i touches only columns
    // 6i..6i+5.
    double[][] B = new double[3 * pointsS.size()][6 * pointsS.size()];
    double[] w = new double[A.length];

    for (int i = 0; i < pointsS.size(); i++) {
      A[i][0] = (-sin(X[0]) * sin(X[2]) + cos(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getY()
          + (cos(X[0]) * sin(X[2]) + sin(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getZ();
      A[i][1] = -sin(X[1]) * cos(X[2]) * pointsS.get(i).getX() + sin(X[0]) * cos(X[1]) * cos(X[2]) * pointsS.get(i).getY()
          + -cos(X[0]) * cos(X[1]) * cos(X[2]) * pointsS.get(i).getZ();
      A[i][2] = -cos(X[1]) * sin(X[2]) * pointsS.get(i).getX() + (cos(X[0]) * cos(X[2]) - sin(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getY()
          + (sin(X[0]) * cos(X[2]) + cos(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getZ();
      A[i][3] = 1;
      A[i][4] = 0;
      A[i][5] = 0;

      A[i + pointsS.size()][0] = (-sin(X[0]) * cos(X[2]) - cos(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getY()
          + (cos(X[0]) * cos(X[2]) - sin(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getZ();
      A[i + pointsS.size()][1] = sin(X[1]) * sin(X[2]) * pointsS.get(i).getX() - sin(X[0]) * cos(X[1]) * sin(X[2]) * pointsS.get(i).getY()
          + cos(X[0]) * cos(X[1]) * sin(X[2]) * pointsS.get(i).getZ();
      A[i + pointsS.size()][2] = -cos(X[1]) * cos(X[2]) * pointsS.get(i).getX()
          + (-cos(X[0]) * sin(X[2]) - sin(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getY()
          + (-sin(X[0]) * sin(X[2]) + cos(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getZ();
      A[i + pointsS.size()][3] = 0;
      A[i + pointsS.size()][4] = 1;
      A[i + pointsS.size()][5] = 0;

      A[i + 2 * pointsS.size()][0] = -cos(X[0]) * cos(X[1]) * pointsS.get(i).getY() - sin(X[0]) * cos(X[1]) * pointsS.get(i).getZ();
      A[i + 2 * pointsS.size()][1] = cos(X[1]) * pointsS.get(i).getX() + sin(X[0]) * sin(X[1]) * pointsS.get(i).getY()
          - cos(X[0]) * sin(X[1]) * pointsS.get(i).getZ();
      A[i + 2 * pointsS.size()][2] = 0;
      A[i + 2 * pointsS.size()][3] = 0;
      A[i + 2 * pointsS.size()][4] = 0;
      A[i + 2 * pointsS.size()][5] = 1;

      w[i] = X[3] + cos(X[1]) * cos(X[2]) * pointsS.get(i).getX() + (cos(X[0]) * sin(X[2]) + sin(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getY()
          + (sin(X[0]) * sin(X[2]) - cos(X[0]) * sin(X[1]) * cos(X[2])) * pointsS.get(i).getZ() - pointsZ.get(i).getX();
      w[i + pointsS.size()] = X[4] + -cos(X[1]) * sin(X[2]) * pointsS.get(i).getX()
          + (cos(X[0]) * cos(X[2]) - sin(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getY()
          + (sin(X[0]) * cos(X[2]) + cos(X[0]) * sin(X[1]) * sin(X[2])) * pointsS.get(i).getZ() - pointsZ.get(i).getY();
      w[i + 2 * pointsS.size()] = X[5] + sin(X[1]) * pointsS.get(i).getX() + -sin(X[0]) * cos(X[1]) * pointsS.get(i).getY()
          + cos(X[0]) * cos(X[1]) * pointsS.get(i).getZ() - pointsZ.get(i).getZ();

      // For GHM, each row holds the rotation row applied to the source coordinates and −1 at the
      // matching target coordinate. Otherwise B stays all zero and is not passed on.
      if (this.modelType.equalsIgnoreCase("GHM")) {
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
    if (this.modelType.equalsIgnoreCase("GMM"))
      return new MathematicalModel(A, X, w);
    else
      return new MathematicalModel(A, B, X, w);
  }

  /**
   * Wraps everything in pre tags. The output gives Ω, the variance σ² = Ω/(3n−6), the point
   * precision s_P = √3·√|σ²|, the parameters, their standard deviations, and then each pair's
   * target minus transformed source.
   */
  @Override
  public String toString() {
    String str = "";
    if (!isComplete || !errMsg.isEmpty()) {
      str += "<hr>" + messages[3] + "\n" + errMsg + "\n<hr>\n";
    }
    // Transformation parameters
    try {
      // The resolution fields are spliced in as format specifiers, and Locale.ENGLISH keeps '.' as
      // the decimal point.
      str += String.format(Locale.ENGLISH, " &Omega;  = " + resolutionOmega + "\r\n\r\n", omega);
      // With n = 4 the redundancy is 6, so Ω = 0.012 gives σ² = 0.002 and s_P ≈ 1.732 × 0.0447 ≈
      // 0.0775.
      str += String.format(Locale.ENGLISH, " &sigma;<sup>2</sup> = " + resolutionOmega + "\r\n\r\n", omega / (3 * PointsS.size() - 6));
      str += String.format(Locale.ENGLISH, " s<sub>P</sub> = " + resolutionOmega + "\r\n\r\n", sqrt(3) * sqrt(abs(omega / (3 * PointsS.size() - 6))));
      str += String.format(Locale.ENGLISH, " R<sub>x</sub> = " + resolutionAngle + "\r\n", Rx);
      str += String.format(Locale.ENGLISH, " R<sub>y</sub> = " + resolutionAngle + "\r\n", Ry);
      str += String.format(Locale.ENGLISH, " R<sub>z</sub> = " + resolutionAngle + "\r\n", Rz);
      str += String.format(Locale.ENGLISH, " T<sub>x</sub> = " + resolutionTranslation + "\r\n", Tx);
      str += String.format(Locale.ENGLISH, " T<sub>y</sub> = " + resolutionTranslation + "\r\n", Ty);
      str += String.format(Locale.ENGLISH, " T<sub>z</sub> = " + resolutionTranslation + "\r\n", Tz);
      str += "\n";
      str += String.format(Locale.ENGLISH, " &sigma<sub>Rx</sub> = " + resolutionStdAngle + "\n", standardDeviation[0]);
      str += String.format(Locale.ENGLISH, " &sigma<sub>Ry</sub> = " + resolutionStdAngle + "\n", standardDeviation[1]);
      str += String.format(Locale.ENGLISH, " &sigma<sub>Rz</sub> = " + resolutionStdAngle + "\n", standardDeviation[2]);
      str += String.format(Locale.ENGLISH, " &sigma<sub>Tx</sub> = " + resolutionStdTranslation + "\n", standardDeviation[3]);
      str += String.format(Locale.ENGLISH, " &sigma<sub>Ty</sub> = " + resolutionStdTranslation + "\n", standardDeviation[4]);
      str += String.format(Locale.ENGLISH, " &sigma<sub>Tz</sub> = " + resolutionStdTranslation + "\n", standardDeviation[5]);
      // xyz (Z) - xyz transformed (S)
      for (int i = 0; i < PointsS.size(); i++)
        str += PointsZ.get(i).diff(transPoint(PointsS.get(i))).toHTML() + "\r\n";
    } catch (Exception err) {
    }
    // Any exception above ends the output early, but the text built so far is still returned.
    return "<pre>" + str + "</pre>";
  }

}
