package dalvavan.player.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.dalvavan.player.component.Component;

/**
 * The Android view of a drawn element (box, oval, line, image, instance...) or of a component.
 * The element draws itself in onDraw; children are laid out by UieLayout.
 */
public class ElementView extends UieLayout implements ElementViewInterface {

	/* The element drawn by this view. */
	protected ViewElement viewElement = null;

	/* The component shown by this view, set when the view belongs to a component. */
	public Component componentElement = null;

	/* The size last given to setSize. */
	private int theWidth;
	private int theHeight;

	public ElementView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A ViewGroup skips onDraw unless told otherwise, and the element is drawn there.
		setWillNotDraw(false);
	}

	public ElementView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public ElementView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	@Override
	public void setElement(ViewElement element) {
		this.viewElement = element;
	}

	@Override
	public ViewElement getElement() {
		return viewElement;
	}

	/**
	 * Keeps the size of the element or component shown by this view.
	 */
	public void setSize(int width, int height) {
		theWidth = width;
		theHeight = height;
	}

	public int getTheWidth() {
		return theWidth;
	}

	public int getTheHeight() {
		return theHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewElement != null) {
			viewElement.displayView(canvas);
		}
	}
}
