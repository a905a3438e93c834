/*
 * Holds the clip-size settings of an iceberg order: either a fixed clip size, or a minimum and
 * maximum for random clip sizes.
 */
package com.peltalor.api.japi;

import com.peltalor.api.IcebergAttributes;

/**
 * This class represents icebergAttributes which implements IcebergAttributes
 */
public class JIcebergAttributes implements IcebergAttributes {

	private boolean isFixedClipSize;
	private int fixedClipSize;
	private int minimumRandomClipSize;
	private int maximumRandomClipSize;

	public JIcebergAttributes(boolean isFixedClipSize, int fixedClipSize, int minimumRandomClipSize, int maximumRandomClipSize){
		this.isFixedClipSize = isFixedClipSize;
		this.fixedClipSize = fixedClipSize;
		this.minimumRandomClipSize = minimumRandomClipSize;
		this.maximumRandomClipSize = maximumRandomClipSize;
	}	

	/**
	 * Random-clip form. The fixed size is set to -1, so isLimitFAS returns true, and the
	 * fixed-clip flag stays false.
	 */
	public JIcebergAttributes(int minimumRandomClipSize, int maximumRandomClipSize){
		this.fixedClipSize = -1;
		this.minimumRandomClipSize = minimumRandomClipSize;
		this.maximumRandomClipSize = maximumRandomClipSize;
	}	

	public boolean getIsFixedClipSize() {
		return isFixedClipSize;
	}

	/**
	 * True whenever the fixed clip size is negative, which includes any negative value passed to
	 * the four-argument constructor.
	 */
	public boolean isLimitFAS() {
		return (fixedClipSize < 0);
	}

	public int getFixedClipSize() {
		return fixedClipSize;
	}

	public int getMinimumRandomClipSize() {
		return minimumRandomClipSize;
	}

	public int getMaximumRandomClipSize() {
		return maximumRandomClipSize;
	}

}
