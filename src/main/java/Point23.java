import java.util.Locale;
import java.util.Objects;

/* Supports 2D and 3D Points with floating-point coordinates. */
public class Point23 {
	private Double x,  y,  z;
	private String pkt;
	private boolean pp = true;
	private Double weightX,  weightY,  weightZ;

	public Point23() {
	}

	/**
	 * Constructor for 2D Points
	 */
	public Point23(String pkt, Double x, Double y) {
		this(pkt, x, y, null, true);
	}

	public Point23(String pkt, Double x, Double y, Double z) {
		this(pkt, x, y, z, true);
	}
	
	/**
	 * Calculates a new Point at the coordinate system of origin
	 * @param P Origin of sample point
	 * @param pkt Point number of sample point
	 * @param s Distance from Origin
	 * @param t Angle referring Origin
	 */
	public Point23 (Point23 P, String pkt, double s, double t) {
		// Polar offset from P: distance s along angle t in radians, measured from the x axis via
		// cos and sin. For example, s = 10 and t = 0 give (P.x + 10, P.y). The result is always
		// 2D.
		this(pkt,
			 P.getX() + s * Math.cos(t),
			 P.getY() + s * Math.sin(t),
			 null,
			 true);
	}
	
	/**
	 * Calculates a new Point at the coordinate system of origin
	 * @param P Origin of sample point
	 * @param pkt Point number of sample point
	 * @param s Distance from Origin
	 * @param t Angle referring Origin
	 * @param h Height difference to Origin
	 */
	public Point23 (Point23 P, String pkt, double s, double t, double h) {
		// h is stored directly as z. It is not added to any height of P.
		this(pkt,
			 P.getX() + s * Math.cos(t),
			 P.getY() + s * Math.sin(t),
			 h,
			 true);
	}
	
	/**
	 * Calculates a new Point at the coordinate system of origin
	 * @param Xs X-component of origin
	 * @param Ys Y-component of origin
	 * @param Pkt Point number of sample point
	 * @param s Distance from Origin
	 * @param t Angle referring Origin
	 */
	public Point23 (double Xs, double Ys, String Pkt, double s, double t) {
		this(Pkt,
			 Xs + s * Math.cos(t),
			 Ys + s * Math.sin(t),
			 null,
			 true);
	}
	
	/**
	 * Calculates a new Point at the coordinate system of origin
	 * @param Xs X-component of origin
	 * @param Ys Y-component of origin
	 * @param Pkt Point number of sample point
	 * @param s Distance from Origin
	 * @param t Angle referring Origin
	 * @param h Height difference to Origin
	 */
	public Point23 (double Xs, double Ys, String Pkt, double s, double t, double h) {
		this(Pkt,
			 Xs + s * Math.cos(t),
			 Ys + s * Math.sin(t),
			 h,
			 true);
	}

	/**
	 * Constructor for 2D/3D Points
	 */
	public Point23(String pkt, Double x, Double y, Double z, boolean pp) {
		// A point is stored only when pkt, x and y are all non-null. Otherwise every field keeps
		// its default (coordinates, pkt and weights null, pp true), so the caller gets an empty
		// object instead of an exception.
		boolean isPoint = true;
		if (pkt == null || x == null || y == null) {
			isPoint = false;
		}
		try {
			// Calling doubleValue on a null x throws, and the catch turns that into isPoint =
			// false.
			x.doubleValue();
		} catch (Exception error) {
			isPoint = false;
		}
		try {
			y.doubleValue();
		} catch (Exception error) {
			isPoint = false;
		}
		if (isPoint) {
			this.pkt = pkt;
			this.x = x;
			this.y = y;
			this.z = z;
			this.pp = pp;
			// Every valid point starts with weight 1 on all three axes, 2D points included.
			weightX = 1.0;
			weightY = 1.0;
			weightZ = 1.0;
		}
	}


	/**
	 * Checks whether two points have same Coordinates
	 */
	public boolean equals2D(Point23 p) {
		// pkt is compared with equals, so this throws when this point has a null number.
		// Objects.equals treats two null coordinates as equal and compares Doubles by value, so
		// NaN equals NaN but 0.0 differs from -0.0.
		if (Objects.equals(this.x, p.x) && Objects.equals(this.y, p.y) && this.pkt.equals(p.pkt)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks whether two points has the same Coordinates
	 */
	public boolean equals2DIgnoreNumber(Point23 p) {
		if (Objects.equals(this.x, p.x) && Objects.equals(this.y, p.y)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks whether two points has the same Coordinates
	 */
	public boolean equals(Point23 p) {
		// z must match as well, so a 2D point and a 3D point with the same x and y are unequal.
		if (Objects.equals(this.x, p.x) && Objects.equals(this.y, p.y) && Objects.equals(this.z, p.z) &&
			this.pkt.equals(p.pkt)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks whether two points has the same Coordinates
	 */
	public boolean equalsIgnoreNumber(Point23 p) {
		if (Objects.equals(this.x, p.x) && Objects.equals(this.y, p.y) && Objects.equals(this.z, p.z)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns a HTML formatted String with individual Coordinates
	 */
	public String toHTML() {
		String str = " Nr. " + pkt + "\n";
		// Locale.ENGLISH forces a decimal point, and %+ always prints the sign, with 15 decimals.
		str += String.format(Locale.ENGLISH,"\tX = %+.15f\n", x);
		str += String.format(Locale.ENGLISH,"\tY = %+.15f", y);
		if (this.is3DPoint()) {
			str += String.format(Locale.ENGLISH,"\n\tZ = %+.15f", z);
		}
		return "<pre>" + str + "</pre>";
	}
	
	/**
	 * Subtracts every coordinate respectively
	 * @param P Subtracted Point
	 */
	public Point23 diff (Point23 P) {
		// Unboxing throws NullPointerException if either point lacks x or y.
		double x = this.x - P.getX();
		double y = this.y - P.getY();
		// z is subtracted only when both points have one. Otherwise the result is 2D even if one
		// side has a height.
		if (this.is3DPoint() && P.is3DPoint()) {
			double z = this.z - P.getZ();
			// The result number joins both numbers with "-", for example "12-7".
			return new Point23 (pkt + "-" + P.getPKT(), x, y, z);
		} else {
		return new Point23 (pkt + "-" + P.getPKT(), x, y);
		}
	}
	
	/**
	 * Sums every coordinate respectively
	 * @param P Summed Point
	 */
	public Point23 sum (Point23 P) {
		double x = this.x + P.getX();
		double y = this.y + P.getY();
		if (this.is3DPoint() && P.is3DPoint()) {
			double z = this.z + P.getZ();
			return new Point23 (pkt + "-" + P.getPKT(), x, y, z);
		} else {
		return new Point23 (pkt + "-" + P.getPKT(), x, y);
		}
	}

	/**
	 * Returns a String with individual Coordinates 
	 */
	public String toString() {
		String str;
		if (z == null) {
			str = "Pkt " + pkt + " [" + x + "/" + y + "]";
		} else {
			str = "Pkt " + pkt + " [" + x + "/" + y + "/" + z + "]";			
		}
		return str;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}
	
	public void setPP(boolean pp) {
		this.pp = pp;
	}
	
	public void setWeightX(double wx) {
		this.weightX = wx;
	}
	
	public void setWeightY(double wy) {
		this.weightY = wy;
	}
	
	public void setWeightZ(double wz) {
		this.weightZ = wz;
	}
	
	public void setPKT(String pkt){
		this.pkt = pkt;
	}
	
	public boolean isPP() {
		return this.pp;
	}

	public Double getX() {
		return this.x;
	}

	public Double getY() {
		return this.y;
	}

	public Double getZ() {
		return this.z;
	}
	
	public Double getWeightX() {
		return this.weightX;
	}
	
	public Double getWeightY() {
		return this.weightY;
	}
	
	public Double getWeightZ() {
		return this.weightZ;
	}
	
	public String getPKT(){
		return this.pkt;
	}

	/**
	 * Returns length of a line in 2d-space
	 * @param P Pointer to a 2d point
	 * @return Length of a line
	 */
	public double distance2D(Point23 P) {
		// Euclidean distance; from (0,0) to (3,4) it gives 5.
		return Math.sqrt( Math.pow(x - P.getX(), 2) + Math.pow(y - P.getY(), 2));
	}
	
	/**
	 * Returns length of a line in 2d-space
	 * @param x X-coordinate of a point
	 * @param y Y-coordinate of a point
	 * @return Length of a line
	 */	
	public double distance2D (double x, double y) {
		return Math.sqrt( Math.pow(this.x - x, 2) + Math.pow(this.y - y, 2));
	}

	/**
	 * Returns length of a line in 3d-space
	 * @param P Pointer to a 3d point
	 * @return Length of a line
	 */
	public double distance3D(Point23 P) {
		return Math.sqrt( Math.pow(x - P.getX(), 2) + Math.pow(y - P.getY(), 2) + Math.pow(z - P.getZ(), 2));
	}
	
	/**
	 * Returns length of a line in 3d-space
	 * @param x X-coordinate of a point
	 * @param y Y-coordinate of a point
	 * @param z Z-coordinate of a point
	 * @return Length of a line
	 */	
	public double distance3D (double x, double y, double z) {
		return Math.sqrt( Math.pow(this.x - x, 2) + Math.pow(this.y - y, 2) + Math.pow(this.z - z, 2));
	}

	/**
	 * Returns horizontal angle between tow points referrering north in Radiant.
	 * @param X0 X-coordinate of the second point
	 * @param Y0 Y-coordinate of the second point
	 */
	public double riwi(double X0, double Y0) {
		// atan2 returns a value in (-π, π]. This overload measures from (X0,Y0) to this point,
		// while the Point23 overload measures from this point to P, so the two differ by π. For
		// this = (0,0): riwi(P at (1,1)) is π/4, but riwi(1,1) is -3π/4.
		return Math.atan2( this.y - Y0, this.x - X0);
	}
	
	/**
	 * Returns horizontal angle between tow points referrering north in Radiant.
	 * @param P SecondPoint
	 */
	public double riwi(Point23 P) {
		return Math.atan2( P.getY() - this.y, P.getX() - this.x);		
	}
	
	/**
	 * Returns information whether the Point is a 2D or 3D Point
	 */
	public boolean is3DPoint() {
		// A null z is the only 2D marker; calling setZ turns a point into a 3D point.
		return (this.z != null) ? true : false;
	}
}
