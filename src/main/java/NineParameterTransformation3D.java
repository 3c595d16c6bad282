import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import java.util.Locale;
import java.util.Vector;

/**
 * Die 9 Parameter Transformation (3D)
*/
class NineParameterTransformation3D extends Transformation {
	private String messages[] = {
		"Error in NineParameterTransformation3D: ",  //0
		"Parameters could not be calculated error-free!",  //1
		"Not enough points!", //2
		"No Transformationparameters!", //3
	};

	public NineParameterTransformation3D(double Mx, double My, double Mz, double Rx, double Ry, double Rz, double Tx, double Ty, double Tz) {
		this.Mx=Mx; this.My=My; this.Mz=Mz;
		this.Rx=Rx; this.Ry=Ry; this.Rz=Rz;
		this.Tx=Tx; this.Ty=Ty; this.Tz=Tz;
		this.isComplete=true;
	}

	/**
	 * Standard Konstruktor 9 Parameter Transformation
	 * @param PointsS Vector mit Punkten im Quellsystem (3D)
	 * @param PointsZ Vector mit Punkten im Zielsystem (3D)
	 */
	public NineParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ) {
		this(PointsS,PointsZ,true);
	}

	/**
	 * Standard Konstruktor 9 Parameter Transformation
	 * @param PointsS Vector mit Punkten im Quellsystem (3D)
	 * @param PointsZ Vector mit Punkten im Zielsystem (3D)
	 * @param isL2Norm Eine boolean variable ob die L2-Norm verwendet werden soll oder nicht
	 */
	public NineParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm) {
		this(PointsS,PointsZ,1.,1.,1.,0.,0.,0.,0.,0.,0.,isL2Norm, "GHM");
	}

	/**
	 * Standard Konstruktor 9 Parameter Transformation
	 * @param PointsS Vector mit Punkten im Quellsystem (3D)
	 * @param PointsZ Vector mit Punkten im Zielsystem (3D)
	 * @param isL2Norm Eine boolean variable ob die L2-Norm verwendet werden soll oder nicht
	 * @param modelType Der Modelltyp GHM GMM
	 */
	public NineParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ, boolean isL2Norm, String modelType) {
		this(PointsS,PointsZ,1.,1.,1.,0.,0.,0.,0.,0.,0.,isL2Norm, modelType);
	}

	/**
	 * Konstruktor mit Startwerten 9 Parameter Transformation
	 * @param PointsS Vector mit Punkten im Quellsystem (3D)
	 * @param PointsZ Vector mit Punkten im Zielsystem (3D)
	 * @param Mx Maßstabsfaktor in x-Richtung (Startwert)
	 * @param My Maßstabsfaktor in y-Richtung (Startwert)
	 * @param Mz Maßstabsfaktor in z-Richtung (Startwert)
	 * @param Rx Drehwinkel um die x-Achse in Bogenmaß (Startwert)
	 * @param Ry Drehwinkel um die y-Achse in Bogenmaß (Startwert)
	 * @param Rz Drehwinkel um die z-Achse in Bogenmaß (Startwert)
	 * @param Tx Translation in die x-Richtung
	 * @param Ty Translation in die y-Richtung
	 * @param Tz Translation in die z-Richtung
	 * @param isL2Norm Eine boolean variable ob die L2-Norm verwendet werden soll oder nicht
	 * @param modelType Der Modelltyp GHM GMM
	 */
	public NineParameterTransformation3D(Vector<Point23> PointsS, Vector<Point23> PointsZ, double Mx, double My, double Mz, double Rx, double Ry, double Rz, double Tx, double Ty, double Tz, boolean isL2Norm, String modelType) {
		this.PointsS = new Vector<Point23>();
		this.PointsZ = new Vector<Point23>();

		//Startwerte setzen
		this.Mx=Mx; this.My=My; this.Mz=Mz;
		this.Rx=Rx; this.Ry=Ry; this.Rz=Rz;
		this.Tx=Tx; this.Ty=Ty; this.Tz=Tz;
		this.modelType = modelType;
		this.is3DTransformation = true;

		for(int i=0;i<PointsS.size();i++) {
			for(int j=0;j<PointsZ.size();j++) {
				// Pairs are matched by equal point name, and both must be pass points and 3D; a
				// name that appears twice on either side gives several pairs, so PointsS and
				// PointsZ stay index-aligned but may hold repeated points.
				if(PointsS.get(i).getPKT().equals(PointsZ.get(j).getPKT()) && PointsS.get(i).isPP() && PointsZ.get(j).isPP() && PointsS.get(i).is3DPoint() && PointsZ.get(j).is3DPoint()) {
					this.PointsS.add(PointsS.get(i));
					this.PointsZ.add(PointsZ.get(j));
				}
			}
		}
		this.isL2Norm = isL2Norm;

		//Minimal Anzahl an Paßpunkten prüfen
		if(this.PointsS.size()<3) {
			this.errMsg += messages[0]+"\n"+messages[2];
			return;
		}

		this.isComplete = this.calculateTransformationParameters();
		if(!this.isComplete) {
			this.errMsg += messages[0]+"\n"+messages[1];
		}
	}

	@Override
	public Point23 transPoint(Point23 P) {

		// An instance without valid parameters returns null instead of a point, so callers such as
		// toString must cope with null.
		if(!this.isComplete)
			return null;

		// Rotation matrix applied to the axis-scaled point; the same terms appear in getMathModel
		// for w and B, so a change here must be made there too or the adjustment fits a different
		// model than the one used for output.
		double x = this.Tx + cos(this.Ry)*cos(this.Rz)*this.Mx*P.getX() + ((cos(this.Rx)*sin(this.Rz)+sin(this.Rx)*sin(this.Ry)*cos(this.Rz))*this.My*P.getY()) + ((sin(this.Rx)*sin(this.Rz) - cos(this.Rx)*sin(this.Ry)*cos(this.Rz))*this.Mz*P.getZ());
		double y = this.Ty + -cos(this.Ry)*sin(this.Rz)*this.Mx*P.getX() + ((cos(this.Rx)*cos(this.Rz) - sin(this.Rx)*sin(this.Ry)*sin(this.Rz))*this.My*P.getY()) + ((sin(this.Rx)*cos(this.Rz) + cos(this.Rx)*sin(this.Ry)*sin(this.Rz))*this.Mz*P.getZ());
		// Example: with all angles 0, M=1 and T=0, the point comes back unchanged, since only the
		// diagonal cos·cos terms remain as 1.
		double z = this.Tz + (sin(this.Ry)*this.Mx*P.getX()) + (-sin(this.Rx)*cos(this.Ry)*this.My*P.getY()) + (cos(this.Rx)*cos(this.Ry)*this.Mz*P.getZ());

		return new Point23(P.getPKT(),x,y,z,P.isPP());
	}

	/**
	 * Berechnet die Transformationsparameter der 9 parametrigen Transformation SIE WERDEN IN die entsprechenden Membervariablen geschrieben!
	 * @return Wahr wenn die Paramter berechnet werden konnten sonst Falsch
	 */
	private boolean calculateTransformationParameters() {
		MathematicalModel model;
		double X[];
		double X0[];
		double P[][] = this.getCofactorMatrix();

		do {
			// Parameters are packed in the fixed order M, R, T; getMathModel and the
			// standardDeviation indices in toString rely on this order.
			X = new double[]{Mx,My,Mz,Rx,Ry,Rz,Tx,Ty,Tz};

			// Only true in the first pass, before runs is decremented, so Levenberg-Marquardt
			// refines the start values once; a null result keeps the original start values.
			if(maxruns == runs) {
				X0 = new double[X.length];
				// Im ersten Durchlauf die Startwerte mit Levenberg-Marquardt verbessern
				System.arraycopy(X, 0, X0, 0, X.length);
				X0 = levenbergMarquardt(X0,this.lambda);
				if(X0!=null) {System.arraycopy(X0, 0, X, 0, X0.length);}
			}
			runs--;

			if(this.modelType.equalsIgnoreCase("GHM"))
			{
				model = getMathModel("GHM", this.PointsS, this.PointsZ, X);
				model.setCofactorMatrix(P);
				// A null result means the adjustment could not be solved, and the method stops
				// without writing the members.
				X = this.calculateTransformationParameters(model);
				if(X==null) return false;
			}
			else if(this.modelType.equalsIgnoreCase("GMM"))
			{
				model = getMathModel("GMM", this.PointsS, this.PointsZ, X);
				model.setCofactorMatrix(P);
				X = this.calculateTransformationParameters(model);
				if(X==null) return false;
			}

			//Transformationsparameter setzen
			Mx = X[0];
			My = X[1];
			Mz = X[2];
			// Angles are reduced with the remainder operator, so they stay within plus or minus 2π
			// while keeping their sign, e.g. 7.0 becomes about 0.717.
			Rx = X[3]%(2.0*PI);
			Ry = X[4]%(2.0*PI);
			Rz = X[5]%(2.0*PI);
			Tx = X[6];
			Ty = X[7];
			Tz = X[8];
		} while (max_dx > stopiteration && runs>0);
		return true;
	}

	@Override
	public MathematicalModel getMathModel(String modelType, Vector<Point23> PointsS, Vector<Point23> PointsZ, double[] X) {
		// Rows are grouped by coordinate: rows 0..n-1 hold x, n..2n-1 hold y, 2n..3n-1 hold z, for
		// n point pairs.
		double[][] A = new double[3*PointsS.size()][X.length]; //3 x wegen x,y,z; 9 Parameter
		// Each pair contributes 6 observations, source x,y,z and target x,y,z, hence 6 columns per
		// point in B.
		double[][] B = new double[3*PointsS.size()][6*PointsS.size()]; //3 x wegen x,y,z;
		double[] w = new double[A.length];

		for(int i=0;i<PointsS.size();i++)
		{
			//Designmatrix A
			A[i][0]=cos(X[4])*cos(X[5])*PointsS.get(i).getX(); //Mx, x
			A[i][1]=(cos(X[3])*sin(X[5])+sin(X[3])*sin(X[4])*cos(X[5]))*PointsS.get(i).getY(); //My, x
			A[i][2]=(sin(X[3])*sin(X[5])-cos(X[3])*sin(X[4])*cos(X[5]))*PointsS.get(i).getZ(); //Mz, x
			// Columns 3 to 5 are the partial derivatives of the transPoint formulas with respect
			// to the angles.
			A[i][3]=(-sin(X[3])*sin(X[5])+cos(X[3])*sin(X[4])*cos(X[5]))*X[1]*PointsS.get(i).getY()+(cos(X[3])*sin(X[5])+sin(X[3])*sin(X[4])*cos(X[5]))*X[2]*PointsS.get(i).getZ(); //Rx, x
			A[i][4]=-sin(X[4])*cos(X[5])*X[0]*PointsS.get(i).getX()+sin(X[3])*cos(X[4])*cos(X[5])*X[1]*PointsS.get(i).getY()-cos(X[3])*cos(X[4])*cos(X[5])*X[2]*PointsS.get(i).getZ(); //Ry, x
			A[i][5]=-cos(X[4])*sin(X[5])*X[0]*PointsS.get(i).getX()+(cos(X[3])*cos(X[5])-sin(X[3])*sin(X[4])*sin(X[5]))*X[1]*PointsS.get(i).getY()+(sin(X[3])*cos(X[5])+cos(X[3])*sin(X[4])*sin(X[5]))*X[2]*PointsS.get(i).getZ(); //Rz, x
			A[i][6]=1.; //Tx
			A[i][7]=0.;
			A[i][8]=0.;

			A[i+PointsS.size()][0]=-cos(X[4])*sin(X[5])*PointsS.get(i).getX(); //Mx, y
			A[i+PointsS.size()][1]=(cos(X[3])*cos(X[5])-sin(X[3])*sin(X[4])*sin(X[5]))*PointsS.get(i).getY(); //My, y
			A[i+PointsS.size()][2]=(sin(X[3])*cos(X[5])+cos(X[3])*sin(X[4])*sin(X[5]))*PointsS.get(i).getZ(); //Mz, y
			A[i+PointsS.size()][3]=(-sin(X[3])*cos(X[5])-cos(X[3])*sin(X[4])*sin(X[5]))*X[1]*PointsS.get(i).getY()+(cos(X[3])*cos(X[5])-sin(X[3])*sin(X[4])*sin(X[5]))*X[2]*PointsS.get(i).getZ(); //Rx, y
			A[i+PointsS.size()][4]=sin(X[4])*sin(X[5])*X[0]*PointsS.get(i).getX()-sin(X[3])*cos(X[4])*sin(X[5])*X[1]*PointsS.get(i).getY()+cos(X[3])*cos(X[4])*sin(X[5])*X[2]*PointsS.get(i).getZ(); //Ry, y
			A[i+PointsS.size()][5]=-cos(X[4])*cos(X[5])*X[0]*PointsS.get(i).getX()+(-cos(X[3])*sin(X[5])-sin(X[3])*sin(X[4])*cos(X[5]))*X[1]*PointsS.get(i).getY()+(-sin(X[3])*sin(X[5])+cos(X[3])*sin(X[4])*cos(X[5]))*X[2]*PointsS.get(i).getZ(); //Rz, y
			A[i+PointsS.size()][6]=0.; //Tx
			A[i+PointsS.size()][7]=1.;
			A[i+PointsS.size()][8]=0.;

			A[i+2*PointsS.size()][0]=sin(X[4])*PointsS.get(i).getX(); //Mx, z
			A[i+2*PointsS.size()][1]=-sin(X[3])*cos(X[4])*PointsS.get(i).getY(); //My, z
			A[i+2*PointsS.size()][2]=cos(X[3])*cos(X[4])*PointsS.get(i).getZ(); //Mz, z
			A[i+2*PointsS.size()][3]=-cos(X[3])*cos(X[4])*X[1]*PointsS.get(i).getY()-sin(X[3])*cos(X[4])*X[2]*PointsS.get(i).getZ(); //Rx, z
			A[i+2*PointsS.size()][4]=cos(X[4])*X[0]*PointsS.get(i).getX()+sin(X[3])*sin(X[4])*X[1]*PointsS.get(i).getY()-cos(X[3])*sin(X[4])*X[2]*PointsS.get(i).getZ(); //Ry, z
			A[i+2*PointsS.size()][5]=0.; //Rz, z
			A[i+2*PointsS.size()][6]=0.; //Tx
			A[i+2*PointsS.size()][7]=0.; //Ty
			A[i+2*PointsS.size()][8]=1.; //Tz

			// Misclosure is the computed minus the observed target coordinate, evaluated at the
			// current parameters.
			w[i] = X[6] +cos(X[4])*cos(X[5])*X[0]*PointsS.get(i).getX()+(cos(X[3])*sin(X[5])+sin(X[3])*sin(X[4])*cos(X[5]))*X[1]*PointsS.get(i).getY()+(sin(X[3])*sin(X[5])-cos(X[3])*sin(X[4])*cos(X[5]))*X[2]*PointsS.get(i).getZ()-PointsZ.get(i).getX();
			w[i+PointsS.size()] = X[7]-cos(X[4])*sin(X[5])*X[0]*PointsS.get(i).getX()+(cos(X[3])*cos(X[5])-sin(X[3])*sin(X[4])*sin(X[5]))*X[1]*PointsS.get(i).getY()+(sin(X[3])*cos(X[5])+cos(X[3])*sin(X[4])*sin(X[5]))*X[2]*PointsS.get(i).getZ()-PointsZ.get(i).getY();
			w[i+2*PointsS.size()] = X[8] + sin(X[4])*X[0]*PointsS.get(i).getX()-sin(X[3])*cos(X[4])*X[1]*PointsS.get(i).getY()+cos(X[3])*cos(X[4])*X[2]*PointsS.get(i).getZ()-PointsZ.get(i).getZ();


			if(this.modelType.equalsIgnoreCase("GHM"))
			{
				//Designmatrix B für GHM
				B[i][6*i+0] = cos(X[4])*cos(X[5])*X[0];
				B[i][6*i+1] = (cos(X[3])*sin(X[5])+sin(X[3])*sin(X[4])*cos(X[5]))*X[1];
				B[i][6*i+2] = (sin(X[3])*sin(X[5])-cos(X[3])*sin(X[4])*cos(X[5]))*X[2];
				B[i][6*i+3] = -1.;
				B[i][6*i+4] = 0.;
				B[i][6*i+5] = 0.;

				B[i+PointsS.size()][6*i+0] = -cos(X[4])*sin(X[5])*X[0];
				B[i+PointsS.size()][6*i+1] = (cos(X[3])*cos(X[5])-sin(X[3])*sin(X[4])*sin(X[5]))*X[1];
				B[i+PointsS.size()][6*i+2] = (sin(X[3])*cos(X[5])+cos(X[3])*sin(X[4])*sin(X[5]))*X[2];
				B[i+PointsS.size()][6*i+3] = 0.;
				B[i+PointsS.size()][6*i+4] = -1.;
				B[i+PointsS.size()][6*i+5] = 0.;

				B[i+2*PointsS.size()][6*i+0] = sin(X[4])*X[0];
				B[i+2*PointsS.size()][6*i+1] = -sin(X[3])*cos(X[4])*X[1];
				B[i+2*PointsS.size()][6*i+2] = cos(X[3])*cos(X[4])*X[2];
				B[i+2*PointsS.size()][6*i+3] = 0.;
				B[i+2*PointsS.size()][6*i+4] = 0.;
				B[i+2*PointsS.size()][6*i+5] = -1.;
			}
		}

		// For GMM, B is left unused and the model is built from A, X and w only.
		if(this.modelType.equalsIgnoreCase("GMM"))
			return new MathematicalModel(A, X, w);
		else
			return new MathematicalModel(A,B, X, w);
	}

	/**
	 * Gibt PRM Parameter als HTML formatierten String zurück
	 * @return HTML formatierten String mit Transformationsparametern, Residuen und Weiteren Informationen
	 */
	@Override
	public String toString() {
		String str = "";
		// Error text is shown first, but the values are still printed afterwards, even for an
		// incomplete fit.
		if(!this.isComplete || !this.errMsg.isEmpty())
			str += "<hr>"+messages[3]+"\n"+this.errMsg+"\n"+"<hr>"+"\n";
		try {
			//Standardparameter
			str += String.format(Locale.ENGLISH, " &Omega;  = "+this.resolutionOmega+"\r\n\r\n",omega);
			// The variance divides Omega by the redundancy 3n-9.
			str += String.format(Locale.ENGLISH, " &sigma;<sup>2</sup> = "+this.resolutionOmega+"\r\n\r\n",omega/(3*PointsS.size()-9));
			str += String.format(Locale.ENGLISH, " s<sub>P</sub> = "+this.resolutionOmega+"\r\n\r\n",sqrt(3.)*sqrt(abs(omega/(3*PointsS.size()-9))));

			//Transformationsparamter
			str += String.format(Locale.ENGLISH, " M<sub>x</sub> = "+this.resolutionScale+"\r\n",Mx);
			str += String.format(Locale.ENGLISH, " M<sub>y</sub> = "+this.resolutionScale+"\r\n",My);
			str += String.format(Locale.ENGLISH, " M<sub>z</sub> = "+this.resolutionScale+"\r\n",Mz);
			str += String.format(Locale.ENGLISH, " R<sub>x</sub> = "+this.resolutionAngle+"\r\n",Rx);
			str += String.format(Locale.ENGLISH, " R<sub>y</sub> = "+this.resolutionAngle+"\r\n",Ry);
			str += String.format(Locale.ENGLISH, " R<sub>z</sub> = "+this.resolutionAngle+"\r\n",Rz);
			str += String.format(Locale.ENGLISH, " T<sub>x</sub> = "+this.resolutionTranslation+"\r\n",Tx);
			str += String.format(Locale.ENGLISH, " T<sub>y</sub> = "+this.resolutionTranslation+"\r\n",Ty);
			str += String.format(Locale.ENGLISH, " T<sub>z</sub> = "+this.resolutionTranslation+"\r\n",Tz);
			str += "\n";

			//Standardabweichungen
			str += String.format(Locale.ENGLISH, " &sigma<sub>Mx</sub> = "+this.resolutionStdScale+"\n",standardDeviation[0]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>My</sub> = "+this.resolutionStdScale+"\n",standardDeviation[1]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>Mz</sub> = "+this.resolutionStdScale+"\n",standardDeviation[2]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>Rx</sub> = "+this.resolutionStdAngle+"\n",standardDeviation[3]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>Ry</sub> = "+this.resolutionStdAngle+"\n",standardDeviation[4]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>Rz</sub> = "+this.resolutionStdAngle+"\n",standardDeviation[5]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>Tx</sub> = "+this.resolutionStdTranslation+"\n",standardDeviation[6]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>Ty</sub> = "+this.resolutionStdTranslation+"\n",standardDeviation[7]);
			str += String.format(Locale.ENGLISH, " &sigma<sub>Tz</sub> = "+this.resolutionStdTranslation+"\n",standardDeviation[8]);

			// Residuen ausgeben

			for(int i=0;i<PointsS.size();i++) {
				// transPoint gives null when the fit is incomplete; any exception while building
				// the string is swallowed, so the output may end early.
				str += PointsZ.get(i).diff(transPoint(PointsS.get(i))).toHTML() +"\r\n";
			}
		}
		catch(Exception err) {}
		return "<pre>"+str+"</pre>";
	}
}
