/*
 * Keeps the depth and pivot handling of Rotate3dAnimation and overrides only the hook, so the view
 * turns about the Y axis.
 */
package com.huawei.juad.android.anim;

import android.graphics.Camera;

/**
 * 广告绕竖直轴翻转的动画，参数同Rotate3dAnimation
 */
public class Rotate3dAnimationVert extends Rotate3dAnimation {

	public Rotate3dAnimationVert(float fromDegrees, float toDegrees, float centerX,
			float centerY, float depthZ, boolean reverse) {
		super(fromDegrees, toDegrees, centerX, centerY, depthZ, reverse);
	}

	/**
	 * 绕竖直轴(Y轴)旋转
	 */
	@Override
	protected void rotate(Camera camera, float degrees) {
		camera.rotateY(degrees);
	}
}
