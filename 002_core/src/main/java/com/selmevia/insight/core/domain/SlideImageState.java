package com.selmevia.insight.core.domain;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Where a {@link SlideImage} lands on a canvas of a given size: its top left corner and the size
 * of the panel it fills, both in canvas pixels.
 */
public class SlideImageState {

	private final SlideImage slideImage;
	private final Point position;
	private final Dimension panelDimensions;

	/**
	 * slideImage must not be null, because its getters are called right away.
	 */
	public SlideImageState(SlideImage slideImage, int canvasWidth, int canvasHeight) {
		this.slideImage = slideImage;
		int x = toPixels(slideImage.getLeft(), canvasWidth);
		int y = toPixels(slideImage.getTop(), canvasHeight);
		int width = (slideImage.getWidth() > 0) ? toPixels(slideImage.getWidth(), canvasWidth) : canvasWidth;
		int height = (slideImage.getHeight() > 0) ? toPixels(slideImage.getHeight(), canvasHeight) : canvasHeight;
		// keep the panel on the canvas
		x = Math.max(0, Math.min(x, canvasWidth - 1));
		y = Math.max(0, Math.min(y, canvasHeight - 1));
		// Width and height are clamped after x and y, so the panel stops at the canvas edge. Each
		// is at least 1 pixel, so the panel is never empty. For example, on an 800-pixel canvas
		// with left 90% and width 50%, x is 720 and the width of 400 is cut to 80. A zero-size
		// canvas yields a 1x1 panel at 0,0.
		width = Math.max(1, Math.min(width, canvasWidth - x));
		height = Math.max(1, Math.min(height, canvasHeight - y));
		this.position = new Point(x, y);
		this.panelDimensions = new Dimension(width, height);
	}

	private static int toPixels(double percent, int size) {
		// The result is rounded to the nearest pixel; for example, 33.3% of 1000 is 333.
		return (int) Math.round(percent * size / 100.0);
	}

	public SlideImage getSlideImage() {
		return slideImage;
	}

	public Point getPosition() {
		return position;
	}

	public Dimension getPanelDimensions() {
		return panelDimensions;
	}
}
