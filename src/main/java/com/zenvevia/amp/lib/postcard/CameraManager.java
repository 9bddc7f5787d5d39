package com.zenvevia.amp.lib.postcard;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera helpers shared by the postcard and photo booth screens.
 */
public final class CameraManager {
	/** Aspect ratios closer than this to the target count as equally good. */
	private static final double ASPECT_TOLERANCE = 0.1;

	private CameraManager() {
	}

	/**
	 * The preview size whose width/height ratio is closest to targetWidth/targetHeight (any ratio
	 * within the tolerance counts as a match), and among those the one whose height is closest to
	 * targetHeight. Null when there are no sizes.
	 */
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int targetHeight, int targetWidth) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		double targetRatio = (double) targetWidth / targetHeight;
		Camera.Size best = null;
		double bestRatioDiff = Double.MAX_VALUE;
		int bestHeightDiff = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
			if (ratioDiff <= ASPECT_TOLERANCE) {
				ratioDiff = 0;
			}
			int heightDiff = Math.abs(size.height - targetHeight);
			if (ratioDiff < bestRatioDiff || (ratioDiff == bestRatioDiff && heightDiff < bestHeightDiff)) {
				best = size;
				bestRatioDiff = ratioDiff;
				bestHeightDiff = heightDiff;
			}
		}
		return best;
	}
}
