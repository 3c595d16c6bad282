import java.util.Vector;

/**
 * Base class for least squares coordinate transformations that fit parameters between source
 * points PointsS and target points PointsZ, matched by index, in either a Gauss-Helmert (GHM) or
 * Gauss-Markov (GMM) model.
 */
public abstract class Transformation extends MatrixOperation {
	
    // ---------------------------
    // Global attributes
    //----------------------------
	boolean isComplete=false;			/** Trafo OK */
	Vector<Point23> PointsS = null;				/**Points B coordinates which will be transformed */
	Vector<Point23> PointsZ = null;				/**Target points coordinates of target*/
	double[] standardDeviation = null;	/** standard deviation of unknowns */
	double M=1.;						/** Scale of transformation Y=M*R*X+T */
	double Mx=1.;					
	double My=1.;					
	double Mz=1.;					
	double R=0.0;						/** Rotation angle of transformation */ 
	double Rx=0.0;						
	double Ry=0.0;						
	double Rz=0.0;						
	double Tx=0.0;						/** Translation of transformation */ 
	double Ty=0.0;						/** Translation of transformation */
	double Tz=0.0;						/** Translation of transformation */ 
    boolean isL2Norm = true;			/** do a Least Squares solution else a l1 norm */
    boolean is3DTransformation = false;	/** is 3D Transformation true else 2D */
    String modelType="GHM";				/** value with GHM or GMM model default GHM */
    String resolutionScale="%+27.20f";	/** resolution of parameters scale */
    String resolutionAngle="%+27.20f";	/** resolution of parameters rotation */
    String resolutionTranslation="%+27.20f";	/** resolution of parameters translation */
    String resolutionOmega="%+20.15f";	/** resolution of omega !! Don't change */
    String resolutionStdScale="%+17.10f";	/** resolution of std scale */
    String resolutionStdAngle="%+17.10f";	/** resolution of std rotation */
    String resolutionStdTranslation="%+17.10f";	/** resolution of std translation */
    String resolutionPolynomial="%+27.20f";	/** resolution of parameters polynomial */
    String resolutionBilinear="%+27.20f";	/** resolution of parameters bilinear */
    String resolutionProjective="%+27.20f";	/** resolution of parameters projective */
    String resolutionStdPolynomial="%+17.10f";	/** resolution of std polynomial */
    String resolutionStdBilinear="%+17.10f";	/** resolution of std bilinear */
    String resolutionStdProjective="%+17.10f";	/** resolution of std projective */
    String errMsg = "";		/** member to report errors */
    Double omega = null;				/** The sum of sq. residuals */
    // iteration parameter
    int maxruns=100;					/** Maximal number of iterations **/
    /**
     * runs starts equal to maxruns; subclasses use that equality to detect the first pass and run
     * Levenberg-Marquardt only then.
     */
    int runs = maxruns;					/** runs = maxruns to run **/
    double stopiteration = 1e-10;		/** Stop iterating when the maximum parameter change is below this value **/
    /**
     * Starts large so the first convergence check against stopiteration always fails.
     */
    double max_dx = Integer.MAX_VALUE;	/** current maximum parametervalue  **/
    double lambda = 100;				/** Start value for Levenberg-Marquardt stopiteration loop **/
    double l1norm = 1e-5;				/** l1 norm solution with IRLS Theshold = ...  */
    double[][] P0 = null;				/** a-priori weights, kept on the first pass for the l1 norm re-weighting */

    
    // ---------------------------
    // global functions
    //----------------------------
    
    /**
     * Return the transformed point for P
     * @return transformed point
     */
    public Point23 transPoint(Point23 P) {
    	return null;
    }
    
    /**
     * Return the mathematical model with A,B,X,w,P matrices 
     * @param modelType GHM or GMM
     * @param pointsS	Points B coordinates which will be transformed
     * @param pointsZ	Points coordinates of target 
     * @param X			Unknowns of transformation
     * @return MathematicalModel
     */
    public MathematicalModel getMathModel(String modelType, Vector<Point23> pointsS, Vector<Point23> pointsZ, double[] X) {
    	return null;
    }
    
    /**
     * Calculate the approx scale factor
     * @param centroidA
     * @param pointsA
     * @param centroidB
     * @param pointsB
     * @return approx. scale factor
     */
    public double[] approxScales(Point23 centroidA, Vector<Point23> pointsA, Point23 centroidB, Vector<Point23> pointsB) {
    	double x = 0.0;
    	double y = 0.0;
    	double z = 0.0;
    	// Each term divides the source distance from its centroid by the target distance; a point
    	// lying on the target centroid in one axis divides by zero and gives Infinity or NaN. An
    	// empty list gives 0/0, which is NaN.
    	double len = pointsA.size();
    	for (int i = 0; i < len; i++) {
    		x += (Math.abs(centroidA.getX()-pointsA.get(i).getX()) / Math.abs(centroidB.getX()-pointsB.get(i).getX()));
    		y += (Math.abs(centroidA.getY()-pointsA.get(i).getY()) / Math.abs(centroidB.getY()-pointsB.get(i).getY()));
    		if (is3DTransformation) z += (Math.abs(centroidA.getZ()-pointsA.get(i).getZ()) / Math.abs(centroidB.getZ()-pointsB.get(i).getZ()));
    	}
    	// The outer Math.abs has no effect, since every summed term is already non-negative.
    	if (is3DTransformation)
    		return new double[] {Math.abs(x)/len,Math.abs(y)/len,Math.abs(z)/len};
    	return new double[] {Math.abs(x)/len,Math.abs(y)/len};
    }
    
    /**
     * Calculate the approx centroid 
     * @param points 
     * @return approx. centroid point
     */
    public Point23 approxCentroid(Vector<Point23> points) {
    	double x = 0.0;
    	double y = 0.0;
    	double z = 0.0;
    	// An empty list makes every coordinate NaN because of 0/0.
    	double len = points.size();
    	for (int i = 0; i < len; i++) {
    		x += points.get(i).getX();
    		y += points.get(i).getY();
    		if (is3DTransformation) z += points.get(i).getZ();
    	}
    	if (is3DTransformation)
    		return new Point23("C",x/len,y/len,z/len);
    	return new Point23("C",x/len,y/len);
    }
    
    /**
     * Calculates the iteration steps for Levenberg-Marquardt algorithm
     * @param X0 start values for unknowns
     * @param lamda 
     * @return calculated X or the last accepted X when error
     */
    public double[] levenbergMarquardt(double[] X0,double lamda) {
    	// v doubles on each rejected step, so the damping grows by factors of 20, 40, 80 and so on
    	// until a step is accepted.
    	int v = 2;
    	int it = 0;
    	MathematicalModel mathModel = getMathModel("GMM",PointsS, PointsZ, X0);
    	double[][] A = mathModel.getJacobiA();
    	double[] X = mathModel.getUnknownVector();
    	double[] w = mathModel.getErrorVector();
    	double[][] N = multi(trans(A), A);
    	double[] grad = multi(trans(A), w);
    	double[][] I = eye(N.length);
    	double e1 = 1e-15;
    	double e2 = 1e-15;
    	double e3 = 1e-15;
    	double mu=Math.abs(lamda);
    	
    	// Stops at once when the gradient A^T w is already below e1 at the start values.
    	boolean foundSolution = (norm(grad, "max") <= e1); 
    	while (!foundSolution) {
    		// The counter counts every loop, rejected steps included, and at most maxruns-1 steps
    		// are tried before the last accepted X is returned.
    		if(++it >= maxruns) return X;
    		try {
    			// Damped normal equations (N + mu*I) dx = -grad; a larger mu gives a shorter step
    			// closer to the gradient direction.
    			double[] dx = multi(multi(-1.0, inv(sum(N, multi(mu,I)))), grad);
    			if (dx != null) {
    				// The relative step-size test stops once dx is negligible compared with X.
    				if (norm(dx,"2")  <= e2*(norm(X,"2") + e2)) {
    					foundSolution = true;
    				}
    				else {
    					MathematicalModel newMathModel = getMathModel("GMM",PointsS, PointsZ, sum(X,dx));
    					double[] wnew = newMathModel.getErrorVector();
    					// Gain ratio: the actual drop in squared residual norm divided by the drop
    					// predicted by the linear model. A positive value means the residuals
    					// fell.
    					double roh = (Math.pow(norm(w,"2"),2) - Math.pow(norm(wnew,"2"),2)) / Math.abs(dot(dx, diff(multi(mu,dx),grad)));
    					if (roh > 0.0) {
    						A = newMathModel.getJacobiA();
    				    	X = newMathModel.getUnknownVector();
    				    	w = newMathModel.getErrorVector();
    				    	N = multi(trans(A), A);
    				    	grad = multi(trans(A), w);
				    		foundSolution = ((norm(grad, "max") <= e1) || (norm(w, "2") <= e3));
				    		// On acceptance mu shrinks by a factor between 1/3 and 2 that depends
				    		// on roh. For example roh=1 gives 1-1=0, so the factor is 1/3, while
				    		// roh=0.5 gives 1-0=1, so mu stays the same.
				    		mu = mu * Math.max(1.0/3.0,1.0 - Math.pow((2.0*roh - 1.0),3.0));
	    					v = 2;
    					} // if roh
    					else {
    						mu = mu * v*10.0;
    						v = 2*v;
    					}
    				} // if norm(dx)...
    			} // if dx!=null
    			else return X;
    		} catch (Exception e) {
				System.err.println(e);
				return X;
			}
    	} // while
    	return X;
    }

    /**
     * Calculate the Transformation parameters with the initiale mathematical model
     * @param X		Initiale values for unknowns -> update values
     * @param w		Initiale values for error vector
     * @param A		Jacobi A
     * @param P		Cofactor Matrix
     * @return New values for X
     */
    private double[] calculateTransformationParametersGMM(double[] X, double[] w, double[][] A, double[][] P) {
    	// x holds the parameter corrections; X is returned as X+x.
    	double[] x = new double[X.length];
    	try {
    		double[][] N = multi(trans(A),multi(P, A));
    		double[][] invN = inv(N);
    		if (invN==null) return null;
    		// Negating invN makes x = -(A^T P A)^-1 A^T P w, so x already carries the correction
    		// sign. Later diagonal terms use -invN to get the positive cofactors back.
    		invN = multi(-1.,invN);
    		x = multi(invN, multi(trans(A), multi(P, w)));
			double[] v = sum(multi(A, x), w);
        	omega = new Double(multi(v, multi(P, v) ,true)[0][0]);
			standardDeviation = new double[A[0].length]; // init 
			// Standard deviations need redundancy n-u > 0; otherwise the array stays all zeros.
			if (A.length-A[0].length>0) {
				for (int i=0;i<standardDeviation.length;i++) 
					standardDeviation[i] = Math.sqrt((omega/(A.length-A[0].length)) * (-invN[i][i]));
			}
		
			X = sum(X, x);
			max_dx = absMax(x);

			// For the L1 norm, iteratively reweighted least squares rescales P in place. The
			// caller's matrix is therefore changed and the next iteration uses the new weights;
			// the iteration goes on while the weights still change.
			if (!isL2Norm) {
				double[][] Qll = multi(A,multi(invN, trans(A)));
				double[] sigmal = new double[Qll.length];
				double[] zz = new double[Qll.length];
				for (int i=0; i<Qll.length;i++){
						// Qll is built from the negated invN, so its diagonal is negated again to
						// take the square root of a non-negative value.
						sigmal[i]=1.*Math.sqrt(-Qll[i][i]);
						zz[i]=Math.abs(v[i]/sigmal[i]);
					}
				double[][] Pold = multi(1., P);
				for (int i=0; i<P.length;i++){
					// Residuals below the threshold l1norm get weight 1, while larger ones get the
					// a-priori weight times l1norm/|normalised residual|, roughly 1/|v| weighting.
					if (zz[i]<l1norm)
						P[i][i]=1;
					else
						P[i][i]=P0[i][i]*l1norm/zz[i];
				}
					// Normalising by the largest weight keeps every weight in (0,1].
					double maxP=max(P);
					for (int i=0; i<P.length;i++){
						P[i][i]=P[i][i]/maxP;
						max_dx = Math.max(max_dx, Math.abs(P[i][i]-Pold[i][i]));
					}
				}
    	 	} 
    	catch (Exception e) {
				System.err.println(e);
				return null;
			}
    	return X;
    }

    /**
     * Calculate the Transformation parameters with the initiale mathematical model
     * @param mathModel
     * @return New values for X
     */
    public double[] calculateTransformationParameters(MathematicalModel mathModel) {
    	double[][] A = mathModel.getJacobiA();
    	double[][] B = mathModel.getJacobiB();
		double[][] P = mathModel.getCofactorMatrix();
		// The first pass of each fit (runs already counted down once) holds the a-priori weights
		if (runs == maxruns-1) P0 = multi(1., P);
		double[] X = mathModel.getUnknownVector();
    	double[] w = mathModel.getErrorVector();
    	if (mathModel.isGMMModel())
    		return calculateTransformationParametersGMM(X, w, A, P);
    	else if (mathModel.isGHMModel())
    		return calculateTransformationParametersGHM(X, w, A, P, B);
    	// Returns null when the model is neither GMM nor GHM.
    	return null;
    }
    
    /**
     * Gauss-Helmert adjustment. It solves the bordered system [B Qll B^T, A; A^T, 0] [k; x] = -[w;
     * 0] for the correlates k and the corrections x.
     */
    private double[] calculateTransformationParametersGHM(double[] X, double[] w, double[][] A, double[][] P, double[][] B) {
    	double[] x = new double[X.length];
    	double[] k = new double[A.length];
    	try {
    		double[][] AT = trans(A);
    		double[][] BT = trans(B);
    		double[][] Qll = inv(P);
    		if (Qll==null) return null;
    		double[][] BQBT = multi(B, multi(Qll, BT));
    		// N has size (equations + unknowns) squared; the lower right u-by-u block stays zero.
    		double [][] N = zeros(B.length+X.length, B.length+X.length);
    		double[] kx = new double[N.length];
    		for (int i = 0; i < BQBT.length; i++) {
    			for (int j = 0; j < BQBT[i].length; j++) {
    				N[i][j] = BQBT[i][j];	
    			}
    		}
    		for (int i = 0; i < A.length; i++) {
    			for (int j = 0; j < A[i].length; j++) {
    				N[i][BQBT[i].length + j] = A[i][j];	
    			}
    		}		
    		for (int i = 0; i < AT.length; i++) {
    			for (int j = 0; j < AT[i].length; j++) {
					N[BQBT.length+i][j] = AT[i][j];    				
    			}
    		}
    		// Only the upper part of the right-hand side holds w; the rows for the unknowns stay
    		// zero.
    		for (int i = 0; i < w.length; i++) {
    			kx[i] = w[i];
    		}
    		
    		double[][] invN = inv(N);
    		if (invN==null) return null;
    		invN = multi(-1.,invN);
    		kx = multi(invN, kx);
    		for (int i = 0; i < kx.length; i++) {
    			if (i < k.length) 
    				k[i] = (kx[i]);
    			else if (i < k.length + x.length)
    				x[i - k.length] = (kx[i]);	
    		}
      		
			// Residuals of the observations are v = Qll B^T k.
			double[] v = multi(Qll, multi(BT, k));
			double pvv = multi(v, multi(P, v), true)[0][0];
			omega = new Double(sum(pvv, multi(multi(2., k) , sum(  multi(B, v), sum(multi(A,x), w)  ) ,true)  )[0][0]);
			double[][] Qxx = zeros(X.length,X.length);
    		for (int i = 0; i < Qxx.length; i++) {
    			for (int j = 0; j < Qxx[i].length; j++) {
    				// The cofactors of the unknowns are the lower right block of the negated
    				// inverse, offset by the number of equations.
    				Qxx[i][j] = invN[A.length+i][A.length+j];
    			}
    		}
    		{
    			standardDeviation = new double[A[0].length]; // init 
    			// As in GMM, redundancy is taken as rows of A minus unknowns, and zero redundancy
    			// leaves zero deviations.
    			if (A.length-A[0].length>0) {
    				for (int i=0;i<standardDeviation.length;i++) {
    					standardDeviation[i] = Math.sqrt((pvv/(A.length-A[0].length))*Qxx[i][i]);
    				}
    			}
    		}
			X = sum(X, x);
			max_dx = absMax(x);
			
			if (!isL2Norm) {
				// The upper left block of the negated inverse is used to form Qvv, the cofactor
				// matrix of the residuals.
				double[][] Q11 =  zeros(B.length,B.length);
	    		for (int i = 0; i < B.length; i++) {
	    			for (int j = 0; j < B.length; j++) {
	    				Q11[i][j] = invN[i][j];	
	    			}
	    		}
	    		double[][] Qvv = multi(Qll, multi(trans(B), multi(Q11, multi(B, Qll))));
	    		// Qll - Qvv gives the cofactors of the adjusted observations, which are used to
	    		// normalise the residuals for reweighting.
	    		double[][] Qll2 = diff(Qll, Qvv); 
				double[] sigmal = new double[Qll.length];
				double[] zz = new double[Qll.length];
				for (int i=0; i<Qll2.length;i++){
						sigmal[i]=1.*Math.sqrt(Qll2[i][i]);
						zz[i]=Math.abs(v[i]/sigmal[i]);
					}
				double[][] Pold = multi(1., P);
				for (int i=0; i<P.length;i++){
					if (zz[i]<l1norm)
						P[i][i]= 1;
					else
						P[i][i]=P0[i][i]*l1norm/zz[i];
				}
					double maxP=max(P);
					for (int i=0; i<P.length;i++){
						P[i][i]=P[i][i]/maxP;
						max_dx = Math.max(max_dx, Math.abs(P[i][i]-Pold[i][i]));
					}
				}
    	 	} 
    	catch (Exception e) {
				System.err.println(e);
				return null;
			}
    	return X;
    }

    
    /**
     * Calculate the Cofactor-Matrix
     * @return The Cofactor-Matrix
     */
    public double[][] getCofactorMatrix() {
		double[][] P = null;

		if (!this.is3DTransformation) {
			if (this.modelType.equalsIgnoreCase("GHM")) {
				// GHM weights the observations per point, in the order of B's columns: source x,
				// source y, target x, target y. For n=3 the weights of point 2 sit on the diagonal
				// at indices 8 to 11.
				P = new double[4*this.PointsS.size()][4*this.PointsS.size()];
				for (int i=0; i<this.PointsS.size(); i++) {
					P[4*i][4*i]=this.PointsS.get(i).getWeightX(); // P for x
					P[4*i+1][4*i+1]=this.PointsS.get(i).getWeightY(); // P for y
					P[4*i+2][4*i+2]=this.PointsZ.get(i).getWeightX(); // P for x2
					P[4*i+3][4*i+3]=this.PointsZ.get(i).getWeightY(); // P for y2
				}
			}
			else if (this.modelType.equalsIgnoreCase("GMM")) {
				// GMM treats only target coordinates as observations, blocked all x first and then
				// all y.
				P = new double[2*this.PointsS.size()][2*this.PointsS.size()];
				for (int i=0; i<this.PointsS.size(); i++) {
					P[i][i]=this.PointsZ.get(i).getWeightX(); // P for x2
					P[this.PointsZ.size()+i][this.PointsZ.size()+i]=this.PointsZ.get(i).getWeightY(); // P for y2
				}
			}
		}
		else {
			if (this.modelType.equalsIgnoreCase("GHM")) {
				// In 3D the GHM order per point is source x, y, z followed by target x, y, z,
				// giving 6n rows.
				P = new double[6*this.PointsS.size()][6*this.PointsS.size()];
				for (int i=0; i<this.PointsS.size(); i++) {
					P[6*i][6*i]=this.PointsS.get(i).getWeightX(); // P for x
					P[6*i+1][6*i+1]=this.PointsS.get(i).getWeightY(); // P for y
					P[6*i+2][6*i+2]=this.PointsS.get(i).getWeightZ(); // P for z
					P[6*i+3][6*i+3]=this.PointsZ.get(i).getWeightX(); // P for x2
					P[6*i+4][6*i+4]=this.PointsZ.get(i).getWeightY(); // P for y2
					P[6*i+5][6*i+5]=this.PointsZ.get(i).getWeightZ(); // P for z2
				}
			}
			else if (this.modelType.equalsIgnoreCase("GMM")) {
				P = new double[3*this.PointsS.size()][3*this.PointsS.size()];
				for (int i=0; i<this.PointsS.size(); i++) {
					P[i][i]=this.PointsZ.get(i).getWeightX(); // P for x2
					P[this.PointsZ.size()+i][this.PointsZ.size()+i]=this.PointsZ.get(i).getWeightY(); // P for y2
					P[2*this.PointsZ.size()+i][2*this.PointsZ.size()+i]=this.PointsZ.get(i).getWeightZ(); // P for z2
				}
			}
		}
		return P;
	}

}
