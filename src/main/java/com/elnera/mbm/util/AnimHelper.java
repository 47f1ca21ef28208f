/*
 * Loads the quick fade-in and fade-out animations from resources, starts them on a view and
 * returns them. Fade-in makes the view visible before starting, so the animation can be seen. The
 * four-argument fade-out passes through setOnAnimationEnd, which applies the given visibility to
 * the view as soon as it is called.
 */
package com.elnera.mbm.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elnera.mbm.R;

/**
 * 几个常见动画的简单处理
 */
public class AnimHelper {
	public static Animation makeFadeIn(Context context, View view) {
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadein_quick);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(anim);
		return anim;
	}
	
	public static Animation makeFadeOut(Context context, View view) {
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadeout_quick);
		view.startAnimation(anim);
		return anim;
	}
	
	public static Animation makeFadeOut(Context context, View view, int visibility, boolean removeWhenFinished) {
		Animation anim = makeFadeOut(context, view);
		setOnAnimationEnd(anim, view, visibility, removeWhenFinished);
		return anim;
	}
	
	public static void setOnAnimationEnd(Animation anim, View view, int visibility, boolean removeWhenFinished) {
		view.setVisibility(visibility);
	}
}
