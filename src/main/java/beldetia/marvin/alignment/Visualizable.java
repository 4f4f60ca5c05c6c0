/*
 * Setters for bin, scale and margin, and a lookup of volumetric data by type.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.mprop.VolumetricData;

public interface Visualizable {

	void setBin(float bin);

	void setScaleVis(float scaleVis);

	void setMargin(float margin);

	int[] getDifferentTypes();

	VolumetricData volData(int type);
}
