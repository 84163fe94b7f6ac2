package com.evdatia.tinsoldier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose smooth page changes take the time given to setScrollDuration.
 */
public class ViewPagerCustomDuration extends ViewPager {
	private DuracionScroller scroller;

	public ViewPagerCustomDuration(Context context) {
		super(context);
		cambiarScroller();
	}

	public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
		super(context, attrs);
		cambiarScroller();
	}

	/**
	 * ViewPager keeps its Scroller in a private field and passes it its own duration, so the
	 * field is replaced by one that uses the duration set here.
	 */
	private void cambiarScroller() {
		scroller = new DuracionScroller(getContext());
		try {
			Field campo = ViewPager.class.getDeclaredField("mScroller");
			campo.setAccessible(true);
			campo.set(this, scroller);
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}

	public void setScrollDuration(int ms) {
		scroller.duracion = ms;
	}

	private static class DuracionScroller extends Scroller {
		/** Below zero the pager's own duration is kept. */
		int duracion = -1;

		DuracionScroller(Context context) {
			super(context, new DecelerateInterpolator());
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, duracion >= 0 ? duracion : duration);
		}
	}
}
