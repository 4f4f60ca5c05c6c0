package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;

/**
 * SKC坐标类
 */
public class Coordinate {
	
	private double x;
	
	private double y;

	private double z;
	
	private static final double ZERO_POINT = 0.0; //0
	
	/**
	 * Two values whose absolute value is below this count as zero; squared lengths under it skip
	 * the arccos step.
	 */
	private static final double CF_VALUE = 0.001; //比较位小，差不多到小数点后3位都可以
	
	private static final int MF_VALUE = 2;
	
	/**
	 * Scale between MRV units and SKC units: one MRV unit is 129.8 SKC units, so an MRV x of 1.0
	 * maps to 1.0*129.8+1435 = 1564.8.
	 */
	private static final float FACTOR_VALUE = 129.8F;
	
	private static final int X_OFF_SET_FOR_SKC = 1435;
	
	private static final int Y_OFF_SET_FOR_SKC = 959;
	
	/**
	 * The y axis flips between the two systems, so y is negated on the way in and on the way out.
	 */
	private static final int MINUS_1 = -1;
	
	/**
	 * 计算两个值的差值
	 * @param p1
	 * @param p2
	 * @return p1 - p2
	 */
	private double getDifferenceValue(double p1,double p2){
		return p1 - p2;
	}
	
	/**
	 * 相加
	 * @param p1
	 * @param p2
	 * @param p3
	 * @return p1 + p2 + p3
	 */
	private double getAndValue(double p1,double p2,double p3){
		return (p1 + p2 + p3);
	}
	
	/**
	 * 算平方值
	 * @param value
	 * @return value * value
	 */
	private double getSquareValue(double value){
		return value * value;
	}
	
	/**
	 * 判断值是否可以使用
	 * @param value
	 * @return |value| >= CF_VALUE
	 */
	private boolean isCanProcess(double value){
		return Math.abs(value) >= CF_VALUE;
	}
	
	/**
	 * 算平方长度
	 * @param point3d
	 * @return 到point3d距离的平方
	 */
	private double getSquareLength(Coordinate point3d){
		double x = getSquareValue(getDifferenceValue(point3d.getX(),this.x));
		double y = getSquareValue(getDifferenceValue(point3d.getY(),this.y));
		double z = getSquareValue(getDifferenceValue(point3d.getZ(),this.z));
		return getAndValue(x,y,z);
	}
	
	/**
	 * 算弧或圆的夹角 公式:夹角=ARCCOS((a+b-c)/(2*SQRT(a*b)))
	 * @param baseLength
	 * @param lengthOne
	 * @param lengthTwo
	 * @return 弧度
	 */
	private double calculateAngle(double baseLength, double lengthOne, double lengthTwo){
		// Stays 0 when either side length is too short, so a point coinciding with this one yields
		// angle 0 rather than NaN.
		double angle = ZERO_POINT;
		double left = getAndValue(lengthOne,lengthTwo,ZERO_POINT);
		double dividend = getDifferenceValue(left,baseLength);
		// Operands are squared lengths, so sqrt(a*b) is the product of the two side lengths; this
		// is the law of cosines.
		double divisor = Math.sqrt(lengthOne * lengthTwo) * MF_VALUE;
		if(isCanProcess(lengthOne) && isCanProcess(lengthTwo)){
			// Rounding can push the ratio just past 1 or -1, so it is clamped before Math.acos.
			double radianAngle = Math.acos(Math.max(-1.0, Math.min(1.0, dividend / divisor)));
			angle = radianAngle;
		}
		return angle;
	}

	public Coordinate() {
		super();
	}

	public Coordinate(double value) {
		super();
		this.x = value;
		this.y = value;
		this.z = value;
	}

	public Coordinate(Coordinate point3d) {
		super();
		this.x = point3d.getX();
		this.y = point3d.getY();
		this.z = point3d.getZ();
	}

	public Coordinate(double x, double y) {
		super();
		this.x = x;
		this.y = y;
		this.z = ZERO_POINT;
	}
	
	public Coordinate(double x, double y, double z) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
	}
	

	/**
	 * 算出SKC坐标
	 * @param x
	 * @param y
	 * @param z
	 * @return SKC坐标
	 */
	public Coordinate getSkcPoint3d(double x,double y,double z){
		// Parameters are used, not this object's fields; MRV (0,0,0) becomes SKC (1435, 959, 0).
		x = (x * FACTOR_VALUE) + X_OFF_SET_FOR_SKC;
		y = (y * FACTOR_VALUE * MINUS_1) + Y_OFF_SET_FOR_SKC;
		z = z * FACTOR_VALUE;
		return new Coordinate(x,y,z);
	}
	public static float getXOfSkc(double x){
		return (float)((x * FACTOR_VALUE) + X_OFF_SET_FOR_SKC);
	}
	public static float getYOfSkc(double y){
		return (float)((y * FACTOR_VALUE * MINUS_1) + Y_OFF_SET_FOR_SKC);
	}

	/**
	 * 算出MRV坐标
	 * @return MRV坐标
	 */
	public DPoint3 getMrvDPoint3() {
		// Exact inverse of getSkcPoint3d: SKC (1564.8, 959, 0) gives back MRV (1.0, 0, 0). The z
		// axis has no offset.
		double _x = (this.getX() - X_OFF_SET_FOR_SKC) / FACTOR_VALUE;
		double _y = ((this.getY() - Y_OFF_SET_FOR_SKC) / FACTOR_VALUE) * MINUS_1;
		double _z = this.getZ() / FACTOR_VALUE;
		return new DPoint3(_x, _y, _z);
	}
	
	public static double getXOfMrv(double x){
		return (x - X_OFF_SET_FOR_SKC) / FACTOR_VALUE;
	}
	public static double getYOfMrv(double y){
		return ((y - Y_OFF_SET_FOR_SKC) / FACTOR_VALUE) * MINUS_1;
	}
	public static double getZOfMrv(double z){
		return z / FACTOR_VALUE;
	}
	/**
	 * 算出MRV坐标
	 * @param x
	 * @param y
	 * @param z
	 * @return MRV坐标
	 */
	public static DPoint3 getMrvDPoint3(double x, double y, double z) {
		double _x = (x - X_OFF_SET_FOR_SKC) / FACTOR_VALUE;
		double _y = ((y - Y_OFF_SET_FOR_SKC) / FACTOR_VALUE) * MINUS_1;
		double _z = z / FACTOR_VALUE;
		return new DPoint3(_x, _y, _z);
	}
	
	/**
	 * 算夹角弧开口方向
	 * @param basicPoint
	 * @param point3d
	 * @return 弧度
	 */
	public double getArcOrCircleAngle(Coordinate basicPoint,Coordinate point3d){
		// Side opposite this point; the three values are squared distances, as calculateAngle
		// expects.
		double baseLength = basicPoint.getSquareLength(point3d);
		double lengthOne = getSquareLength(basicPoint);
		double lengthTwo = getSquareLength(point3d);
		return this.calculateAngle(baseLength,lengthOne,lengthTwo);
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	@Override
	public String toString() {
		return "x:" + this.x + ",y:" + this.y + ",z:" + this.z;
	}
	
	
}
