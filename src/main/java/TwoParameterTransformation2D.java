import java.util.Locale;
import java.util.Vector;

/**
 * 2D transformation with two separate rotation angles, x' = cos Rx·x - sin Ry·y and y' = sin Rx·x
 * + cos Ry·y, and no scale or translation.
 */
class TwoParameterTransformation2D extends Transformation { 
	
    // ---------------------------
    // Global attributes
    //----------------------------
	private String[] messages = {"Error in TwoParameterTransformation2D: ","Parameters could not be calculated error-free!","Not enough points!","No Transformationparameters!"};
    
	// ---------------------------
    // Constructor
    //----------------------------
    /** 
     * Constructor for a new 2D Two parameter transformation
     */
    public TwoParameterTransformation2D(double Rx, double Ry) {
    	this.Rx = Rx;
    	this.Ry = Ry;
    	// Parameters given directly are treated as complete, so transPoint can be used without any
    	// fitting.
    	this.isComplete = true;
    }
    
	/** 
	 * Constructor for a new 2D Two parameter transformation
	 * All Points are approx. in two systems
	 * @param PointsS	Points B coordinates which will be transformed
     * @param PointsZ	Points coordinates of target 
	 */
	public TwoParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ) {
		this(PointsS, PointsZ, true); 
	}
	
	/** 
	 * Constructor for a new 2D Two parameter transformation
	 * All Points are approx. in two systems
	 * @param PointsS	Points B coordinates which will be transformed
     * @param PointsZ	Points coordinates of target 
     * @param isL2Norm  L2 or l1 Norm
	 */
	public TwoParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm) {
		this(PointsS, PointsZ, 0.0, 0.0, isL2Norm, "GHM");
	}

	/** 
	 * Constructor for a new 2D Two parameter transformation
	 * All Points are approx. in two systems
	 * @param PointsS	Points B coordinates which will be transformed
     * @param PointsZ	Points coordinates of target 
     * @param isL2Norm  L2 or l1 Norm
     * @param modelType used math model GHM or GMM
	 */
	public TwoParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm, String modelType) {
		this(PointsS, PointsZ, 0.0, 0.0, isL2Norm, modelType);
	}

	/** 
	 * Constructor for a new 2D Two parameter transformation
	 * All Points are approx. in two systems
	 * @param PointsS	Points B coordinates which will be transformed
     * @param PointsZ	Points coordinates of target 
     * @param Rx		Approx. angle in x
     * @param Ry		Approx. angle in y
     * @param isL2Norm  L2 or l1 Norm
     * @param modelType used math model GHM or GMM
	 */
	public TwoParameterTransformation2D(Vector<Point23> PointsS, Vector<Point23> PointsZ, double Rx, double Ry, boolean isL2Norm, String modelType) {
		this.PointsS = new Vector<Point23>();
		this.PointsZ = new Vector<Point23>();
		this.Rx=Rx;
		this.Ry=Ry;
		this.modelType = modelType;
		is3DTransformation = false;
		// Pairs are formed only from points with equal identifiers whose isPP flags are both true.
		// A duplicate identifier adds a pair for every match, and the index order of PointsS and
		// PointsZ stays aligned.
		for(int i=0; i<PointsS.size(); i++) {
			for(int j=0; j<PointsZ.size(); j++) {
				if(PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT()) &&
					PointsS.get(i).isPP() && PointsZ.get(j).isPP()) {
					this.PointsS.add(PointsS.get(i));
					this.PointsZ.add(PointsZ.get(j));
				}
			}
		}
		this.isL2Norm = isL2Norm;
		// At least two matched pairs are required for four equations in two unknowns; otherwise no
		// fit runs and isComplete stays false.
		if (this.PointsS.size()<2) {
			errMsg+=messages[0]+"\n"+messages[2];
			return;
		}
		else {
			isComplete=calculateTransformationParameters();
			if (!isComplete) {
				errMsg+=messages[0]+"\n"+messages[1];
			}
		}
	}
	
    // ---------------------------
    // global functions
    //----------------------------

	
    /**
     * Return the transformed point for P
     * @return transformed point
     */
    public Point23 transPoint(Point23 P) {
    	if (!isComplete) return null;
		// The same formula as w in getMathModel without the target term, so residuals in toString
		// are target minus fitted position.
		double x = Math.cos(this.Rx) * P.getX() - Math.sin(this.Ry) * P.getY();
		double y = Math.sin(this.Rx) * P.getX() + Math.cos(this.Ry) * P.getY(); 
		return new Point23(P.getPKT(), x, y, null, P.isPP());
    }
    
    // Iterative calculation of the transformation parameters (GHM or GMM)
    private boolean calculateTransformationParameters() {
		double[] X; 
		double[][] P;
		boolean ok = true;

		// P is built once and shared across iterations; with the L1 norm each adjustment reweights
		// it in place.
		P = getCofactorMatrix(); // get weights matrix

		do {
			// Each pass restarts from the angles stored in the previous pass.
			X = new double[] { Rx, Ry }; // Rx, Ry
			
			// Levenberg-Marquardt runs only on the first pass to improve the start values; a null
			// result keeps the given angles.
			if (maxruns==runs) {
				double X0[] = new double[X.length];
				System.arraycopy(X, 0, X0, 0, X.length);
				if ((X0 = levenbergMarquardt(X0, lambda))!=null) {
					System.arraycopy(X0, 0, X, 0, X0.length);
				}
			}
			runs--;
			if (this.modelType.equalsIgnoreCase("GHM")) {
				MathematicalModel ghm = getMathModel("GHM", PointsS, PointsZ, X);
				ghm.setCofactorMatrix(P);
				X = calculateTransformationParameters(ghm);
				if (X==null) {
					ok=false;
					break;
				}
			}
			else if (this.modelType.equalsIgnoreCase("GMM")) {
				MathematicalModel gmm = getMathModel("GMM", PointsS, PointsZ, X);
				gmm.setCofactorMatrix(P);
				X = calculateTransformationParameters(gmm);
				if (X==null) {
					ok=false;
					break;
				}
			}
			// The angles are reduced modulo 2π to keep them bounded. The Java % keeps the sign, so
			// negative angles stay in (-2π, 0].
			Rx = X[0] % (Math.PI * 2);
			Ry = X[1] % (Math.PI * 2);
		} while ( max_dx > stopiteration && runs>0);
		return ok;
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
    	// Rows 0..n-1 are x equations and rows n..2n-1 are y equations. Column 0 is the derivative
    	// with respect to Rx and column 1 with respect to Ry.
    	double[][] A = new double[2*pointsS.size()][X.length];
		double[][] B = new double[2*pointsS.size()][4*pointsS.size()];
		double[] w = new double[A.length];
		for(int i=0; i<pointsS.size(); i++) {
			A[i][0] = - Math.sin(X[0]) * pointsS.get(i).getX();
			A[i][1] = - Math.cos(X[1]) * pointsS.get(i).getY();
			A[i+pointsS.size()][0] = Math.cos(X[0]) * pointsS.get(i).getX();
			A[i+pointsS.size()][1] = - Math.sin(X[1]) * pointsS.get(i).getY();
			w[i] = Math.cos(X[0]) * pointsS.get(i).getX() - Math.sin(X[1]) * pointsS.get(i).getY() - pointsZ.get(i).getX();
			w[i+pointsS.size()] = Math.sin(X[0]) * pointsS.get(i).getX() + Math.cos(X[1]) * pointsS.get(i).getY() - pointsZ.get(i).getY();
			
			// B is filled according to the object's modelType, not the parameter. The return type
			// at the end also follows the field, so the modelType argument has no effect here.
			if (this.modelType.equalsIgnoreCase("GHM")) {
				// Each point owns four B columns, namely source x, source y, target x and target
				// y, interleaved per point. These are the derivatives of the equations with
				// respect to the observations.
				B[i][4*i + 0] = Math.cos(X[0]);	
				B[i][4*i + 1] = - Math.sin(X[1]);
				B[i][4*i + 2] = -1;				
				B[i][4*i + 3] = 0;				

				B[i+pointsS.size()][4*i + 0] = Math.sin(X[0]);
				B[i+pointsS.size()][4*i + 1] = Math.cos(X[1]);
				B[i+pointsS.size()][4*i + 2] = 0;
				B[i+pointsS.size()][4*i + 3] = -1;
			}
		}

		if (this.modelType.equalsIgnoreCase("GMM"))
			return new MathematicalModel(A, X, w);
		else 
			return new MathematicalModel(A, B, X, w);
    }

   
    public String toString() {
    	String s = "";
    	if (!isComplete || !errMsg.isEmpty()) {
    		s+="<hr>"+messages[3]+"\n"+errMsg+"\n<hr>\n";
    	}
    	try {
    		s+= String.format(Locale.ENGLISH," &Omega;  = "+resolutionOmega+"\r\n\r\n",omega);
    		// The variance divides omega by the redundancy 2n-2.
    		s+= String.format(Locale.ENGLISH," &sigma;<sup>2</sup> = "+resolutionOmega+"\r\n\r\n",omega/(2*PointsS.size()-2));
    		s+= String.format(Locale.ENGLISH," s<sub>P</sub> = "+resolutionOmega+"\r\n\r\n", Math.sqrt(2)*Math.sqrt(Math.abs(omega/(2*PointsS.size()-2))));
    		s+= String.format(Locale.ENGLISH," R<sub>x</sub> = "+resolutionAngle+"\r\n", Rx);
    		s+= String.format(Locale.ENGLISH," R<sub>y</sub> = "+resolutionAngle+"\r\n", Ry);
    		s+= "\n";
    		// If the fit never ran, standardDeviation is null and the exception handler ends the
    		// listing early.
    		s+= String.format(Locale.ENGLISH," &sigma<sub>Rx</sub> = "+resolutionStdAngle+"\n",standardDeviation[0]);
    		s+= String.format(Locale.ENGLISH," &sigma<sub>Ry</sub> = "+resolutionStdAngle+"\n",standardDeviation[1]);
    		for(int i=0; i<PointsS.size(); i++) {
    			s+=PointsZ.get(i).diff(transPoint(PointsS.get(i))).toHTML()+"\r\n";
    		}
    	}
    	catch (Exception err) {
    		System.err.println(err);
    	}
		return "<pre>"+s+"</pre>";
    }

    
}
