/*
 * A ProgressBar whose indeterminate animation can be switched on and off. setAnimate stores the
 * flag and swaps between a linear interpolator and one that always returns 0. On each redraw,
 * onDraw starts or stops an Animatable indeterminate drawable to match the flag. Every constructor
 * enables animation.
 */
package components.uie_ActivityIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

/**
 * The StoppableProgressBar subclasses android.widget.ProgressBar and provides the ability to start and stop an
 * indeterminate ProgressBar. When not animating, a constant interpolator is used and an animatable
 * indeterminate drawable is stopped.
 */
public class StoppableProgressBar extends ProgressBar {
	private static final String LOGTAG = StoppableProgressBar.class
			.getSimpleName();

	private boolean mAnimate;

	/**
	 * Maps every input to 0, so the interpolated progress stays at its starting point.
	 */
	private static class ConstantInterpolator implements Interpolator {
		@Override
		public float getInterpolation(final float input) {
			return 0.0f;
		}
	}

	public StoppableProgressBar(Context context) {
		super(context);
		setAnimate(true);
	}

	public StoppableProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAnimate(true);
	}

	public StoppableProgressBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setAnimate(true);
	}

	public boolean getAnimate() {
		return mAnimate;
	}

	public void setAnimate(final boolean animate) {
		this.mAnimate = animate;
		setInterpolator(mAnimate ? new LinearInterpolator()
				: new ConstantInterpolator());
	}

	@Override
	protected synchronized void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final Drawable d = getIndeterminateDrawable();
		// Only drawables implementing Animatable are started or stopped here; other drawables rely
		// on the interpolator alone.
		if (d instanceof Animatable) {
			final Animatable a = (Animatable) d;
			if (mAnimate) {
				// The isRunning checks keep each redraw from restarting an animation that is
				// already running.
				if (!a.isRunning())
					a.start();
			} else {
				if (a.isRunning())
					a.stop();
			}
		}
	}
}
