/*
 * Transition effects for when one ad replaces another, including none and random.
 */
package com.huawei.juad.android.anim;

/**
 * 广告切换的动画效果类型
 */
public enum AnimationType {
	ANIMATION_OFF,
	ROTATE_HORIZONTAL_AXIS,
	ANIMATION_ALPHA,
	ROTATE_VERTICAL_AXIS,
	TRANSLATE_LEFT,
	TRANSLATE_RIGHT,
	RANDOM
	
}
