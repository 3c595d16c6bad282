/*
 * Fits a similarity transformation with one scale M, a rotation R and shifts Tx and Ty to pairs of
 * control points, and maps points forward with it. Construction pairs source and target points by
 * identifier and the isPP flag, then iterates. levenbergMarquardt may refine the start values
 * once, and getMathModel linearises x' = Tx + M(x cosR − y sinR), y' = Ty + M(x sinR + y cosR)
 * around the current values. The inherited solver then returns new parameters until max_dx no
 * longer exceeds stopiteration or runs reaches zero. transPoint and toString rely on isComplete,
 * which this class sets true only in the direct-parameter constructor or after a successful fit.
 */
import java.util.Locale;
import java.util.Vector;

class FourParameterTransformation2D_1 extends Transformation {

    /**
     * Index 0 prefixes each error, 1 reports a failed adjustment, 2 reports too few pairs, and 3
     * heads the error block in toString.
     */
    private String[] messages = {"Error in FourParameterTransformation2D_1: ", "Parameters could not be calculated error-free!", "Not enough points!", "No Transformationparameters!"};

    /**
     * Known parameters mark the object complete without any fit.
     */
    public FourParameterTransformation2D_1(double M, double R, double Tx, double Ty) {
        this.M = M;
        this.R = R;
        this.Tx = Tx;
        this.Ty = Ty;

        isComplete = true;
    }

    public FourParameterTransformation2D_1(Vector<Point23> PointsS, Vector<Point23> PointsZ) {
        // Defaults to the L2 norm and the GHM model.
        this(PointsS, PointsZ, true);
    }

    public FourParameterTransformation2D_1(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm) {
        // Start values M = 1 and R = Tx = Ty = 0 are the identity transformation.
        this(PointsS, PointsZ, 1, 0, 0, 0, isL2Norm, "GHM");
    }

    public FourParameterTransformation2D_1(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm, String modelType) {
        this(PointsS, PointsZ, 1, 0, 0, 0, isL2Norm, modelType);
    }

    /**
     * Two pairs already give the four equations needed for four unknowns. Failures are appended to
     * errMsg, not thrown.
     */
    public FourParameterTransformation2D_1(Vector<Point23> PointsS, Vector<Point23> PointsZ, double M, double R, double Tx, double Ty, boolean isL2Norm, String modelType) {
        //Indes der Punkte holen und vergleichen
        this.PointsS = new Vector<>();
        this.PointsZ = new Vector<>();

        this.M = M;
        this.R = R;
        this.Tx = Tx;
        this.Ty = Ty;
        this.modelType = modelType;
        is3DTransformation = false;

        for (int i = 0; i < PointsS.size(); i++) {
            for (int j = 0; j < PointsZ.size(); j++) {
                // Every source is compared with every target, so a repeated identifier yields
                // several pairs. Both vectors stay index-aligned.
                if (PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT())
                        && PointsS.get(i).isPP() && PointsZ.get(j).isPP()) {
                    this.PointsS.add(PointsS.get(i));
                    this.PointsZ.add(PointsZ.get(j));
                }
            }
        }
        this.isL2Norm = isL2Norm;

        if (this.PointsS.size() < 2) {
            errMsg += messages[0] + "\n" + messages[2];
            return;
        } else {
            // The assignment inside the condition stores the fit result in isComplete before it is
            // tested.
            if (!(isComplete = calculateTransformationParameters())) {
                errMsg += messages[0] + "\n" + messages[1];
            }
        }
    }

    @Override
    public Point23 transPoint(Point23 P) {
        // Returns null before a successful fit.
        if (!isComplete) {
            return null;
        }
        // Example: M = 2, R = π/2, Tx = 1, Ty = 0 maps (1,0) to (1,2).
        double x = Tx + Math.cos(R) * M * P.getX() - Math.sin(R) * M * P.getY();
        double y = Ty + Math.sin(R) * M * P.getX() + Math.cos(R) * M * P.getY();

        // The result keeps the identifier and isPP flag of the input and has no third coordinate.
        return new Point23(P.getPKT(), x, y, null, P.isPP());
    }

    private boolean calculateTransformationParameters() {
        // The cofactor matrix is fetched once and reused for every iteration.
        double[][] P = getCofactorMatrix();

        //Initialise setvalues
        do {
            // X is rebuilt from the fields on each pass, so each iteration linearises around the
            // previous result.
            double[] X = {M, R, Tx, Ty};
            // Only on the first pass does runs equal maxruns, so levenbergMarquardt is tried once.
            // A null result keeps the start values.
            if (maxruns == runs) {
                double[] X0 = new double[X.length];
                System.arraycopy(X, 0, X0, 0, X.length);
                if ((X0 = levenbergMarquardt(X0, lambda)) != null) {
                    System.arraycopy(X0, 0, X, 0, X0.length);
                }
            }
            // Decrementing runs bounds the loop even if max_dx never drops to stopiteration.
            runs--;
            //calculate Transformationparameters
            if (modelType.equalsIgnoreCase("GHM")) {
                MathematicalModel ghm = getMathModel("GHM", PointsS, PointsZ, X);
                ghm.setCofactorMatrix(P);
                X = calculateTransformationParameters(ghm);
                if (X == null) {
                    return false;
                }
            } else if (modelType.equalsIgnoreCase("GMM")) {
                MathematicalModel gmm = getMathModel("GMM", PointsS, PointsZ, X);
                gmm.setCofactorMatrix(P);
                X = calculateTransformationParameters(gmm);
                if (X == null) {
                    return false;
                }
            }
            this.M = X[0];
            //keep angle within one full turn
            this.R = (X[1] % (2 * Math.PI));
            this.Tx = X[2];
            this.Ty = X[3];
        } while (max_dx > stopiteration && runs > 0);

        return true;
    }

    @Override
    public MathematicalModel getMathModel(String modelType, Vector<Point23> pointsS, Vector<Point23> pointsZ, double[] X) {
        // Columns follow M, R, Tx, Ty. Rows 0 to n−1 are x equations and rows n to 2n−1 are y
        // equations for the same pair index.
        double[][] A = new double[2 * pointsS.size()][X.length];
        // Four columns per pair cover source x, source y, target x and target y, filled only for
        // GHM.
        double[][] B = new double[2 * pointsS.size()][4 * pointsS.size()];
        double[] w = new double[A.length];

        //Populate Matrices
        for (int i = 0; i < pointsS.size(); i++) {
            // The derivative by M is the rotated source point without scale. The derivative by R
            // is the scaled point rotated a further quarter turn. Tx enters x with 1.
            A[i][0] = ((Math.cos(X[1])) * pointsS.get(i).getX() - (Math.sin(X[1])) * pointsS.get(i).getY());
            A[i][1] = -(Math.sin(X[1])) * X[0] * pointsS.get(i).getX() - (Math.cos(X[1])) * X[0] * pointsS.get(i).getY();
            A[i][2] = 1;
            A[i][3] = 0;
            // The y row mirrors this, with Ty entering as 1.
            A[i + pointsS.size()][0] = (Math.sin(X[1])) * pointsS.get(i).getX() + (Math.cos(X[1])) * pointsS.get(i).getY();
            A[i + pointsS.size()][1] = (Math.cos(X[1])) * X[0] * pointsS.get(i).getX() - (Math.sin(X[1])) * X[0] * pointsS.get(i).getY();
            A[i + pointsS.size()][2] = 0;
            A[i + pointsS.size()][3] = 1;

            // With M = 1, R = Tx = Ty = 0, source (3,4) and target (3,5) give misclosures 0 and
            // −1.
            w[i] = X[2] + (Math.cos(X[1])) * X[0] * pointsS.get(i).getX() - (Math.sin(X[1])) * X[0] * pointsS.get(i).getY() - pointsZ.get(i).getX();
            w[i + pointsS.size()] = X[3] + (Math.sin(X[1])) * X[0] * pointsS.get(i).getX() + (Math.cos(X[1])) * X[0] * pointsS.get(i).getY() - pointsZ.get(i).getY();

            // The field modelType decides here, not the parameter of the same name.
            if (this.modelType.equalsIgnoreCase("GHM")) {
                // Derivatives with respect to source x and y, with −1 for the matching target
                // coordinate.
                B[i][4 * i + 0] = (Math.cos(X[1])) * X[0];
                B[i][4 * i + 1] = -(Math.sin(X[1])) * X[0];
                B[i][4 * i + 2] = -1;
                B[i][4 * i + 3] = 0;

                B[i + pointsS.size()][4 * i + 0] = (Math.sin(X[1])) * X[0];
                B[i + pointsS.size()][4 * i + 1] = (Math.cos(X[1])) * X[0];
                B[i + pointsS.size()][4 * i + 2] = 0;
                B[i + pointsS.size()][4 * i + 3] = -1;
            }
        }

        // GMM gets a model without B; any other value gets one with B.
        if (this.modelType.equalsIgnoreCase("GMM")) {
            return new MathematicalModel(A, X, w);
        } else {
            return new MathematicalModel(A, B, X, w);
        }
    }

    @Override
    public String toString() {
        String str = "";

        // The error header is added when the fit failed or errMsg holds text, yet the statistics
        // are still attempted.
        if (!isComplete || !errMsg.isEmpty()) {
            str += "<hr>" + messages[3] + "\n" + errMsg + "\n<hr>\n";
        }

        // Any exception inside the try is swallowed, leaving the text up to the last line
        // appended.
        try {
            str += String.format(Locale.ENGLISH, " &Omega;  = " + resolutionOmega + "\r\n\r\n", omega);
            // omega is divided by the redundancy, 2n equations less the 4 unknowns.
            str += String.format(Locale.ENGLISH, " &sigma;<sup>2</sup> = " + resolutionOmega + "\r\n\r\n", omega / (2 * PointsS.size() - 4));
            // With exactly two pairs the divisor is zero, and double division yields infinity or
            // NaN instead of throwing. Example: omega = 0.04 with four pairs gives σ² = 0.01 and
            // s_P = √2 · 0.1 ≈ 0.141.
            str += String.format(Locale.ENGLISH, " s<sub>P</sub> = " + resolutionOmega + "\r\n\r\n", Math.sqrt(2) * Math.sqrt(Math
                    .abs(omega / (2 * PointsS.size() - 4))));

            str += String.format(Locale.ENGLISH, " M  = " + resolutionScale + "\r\n", M);
            str += String.format(Locale.ENGLISH, " R  = " + resolutionAngle + "\r\n", R);
            str += String.format(Locale.ENGLISH, " T<sub>x</sub> = " + resolutionTranslation + "\r\n", Tx);
            str += String.format(Locale.ENGLISH, " T<sub>y</sub> = " + resolutionTranslation + "\r\n", Ty);
            str += "\n";
            str += String.format(Locale.ENGLISH, " &sigma<sub>M</sub>  = " + resolutionStdScale + "\n", standardDeviation[0]);
            str += String.format(Locale.ENGLISH, " &sigma<sub>R</sub>  = " + resolutionStdAngle + "\n", standardDeviation[1]);
            str += String.format(Locale.ENGLISH, " &sigma<sub>Tx</sub> = " + resolutionStdTranslation + "\n", standardDeviation[2]);
            str += String.format(Locale.ENGLISH, " &sigma<sub>Ty</sub> = " + resolutionStdTranslation + "\n", standardDeviation[3]);

            // One HTML line per pair: the target point minus the transformed source point.
            for (int i = 0; i < (PointsS.size()); i++) {
                str += PointsZ.get(i).diff(transPoint(PointsS.get(i))).toHTML() + "\r\n";
            }
        } catch (Exception err) {
        }
        // The <pre> wrapper keeps the line breaks visible in HTML.
        return "<pre>" + str + "</pre>";
    }

}
