package components.uie_Picklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvavan.player.android.R;

/**
 * A list whose rows can be dragged by their grab handle. Dropping a row elsewhere in the list
 * reports a move, and dragging it sideways past half the list width reports a removal. The list
 * changes nothing itself: the listeners update the adapter.
 */
public class TouchInterceptor extends ListView {

	/**
	 * Told where a dragged row was dropped.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	/**
	 * Told which row was dragged off the list.
	 */
	public interface RemoveListener {
		void remove(int which);
	}

	/* Width of the grab zone at the left of a row whose layout has no grabber view, in dip */
	private static final int HANDLE_WIDTH_DIP = 48;
	/* Distance scrolled per move event while the finger is near the top or bottom edge, in dip */
	private static final int SCROLL_STEP_DIP = 16;

	private DropListener dropListener;
	private RemoveListener removeListener;

	private final float density;
	private final Paint dragPaint = new Paint();

	/* The row being dragged, hidden while its image follows the finger */
	private View dragRow;
	private Bitmap dragBitmap;
	private int dragFrom = INVALID_POSITION;
	private int startX;
	private int grabOffsetY;
	private int dragX;
	private int dragY;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		dragPaint.setAlpha(160);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A press on a row's grab zone starts a drag, and this list then takes the whole gesture.
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& (dropListener != null || removeListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				if (row != null && x < handleRight(row)) {
					startDrag(row, position, x, y);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragX = (int) ev.getX();
			dragY = (int) ev.getY();
			scrollNearEdges(dragY);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			dragX = (int) ev.getX();
			dragY = (int) ev.getY();
			endDrag(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(false);
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The dragged row is drawn over the list where the finger holds it.
		if (dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, dragX - startX, dragY - grabOffsetY, dragPaint);
		}
	}

	/**
	 * Right edge of the grab zone of a row: its grabber view when the layout has one, else a fixed
	 * strip at the left.
	 */
	private int handleRight(View row) {
		View grabber = row.findViewById(R.id.grabber);
		if (grabber != null && grabber != row && row instanceof ViewGroup) {
			Rect r = new Rect();
			grabber.getDrawingRect(r);
			((ViewGroup) row).offsetDescendantRectToMyCoords(grabber, r);
			return r.right;
		}
		return (int) (HANDLE_WIDTH_DIP * density);
	}

	private void startDrag(View row, int position, int x, int y) {
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		dragRow = row;
		dragFrom = position;
		startX = x;
		grabOffsetY = y - row.getTop();
		dragX = x;
		dragY = y;
		row.setVisibility(View.INVISIBLE);
		invalidate();
	}

	private void scrollNearEdges(int y) {
		int step = (int) (SCROLL_STEP_DIP * density);
		if (y < getHeight() / 4) {
			smoothScrollBy(-step, 0);
		} else if (y > getHeight() * 3 / 4) {
			smoothScrollBy(step, 0);
		}
	}

	/**
	 * Ends the drag and, unless it was cancelled, reports a removal or a move to another row.
	 */
	private void endDrag(boolean report) {
		int from = dragFrom;
		dragFrom = INVALID_POSITION;
		dragRow.setVisibility(View.VISIBLE);
		dragRow = null;
		dragBitmap.recycle();
		dragBitmap = null;
		invalidate();
		if (!report) {
			return;
		}
		if (dragX - startX > getWidth() / 2) {
			if (removeListener != null) {
				removeListener.remove(from);
			}
		} else {
			int to = dropPosition(dragY);
			if (to != from && dropListener != null) {
				dropListener.drop(from, to);
			}
		}
	}

	/**
	 * Position of the row under y, counting the hidden dragged row. Above the list gives the first
	 * visible row, below it the last.
	 */
	private int dropPosition(int y) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + count - 1;
	}
}
