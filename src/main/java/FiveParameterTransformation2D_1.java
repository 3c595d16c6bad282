/*
 * Fits and applies a 2D transformation with separate x and y scale factors (Mx, My), one rotation
 * angle R and two translations (Tx, Ty), mapping source points onto target points. The point-set
 * constructor pairs source and target points that share a getPKT() identifier and are both flagged
 * isPP(). Given at least three pairs, it runs calculateTransformationParameters. That method
 * refines the start values once with levenbergMarquardt and then repeats a linearised adjustment
 * built by getMathModel until max_dx is no longer above stopiteration or runs reaches zero.
 * isComplete gates transPoint, and toString reports the fit and per-point residuals as HTML.
 */
import java.util.Locale;
import java.util.Vector;

class FiveParameterTransformation2D_1
  extends Transformation
{

  /**
   * Index 0 is the error prefix, 1 the solver failure, 2 the too-few-pairs case, and 3 the header
   * toString shows when the fit is unusable.
   */
  private String messages[] = new String[] {
    "Error in FiveParameterTransformation2D_1: ",
    "Parameters could not be calculated error-free!",
    "Not enough points!", "No Transformationparameters!"
  };

  /**
   * Initialize with given Parameterset.
   */
  public FiveParameterTransformation2D_1(double Mx,
      double My, double R, double Tx, double Ty)
  {
    this.Mx = Mx;
    this.My = My;
    this.R = R;
    this.Tx = Tx;
    this.Ty = Ty;

    // No adjustment is run here, so the given values are used as they are by transPoint.
    this.isComplete = true; // At this point, everything should be okay.
  }

  /**
   * Use two Sets of points to calculate Transformation parameters, using the default normrule
   * and Gauss-Helmert-model.
   */
  public FiveParameterTransformation2D_1(Vector<Point23> PointsS,
      Vector<Point23> PointsZ)
  {
    this(PointsS, PointsZ, true);
  }

  /**
   * Use two Sets of points to calculate Transformation parameters, using the default model
   * (Gauss-Helmert-model).
   */
  public FiveParameterTransformation2D_1(Vector<Point23> PointsS,
      Vector<Point23> PointsZ, boolean isL2Norm)
  {
    // The start values Mx = My = 1 and R = Tx = Ty = 0 make the identity transformation the
    // initial guess.
    this(PointsS, PointsZ, 1.0, 1.0, 0.0, 0.0, 0.0, isL2Norm, "GHM");
  }

  /**
   * Use two Sets of points to calculate Transformation parameters, using the default normrule.
   */
  public FiveParameterTransformation2D_1(Vector<Point23> PointsS,
      Vector<Point23> PointsZ, boolean isL2Norm, String modelType)
  {
    this(PointsS, PointsZ, 1.0, 1.0, 0.0, 0.0, 0.0, isL2Norm, modelType);
  }

  /**
   * Use two Sets of points and 5 starting parameters to calculate Transformation parameters.
   */
  public FiveParameterTransformation2D_1(Vector<Point23> PointsS,
      Vector<Point23> PointsZ, double Mx, double My, double R, double Tx, double Ty, boolean isL2Norm,
      String modelType)
  {
    this.PointsS = new Vector<Point23>();
    this.PointsZ = new Vector<Point23>();
    this.Mx = Mx;
    this.My = My;
    this.R = R;
    this.Tx = Tx;
    this.Ty = Ty;
    this.modelType = modelType;
    this.is3DTransformation = false;

    // Filter PointsS and PointsZ.
    for (int i = 0; i < PointsS.size(); i++)
      for (int j = 0; j < PointsZ.size(); j++)
      {
        // Every matching (i, j) combination is added, so a repeated identifier yields several
        // pairs. Index k in PointsS always belongs with index k in PointsZ, which getMathModel and
        // toString rely on.
        if (PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT()) && PointsS.get(i).isPP()
            && PointsZ.get(j).isPP())
        {
          this.PointsS.add(PointsS.get(i));
          this.PointsZ.add(PointsZ.get(j));
        }
      }
    this.isL2Norm = isL2Norm;
    // Three pairs give six equations for five unknowns, so the redundancy is at least 1. With
    // fewer pairs the fit is skipped and only errMsg grows.
    if (this.PointsS.size() < 3)
    {
      errMsg += messages[0] + "\n" + messages[2];
      return;
    }

    // The assignment stores the solver result in isComplete before it is tested.
    if (!(isComplete = calculateTransformationParameters()))
    {
      errMsg += messages[0] + "\n" + messages[1];
      return;
    }

  }

  /**
   * Transform a point with given Transformationparameters.
   */
  @Override
  public Point23 transPoint(Point23 P)
  {
    if (!isComplete) return null; // Don't transform, if Transformation is not complete!
    double x, y;

    // x' = Tx + Mx·cosR·x − My·sinR·y and y' = Ty + Mx·sinR·x + My·cosR·y. For example, Mx = My =
    // 2, R = 0, Tx = Ty = 1 maps (3, 4) to (7, 9).
    x = Tx + Math.cos(R) * Mx * P.getX() - Math.sin(R) * My * P.getY();
    y = Ty + Math.sin(R) * Mx * P.getX() + Math.cos(R) * My * P.getY();

    // The result keeps the source identifier and isPP flag, and passes null as the third
    // coordinate argument.
    Point23 transP = new Point23(P.getPKT(), x, y, null, P.isPP());
    return transP;
  }

  /**
   * Calculate and check transformationparameters.
   */
  private boolean calculateTransformationParameters()
  {
    MathematicalModel mathModel;
    double X[], X0[];
    // The cofactor matrix is fetched once before the loop, so every iteration's model gets the
    // same weights.
    double[][] P = this.getCofactorMatrix();

    do
    {
      X = new double[] { Mx, My, R, Tx, Ty };
      // runs equals maxruns only before the first decrement, so Levenberg-Marquardt runs just
      // once. If it returns null, the unrefined start values are kept.
      if (this.maxruns == this.runs) // If first run, improve start values with Levenberg-Marquardt
      {
        X0 = new double[X.length];
        System.arraycopy(X, 0, X0, 0, X.length);
        if ((X0 = this.levenbergMarquardt(X0, this.lambda)) != null)
        {
          System.arraycopy(X0, 0, X, 0, X0.length);
        }
      }
      this.runs--;

      // If modelType is neither GHM nor GMM, both branches are skipped and X, the start vector, is
      // written back unchanged.
      if (this.modelType.equalsIgnoreCase("GHM"))
      {
        mathModel = this.getMathModel("GHM", this.PointsS, this.PointsZ, X);
        mathModel.setCofactorMatrix(P); // We want to use the same cofactormatrix in every B-model
                                        // to get the same parametervector
        X = this.calculateTransformationParameters(mathModel);
        if (X == null) return false; // if mathematical model has no error-free solution
      } else if (this.modelType.equalsIgnoreCase("GMM"))
      {
        mathModel = this.getMathModel("GMM", this.PointsS, this.PointsZ, X);
        mathModel.setCofactorMatrix(P);
        X = this.calculateTransformationParameters(mathModel);
        if (X == null) return false; // if mathematical model has no error-free solution
      }

      Mx = X[0];
      My = X[1];
      // Java's % keeps the sign of the dividend, so 7.0 becomes about 0.7168 and −7.0 becomes
      // about −0.7168.
      R = X[2] % (2.0 * Math.PI);
      Tx = X[3];
      Ty = X[4];
    }
    while ((this.max_dx > this.stopiteration) && (this.runs > 0));

    return true;
  }

  /**
   * Get mathematical model for 5-parameter-transformation.
   */
  @Override
  public MathematicalModel getMathModel(String modelType, Vector<Point23> pointsS,
      Vector<Point23> pointsZ, double X[])
  {
    // Rows 0..n−1 hold the x equations and rows n..2n−1 the y equations. B has four columns per
    // point: source x, source y, target x, target y.
    double[][] A = new double[2 * pointsS.size()][X.length];
    double[][] B = new double[2 * pointsS.size()][4 * pointsS.size()];
    double w[] = new double[A.length];

    for (int i = 0; i < pointsS.size(); i++)
    {
      // These are the partial derivatives of x' with respect to Mx, My, R, Tx and Ty, evaluated at
      // the current X.
      A[i][0] = Math.cos(X[2]) * pointsS.get(i).getX();
      A[i][1] = -Math.sin(X[2]) * pointsS.get(i).getY();
      A[i][2] =
        -Math.sin(X[2]) * X[0] * pointsS.get(i).getX() - Math.cos(X[2]) * X[1]
          * pointsS.get(i).getY();
      A[i][3] = 1.0;
      A[i][4] = 0.0;

      A[i + pointsS.size()][0] = Math.sin(X[2]) * pointsS.get(i).getX();
      A[i + pointsS.size()][1] = Math.cos(X[2]) * pointsS.get(i).getY();
      A[i + pointsS.size()][2] =
        Math.cos(X[2]) * X[0] * pointsS.get(i).getX() - Math.sin(X[2]) * X[1]
          * pointsS.get(i).getY();
      A[i + pointsS.size()][3] = 0.0;
      A[i + pointsS.size()][4] = 1.0;

      // Each misclosure is the predicted minus the observed target coordinate. It is zero when X
      // maps the source point exactly onto its target.
      w[i] =
        X[3] + Math.cos(X[2]) * X[0] * pointsS.get(i).getX() - Math.sin(X[2]) * X[1]
          * pointsS.get(i).getY() - pointsZ.get(i).getX();
      w[i + pointsS.size()] =
        X[4] + Math.sin(X[2]) * X[0] * pointsS.get(i).getX() + Math.cos(X[2]) * X[1]
          * pointsS.get(i).getY() - pointsZ.get(i).getY();

      // The field this.modelType, not the modelType argument, decides whether B is filled.
      if (this.modelType.equalsIgnoreCase("GHM"))
      {
        // Source coordinates enter through the scaled rotation terms, and the target coordinate
        // enters with −1.
        B[i][4 * i + 0] = Math.cos(X[2]) * X[0];
        B[i][4 * i + 1] = -Math.sin(X[2]) * X[1];
        B[i][4 * i + 2] = -1.0;
        B[i][4 * i + 3] = 0.0;

        B[i + pointsS.size()][4 * i + 0] = Math.sin(X[2]) * X[0];
        B[i + pointsS.size()][4 * i + 1] = Math.cos(X[2]) * X[1];
        B[i + pointsS.size()][4 * i + 2] = 0.0;
        B[i + pointsS.size()][4 * i + 3] = -1.0;
      }

    }

    // The GMM model gets no B matrix, so only target coordinates act as observations there.
    if (this.modelType.equalsIgnoreCase("GMM")) return new MathematicalModel(A, X, w);

    return new MathematicalModel(A, B, X, w);
  }

  /**
   * Give a String containing all Transformation-parameters and their standarddeviations.
   */
  @Override
  public String toString()
  {
    String str = "";

    // The header appears when the fit did not complete or any error was recorded.
    if (!isComplete || !errMsg.isEmpty()) str += "<hr>" + messages[3] + "\n" + errMsg + "\n<hr>\n";

    // An exception stops further appending, but the text built so far is still returned.
    try
    {
      // The resolution fields are used as the format patterns for the numbers.
      str += String.format(Locale.ENGLISH, " &Omega;  = " + resolutionOmega + "\r\n"
        + "\r\n", omega);
      // Variance factor = omega / (2n − 5). For example, n = 4 pairs divides by 3.
      str +=
        String.format(Locale.ENGLISH, " &sigma;<sup>2</sup> = " + resolutionOmega
          + "\r\n" + "\r\n", omega / (2 * PointsS.size() - 5));
      // The point error is √2 · √|σ²|. The absolute value keeps the root defined if the quotient
      // is negative.
      str +=
        String.format(Locale.ENGLISH,
          " s<sub>P</sub> = " + resolutionOmega + "\r\n" + "\r\n",
          Math.sqrt(2.0) * Math.sqrt(Math.abs(omega / (2 * PointsS.size() - 5))));

      str += String.format(Locale.ENGLISH, " M<sub>x</sub> = " + resolutionScale + "\r\n", Mx);
      str += String.format(Locale.ENGLISH, " M<sub>y</sub> = " + resolutionScale + "\r\n", My);
      str += String.format(Locale.ENGLISH, " R  = " + resolutionAngle + "\r\n", R);
      str += String.format(Locale.ENGLISH, " T<sub>x</sub> = " + resolutionTranslation + "\r\n", Tx);
      str += String.format(Locale.ENGLISH, " T<sub>y</sub> = " + resolutionTranslation + "\r\n", Ty);
      str += "\r\n";
      str +=
        String.format(Locale.ENGLISH, " &sigma<sub>Mx</sub> = " + resolutionStdScale + "\n",
          standardDeviation[0]);
      str +=
        String.format(Locale.ENGLISH,
          " &sigma<sub>My</sub> = " + resolutionStdScale + "\n", standardDeviation[1]);
      str +=
        String.format(Locale.ENGLISH, " &sigma<sub>R</sub>  = " + resolutionStdAngle + "\n",
          standardDeviation[2]);
      str +=
        String.format(Locale.ENGLISH, " &sigma<sub>Tx</sub> = " + resolutionStdTranslation + "\n",
          standardDeviation[3]);
      str +=
        String.format(Locale.ENGLISH, " &sigma<sub>Ty</sub> = " + resolutionStdTranslation + "\n",
          standardDeviation[4]);

      // Each line is the target point minus the transformed source point of the same pair.
      for (int i = 0; i < PointsS.size(); i++)
        str += PointsZ.get(i).diff(transPoint(PointsS.get(i))).toHTML() + "\r\n";
    }
    catch (Exception err)
    {
      /* ignore */
    }

    return "<pre>" + str + "</pre>";
  }
}
