/*
 * Fits a plane transformation with two scales Mx and My, a rotation R and shifts Tx and Ty to
 * pairs of control points, then maps points through it. The pairing constructor keeps points with
 * equal identifiers when both are flagged by isPP. It then iterates: levenbergMarquardt may refine
 * the start values once, getMathModel linearises the model around the current parameters, and the
 * inherited solver returns updated parameters. This repeats until max_dx no longer exceeds
 * stopiteration or runs is spent. transPoint and toString depend on isComplete, which this class
 * sets true only in the direct-parameter constructor or after a successful fit.
 */
import java.util.Locale;
import java.util.Vector;

class FiveParameterTransformation2D_3 extends Transformation {

    /**
     * Index 0 prefixes each error, 1 reports a failed adjustment, 2 reports too few pairs, and 3
     * heads the error block in toString.
     */
    private String[] messages = {"Error in FiveParameterTransformation2D_3: ", "Parameters could not be calculated error-free!", "Not enough points!", "No Transformationparameters!"};

    /**
     * Known parameters mark the object complete without any fit, so transPoint works with these
     * values straight away.
     */
    public FiveParameterTransformation2D_3(double Mx, double My, double R, double Tx, double Ty) {
        this.Mx = Mx;
        this.My = My;
        this.R = R;
        this.Tx = Tx;
        this.Ty = Ty;

        isComplete = true;
    }

    /**
     * Defaults to the L2 norm and the GHM model.
     */
    public FiveParameterTransformation2D_3(Vector<Point23> PointsS, Vector<Point23> PointsZ) {
        this(PointsS, PointsZ, true);
    }

    public FiveParameterTransformation2D_3(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm) {
        // Start values Mx = My = 1 and R = Tx = Ty = 0 are the identity, which also keeps the
        // divisions by Mx and My in the model finite on the first pass.
        this(PointsS, PointsZ, 1, 1, 0, 0, 0, isL2Norm, "GHM");
    }

    public FiveParameterTransformation2D_3(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm, String modelType) {
        this(PointsS, PointsZ, 1, 1, 0, 0, 0, isL2Norm, modelType);
    }

    /**
     * Each pair gives two equations, so five parameters need at least three pairs. Errors are
     * appended to errMsg rather than thrown.
     */
    public FiveParameterTransformation2D_3(Vector<Point23> PointsS, Vector<Point23> PointsZ, double Mx, double My, double R, double Tx, double Ty, boolean isL2Norm, String modelType) {
        //Indes der Punkte holen und vergleichen
        this.PointsS = new Vector<>();
        this.PointsZ = new Vector<>();

        this.Mx = Mx;
        this.My = My;
        this.R = R;
        this.Tx = Tx;
        this.Ty = Ty;
        this.modelType = modelType;
        is3DTransformation = false;

        for (int i = 0; i < PointsS.size(); i++) {
            for (int j = 0; j < PointsZ.size(); j++) {
                // The nested loop compares every source with every target, so an identifier
                // present twice on one side yields two pairs. Both vectors stay index-aligned for
                // getMathModel.
                if (PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT())
                        && PointsS.get(i).isPP() && PointsZ.get(j).isPP()) {
                    this.PointsS.add(PointsS.get(i));
                    this.PointsZ.add(PointsZ.get(j));
                }
            }
        }
        this.isL2Norm = isL2Norm;

        // With fewer than three pairs isComplete is not assigned here, so it keeps whatever value
        // it already had.
        if (this.PointsS.size() < 3) {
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
        // Returns null before a successful fit, so callers must handle a missing point.
        if (!isComplete) {
            return null;
        }
        // The fitted inverse form: x' = ((x − Tx)·cos R + (y − Ty)·sin R) / Mx. For example, Mx=2,
        // My=1, R=0, Tx=Ty=0 maps (2,1) to (1,1).
        double x = ((P.getX() - Tx) * Math.cos(R) + (P.getY() - Ty) * Math.sin(R)) / Mx;
        double y = (-(P.getX() - Tx) * Math.sin(R) + (P.getY() - Ty) * Math.cos(R)) / My;

        // The result keeps the identifier and isPP flag of the input and has no third coordinate.
        return new Point23(P.getPKT(), x, y, null, P.isPP());
    }

    private boolean calculateTransformationParameters() {
        // The cofactor matrix is fetched once and reused for every iteration.
        double[][] P = getCofactorMatrix();

        //Initialise setvalues
        do {
            // X is rebuilt from the fields on each pass, so each iteration linearises around the
            // parameters stored by the previous one.
            double[] X = {Mx, My, R, Tx, Ty};
            // runs equals maxruns only on the first pass, so levenbergMarquardt refines the start
            // values once. A null result leaves the start values in place.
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
                // A null solution aborts the fit, and the constructor then records the failure
                // message.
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
            this.Mx = X[0];
            this.My = X[1];
            //keep angle within one full turn
            this.R = (X[2] % (2 * Math.PI));
            this.Tx = X[3];
            this.Ty = X[4];
        } while (max_dx > stopiteration && runs > 0);

        return true;
    }

    @Override
    public MathematicalModel getMathModel(String modelType, Vector<Point23> pointsS, Vector<Point23> pointsZ, double[] X) {
        // Columns follow Mx, My, R, Tx, Ty. Rows 0 to n−1 hold the x equations and rows n to 2n−1
        // hold the y equations for the same pair index.
        double[][] A = new double[2 * pointsS.size()][X.length];
        // Four columns per pair cover source x, source y, target x and target y. They stay zero
        // unless the model is GHM.
        double[][] B = new double[2 * pointsS.size()][4 * pointsS.size()];
        double[] w = new double[A.length];

        //Populate Matrices
        for (int i = 0; i < pointsS.size(); i++) {
            // Partial derivatives of x' = ((x−Tx)cosR + (y−Ty)sinR)/Mx. The Mx term is −x'/Mx, and
            // My has no effect, hence the zero column.
            A[i][0] = -((pointsS.get(i).getX() - X[3]) * Math.cos(X[2]) + (pointsS.get(i).getY() - X[4]) * Math.sin(X[2])) / Math.pow(X[0], 2);
            A[i][1] = 0;
            A[i][2] = (-(pointsS.get(i).getX() - X[3]) * Math.sin(X[2]) + (pointsS.get(i).getY() - X[4]) * Math.cos(X[2])) / X[0];
            A[i][3] = -Math.cos(X[2]) / X[0];
            A[i][4] = -Math.sin(X[2]) / X[0];

            // Same for y' = (−(x−Tx)sinR + (y−Ty)cosR)/My, where Mx has no effect.
            A[i + pointsS.size()][0] = 0;
            A[i + pointsS.size()][1] = -(-(pointsS.get(i).getX() - X[3]) * Math.sin(X[2]) + (pointsS.get(i).getY() - X[4]) * Math.cos(X[2])) / Math.pow(X[1], 2);
            A[i + pointsS.size()][2] = (-(pointsS.get(i).getX() - X[3]) * Math.cos(X[2]) - (pointsS.get(i).getY() - X[4]) * Math.sin(X[2])) / X[1];
            A[i + pointsS.size()][3] = Math.sin(X[2]) / X[1];
            A[i + pointsS.size()][4] = -Math.cos(X[2]) / X[1];

            // Misclosure is the model value minus the target. With Mx = My = 1, R = Tx = Ty = 0,
            // source (3,4) and target (3,5) give w = 0 for x and −1 for y.
            w[i] = ((pointsS.get(i).getX() - X[3]) * Math.cos(X[2]) + (pointsS.get(i).getY() - X[4]) * Math.sin(X[2])) / X[0] - pointsZ.get(i).getX();
            w[i + pointsS.size()] = (-(pointsS.get(i).getX() - X[3]) * Math.sin(X[2]) + (pointsS.get(i).getY() - X[4]) * Math.cos(X[2])) / X[1] - pointsZ.get(i).getY();

            // This branch reads the field modelType, not the parameter, so the argument passed in
            // does not choose the model.
            if (this.modelType.equalsIgnoreCase("GHM")) {
                // Derivatives of x' and y' with respect to source x and y, with −1 for the
                // matching target coordinate.
                B[i][4 * i + 0] = Math.cos(X[2]) / X[0];
                B[i][4 * i + 1] = Math.sin(X[2]) / X[0];
                B[i][4 * i + 2] = -1;
                B[i][4 * i + 3] = 0;
                B[i + pointsS.size()][4 * i + 0] = -Math.sin(X[2]) / X[1];
                B[i + pointsS.size()][4 * i + 1] = Math.cos(X[2]) / X[1];
                B[i + pointsS.size()][4 * i + 2] = 0;
                B[i + pointsS.size()][4 * i + 3] = -1;
            }
        }

        // GMM gets a model without B; GHM or any other value gets one with B.
        if (this.modelType.equalsIgnoreCase("GMM")) {
            return new MathematicalModel(A, X, w);
        } else {
            return new MathematicalModel(A, B, X, w);
        }
    }

    @Override
    public String toString() {
        String str = "";

        // The error header is added when the fit failed or any error text exists, but the
        // statistics below are still attempted.
        if (!isComplete || !errMsg.isEmpty()) {
            str += "<hr>" + messages[3] + "\n" + errMsg + "\n<hr>\n";
        }

        // Any exception inside the try is swallowed, so the text stops at the last line appended.
        try {
            // The variance divides omega by the redundancy 2n-5, and s_P multiplies its root
            // by √2 for the two coordinates of a point.
            str += String.format(Locale.ENGLISH, " &Omega;  = " + resolutionOmega + "\r\n\r\n", omega);
            // Example: omega = 0.04 with four pairs gives σ² = 0.04 / 3 ≈ 0.0133.
            str += String.format(Locale.ENGLISH, " &sigma;<sup>2</sup> = " + resolutionOmega + "\r\n\r\n", omega / (2 * PointsS.size() - 5));
            // Continuing the example, s_P = √2 · 0.1155 ≈ 0.163. abs keeps the root real if the
            // quotient is negative, as with fewer than three pairs.
            str += String.format(Locale.ENGLISH, " s<sub>P</sub> = " + resolutionOmega + "\r\n\r\n", Math.sqrt(2) * Math.sqrt(Math
                    .abs(omega / (2 * PointsS.size() - 5))));

            str += String.format(Locale.ENGLISH, " M<sub>x</sub> = " + resolutionScale + "\r\n", Mx);
            str += String.format(Locale.ENGLISH, " M<sub>y</sub> = " + resolutionScale + "\r\n", My);
            str += String.format(Locale.ENGLISH, " R  = " + resolutionAngle + "\r\n", R);
            str += String.format(Locale.ENGLISH, " T<sub>x</sub> = " + resolutionTranslation + "\r\n", Tx);
            str += String.format(Locale.ENGLISH, " T<sub>y</sub> = " + resolutionTranslation + "\r\n", Ty);
            str += "\n";
            str += String.format(Locale.ENGLISH, " &sigma<sub>Mx</sub> = " + resolutionStdScale + "\n", standardDeviation[0]);
            str += String.format(Locale.ENGLISH, " &sigma<sub>My</sub> = " + resolutionStdScale + "\n", standardDeviation[1]);
            str += String.format(Locale.ENGLISH, " &sigma<sub>R</sub>  = " + resolutionStdAngle + "\n", standardDeviation[2]);
            str += String.format(Locale.ENGLISH, " &sigma<sub>Tx</sub> = " + resolutionStdTranslation + "\n", standardDeviation[3]);
            str += String.format(Locale.ENGLISH, " &sigma<sub>Ty</sub> = " + resolutionStdTranslation + "\n", standardDeviation[4]);

            // One line per pair: the target point minus the transformed source point, rendered as
            // HTML.
            for (int i = 0; i < (PointsS.size()); i++) {
                str += PointsZ.get(i).diff(transPoint(PointsS.get(i))).toHTML() + "\r\n";
            }
        } catch (Exception err) {
        }
        // The <pre> wrapper keeps the line breaks visible when shown as HTML.
        return "<pre>" + str + "</pre>";
    }

}
