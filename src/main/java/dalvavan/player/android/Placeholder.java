/*
 * An invisible view that never draws. UieLayout hides one among a real parent's children to mark
 * where a layout's appended children end, and records that layout in placeholderParent.
 */
package dalvavan.player.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

class Placeholder extends View {
	
	public Placeholder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(true);
	}
	
	public Placeholder(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(true);
	}
	
	public Placeholder(Context context) {
		super(context);
		setWillNotDraw(true);
	}
	
	public View placeholderParent;
}
