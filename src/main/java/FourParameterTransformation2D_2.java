/*
 * Models a 2D transformation with separate rotation angles for the x and y axes plus a
 * translation: x' = Tx + cos(Rx)·x − sin(Ry)·y and y' = Ty + sin(Rx)·x + cos(Ry)·y. Parameters are
 * either given directly or estimated from control points that both sets share. Estimation pairs
 * those points, then calculateTransformationParameters repeatedly linearises the model through
 * getMathModel and solves it as a "GHM" or "GMM" adjustment until the largest change is small or
 * the run budget is used up. transPoint applies the result, and toString reports the fit
 * statistics and the per-point residuals as HTML.
 */
import static java.lang.Math.*;

import java.util.Locale;
import java.util.Vector;

 class FourParameterTransformation2D_2 extends Transformation {

	/**
	 * Index 0 is the prefix for every error, indices 1 and 2 are the specific failures added to
	 * errMsg, and index 3 heads the report in toString.
	 */
	private String[] messages = {
					"Error in FourParameterTransformation2D_2: ",
					"Parameters could not be calculated error-free!",
					"Not enough points!",
					"No Transformationparameters!"};

/**
 * Creates a transformation with parameters <b>Rx</b>, <b>Ry</b>, <b>Tx</b> and <b>Ty</b>.
 * @param Rx Rotation along x-axis.
 * @param Ry Rotation along y-axis.
 * @param Tx Translation along x-axis.
 * @param Ty Translation along y-axis.
 */
	public FourParameterTransformation2D_2(double Rx, double Ry, double Tx, double Ty){
		this.Rx = Rx;
		this.Ry = Ry;
		this.Tx = Tx;
		this.Ty = Ty;
		isComplete = true;
	}

/**
 * Creates a transformation from a set of points (PointsS)
 * to a set (PointsZ)
 * @param PointsS Vector of points in first coordinate system.
 * @param PointsZ Vector of points in second coordinate system.
 */
	public FourParameterTransformation2D_2(final Vector<Point23> PointsS,
		final Vector<Point23> PointsZ) {
		// Uses the L2 norm by default.
		this(PointsS, PointsZ, true);
	}

	public FourParameterTransformation2D_2(
        final Vector<Point23> PointsS,
		final Vector<Point23> PointsZ, boolean isL2Norm) {
		// Starts the iteration from all-zero parameters with the "GHM" model.
		this(PointsS, PointsZ, 0,0,0,0, isL2Norm, "GHM");
	}

	public FourParameterTransformation2D_2(
        final Vector<Point23> PointsS,
		final Vector<Point23> PointsZ, boolean isL2Norm, String modelType) {
		this(PointsS, PointsZ, 0,0,0,0, isL2Norm, modelType);
	}

    public FourParameterTransformation2D_2(
        final Vector<Point23> PointsS,
		final Vector<Point23> PointsZ,
        double Rx, double Ry, double Tx, double Ty,
        boolean isL2Norm, String modelType
    ){
        // The matched pairs go into new vectors, so the caller's vectors are never changed, though
        // the same Point23 objects are shared.
        this.PointsS = new Vector<Point23>();
		this.PointsZ = new Vector<Point23>();
        this.Rx = Rx;
        this.Ry = Ry;
        this.Tx = Tx;
        this.Ty = Ty;
        this.modelType = modelType;

		is3DTransformation = false;

		// Nur Passpunkte verwenden
		for (int i=0; i<PointsS.size();i++) {
			// A pair is kept only when both points have the same getPKT value and are both flagged
			// isPP. Index i of this.PointsS always matches index i of this.PointsZ, which
			// getMathModel relies on. If an ID occurs twice in PointsZ, both pairs are added.
			for (int j=0; j<PointsZ.size(); ++j) {
				if (
					PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT())
					&& PointsS.get(i).isPP() && PointsZ.get(j).isPP()
				) {
					this.PointsS.add(PointsS.get(i));
					this.PointsZ.add(PointsZ.get(j));
				}
			}
		}

		this.isL2Norm = isL2Norm;

		// Mindestens zwei gemeinsame Passpunkte erforderlich
		if (this.PointsS.size() < 2) {
			// With fewer than two pairs, the four unknowns are underdetermined, since each pair
			// gives only two equations. isComplete is left unset here.
			errMsg += messages[0] + "\n" + messages[2];
			return;
		}

		// Transformationsparameter bestimmen
		isComplete = calculateTransformationParameters();

		if ( ! isComplete) {
			errMsg += messages[0] + "\n" + messages[1];
		}
    }

/**
 * Tranform point.
 * @return transformed point.
 */
	@Override
	public Point23 transPoint(final Point23 P) {
		// Example: with Rx = Ry = π/2, Tx = 10, Ty = 0 and P = (1, 2), the result is x = 10 − 2 =
		// 8 and y = 0 + 1 = 1.
		if ( ! isComplete) return null;

		double x = Tx + cos(Rx) * P.getX() - sin(Ry) * P.getY();
		double y = Ty + sin(Rx) * P.getX() + cos(Ry) * P.getY();

		return new Point23(P.getPKT(), x, y, null, P.isPP());
	}


/**
 * Iteratively calculate the rotations and translations of the 2D-transformation.
 * @return <code>true</code>, if it is complete, otherwise <code>false</code>.
 */
	private boolean calculateTransformationParameters(){

		double[][] P = getCofactorMatrix();

		do {
			double[] X = {Rx, Ry, Tx, Ty};

			// Levenberg–Marquardt refines the start values only on the first pass, while runs
			// still equals maxruns. If it returns null, the current values are kept.
			if (maxruns == runs) {
				double[] X0 = new double[X.length];
				System.arraycopy(X, 0, X0, 0, X.length);
				if ( (X0 = this.levenbergMarquardt(X0, lambda)) != null) {
					System.arraycopy(X0, 0, X, 0, X0.length);
				}
			}

			--runs;

			if (modelType.equalsIgnoreCase("GHM")) {
				MathematicalModel ghm = getMathModel("GHM", PointsS, PointsZ, X);
				ghm.setCofactorMatrix(P);
				if ((X = this.calculateTransformationParameters(ghm)) == null) return false;
			}
			else if (modelType.equalsIgnoreCase("GMM")) {
				MathematicalModel gmm = getMathModel("GMM", PointsS, PointsZ, X);
				gmm.setCofactorMatrix(P);
				if ( (X = this.calculateTransformationParameters(gmm)) == null) return false;
			}

			// Java's % keeps the sign, so an angle of −7 becomes about −0.717 rather than being
			// moved into [0, 2π).
			Rx = X[0] % (2*Math.PI);
			Ry = X[1] % (2*Math.PI);
			Tx = X[2];
			Ty = X[3];
		}
		while (max_dx > stopiteration && runs > 0);

		return true;
	}


    @Override
    public MathematicalModel getMathModel(

        String modelType,
        Vector<Point23> pointsS,
        Vector<Point23> pointsZ,
        double X[]

    ){
        // Rows 0..n−1 hold the x equations and rows n..2n−1 the y equations. The columns are the
        // partial derivatives with respect to Rx, Ry, Tx and Ty. For example, with 3 points, A is
        // 6×4 and B is 6×12.
        double A[][] = new double[2*pointsS.size()][X.length];
        double B[][] = new double[2*pointsS.size()][4*pointsS.size()];
        double w[] = new double[A.length];

        // Residuenberechnung über Jacobi-Matrix
        for (int i=0; i<pointsS.size(); ++i) {
            A[i][0] = -sin(X[0])*pointsS.get(i).getX();
            A[i][1] = -cos(X[1])*pointsS.get(i).getY();
            A[i][2] = 1.0;
            A[i][3] = 0;

            A[i+pointsS.size()][0] = cos(X[0])*pointsS.get(i).getX();
            A[i+pointsS.size()][1] = -sin(X[1])*pointsS.get(i).getY();
            A[i+pointsS.size()][2] = 0;
            A[i+pointsS.size()][3] = 1.0;

            // The misclosure is the transformed source coordinate minus the target coordinate,
            // evaluated at the current parameters X.
            w[i]= X[2] + cos(X[0])*pointsS.get(i).getX() - sin(X[1])*pointsS.get(i).getY() - pointsZ.get(i).getX();
            w[i+pointsS.size()] = X[3] + sin(X[0])*pointsS.get(i).getX() + cos(X[1])*pointsS.get(i).getY() - pointsZ.get(i).getY();

            // Each point has four observation columns in B: source x, source y, target x and
            // target y. Target coordinates enter with −1. This branch tests the instance's
            // modelType, not the parameter.
            if (this.modelType.equalsIgnoreCase("GHM")) {
                // Ableitungen nach den Beobachtungen
                B[0*pointsS.size()+i][4*i+0] = cos(X[0]);
                B[0*pointsS.size()+i][4*i+1] = -sin(X[1]);
                B[0*pointsS.size()+i][4*i+2] = -1.0;
                B[0*pointsS.size()+i][4*i+3] = 0;

                B[1*pointsS.size()+i][4*i+0] = sin(X[0]);
                B[1*pointsS.size()+i][4*i+1] = cos(X[1]);
                B[1*pointsS.size()+i][4*i+2] = 0;
                B[1*pointsS.size()+i][4*i+3] = -1.0;
            }
        }

        if (this.modelType.equalsIgnoreCase("GMM")) {
            // For "GMM", B stays all zeros and is not passed on.
            return new MathematicalModel(A, X, w);
        }

        return new MathematicalModel(A, B, X, w);
    }


    @Override
	public String toString() {
		String str = "";

		if (isComplete == false || errMsg.isEmpty() == false){
			str += "<hr>" + messages[3] + "\n" + errMsg + "\n<hr>\n";
		}

		// Any exception ends the report at that point, and the text built so far is still
		// returned.
		try {
            str += String.format(
                Locale.ENGLISH, " &Omega; " + " = " + resolutionOmega + "\r\n\r\n", omega);

			// The divisor 2n − 4 is the redundancy: 2n coordinate equations minus the 4 unknowns.
			str += String.format(
                Locale.ENGLISH, " &sigma;<sup>2</sup> = " + resolutionOmega + "\r\n\r\n", omega / (2 * PointsS.size() - 4));

			// For example, omega = 8 with 4 points gives σ² = 2 and s_P = √2·√2 = 2. abs keeps sqrt from
			// returning NaN when omega is negative.
			str += String.format(
                Locale.ENGLISH, " s<sub>P</sub> = " + resolutionOmega + "\r\n\r\n", sqrt(2) * sqrt(abs(omega / (2 * PointsS.size() - 4))));

			str += String.format(Locale.ENGLISH, " R<sub>x</sub> = " + resolutionAngle + "\r\n", Rx);
			str += String.format(Locale.ENGLISH, " R<sub>y</sub> = " + resolutionAngle + "\r\n", Ry);

			str += String.format(Locale.ENGLISH, " T<sub>x</sub> = " + resolutionTranslation + "\r\n", Tx);
			str += String.format(Locale.ENGLISH, " T<sub>y</sub> = " + resolutionTranslation + "\r\n", Ty);
			str += "\n";

			str += String.format(Locale.ENGLISH, " &sigma<sub>Rx</sub> = " + resolutionStdAngle + "\n", standardDeviation[0]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>Ry</sub> = " + resolutionStdAngle + "\n", standardDeviation[1]);

			str += String.format(Locale.ENGLISH, " &sigma<sub>Tx</sub> = " + resolutionStdTranslation + "\n", standardDeviation[2]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>Ty</sub> = " + resolutionStdTranslation + "\n", standardDeviation[3]);

			for (int i=0; i<PointsS.size(); i++){
				// Each line shows the target point minus the transformed source point.
				str += PointsZ.get(i).diff(transPoint(PointsS.get(i))).toHTML() + "\r\n";
			}
		}
		catch (Exception err){
		}

		return "<pre>" + str + "</pre>";
    }
}
