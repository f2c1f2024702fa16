package com.selmevia.insight.core.domain;

/**
 * An image placed on a slide. Its place and size are given relative to the slide, in percent of
 * the slide's width (left, width) and height (top, height), so they hold for any canvas size; a
 * width or height of 0 means the whole slide.
 */
public class SlideImage extends SlideMedia {

	private static final long serialVersionUID = 1L;

	/**
	 * For example, a left of 25 on an 800-pixel-wide canvas places the image 200 pixels from the
	 * left edge.
	 */
	private double left;
	private double top;
	/**
	 * SlideImageState draws any width or height that is not above 0, negatives included, at full
	 * size.
	 */
	private double width;
	private double height;

	public SlideImage() {
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}
}
