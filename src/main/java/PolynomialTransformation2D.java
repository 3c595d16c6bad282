/*
 * Fits a two-dimensional polynomial transformation from matched source and target points, solving
 * separate coefficient sets for target x and target y. The constructor pairs points by point name
 * and fixes the number of terms for each coordinate. It then solves x and then y through an
 * iterative adjustment that builds a "GHM" or "GMM" model on each pass. The type field tells the
 * shared solver and model builder which coordinate is being solved. transPoint evaluates both
 * fitted polynomials for a point, and toString reports the parameters, their standard deviations
 * and the residual of each pair.
 */
import java.util.Locale;
import java.util.Vector;

/** Polynomial Transformation in 2D. */
public class PolynomialTransformation2D extends Transformation {
	private Vector<Point23> Polynom = new Vector<Point23>();
	/**
	 * Number of polynomial terms for target x and target y; terms x^i*y^j are ordered by i, then
	 * by j.
	 */
	int coeffX = 0, coeffY = 0;
	private double[] standardDeviationA = null, standardDeviationB = null;
	protected Double omegaX = null,  omegaY = null;
	/**
	 * Coefficients for target x (aPar) and target y (bPar), in the term order walked by
	 * transPoint.
	 */
	protected double[] aPar = null,  bPar = null;
	private char type = 'x'; // 'x' or 'y': coordinate whose parameters are being calculated
	private String[] messages = { "Error in PolynomialTransformation2D: ",
								  "X-Parameters could not be calculated error-free!",					
								  "Y-Parameters could not be calculated error-free!",
								  "Not enough points!",
								  "No Transformationparameters!"};

	public PolynomialTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ) {
		this(PointsS, PointsZ, true);
	}
	
	public PolynomialTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm) {
		this(PointsS, PointsZ, isL2Norm, "GHM");
	}

	public PolynomialTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm, String modelType) {
		this(PointsS, PointsZ, -1, -1, isL2Norm, modelType);		
	}
	
	/**
	 * A pair is added for every source/target combination with equal point names where both points
	 * are flagged pp, so a name that occurs twice on one side yields two pairs; pairs follow
	 * source order.
	 */
	public PolynomialTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, int coeffX, int coeffY, boolean isL2Norm, String modelType) {
		this.PointsS = new Vector<Point23>();
		this.PointsZ = new Vector<Point23>();
		for (int i = 0; i < PointsS.size(); i++) {
			for (int j = 0; j < PointsZ.size(); j++) {
				if (PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT()) &&
					PointsS.get(i).isPP() && PointsZ.get(j).isPP()) {
					this.PointsS.add(PointsS.get(i));
					this.PointsZ.add(PointsZ.get(j));
				}
			}
		}
		this.modelType = modelType;
		this.is3DTransformation = false;
		this.isL2Norm = isL2Norm;
		// A requested count outside 0 to pairs-1, such as the -1 passed by the shorter
		// constructors, falls back to the number of pairs: 6 pairs give 6 terms.
		if (coeffX >= 0 && coeffX < this.PointsS.size()) {
			this.coeffX = coeffX;
		} else {
			this.coeffX = this.PointsS.size();
		}
		if (coeffY >= 0 && coeffY < this.PointsS.size()) {
			this.coeffY = coeffY;
		} else {
			this.coeffY = this.PointsS.size();
		}

		// With fewer than three pairs nothing is solved, aPar and bPar stay null, and isComplete
		// is not set here.
		if (this.PointsS.size () < 3) {
			errMsg += messages[0] + "\n" + messages[3] + "\n";
		} else {
			aPar = ones(this.coeffX);
			bPar = ones(this.coeffY);
			
			boolean isCompleteX = false, isCompleteY = false;
			// type must be set before each solve, because the solver and getMathModel read it to
			// choose coefficients, weights and target coordinate.
			type = 'x';
			if (!(isCompleteX = calculateTransformationParameters())) {
				errMsg += messages[0] + "\n" + messages[1] + "\n";
			}			
			type = 'y';
			if (!(isCompleteY = calculateTransformationParameters())) {
				errMsg += messages[0] + "\n" + messages[2] + "\n";
			}			
			this.isComplete = (isCompleteX && isCompleteY) ? true : false;
		}
	}
	
	/**
	 * Uses post-decrement to return the triangular number: sum(3) = 3 + sum(2) = 3 + 2 + 1 + 0 =
	 * 6.
	 */
	private int sum(int a) {
		if (a == 0) {
			return a;
		} else {
			return a-- + this.sum(a);
		}
	}
	
	/**
	 * Returns the smallest i whose triangular number reaches len, i.e. how many exponent diagonals
	 * are needed: len 6 gives 3, len 7 gives 4.
	 */
	private int getIteration (int len) {
		int i = 0;
		while (this.sum(i) < len) {
			i++;
		}		
		return i;
	}
	
	private boolean calculateTransformationParameters() {
		double[][] P = null;
		double[] X = null;
		// Setting up Cofactor matrix P
		if (this.modelType.equalsIgnoreCase("GHM")) {
			P = this.getCofactorMatrix();
		} else {
			// For other model types the weights form a diagonal matrix; each entry adds the source
			// x and y weights to the target weight of the solved coordinate, which is 3 with
			// default weights of 1.
			P = new double[this.PointsS.size()][this.PointsS.size()];
			if (this.type == 'x') {
				for (int i = 0; i < this.PointsS.size(); i++) {
					P[i][i] = this.PointsS.get(i).getWeightX() +
							  this.PointsS.get(i).getWeightY() +
							  this.PointsZ.get(i).getWeightX();
				}				
			} else {
				for (int i = 0; i < this.PointsS.size(); i++) {
					P[i][i] = this.PointsS.get(i).getWeightX() +
							  this.PointsS.get(i).getWeightY() +
							  this.PointsZ.get(i).getWeightY();
				}				
			}
		}
		
		this.runs = this.maxruns;
		do {
			if (this.type == 'x') {
				X = new double[this.aPar.length];
				this.standardDeviationA = new double[this.aPar.length];
				System.arraycopy(this.aPar, 0, X, 0, this.aPar.length);				
			} else {
				X = new double[this.bPar.length];
				this.standardDeviationB = new double[this.bPar.length];
				System.arraycopy(this.bPar, 0, X, 0, this.bPar.length);			
			}
			
			// Levenberg-Marquardt-Algorithm if this is first run
			if (this.maxruns == this.runs) {
				// Levenberg-Marquardt runs on a copy, so a null result leaves the start values in
				// X untouched.
				double[] X0 = new double[X.length];
				System.arraycopy(X, 0, X0, 0, X.length);
				if ((X0 = this.levenbergMarquardt(X0, this.lambda)) != null) {
					System.arraycopy(X0, 0, X, 0, X0.length);
				}				
			}
			
			this.runs--;
			// If the model type is neither "GHM" nor "GMM", X passes through this pass unchanged.
			if (this.modelType.equalsIgnoreCase("GHM")) {
				// GHM selected
				MathematicalModel ghm = this.getMathModel("GHM", this.PointsS, this.PointsZ, X);
				ghm.setCofactorMatrix(P);
				X = this.calculateTransformationParameters (ghm);			
				if (X == null) {
					return false;
				}				
			} else if (this.modelType.equalsIgnoreCase("GMM")) {
				// GMM selected
				MathematicalModel gmm = this.getMathModel("GMM", this.PointsS, this.PointsZ, X);
				gmm.setCofactorMatrix(P);
				X = this.calculateTransformationParameters (gmm);			
				if (X == null) {
					return false;
				}				
			}
			// standardDeviation and omega are inherited fields that are read after the solve call
			// and kept per coordinate.
			if (this.type == 'x') {
				System.arraycopy(X, 0, this.aPar, 0, X.length);
				System.arraycopy(this.standardDeviation, 0, this.standardDeviationA, 0, this.standardDeviation.length);
				this.omegaX = this.omega;				
			} else {
				System.arraycopy(X, 0, this.bPar, 0, X.length);
				System.arraycopy(this.standardDeviation, 0, this.standardDeviationB, 0, this.standardDeviation.length);
				this.omegaY = this.omega;				
			}		
		} while (this.max_dx > this.stopiteration && this.runs > 0);
		return true;
	}

	public Point23 transPoint (Point23 P ){
		if (!this.isComplete) {
			return null;
		}
		
		// Calculates Coordinates in new Coordinate system
		double x = 0, y = 0;
		
		// The loops walk terms x^i*y^j with i+j < m, ordered by i then j, and stop after coeffX
		// terms; for example, coeffX 4 gives m 3 and the terms 1, y, y^2, x.
		int m = this.getIteration(this.coeffX);
		for (int i = 0, ii = 0; i < m; i++) {
			for (int j = 0; i < (m - j); j++, ii++) {
				if (ii <= this.coeffX-1) {
					x += this.aPar[ii] * Math.pow(P.getX(), i) * Math.pow(P.getY(), j);
				} else break;
			}
			if (ii > this.coeffX-1) break;
		}

		m = this.getIteration(this.coeffY);
		for (int i = 0, ii = 0; i < m; i++) {
			for (int j = 0; i < (m - j); j++, ii++) {
				if (ii <= this.coeffY-1) {
					y += this.bPar[ii] * Math.pow(P.getX(), i) * Math.pow(P.getY(), j);
				} else break;
			}
			if (ii > this.coeffY-1) break;			
		}
		// The result keeps the source name and pp flag and has no z.
		return new Point23 (P.getPKT(), x, y, null, P.isPP());
	}
	
	/**
	 * Sets up the MathematicalModel for GHM or GMM
	 * @param modelType model type; the instance's model type decides which model is built
	 * @param PointsS Vector with source points
	 * @param PointsZ Vector with target points
	 * @param X Transformation parameters of the current coordinate
	 * @return MathematicalModel
	 */
	public MathematicalModel getMathModel(String modelType, Vector<Point23>PointsS, Vector<Point23>PointsZ, double[] X) {
		double A[][] = new double[PointsS.size()][X.length];
		// B has four columns per point: the derivatives by source x and source y, then the two
		// target columns, of which the one of the coordinate being solved (type) is -1.
		double B[][] = new double[PointsS.size()][4 * PointsS.size()];
		// Each w entry is the polynomial evaluated at the source point with the current
		// parameters, minus the target coordinate.
		double w[] = new double[A.length];
		
		// u and m give the same term order that transPoint uses, so A columns line up with the X
		// entries.
		int u = (this.type == 'x') ? this.coeffX : this.coeffY;
		int m = this.getIteration(u);
		for (int l = 0; l < PointsS.size(); l++) {
			for (int i = 0, ii = 0; i < m; i++) {
				for (int j = 0; i < (m - j); j++, ii++) {
					if (ii <= u-1) {
						// A
						A[l][ii] = Math.pow(PointsS.get(l).getX(), i) * Math.pow(PointsS.get(l).getY(), j);
						
						// w
						w[l] += X[ii] * Math.pow(PointsS.get(l).getX(), i) * Math.pow(PointsS.get(l).getY(), j);
						
						// B
						double dX = X[ii] * i * Math.pow(PointsS.get(l).getX(), i-1) * Math.pow(PointsS.get(l).getY(), j);
						// For exponent 0 the factor 0 multiplies pow(0, -1), which is infinite
						// when the coordinate is 0 and gives NaN; the "GHM" branch maps this to 0.
						double dY = X[ii] * Math.pow(PointsS.get(l).getX(), i) * j * Math.pow(PointsS.get(l).getY(), j-1);
						if (this.modelType.equalsIgnoreCase("GHM")) {
							dX = Double.isNaN(dX) ? 0 : dX;
							dY = Double.isNaN(dY) ? 0 : dY;
							B[l][4*l + 0] += dX;
							B[l][4*l + 1] += dY;
						}						
					} else break;
				}
				if (ii > u-1) break;
			}
			
			if (this.modelType.equalsIgnoreCase("GHM")) {
				B[l][4*l + ((this.type == 'x') ? 2 : 3)] = -1;
			}
			// w
			if (this.type == 'x') {
				w[l] -= PointsZ.get(l).getX();
			} else {
				w[l] -= PointsZ.get(l).getY();				
			}
		}
		// The "GMM" model is built from A, X and w only, so B is not used.
		if (this.modelType.equalsIgnoreCase("GMM")) {
			return new MathematicalModel (A, X, w);
		} else {
			return new MathematicalModel (A, B, X, w);			
		}
	}
	
	/**
	 * Returns an HTML formatted report of the parameters, their standard deviations and the residuals
	 */
	public String toString() {
		String str = "";
		// A header with the collected errors precedes the report whenever solving was incomplete
		// or produced any message.
		if (!this.isComplete || !this.errMsg.isEmpty()) {
			str += "<hr>" + messages[4] + "\n" + this.errMsg + "\n<hr>\n";
		}
				
		// Each section sits in its own try block, so an exception, for example from null arrays
		// when there were fewer than three pairs, silently ends that section and keeps the text
		// already appended.
		try {
			// The pattern is built by concatenating the resolution fields, which must contain a
			// format specifier for the omega value.
			str += String.format(Locale.ENGLISH," &Omega;<sub>x</sub>  = " + this.resolutionOmega + "\r\n", this.omegaX);
			int m = this.getIteration(this.coeffX);
			// Sigma lines are collected separately so they print after all coefficient lines.
			String tmpStr = "";
			for (int i = 0, ii = 0; i < m; i++) {
				for (int j = 0; i < (m - j); j++, ii++) {
					if (ii <= this.coeffX-1) {
						str += String.format(Locale.ENGLISH," a<sub>%d,%d</sub> = " + this.resolutionPolynomial + "\r\n", i, j, this.aPar[ii]);
						tmpStr += String.format(Locale.ENGLISH," &sigma<sub>a<sub>%d,%d</sub></sub> = " + this.resolutionStdPolynomial + "\r\n", i, j, this.standardDeviationA[ii]);
					} else break;
				}
				if (ii > this.coeffX-1) break;
			}
			str += "\r\n" + tmpStr + "\r\n\r\n";
		} catch (Exception err) {}
		
		try {
			str += String.format(Locale.ENGLISH," &Omega;<sub>y</sub>  = " + this.resolutionOmega + "\r\n", this.omegaY);
			int m = this.getIteration(this.coeffY);
			String tmpStr = "";
			for (int i = 0, ii = 0; i < m; i++) {
				for (int j = 0; i < (m - j); j++, ii++) {
					if (ii <= this.coeffY-1) {
						str += String.format(Locale.ENGLISH," b<sub>%d,%d</sub> = " + this.resolutionPolynomial + "\r\n", i, j, this.bPar[ii]);
						tmpStr += String.format(Locale.ENGLISH," &sigma<sub>b<sub>%d,%d</sub></sub> = " + this.resolutionStdPolynomial + "\r\n", i, j, this.standardDeviationB[ii]);
					} else break;
				}
				if (ii > this.coeffY-1) break;
			}
			str += "\r\n" + tmpStr;
		} catch (Exception err) {}

		try {
			for (int i = 0; i < this.PointsS.size(); i++) {
				// Each residual is the target point minus the transformed source point; when
				// transPoint returns null, the catch ends this section.
				str += this.PointsZ.get(i).diff (this.transPoint(this.PointsS.get(i))).toHTML() + "\r\n";
			}
		} catch (Exception err) {}
		return "<pre>" + str + "</pre>";
	}
}
