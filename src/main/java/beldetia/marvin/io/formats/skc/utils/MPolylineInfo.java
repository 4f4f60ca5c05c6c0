/*
 * Holds arrow, colour and thickness settings gathered through setters, then applies them in one
 * pass to a given MPolyline, scaling the stored values on the way. Fields start at zero or null,
 * so any setting not made before handleGraphicsGenericLines reaches the polyline as that default.
 * The call does not change this object, so one instance can be applied to several polylines.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;

public class MPolylineInfo {
	
	//描述生成rectangle对象arrow箭头长度
	private double arrowLength = 0d;
	
	//描述生成rectangle对象arrow箭头宽度
	private double arrowWidth = 0d;
	
	//描述生成rectangle对象arrow箭头方向
	private int arrowDir = 0;
	
	//描述生成rectangle对象arrow箭头形状
	private int arrowStyle = 0;
	
	//描述生成rectangle对象线条颜色
	private Color penColor = null;
	
	//描述生成rectangle对象填充色
	private Color fillColor = null;
	
	//描述生成rectangle对象线条粗细
	private double thickness = 0d;

	public MPolylineInfo() {
		super();
	}

	public void setArrowLength(double arrowLength) {
		this.arrowLength = arrowLength;
	}

	public void setArrowWidth(double arrowWidth) {
		this.arrowWidth = arrowWidth;
	}

	public void setArrowDir(int arrowDir) {
		this.arrowDir = arrowDir;
	}

	public void setArrowStyle(int arrowStyle) {
		this.arrowStyle = arrowStyle;
	}

	public void setPenColor(Color penColor) {
		this.penColor = penColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	public void setThickness(double thickness) {
		this.thickness = thickness;
	}

	/**
	 * Arrow length is divided by 12.5 and width by 10 before use, so a stored length of 25 and
	 * width of 10 become 2.0 and 1.0.
	 */
	public void handleGraphicsGenericLines(MPolyline mPolyline){
		// 处理箭头
		double arrowLength = this.arrowLength/12.5d;
		double arrowWidth = this.arrowWidth/10d;
		
		int arrowDir = this.arrowDir;
		int arrowStyle = this.arrowStyle;
		
		// Direction 0 only sets flag 6 on index 1. Directions 1 to 5 work on index 1, index 0 or
		// both, and any other direction leaves the arrows untouched.
		if(arrowDir == 0){
			mPolyline.setArrowFlags(1, 6);
		}else if(arrowDir == 1){
			// For direction 1 these styles set the size at index 1 with no flag call, while styles
			// 10 to 14 also set flag 2.
			if((arrowStyle >= 1 && arrowStyle <= 5) || (arrowStyle >= 15 && arrowStyle <= 17)){
				mPolyline.setArrowWidth(1,arrowWidth);
				mPolyline.setArrowLength(1,arrowLength);
			}
			if(arrowStyle >= 10 && arrowStyle <= 14){
				mPolyline.setArrowWidth(1,arrowWidth);
				mPolyline.setArrowLength(1,arrowLength);
				mPolyline.setArrowFlags(1, 2);
			}
		}else if(arrowDir == 2){
			if((arrowStyle >= 1 && arrowStyle <= 5) || (arrowStyle >= 15 && arrowStyle <= 17)){
				mPolyline.setArrowWidth(0,arrowWidth);
				mPolyline.setArrowLength(0,arrowLength);
				mPolyline.setArrowFlags(0, 1);
			}
			if(arrowStyle >= 10 && arrowStyle <= 14){
				mPolyline.setArrowWidth(0,arrowWidth);
				mPolyline.setArrowLength(0,arrowLength);
				mPolyline.setArrowFlags(0, 5);
			}
		}else if(arrowDir == 3){
			if((arrowStyle >= 1 && arrowStyle <= 5) || (arrowStyle >= 15 && arrowStyle <= 17)){
				mPolyline.setArrowWidth(1,arrowWidth);
				mPolyline.setArrowLength(1,arrowLength);
				
				mPolyline.setArrowWidth(0,arrowWidth);
				mPolyline.setArrowLength(0,arrowLength);
				mPolyline.setArrowFlags(0, 1);
			}
			if(arrowStyle >= 10 && arrowStyle <= 14){
				mPolyline.setArrowWidth(1,arrowWidth);
				mPolyline.setArrowLength(1,arrowLength);
				
				mPolyline.setArrowWidth(0,arrowWidth);
				mPolyline.setArrowLength(0,arrowLength);
				mPolyline.setArrowFlags(1, 2);
				mPolyline.setArrowFlags(0, 5);
			}
		}else if(arrowDir == 4 || arrowDir == 5){
			// Unlike directions 1 to 3, styles 15 to 17 are not matched here, so they set nothing
			// for directions 4 and 5.
			if(arrowStyle >= 1 && arrowStyle <= 5){
				mPolyline.setArrowWidth(1,arrowWidth);
				mPolyline.setArrowLength(1,arrowLength);
				
				mPolyline.setArrowWidth(0,arrowWidth);
				mPolyline.setArrowLength(0,arrowLength);
				mPolyline.setArrowFlags(0, 1);
			}else if(arrowStyle >= 10 && arrowStyle <= 14){
				mPolyline.setArrowWidth(1,arrowWidth);
				mPolyline.setArrowLength(1,arrowLength);
				
				mPolyline.setArrowWidth(0,arrowWidth);
				mPolyline.setArrowLength(0,arrowLength);
				mPolyline.setArrowFlags(1, 2);
				mPolyline.setArrowFlags(0, 5);
			}
		}
		
		// Only a rectangle with a fill colour gets separate line and background colours. Otherwise
		// the pen colour, which is null if never set, goes to setColor.
		if(this.fillColor != null && mPolyline instanceof MRectangle){
			((MRectangle)mPolyline).setLineColor(this.penColor);
			((MRectangle)mPolyline).setBackground(this.fillColor);
		}else{
			mPolyline.setColor(this.penColor);
		}
		
		// SKC线宽换算为MRV线宽，过细的线条保持默认
		double thickness = MolBondInfo.round(this.thickness * 0.009142857142857144,2);
		// A stored thickness of 100 scales to about 0.91 and is applied, while values that scale
		// to 0.064 or less keep the polyline's own thickness.
		if(thickness > 0.064){
			mPolyline.setThickness(thickness);
		}
	}
}
