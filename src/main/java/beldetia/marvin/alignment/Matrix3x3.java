/*
 * Stores a 3x3 matrix as nine fields vMN, where M is the row and N the column. It supports
 * in-place copy, element-wise addition, scaling and matrix-vector products. A new instance is the
 * zero matrix because the fields default to 0.
 */
package beldetia.marvin.alignment;

/**
 *	Standard 3x3 matrix for 3D rotation matrix
 */

class Matrix3x3 {
	double v11, v12, v13;
	double v21, v22, v23;
	double v31, v32, v33;
	
	public Matrix3x3(){
	}
	
	public void getParamsFrom(Matrix3x3 a){
		v11 = a.v11; 	v12 = a.v12; 	v13 = a.v13;
		v21 = a.v21; 	v22 = a.v22; 	v23 = a.v23;
		v31 = a.v31; 	v32 = a.v32; 	v33 = a.v33;
	}
	
	public void setParams(
                              double v11, 
			      double v12, 
			      double v13, 
			      double v21, 
			      double v22, 
			      double v23, 
			      double v31, 
			      double v32, 
			      double v33){
		this.v11 = v11; this.v12 = v12; this.v13 = v13;
		this.v21 = v21; this.v22 = v22; this.v23 = v23;
		this.v31 = v31; this.v32 = v32; this.v33 = v33;
	}
	
	public void add(Matrix3x3 a){
		v11 += a.v11; v12 += a.v12; v13 += a.v13;
		v21 += a.v21; v22 += a.v22; v23 += a.v23;
		v31 += a.v31; v32 += a.v32; v33 += a.v33;
	}

	public void multiplyByScalar(double d){
		v11 *= d; v12 *= d; v13 *= d;
		v21 *= d; v22 *= d; v23 *= d;
		v31 *= d; v32 *= d; v33 *= d;
	}
	
	/**
	 * Writes the product into the caller's res and returns it. res must not be v, because v is
	 * still read after res[0] is written.
	 */
	public double[] multiplyByVec(double[] v, double[] res){
		res[0] = v11*v[0]+v12*v[1]+v13*v[2];
		res[1] = v21*v[0]+v22*v[1]+v23*v[2];
		res[2] = v31*v[0]+v32*v[1]+v33*v[2];
		return res;
	}

	/**
	 * All three results are buffered before any write, so the product can safely overwrite v in
	 * place; e.g. the identity matrix leaves v unchanged.
	 */
	public double[] mulAndWriteBack(double[] v){
		double xRet = (v11*v[0]+v12*v[1]+v13*v[2]);
		double yRet = (v21*v[0]+v22*v[1]+v23*v[2]);
		double zRet = (v31*v[0]+v32*v[1]+v33*v[2]);
		v[0] = xRet; 
		v[1] = yRet; 
		v[2] = zRet;
		return v;
	}
	
	public String toString(){
		return ""+v11+" "+v12+" "+v13+"\n"+v21+" "+v22+" "+v23+"\n"+v31+" "+v32+" "+v33+"\n";
	}
}
