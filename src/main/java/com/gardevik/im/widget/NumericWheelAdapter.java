/*
 * Supplies the text for each wheel position: position i shows minValue + i, or labels[i] in the
 * "systemset_tabselect" mode, and both modes report maxValue - minValue + 1 items.
 */
package com.gardevik.im.widget;

/**
 * 滚轮数据：minValue到maxValue的数字，"systemset_tabselect"模式下显示对应的标签
 */
public class NumericWheelAdapter {

	private int minValue;
	private int maxValue;
	/** 显示模式 */
	private String mode;
	/** 标签，按位置对应 */
	private String[] labels;

	public NumericWheelAdapter(int minValue, int maxValue, String mode, String[] labels) {
		super();
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.mode = mode;
		this.labels = labels;
	}

	/**
	 * 第index项的显示文字
	 */
	public String getItem(int index) {
		if ("systemset_tabselect".equals(mode)) {
			return labels[index];
		}
		return Integer.toString(minValue + index);
	}

	/**
	 * 项数
	 */
	public int getItemsCount() {
		// Both ends are counted; 1 to 12 gives 12 items.
		return maxValue - minValue + 1;
	}
}
