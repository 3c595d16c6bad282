/*
 * Fits and applies a 2D affine mapping x' = Tx + cos(Rx)·Mx·x − sin(Ry)·My·y and y' = Ty +
 * sin(Rx)·Mx·x + cos(Ry)·My·y. The point-list constructors pair source and target points, then
 * iterate a least-squares adjustment: each pass builds the linearised model in getMathModel from
 * the current parameters, solves it with the inherited solver and writes the result back into the
 * six fields. transPoint and toString then read those fields, together with isComplete and errMsg.
 */
import java.util.Locale;
import java.util.Vector;

class SixParameterTransformation2D extends Transformation {

	/**
	 * Index 0 prefixes every error text, and indices 1 to 3 are the reasons appended after it.
	 */
	private String messages[] = { "Error in SixParameterTransformation2D: ",
			"Parameters could not be calculated error-free!", "Not enough points!", "No Transformationparameters!" };

	/**
	 * Takes the parameters as given, so no fitting runs.
	 */
	public SixParameterTransformation2D(double Mx, double My, double Rx, double Ry, double Tx, double Ty) {
		this.Mx = Mx;
		this.My = My;
		this.Rx = Rx;
		this.Ry = Ry;
		this.Tx = Tx;
		this.Ty = Ty;
		isComplete = true;
	}

	public SixParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ) {
		this(PointsS, PointsZ, true);
	}

	/**
	 * Starts the fit from the identity (scales 1, angles and shifts 0) with the Gauss-Helmert
	 * model.
	 */
	public SixParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm) {
		this(PointsS, PointsZ, 1, 1, 0, 0, 0, 0, isL2Norm, "GHM");
	}

	/**
	 * 
	 * @param modelType GMM: Gauss Markov Model, GHM: Gauss Helmert Model
	 */
	public SixParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm, String modelType) {
		this(PointsS, PointsZ, 1, 1, 0, 0, 0, 0, isL2Norm, modelType);
	}

	public SixParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, double Mx, double My,
			double Rx, double Ry, double Tx, double Ty, boolean isL2Norm, String modelType) {
		// Keeps only pairs with equal getPKT and isPP true on both sides, so index i of PointsS
		// matches index i of PointsZ; a name repeated on one side yields one pair per combination.
		this.PointsS = new Vector<Point23>();
		this.PointsZ = new Vector<Point23>();
		this.Mx = Mx;
		this.My = My;
		this.Rx = Rx;
		this.Ry = Ry;
		this.Tx = Tx;
		this.Ty = Ty;
		this.modelType = modelType;

		is3DTransformation = false;
		for (int i = 0; i < PointsS.size(); i++) {
			for (int j = 0; j < PointsZ.size(); j++) {
				if (PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT()) && PointsS.get(i).isPP()
						&& PointsZ.get(j).isPP()) {
					this.PointsS.add(PointsS.get(i));
					this.PointsZ.add(PointsZ.get(j));
				}
			}
		}
		this.isL2Norm = isL2Norm;

		// Each pair gives two equations for six unknowns, so three pairs is the minimum; below
		// that no fit runs and isComplete is not set here.
		if (this.PointsS.size() < 3) {
			errMsg += messages[0] + "\n" + messages[2];
		} else {
			if (!(isComplete = calculateTransformationParameters())) {
				errMsg += messages[0] + "\n" + messages[1];
			}
		}
	}

	/**
	 * Returns null until parameters exist. Example: Mx=My=1, Rx=Ry=0, Tx=10, Ty=0 maps (2,3) to
	 * (12,3).
	 */
	@Override
	public Point23 transPoint(Point23 P) {
		if (!isComplete) {
			return null;
		}

		double x = Tx + Math.cos(Rx) * Mx * P.getX() - Math.sin(Ry) * My * P.getY();
		double y = Ty + Math.sin(Rx) * Mx * P.getX() + Math.cos(Ry) * My * P.getY();
		return new Point23(P.getPKT(), x, y, null, P.isPP());
	}

	private boolean calculateTransformationParameters() {

		double P[][] = getCofactorMatrix();
		// Repeats while max_dx, which this loop reads but does not set, exceeds stopiteration and
		// runs remain.
		do {
			double X[] = { Mx, My, Rx, Ry, Tx, Ty };
			// True only on the first pass, before runs is decremented; a null Levenberg-Marquardt
			// result keeps the start values.
			if (maxruns == runs) {
				double X0[] = new double[X.length];
				System.arraycopy(X, 0, X0, 0, X.length);
				
				if ((X0 = levenbergMarquardt(X0, lambda)) != null) {
					System.arraycopy(X0, 0, X, 0, X0.length);
				}
			}
			runs--;

			// Any other modelType leaves X unchanged, so the pass only reduces the angles.
			if (modelType.equalsIgnoreCase("GHM")) {
				MathematicalModel ghm = getMathModel("GHM", PointsS, PointsZ, X);
				ghm.setCofactorMatrix(P);
				
				if ((X = calculateTransformationParameters(ghm)) == null) {
					return false;
				}
			} else if (modelType.equalsIgnoreCase("GMM")) {
				MathematicalModel gmm = getMathModel("GMM", PointsS, PointsZ, X);
				gmm.setCofactorMatrix(P);				
				if ((X = calculateTransformationParameters(gmm))==null) {
					return false;
				}
				
			}

			Mx = X[0];
			My = X[1];
			// Java's % keeps the sign, so 7.0 becomes about 0.717 and −7.0 about −0.717.
			Rx = X[2] % (Math.PI * 2);
			Ry = X[3] % (Math.PI * 2);
			Tx = X[4];
			Ty = X[5];
			
		} while (max_dx>stopiteration && runs>0);

		return true;
	}
	

	/**
	 * Rows 0..n−1 hold x equations and rows n..2n−1 y equations; A's columns follow Mx, My, Rx,
	 * Ry, Tx, Ty, and w is predicted minus target. For three pairs A is 6×6 and B is 6×12.
	 */
	@Override
	public MathematicalModel getMathModel(String modelType, Vector<Point23> pointsS, Vector<Point23> pointsZ, double X[] ) {
		double A[][] = new double[2 * pointsS.size()][X.length];
		double B[][] = new double[2 * pointsS.size()][4 * pointsS.size()];
		double w[] = new double[A.length];

		for (int i = 0; i < pointsS.size(); i++) {
			// /////////////////////
			// y1
			// /////////////////////

			// x
			A[i][0] = Math.cos(X[2]) * pointsS.get(i).getX();

			// y
			A[i][1] = -Math.sin(X[3]) * pointsS.get(i).getY();

			// sigma
			A[i][2] = -Math.sin(X[2]) * X[0] * pointsS.get(i).getX();

			// tau
			A[i][3] = -Math.cos(X[3]) * X[1] * pointsS.get(i).getY();

			// x0
			A[i][4] = 1;

			// y0
			A[i][5] = 0;

			// /////////////////////
			// y2
			// /////////////////////

			// x
			A[i + pointsS.size()][0] = Math.sin(X[2]) * pointsS.get(i).getX();

			// y
			A[i + pointsS.size()][1] = Math.cos(X[3]) * pointsS.get(i).getY();

			// sigma
			A[i + pointsS.size()][2] = Math.cos(X[2]) * X[0] * pointsS.get(i).getX();

			// tau
			A[i + pointsS.size()][3] = -Math.sin(X[3]) * X[1] * pointsS.get(i).getY();

			// x0
			A[i + pointsS.size()][4] = 0;

			// y0
			A[i + pointsS.size()][5] = 1;

			// //////////////////////////////////////////
			// w
			// //////////////////////////////////////////
			w[i] = X[4] + Math.cos(X[2]) * X[0] * pointsS.get(i).getX() - Math.sin(X[3]) * X[1] * pointsS.get(i).getY()
					- pointsZ.get(i).getX();
			w[i + pointsS.size()] = X[5] + Math.sin(X[2]) * X[0] * pointsS.get(i).getX()
					+ Math.cos(X[3]) * X[1] * pointsS.get(i).getY() - pointsZ.get(i).getY();

			// Each pair owns four B columns: source x, source y, target x, target y; target
			// columns get −1 because w subtracts them. This reads the field modelType, not the
			// parameter.
			if (this.modelType.equalsIgnoreCase("GHM")) {
				// derivatives with respect to the observations

				B[i][4 * i + 0] = Math.cos(X[2]) * X[0];
				B[i][4 * i + 1] = -Math.sin(X[3]) * X[1];
				B[i][4 * i + 2] = -1.0;
				B[i][4 * i + 3] = 0;

				B[i + pointsS.size()][4 * i + 0] = Math.sin(X[2]) * X[0];
				B[i + pointsS.size()][4 * i + 1] = Math.cos(X[3]) * X[1];
				B[i + pointsS.size()][4 * i + 2] = 0;
				B[i + pointsS.size()][4 * i + 3] = -1;
			}
		}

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
		// An exception stops further appending, and the text built so far is still returned.
		try {
			str += String.format(Locale.ENGLISH, " &Omega;  = " + resolutionOmega + "\r\n\r\n", omega);
			// The divisor is the redundancy 2n − 6: 4 for five pairs, and zero for three, giving
			// infinity or NaN rather than an exception.
			str += String.format(Locale.ENGLISH, " &sigma;<sup>2</sup> = " + resolutionOmega + "\r\n\r\n",
					omega / (2 * PointsS.size() - 6));
			str += String.format(Locale.ENGLISH, " s<sub>P</sub> = " + resolutionOmega + "\r\n\r\n",
					Math.sqrt(2) * Math.sqrt(Math.abs(omega / (2 * PointsS.size() - 6))));

			str += String.format(Locale.ENGLISH, " M<sub>x</sub> = " + resolutionScale + "\r\n", Mx);
			str += String.format(Locale.ENGLISH, " M<sub>y</sub> = " + resolutionScale + "\r\n", My);
			str += String.format(Locale.ENGLISH, " R<sub>x</sub> = " + resolutionAngle + "\r\n", Rx);
			str += String.format(Locale.ENGLISH, " R<sub>y</sub> = " + resolutionAngle + "\r\n", Ry);
			str += String.format(Locale.ENGLISH, " T<sub>x</sub> = " + resolutionTranslation + "\r\n", Tx);
			str += String.format(Locale.ENGLISH, " T<sub>y</sub> = " + resolutionTranslation + "\r\n", Ty);


			str += "\n";
			
			str+= String.format(Locale.ENGLISH, " &sigma<sub>Mx</sub> = " + resolutionStdScale + "\n", standardDeviation[0]);
			str+= String.format(Locale.ENGLISH, " &sigma<sub>My</sub> = " + resolutionStdScale + "\n", standardDeviation[1]);
			str+= String.format(Locale.ENGLISH, " &sigma<sub>Rx</sub> = " + resolutionStdAngle + "\n", standardDeviation[2]);
			str+= String.format(Locale.ENGLISH, " &sigma<sub>Ry</sub> = " + resolutionStdAngle + "\n", standardDeviation[3]);
			str+= String.format(Locale.ENGLISH, " &sigma<sub>Tx</sub> = " + resolutionStdTranslation + "\n", standardDeviation[4]);
			str+= String.format(Locale.ENGLISH, " &sigma<sub>Ty</sub> = " + resolutionStdTranslation + "\n", standardDeviation[5]);
			
			for (int i = 0; i < PointsS.size(); i++) {
				str += PointsZ.get(i).diff(transPoint(PointsS.get(i))).toHTML() + "\r\n";
			}
		} catch (Exception err) {

		}
		return "<pre>" + str + "</pre>";

	}

}
