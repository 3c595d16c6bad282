/**
 * Matrix and vector operations on plain double arrays for the least squares adjustments.
 */
public class MatrixOperation {

	/**
	 * Transposed matrix
	 */
	public double[][] trans(double[][] a) {
		// The column count is taken from row 0, so a has to be non-empty with rows of equal
		// length.
		double[][] t = new double[a[0].length][a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[i].length; j++)
				t[j][i] = a[i][j];
		return t;
	}

	/**
	 * Identity matrix n x n
	 */
	public double[][] eye(int n) {
		double[][] I = zeros(n, n);
		for (int i = 0; i < n; i++)
			I[i][i] = 1;
		return I;
	}

	/**
	 * Norm of a vector: "max" the largest absolute value, "2" the euclidean norm
	 */
	public double norm(double[] a, String type) {
		if (type.equals("max"))
			return absMax(a);
		return Math.sqrt(dot(a, a));
	}

	/**
	 * Matrix a * matrix b
	 */
	public double[][] multi(double[][] a, double[][] b) {
		double[][] c = new double[a.length][b[0].length];
		for (int i = 0; i < a.length; i++)
			for (int k = 0; k < b.length; k++)
				if (a[i][k] != 0)
					for (int j = 0; j < b[0].length; j++)
						c[i][j] += a[i][k] * b[k][j];
		return c;
	}

	/**
	 * Scalar s * matrix a
	 */
	public double[][] multi(double s, double[][] a) {
		double[][] c = new double[a.length][];
		for (int i = 0; i < a.length; i++)
			c[i] = multi(s, a[i]);
		return c;
	}

	/**
	 * Matrix a * vector b
	 */
	public double[] multi(double[][] a, double[] b) {
		double[] c = new double[a.length];
		for (int i = 0; i < a.length; i++)
			c[i] = dot(a[i], b);
		return c;
	}

	/**
	 * Scalar s * vector a
	 */
	public double[] multi(double s, double[] a) {
		double[] c = new double[a.length];
		for (int i = 0; i < a.length; i++)
			c[i] = s * a[i];
		return c;
	}

	/**
	 * Vector product: true a^T*b as 1x1 matrix, false the outer product a*b^T
	 */
	public double[][] multi(double[] a, double[] b, boolean aTb) {
		if (aTb)
			return new double[][] { { dot(a, b) } };
		double[][] c = new double[a.length][b.length];
		for (int i = 0; i < a.length; i++)
			c[i] = multi(a[i], b);
		return c;
	}

	/**
	 * Vector a + vector b
	 */
	public double[] sum(double[] a, double[] b) {
		double[] c = new double[a.length];
		for (int i = 0; i < a.length; i++)
			c[i] = a[i] + b[i];
		return c;
	}

	/**
	 * Matrix a + matrix b
	 */
	public double[][] sum(double[][] a, double[][] b) {
		double[][] c = new double[a.length][];
		for (int i = 0; i < a.length; i++)
			c[i] = sum(a[i], b[i]);
		return c;
	}

	/**
	 * Scalar s added to every element of matrix a
	 */
	public double[][] sum(double s, double[][] a) {
		double[][] c = new double[a.length][a[0].length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[i].length; j++)
				c[i][j] = s + a[i][j];
		return c;
	}

	/**
	 * Vector a - vector b
	 */
	public double[] diff(double[] a, double[] b) {
		return sum(a, multi(-1., b));
	}

	/**
	 * Matrix a - matrix b
	 */
	public double[][] diff(double[][] a, double[][] b) {
		return sum(a, multi(-1., b));
	}

	/**
	 * Scalar product a^T*b
	 */
	public double dot(double[] a, double[] b) {
		double s = 0;
		for (int i = 0; i < a.length; i++)
			s += a[i] * b[i];
		return s;
	}

	/**
	 * Inverse by Gauss-Jordan with partial pivoting
	 * @return inverse or null if the matrix is singular
	 */
	public double[][] inv(double[][] m) {
		int n = m.length;
		double[][] a = new double[n][];
		// Rows are cloned, so the caller's matrix is left unchanged.
		for (int i = 0; i < n; i++)
			a[i] = m[i].clone();
		double[][] b = eye(n);
		// A pivot at rounding level of the largest entry counts as zero
		double big = 0;
		for (int i = 0; i < n; i++)
			big = Math.max(big, absMax(a[i]));
		// For example, n = 8 and a largest entry of 1e3 give eps = 8e-12.
		double eps = n * 1e-15 * big;
		for (int col = 0; col < n; col++) {
			int p = col;
			for (int i = col + 1; i < n; i++)
				if (Math.abs(a[i][col]) > Math.abs(a[p][col]))
					p = i;
			// NaN needs its own test, because any comparison with NaN is false.
			if (Math.abs(a[p][col]) <= eps || Double.isNaN(a[p][col]))
				return null;
			// Rows are swapped by reference in a and b together, so b receives the same row
			// operations as a.
			double[] t = a[p]; a[p] = a[col]; a[col] = t;
			t = b[p]; b[p] = b[col]; b[col] = t;
			double piv = a[col][col];
			a[col] = multi(1. / piv, a[col]);
			b[col] = multi(1. / piv, b[col]);
			for (int i = 0; i < n; i++) {
				double f = a[i][col];
				if (i != col && f != 0) {
					a[i] = diff(a[i], multi(f, a[col]));
					b[i] = diff(b[i], multi(f, b[col]));
				}
			}
		}
		return b;
	}

	/**
	 * Largest absolute value of a vector
	 */
	public double absMax(double[] a) {
		// Returns 0 for an empty vector.
		double m = 0;
		for (int i = 0; i < a.length; i++)
			m = Math.max(m, Math.abs(a[i]));
		return m;
	}

	/**
	 * Largest element of a matrix
	 */
	public double max(double[][] a) {
		// This is a signed maximum, not an absolute one; an empty matrix gives -Infinity.
		double m = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[i].length; j++)
				m = Math.max(m, a[i][j]);
		return m;
	}

	/**
	 * Matrix with n rows and m columns of zeros
	 */
	public double[][] zeros(int n, int m) {
		return new double[n][m];
	}

	/**
	 * Vector of n ones
	 */
	public double[] ones(int n) {
		double[] o = new double[n];
		java.util.Arrays.fill(o, 1.);
		return o;
	}
}
