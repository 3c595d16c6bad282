/**
 * Holds the inputs of an adjustment model: Jacobi matrix A, unknown vector X, error vector w and
 * an optional cofactor matrix P, which is null unless it is given or set later. Constructors that
 * also take a matrix B mark the model as GHM; the others leave B null and mark it as GMM. The
 * getters return the stored arrays themselves.
 */
public class MathematicalModel extends MatrixOperation {
	private double[][] A;
	private double[][] B;
	private double[] X;
	private double[] w;
	private double[][] P;
	
	private boolean isGHM = false;
	
	public MathematicalModel(double[][] A, double[] X, double[] w)
	{
		//Jacobi matrix A
		//Unknown vector X
		//Error vector w
		this(A, X, w, null);
	}
	
	public MathematicalModel(double[][] A, double[] X, double[] w, double[][] P)
	{
		this.A = A;
		this.X = X;
		this.w = w;
		this.P = P;
		
		isGHM = false;
	}
	
	public MathematicalModel(double[][] A, double[][] B, double[] X, double[] w)
	{
		this(A, B, X, w, null);
	}
	
	public MathematicalModel(double[][] A, double[][] B, double[] X, double[] w, double[][] P)
	{
		this.A = A;
		this.B = B;
		this.X = X;
		this.w = w;
		this.P = P;
		
		isGHM = true;
	}
	
	public boolean isGHMModel()
	{
		return isGHM;
	}
	
	public boolean isGMMModel()
	{
		return !isGHM;
	}
	
	public double[][] getJacobiA()
	{
		return this.A;
	}
	
	public double[][] getJacobiB()
	{
		return this.B;
	}
	
	public double[] getErrorVector()
	{
		return this.w;
	}
	
	public double[] getUnknownVector()
	{
		return this.X;
	}
	
	public double[][] getCofactorMatrix()
	{
		return this.P;
	}
	
	public void setCofactorMatrix(double[][] P)
	{
		this.P = P;
	}
}
