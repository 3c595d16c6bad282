import java.util.Locale;
import java.util.Vector;

/**
 * Bilinear 2D transformation: x' = a0 + a1*x + a2*y + a3*x*y, y' = b0 + b1*x + b2*y + b3*x*y.
 */
class BilinearTransformation2D extends Transformation {

	private String messages[] = { "Error in BilinearTransformation2D: ",
			"Parameters could not be calculated error-free!", "Not enough points!", "No Transformationparameters!" };

	// Parameters in the order a0, a1, a2, a3, b0, b1, b2, b3. The start values are the identity.
	private double[] parameters = { 0, 1, 0, 0, 0, 0, 1, 0 };

	/**
	 * 
	 * @param modelType GMM: Gauss Markov Model, GHM: Gauss Helmert Model
	 */
	public BilinearTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm, String modelType) {
		this.PointsS = new Vector<Point23>();
		this.PointsZ = new Vector<Point23>();
		this.modelType = modelType;

		is3DTransformation = false;
		// Points are paired by equal PKT, and both points must have isPP set. Index i in PointsS
		// always corresponds to index i in PointsZ.
		for (int i = 0; i < PointsS.size(); i++) {
			// A PKT that occurs more than once in either list is paired with every match, so
			// duplicates add extra equation pairs.
			for (int j = 0; j < PointsZ.size(); j++) {
				if (PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT()) && PointsS.get(i).isPP()
						&& PointsZ.get(j).isPP()) {
					this.PointsS.add(PointsS.get(i));
					this.PointsZ.add(PointsZ.get(j));
				}
			}
		}
		this.isL2Norm = isL2Norm;

		// There are eight unknowns and each pair gives two equations, so at least four pairs are
		// required.
		if (this.PointsS.size() < 4) {
			errMsg += messages[0] + "\n" + messages[2];
		} else {
			// isComplete receives the adjustment result here; on the too-few-points branch it is
			// not set in this constructor.
			if (!(isComplete = calculateTransformationParameters())) {
				errMsg += messages[0] + "\n" + messages[1];
			}
		}
	}

	@Override
	public Point23 transPoint(Point23 P) {
		if (!isComplete) {
			return null;
		}

		double x = parameters[0] + parameters[1] * P.getX() + parameters[2] * P.getY()
				+ parameters[3] * P.getX() * P.getY();
		double y = parameters[4] + parameters[5] * P.getX() + parameters[6] * P.getY()
				+ parameters[7] * P.getX() * P.getY();
		return new Point23(P.getPKT(), x, y, null, P.isPP());
	}

	private boolean calculateTransformationParameters() {

		double P[][] = getCofactorMatrix();
		// Each pass linearizes around the stored parameters. The parameters are overwritten only
		// after a pass returns a solution, so a pass that fails keeps the values of the last good
		// pass.
		do {
			double X[] = new double[parameters.length];
			System.arraycopy(parameters, 0, X, 0, parameters.length);
			// Levenberg-Marquardt is run only on the first pass, when runs still equals maxruns,
			// to refine the start values. If it returns null, the start values are kept.
			if (maxruns == runs) {
				double X0[] = new double[X.length];
				System.arraycopy(X, 0, X0, 0, X.length);

				if ((X0 = levenbergMarquardt(X0, lambda)) != null) {
					System.arraycopy(X0, 0, X, 0, X0.length);
				}
			}
			runs--;

			// With a modelType other than GHM or GMM, neither branch runs and X is copied back
			// unchanged.
			if (modelType.equalsIgnoreCase("GHM")) {
				MathematicalModel ghm = getMathModel("GHM", PointsS, PointsZ, X);
				ghm.setCofactorMatrix(P);

				if ((X = calculateTransformationParameters(ghm)) == null) {
					return false;
				}
			} else if (modelType.equalsIgnoreCase("GMM")) {
				MathematicalModel gmm = getMathModel("GMM", PointsS, PointsZ, X);
				gmm.setCofactorMatrix(P);
				if ((X = calculateTransformationParameters(gmm)) == null) {
					return false;
				}

			}

			System.arraycopy(X, 0, parameters, 0, parameters.length);

		} while (max_dx > stopiteration && runs > 0);

		return true;
	}

	@Override
	public MathematicalModel getMathModel(String modelType, Vector<Point23> pointsS, Vector<Point23> pointsZ, double X[]) {
		// Rows 0..n-1 hold the x equations and rows n..2n-1 hold the y equations. Columns follow
		// the order of X: a0, a1, a2, a3, b0, b1, b2, b3.
		double A[][] = new double[2 * pointsS.size()][X.length];
		// Each point owns four observation columns starting at 4*i: source x, source y, target x,
		// target y. B is filled only for GHM.
		double B[][] = new double[2 * pointsS.size()][4 * pointsS.size()];
		// w has one misclosure per row of A.
		double w[] = new double[A.length];

		for (int i = 0; i < pointsS.size(); i++) {
			double x = pointsS.get(i).getX();
			double y = pointsS.get(i).getY();

			// /////////////////////
			// x'
			// /////////////////////
			A[i][0] = 1;
			A[i][1] = x;
			A[i][2] = y;
			// The model is linear in its parameters, so A holds only point coordinates and does
			// not depend on X.
			A[i][3] = x * y;
			A[i][4] = 0;
			A[i][5] = 0;
			A[i][6] = 0;
			A[i][7] = 0;

			// /////////////////////
			// y'
			// /////////////////////
			A[i + pointsS.size()][0] = 0;
			A[i + pointsS.size()][1] = 0;
			A[i + pointsS.size()][2] = 0;
			A[i + pointsS.size()][3] = 0;
			A[i + pointsS.size()][4] = 1;
			A[i + pointsS.size()][5] = x;
			A[i + pointsS.size()][6] = y;
			A[i + pointsS.size()][7] = x * y;

			// //////////////////////////////////////////
			// w
			// //////////////////////////////////////////
			// w is the misclosure: the point transformed with the current X minus the target
			// point, for each coordinate.
			w[i] = X[0] + X[1] * x + X[2] * y + X[3] * x * y - pointsZ.get(i).getX();
			w[i + pointsS.size()] = X[4] + X[5] * x + X[6] * y + X[7] * x * y - pointsZ.get(i).getY();

			if (this.modelType.equalsIgnoreCase("GHM")) {
				// derivatives with respect to the observations

				B[i][4 * i + 0] = X[1] + X[3] * y;
				B[i][4 * i + 1] = X[2] + X[3] * x;
				// The target coordinates enter with a derivative of -1 because w subtracts them.
				B[i][4 * i + 2] = -1.0;
				B[i][4 * i + 3] = 0;

				B[i + pointsS.size()][4 * i + 0] = X[5] + X[7] * y;
				B[i + pointsS.size()][4 * i + 1] = X[6] + X[7] * x;
				B[i + pointsS.size()][4 * i + 2] = 0;
				B[i + pointsS.size()][4 * i + 3] = -1.0;
			}
		}

		// The model is chosen by the field this.modelType, not by the modelType argument.
		if (this.modelType.equalsIgnoreCase("GMM")) {
			return new MathematicalModel(A, X, w);
		} else {
			return new MathematicalModel(A, B, X, w);
		}
	}

	@Override
	public String toString() {

		String str = "";
		if (!isComplete || !errMsg.isEmpty()) {
			str += "<hr>" + messages[3] + "\n" + errMsg + "\n<hr>\n";
		}
		try {
			str += String.format(Locale.ENGLISH, " &Omega;  = " + resolutionOmega + "\r\n\r\n", omega);
			str += String.format(Locale.ENGLISH, " &sigma;<sup>2</sup> = " + resolutionOmega + "\r\n\r\n",
					omega / (2 * PointsS.size() - 8));
			str += String.format(Locale.ENGLISH, " s<sub>P</sub> = " + resolutionOmega + "\r\n\r\n",
					Math.sqrt(2) * Math.sqrt(Math.abs(omega / (2 * PointsS.size() - 8))));

			str += String.format(Locale.ENGLISH, " a<sub>0</sub> = " + resolutionBilinear + "\r\n", parameters[0]);
			str += String.format(Locale.ENGLISH, " a<sub>1</sub> = " + resolutionBilinear + "\r\n", parameters[1]);
			str += String.format(Locale.ENGLISH, " a<sub>2</sub> = " + resolutionBilinear + "\r\n", parameters[2]);
			str += String.format(Locale.ENGLISH, " a<sub>3</sub> = " + resolutionBilinear + "\r\n", parameters[3]);
			str += String.format(Locale.ENGLISH, " b<sub>0</sub> = " + resolutionBilinear + "\r\n", parameters[4]);
			str += String.format(Locale.ENGLISH, " b<sub>1</sub> = " + resolutionBilinear + "\r\n", parameters[5]);
			str += String.format(Locale.ENGLISH, " b<sub>2</sub> = " + resolutionBilinear + "\r\n", parameters[6]);
			str += String.format(Locale.ENGLISH, " b<sub>3</sub> = " + resolutionBilinear + "\r\n", parameters[7]);

			str += "\n";

			str += String.format(Locale.ENGLISH, " &sigma<sub>a0</sub> = " + resolutionStdBilinear + "\n", standardDeviation[0]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>a1</sub> = " + resolutionStdBilinear + "\n", standardDeviation[1]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>a2</sub> = " + resolutionStdBilinear + "\n", standardDeviation[2]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>a3</sub> = " + resolutionStdBilinear + "\n", standardDeviation[3]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>b0</sub> = " + resolutionStdBilinear + "\n", standardDeviation[4]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>b1</sub> = " + resolutionStdBilinear + "\n", standardDeviation[5]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>b2</sub> = " + resolutionStdBilinear + "\n", standardDeviation[6]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>b3</sub> = " + resolutionStdBilinear + "\n", standardDeviation[7]);

			// One residual per matched pair, in the order in which the pairs were matched.
			for (int i = 0; i < PointsS.size(); i++) {
				// transPoint returns null while isComplete is false. Any exception in this block
				// is swallowed below, and the text built so far is returned.
				str += PointsZ.get(i).diff(transPoint(PointsS.get(i))).toHTML() + "\r\n";
			}
		} catch (Exception err) {

		}
		return "<pre>" + str + "</pre>";

	}

}
