/*
 * Estimates and applies a seven-parameter 3D similarity transformation: a scale M, three rotations
 * and three translations. Parameters are either given directly or fitted to control points that
 * the source and target sets share by getPKT. Fitting runs in passes: each pass linearises the
 * model at the current fields in getMathModel, solves it with the one-argument
 * calculateTransformationParameters overload and writes the result back. transPoint then maps
 * points with the resulting scale, rotation and translation. toString reports the fit, the
 * standard deviations and the residuals of each pair as HTML.
 */
import java.util.Locale;
import java.util.Vector;

/**
 * 7-Param Transformation in 3D (extended helmert approach)
 */
class SevenParameterTransformation3D extends Transformation{
	/**
	 * Indexed text pieces: 0 prefixes every error, 1 follows a failed adjustment, 2 follows fewer
	 * than three matched pairs, and 3 heads the report when parameters are missing or an error
	 * text exists.
	 */
	private String[] messages ={"Error in SevenParameterTransformation3D: ", "Parameters could not be calculated error-free!", "Not enough points!", "No Transformationparameters!"}; 
	/**
	 * full 7 parameter-transformation 3D including the scale-factor.
	 * @param M Scale
	 * @param Rx Rotation about x-axis
	 * @param Ry Rotation about y-axis
	 * @param Rz Rotation about z-axis
	 * @param Tx Translation in x-direction
	 * @param Ty Translation in y-direction
	 * @param Tz Translation in z-direction
	 */
	public SevenParameterTransformation3D(double M, double Rx, double Ry, double Rz, double Tx, double Ty, double Tz){
		// Parameters are used as given, with rotations in radians, since transPoint passes them
		// straight to sin and cos; no control points are stored.
		this.M=M;
		this.Rx=Rx;
		this.Ry=Ry;
		this.Rz=Rz;
		this.Tx=Tx;
		this.Ty=Ty;
		this.Tz=Tz;
		// Marks the instance usable at once, so transPoint works without any adjustment having
		// run.
		this.isComplete=true;				
	}
	
	/**
	 * calculates parameters from points
	 * @param PointsS
	 * @param PointsZ
	 */
	public SevenParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ) {
		// Defaults to the L2 norm; the three-argument form then defaults to GHM and starts from
		// M=1 with zero rotations and translations.
		this(PointsS, PointsZ, true);
	}
	
	/**
	 * calculates parameters from points
	 * @param PointsS
	 * @param PointsZ
	 * @param isL2Norm
	 */
	public SevenParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm) {
		this(PointsS,PointsZ,1,0,0,0,0,0,0,isL2Norm,"GHM");// init
	}
	
	/**
	 * Same identity start, but the caller picks the model string; only GHM and GMM, in any case,
	 * are solved in calculateTransformationParameters.
	 */
	public SevenParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm, String modelType) {
		this(PointsS,PointsZ,1,0,0,0,0,0,0,isL2Norm,modelType);// init
	}
	
	/**
	 * The start values become the first linearisation point, so a guess near the solution helps
	 * the passes converge within the allowed runs.
	 */
	public SevenParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ, double M, double Rx, double Ry, double Rz, double Tx, double Ty, double Tz, boolean isL2Norm, String modelType){
		// New lists hold only the matched pairs, and the caller's vectors are only read.
		this.PointsS=new Vector<Point23>();
		this.PointsZ=new Vector<Point23>();
		
		this.M=M;
		this.Rx=Rx;
		this.Ry=Ry;
		this.Rz=Rz;
		this.Tx=Tx;
		this.Ty=Ty;
		this.Tz=Tz;
		
		this.modelType=modelType;
		this.is3DTransformation=true;
		
		// keep only identical 3D control points present in both systems
		for(int i=0; i<PointsS.size(); i++){
			// The nested scan puts each matched pair at the same index in both lists, which
			// getMathModel relies on; a name that occurs twice in the target set gives two pairs
			// for one source point.
			for(int j=0; j<PointsZ.size(); j++){
				if(PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT()) && PointsS.get(i).isPP() && PointsZ.get(j).isPP() && PointsS.get(i).is3DPoint() && PointsZ.get(j).is3DPoint()){
					this.PointsS.add(PointsS.get(i));
					this.PointsZ.add(PointsZ.get(j));
				}
			}
		}
		this.isL2Norm=isL2Norm;
		
		// Three pairs give nine equations for seven unknowns, which leaves a redundancy of 3n-7 =
		// 2; with fewer pairs the constructor stops before any adjustment.
		if(this.PointsS.size()<3){
			this.errMsg=this.errMsg+messages[0]+"\n"+messages[2];
			return;
		}
		// The assignment inside the test stores the outcome, so a failed adjustment also leaves
		// transPoint returning null.
		if(!(this.isComplete=calculateTransformationParameters())){
			this.errMsg=this.errMsg+messages[0]+"\n"+messages[1];
		}
	}

	@Override
	public Point23 transPoint(Point23 P){
		// Callers must handle null when no parameters are available.
		if(!this.isComplete) return null;

		// Each coordinate is the translation plus M times one row of the rotation matrix applied
		// to (X,Y,Z); getMathModel repeats these rows in w and B, so all three must change
		// together. With zero rotations the matrix is the identity: M=2 and T=(1,0,0) map (1,2,3)
		// to (3,4,6).
		double x=Tx+Math.cos(Ry)*Math.cos(Rz)*M*P.getX()
					+(Math.cos(Rx)*Math.sin(Rz)+Math.sin(Rx)*Math.sin(Ry)*Math.cos(Rz))*M*P.getY()
					+(Math.sin(Rx)*Math.sin(Rz)-Math.cos(Rx)*Math.sin(Ry)*Math.cos(Rz))*M*P.getZ();
		
		double y=Ty+-Math.cos(Ry)*Math.sin(Rz)*M*P.getX()
					+(Math.cos(Rx)*Math.cos(Rz)-Math.sin(Rx)*Math.sin(Ry)*Math.sin(Rz))*M*P.getY()
					+(Math.sin(Rx)*Math.cos(Rz)+Math.cos(Rx)*Math.sin(Ry)*Math.sin(Rz))*M*P.getZ();

		double z=Tz+Math.sin(Ry)*M*P.getX()
					+-Math.sin(Rx)*Math.cos(Ry)*M*P.getY()
					+Math.cos(Rx)*Math.cos(Ry)*M*P.getZ();

		// Keeps the source point's name and isPP flag, so that toString can set the result against
		// the target point.
		return new Point23(P.getPKT(), x, y, z, P.isPP());
	}

	/**
	 * Passes continue while max_dx exceeds stopiteration and runs remain; a failed solve aborts
	 * with false.
	 */
	private boolean calculateTransformationParameters() {
		// Fetched once and reused in every pass, since the point set stays fixed during iteration.
		double[][] P=getCofactorMatrix();
		
		do{
			// current parameter vector: M, Rx, Ry, Rz, Tx, Ty, Tz
			double[] X ={this.M,
					   this.Rx,
					   this.Ry,
					   this.Rz,
					   this.Tx,
					   this.Ty,
					   this.Tz};
			
			// Only on the first pass, while runs still equals maxruns, is the start vector refined
			// by levenbergMarquardt; a null result keeps the plain start values.
			if(this.maxruns==this.runs){
				double[] X0 =new double[X.length];
				System.arraycopy(X, 0, X0, 0, X.length);
				if((X0 =levenbergMarquardt(X0, this.lambda))!=null){
					System.arraycopy(X0, 0, X, 0, X0.length);
				}
			}
			// Counting down bounds the loop to maxruns passes even if max_dx never drops to
			// stopiteration.
			this.runs--;


			MathematicalModel mathModel;
			// For a string other than GHM or GMM no solve happens, so X is written back unchanged
			// and only the loop condition ends the passes.
			if(this.modelType.equalsIgnoreCase("GHM")){
				mathModel =getMathModel("GHM", this.PointsS, this.PointsZ, X);// init
				mathModel.setCofactorMatrix(P);

				X =calculateTransformationParameters(mathModel);
				if(X==null) return false;
			} else if(this.modelType.equalsIgnoreCase("GMM")){
				mathModel =getMathModel("GMM", this.PointsS, this.PointsZ, X);// init
				mathModel.setCofactorMatrix(P);

				X =calculateTransformationParameters(mathModel);
				if(X==null) return false;
			}
			//clear all radians to be on the save side
			this.M=X[0];
			// Java's % keeps the sign, so 7 rad becomes about 0.7168 and -7 rad about -0.7168;
			// angles stay within one turn but may remain negative.
			this.Rx=X[1] % (2*Math.PI);
			this.Ry=X[2] % (2*Math.PI);
			this.Rz=X[3] % (2*Math.PI);
			this.Tx=X[4];
			this.Ty=X[5];
			this.Tz=X[6];
		}while((this.max_dx>this.stopiteration  && this.runs>0));
		// True means every pass solved, including when the loop stopped because runs ran out.
		return true;
	}
	
	/**
	 * X must hold seven entries in the order M, Rx, Ry, Rz, Tx, Ty, Tz, and the two lists must be
	 * equally long and index-aligned.
	 */
	@Override
	public MathematicalModel getMathModel(String modelType, Vector<Point23> pointsS, Vector<Point23> pointsZ, double[] X) {
		// Rows are grouped by coordinate, not by point: point i uses row i for x, i+n for y and
		// i+2n for z; columns follow the order of X.
		double[][] A =new double[3*pointsS.size()][X.length];
		// Six columns per point starting at 6i: three for the source coordinates, then three for
		// the target coordinates; entries are only filled for GHM.
		double[][] B =new double[3*pointsS.size()][6*pointsS.size()];
		// Misclosure: the source coordinate transformed with the current X minus the target
		// coordinate, in A's row order; it is zero at a perfect fit.
		double[]   w =new double[A.length];
		//Init A w
       	for(int i=0; i<pointsS.size(); i++){
           // The scale column is the rotated coordinate without M, because the model is linear in
           // M.
           A[i][0] =(Math.cos(X[2])*Math.cos(X[3])*pointsS.get(i).getX()
           			+(Math.cos(X[1])*Math.sin(X[3])+Math.sin(X[1])*Math.sin(X[2])*Math.cos(X[3]))*pointsS.get(i).getY()
           			+(Math.sin(X[1])*Math.sin(X[3])-Math.cos(X[1])*Math.sin(X[2])*Math.cos(X[3]))*pointsS.get(i).getZ());

           // The first entry of the x row does not depend on Rx, so the source x coordinate drops
           // out of this partial.
           A[i][1] =((-Math.sin(X[1])*Math.sin(X[3])+Math.cos(X[1])*Math.sin(X[2])*Math.cos(X[3]))*X[0]*pointsS.get(i).getY()+
        		    (Math.cos(X[1])*Math.sin(X[3])+Math.sin(X[1])*Math.sin(X[2])*Math.cos(X[3]))*X[0]*pointsS.get(i).getZ());

           A[i][2] =-Math.sin(X[2])*Math.cos(X[3])*X[0]*pointsS.get(i).getX()
           			+Math.sin(X[1])*Math.cos(X[2])*Math.cos(X[3])*X[0]*pointsS.get(i).getY() 
           			-Math.cos(X[1])*Math.cos(X[2])*Math.cos(X[3])*X[0]*pointsS.get(i).getZ();

           A[i][3] =-Math.cos(X[2])*Math.sin(X[3])*X[0]*pointsS.get(i).getX()+
           			(Math.cos(X[1])*Math.cos(X[3])-Math.sin(X[1])*Math.sin(X[2])*Math.sin(X[3]))*X[0]*pointsS.get(i).getY()+
           			(Math.sin(X[1])*Math.cos(X[3])+Math.cos(X[1])*Math.sin(X[2])*Math.sin(X[3]))*X[0]*pointsS.get(i).getZ();

           // Each translation enters only its own coordinate with coefficient one, giving an
           // identity pattern across the three row blocks.
           A[i][4] =1;
           A[i][5] =0;
           A[i][6] =0;
           /////////////////
           A[i+pointsS.size()][0] =-Math.cos(X[2])*Math.sin(X[3])*pointsS.get(i).getX()+
        		   				 (Math.cos(X[1])*Math.cos(X[3])-Math.sin(X[1])*Math.sin(X[2])*Math.sin(X[3]))*pointsS.get(i).getY()+
        		   				 (Math.sin(X[1])*Math.cos(X[3])+Math.cos(X[1])*Math.sin(X[2])*Math.sin(X[3]))*pointsS.get(i).getZ();

           A[i+pointsS.size()][1] =(-Math.sin(X[1])*Math.cos(X[3])-Math.cos(X[1])*Math.sin(X[2])*Math.sin(X[3]))*X[0]*pointsS.get(i).getY()+
        		   				   (Math.cos(X[1])*Math.cos(X[3])-Math.sin(X[1])*Math.sin(X[2])*Math.sin(X[3]))*X[0]*pointsS.get(i).getZ();

           A[i+pointsS.size()][2] = Math.sin(X[2])*Math.sin(X[3])*X[0]*pointsS.get(i).getX()-
        		   					Math.sin(X[1])*Math.cos(X[2])*Math.sin(X[3])*X[0]*pointsS.get(i).getY()+
        		   					Math.cos(X[1])*Math.cos(X[2])*Math.sin(X[3])*X[0]*pointsS.get(i).getZ();

           A[i+pointsS.size()][3] =-Math.cos(X[2])*Math.cos(X[3])*X[0]*pointsS.get(i).getX()+
        		   				   (-Math.cos(X[1])*Math.sin(X[3])-Math.sin(X[1])*Math.sin(X[2])*Math.cos(X[3]))*X[0]*pointsS.get(i).getY()+
        		   				   (-Math.sin(X[1])*Math.sin(X[3])+Math.cos(X[1])*Math.sin(X[2])*Math.cos(X[3]))*X[0]*pointsS.get(i).getZ();

           A[i+pointsS.size()][4] =0;
           A[i+pointsS.size()][5] =1;
           A[i+pointsS.size()][6] =0;
           ///////////////

           A[i+2*pointsS.size()][0] =
           Math.sin(X[2])*pointsS.get(i).getX()-
           Math.sin(X[1])*Math.cos(X[2])*pointsS.get(i).getY()+
           Math.cos(X[1])*Math.cos(X[2])*pointsS.get(i).getZ();

           A[i+2*pointsS.size()][1] =
                  -Math.cos(X[1])*Math.cos(X[2])*X[0]*pointsS.get(i).getY()-
                   Math.sin(X[1])*Math.cos(X[2])*X[0]*pointsS.get(i).getZ();

           A[i+2*pointsS.size()][2] =
            	   Math.cos(X[2])*X[0]*pointsS.get(i).getX()
                   + Math.sin(X[1])*Math.sin(X[2])*X[0]*pointsS.get(i).getY()
                   -Math.cos(X[1])*Math.sin(X[2])*X[0]*pointsS.get(i).getZ();

           // The z row contains no Rz term, so its Rz partial is zero.
           A[i+2*pointsS.size()][3] =0;
           A[i+2*pointsS.size()][4] =0;
           A[i+2*pointsS.size()][5] =0;
           A[i+2*pointsS.size()][6] =1;
           ///////////////
           w[i] =X[4]+Math.cos(X[2])*Math.cos(X[3])*X[0]*pointsS.get(i).getX()
			   +(Math.cos(X[1])*Math.sin(X[3])+Math.sin(X[1])*Math.sin(X[2])*Math.cos(X[3]))*X[0]*pointsS.get(i).getY()
			   +(Math.sin(X[1])*Math.sin(X[3])-Math.cos(X[1])*Math.sin(X[2])*Math.cos(X[3]))*X[0]*pointsS.get(i).getZ()-pointsZ.get(i).getX();

           w[i+pointsS.size()] =X[5]+-Math.cos(X[2])*Math.sin(X[3])*X[0]*pointsS.get(i).getX()
               +(Math.cos(X[1])*Math.cos(X[3])-Math.sin(X[1])*Math.sin(X[2])*Math.sin(X[3]))*X[0]*pointsS.get(i).getY()
               +(Math.sin(X[1])*Math.cos(X[3])+Math.cos(X[1])*Math.sin(X[2])*Math.sin(X[3]))*X[0]*pointsS.get(i).getZ()-pointsZ.get(i).getY();


           w[i+2*pointsS.size()] =X[6]+Math.sin(X[2])*X[0]*pointsS.get(i).getX()
               +-Math.sin(X[1])*Math.cos(X[2])*X[0]*pointsS.get(i).getY()
               +Math.cos(X[1])*Math.cos(X[2])*X[0]*pointsS.get(i).getZ()-pointsZ.get(i).getZ();

           // For GHM the source coordinates count as observations too: their partials are M times
           // the rotation entries, and each target coordinate enters with -1.
           if(this.modelType.equalsIgnoreCase("GHM")){
        	   B[i][6*i+0] =
        		   Math.cos(X[2])*Math.cos(X[3])*X[0];
        	   B[i][6*i+1] =
        		   (Math.cos(X[1])*Math.sin(X[3])+Math.sin(X[1])*Math.sin(X[2])*Math.cos(X[3]))*X[0];
        	   B[i][6*i+2] =
        		   (Math.sin(X[1])*Math.sin(X[3])-Math.cos(X[1])*Math.sin(X[2])*Math.cos(X[3]))*X[0];
        	   // The -1 sits in the target column for this row's coordinate: 6i+3 for x, 6i+4 for
        	   // y and 6i+5 for z.
        	   B[i][6*i+3] =-1;
        	   B[i][6*i+4] =0;
        	   B[i][6*i+5] =0;

        	   B[i+pointsS.size()][6*i+0] =-Math.cos(X[2])*Math.sin(X[3])*X[0];
        	   B[i+pointsS.size()][6*i+1] =
        		   (Math.cos(X[1])*Math.cos(X[3])-Math.sin(X[1])*Math.sin(X[2])*Math.sin(X[3]))*X[0];
        	   B[i+pointsS.size()][6*i+2] =
        		   (Math.sin(X[1])*Math.cos(X[3])+Math.cos(X[1])*Math.sin(X[2])*Math.sin(X[3]))*X[0];
        	   B[i+pointsS.size()][6*i+3] =0;
        	   B[i+pointsS.size()][6*i+4] =-1;
        	   B[i+pointsS.size()][6*i+5] =0;

        	   B[i+2*pointsS.size()][6*i+0] =
        		   Math.sin(X[2])*X[0];
        	   B[i+2*pointsS.size()][6*i+1] =
        		   -Math.sin(X[1])*Math.cos(X[2])*X[0];
        	   B[i+2*pointsS.size()][6*i+2] =
        		   Math.cos(X[1])*Math.cos(X[2])*X[0];
        	   B[i+2*pointsS.size()][6*i+3] =0;
        	   B[i+2*pointsS.size()][6*i+4] =0;
        	   B[i+2*pointsS.size()][6*i+5] =-1;

           }
       }

       // GMM builds the model from A, X and w alone; any other string also passes B.
       if(this.modelType.equalsIgnoreCase("GMM")){
    	   return new MathematicalModel(A, X, w);
       }
       return new MathematicalModel(A, B, X, w);
	}
	
	@Override
	public String toString(){
		String str="";
		// The error block is added when parameters are missing or any error text exists, and the
		// statistics below are still attempted.
		if(!this.isComplete || !this.errMsg.isEmpty())
			str+="<hr>"+messages[3]+"\n"+errMsg+"\n<hr>\n";

		try{
			// Locale.ENGLISH fixes the decimal point regardless of the system locale; the
			// resolution strings supply the format patterns.
			str +=String.format(Locale.ENGLISH, " &Omega;  = "+resolutionOmega+"\r\n\r\n", this.omega);
			// The variance is Omega divided by the redundancy 3n-7, and s_P scales its root by
			// sqrt(3), one factor per coordinate.
			str +=String.format(Locale.ENGLISH, " &sigma;<sup>2</sup> = "+resolutionOmega+"\r\n\r\n", this.omega/(3*this.PointsS.size()-7));
			// With four pairs the redundancy is 5, so Omega = 0.02 gives sigma squared = 0.004 and
			// s_P = 1.732 * 0.0632 ≈ 0.1095; abs keeps the root real.
			str +=String.format(Locale.ENGLISH, " s<sub>P</sub> = "+resolutionOmega+"\r\n\r\n", Math.sqrt(3)*Math.sqrt(Math.abs(this.omega/(3*this.PointsS.size()-7))));

			str +=String.format(Locale.ENGLISH, " M  = "+resolutionScale+"\r\n", this.M);
			str +=String.format(Locale.ENGLISH, " R<sub>x</sub> = "+resolutionAngle+"\r\n", this.Rx);
			str +=String.format(Locale.ENGLISH, " R<sub>y</sub> = "+resolutionAngle+"\r\n", this.Ry);
			str +=String.format(Locale.ENGLISH, " R<sub>z</sub> = "+resolutionAngle+"\r\n", this.Rz);
			str +=String.format(Locale.ENGLISH, " T<sub>x</sub> = "+resolutionTranslation+"\r\n", this.Tx);
			str +=String.format(Locale.ENGLISH, " T<sub>y</sub> = "+resolutionTranslation+"\r\n", this.Ty);
			str +=String.format(Locale.ENGLISH, " T<sub>z</sub> = "+resolutionTranslation+"\r\n", this.Tz);
			str +="\n";
			// Read by index in the same parameter order as the columns of A.
			str +=String.format(Locale.ENGLISH, " &sigma<sub>M</sub>  = "+resolutionStdScale+"\n", this.standardDeviation[0]);
			str +=String.format(Locale.ENGLISH, " &sigma<sub>Rx</sub> = "+resolutionStdAngle+"\n", this.standardDeviation[1]);
			str +=String.format(Locale.ENGLISH, " &sigma<sub>Ry</sub> = "+resolutionStdAngle+"\n", this.standardDeviation[2]);
			str +=String.format(Locale.ENGLISH, " &sigma<sub>Rz</sub> = "+resolutionStdAngle+"\n", this.standardDeviation[3]);
			str +=String.format(Locale.ENGLISH, " &sigma<sub>Tx</sub> = "+resolutionStdTranslation+"\n", this.standardDeviation[4]);
			str +=String.format(Locale.ENGLISH, " &sigma<sub>Ty</sub> = "+resolutionStdTranslation+"\n", this.standardDeviation[5]);
			str +=String.format(Locale.ENGLISH, " &sigma<sub>Tz</sub> = "+resolutionStdTranslation+"\n", this.standardDeviation[6]);

			/*Residuen*/
			for(int i=0; i<PointsS.size(); i++)
				str +=this.PointsZ.get(i).diff(transPoint(this.PointsS.get(i))).toHTML()+"\r\n";	
		}catch(Exception err){
			
		}
		// Any exception in the try silently ends the appending, and the partial report is still
		// returned; when the loop is reached, each pair adds one line of target minus transformed
		// source.
		return "<pre>"+str+"</pre>";
	}
}
