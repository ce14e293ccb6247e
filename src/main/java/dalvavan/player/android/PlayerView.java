/*
 * Passes its size changes and drawing to the PlayerApp it was created with. After every layout
 * pass it also reports the visible window frame and the root view size, so the app can judge the
 * keyboard state.
 */
package dalvavan.player.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

class PlayerView extends View {
	private final PlayerApp app;
	private static final int VIEW_ID = 1979795819;
	
	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a PlayerApp; any other context fails this cast with a
		// ClassCastException.
		app = (PlayerApp)context;
		init();
	}
	public PlayerView(Context context) {
		super(context);
		app = (PlayerApp)context;
		init();
		
	}
	
	private void init() {
	    setId(VIEW_ID);
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			// This method will be called everytime the layout changes
			// including keyboard appearance/disappearance
			@Override
			public void onGlobalLayout() {
		          Rect r = new Rect();
		          // The visible frame shrinks when the soft keyboard covers part of the window,
		          // but the root view keeps its full size, so the app gets both to compare.
		          PlayerView.this.getWindowVisibleDisplayFrame(r);
		          int w = PlayerView.this.getRootView().getWidth();
		          int h = PlayerView.this.getRootView().getHeight();
		          PlayerView.this.app.checkKeyboardState(r, w, h);

			}

		});		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		app.onSizeChanged(w, h, oldw, oldh);	
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	app.display(canvas);
    }	
}
