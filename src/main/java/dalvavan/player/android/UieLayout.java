/*
 * Positions child views at absolute x and y offsets, while each layout keeps its children in a
 * logical list apart from where they really sit. A layout with no real children of its own
 * forwards additions to the nearest qualifying ancestor UieLayout, found by
 * getParentInAndroidHierarchy. Each child's coordinates are converted to that ancestor's frame,
 * and the child is placed just before a hidden Placeholder that marks the end of this layout's run
 * of children. The internal flag switches the count, lookup and index methods between the logical
 * list and the real children. Clipping and invalidation follow the same chain of parents.
 */
package dalvavan.player.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import dalvavan.player.Application;
import dalvavan.player.BoxElement;
import dalvavan.player.ViewState;

/**
 *  UieLayout is a customized Layout to be used to group elements together so 
 *  they can move and change together.  Examples of these groups are components, 
 *  containers, scollers, etc.  These layouts require absolute positioning, 
 *  since they use UIElements, which of course already have x & y coordinates
 *  in the grand scheme of things.
 *  
 *  So we should use a base layout which does not take into account margins or 
 *  padding or other sizes at all.  That should be the domain of the parent 
 *  layouts to deal with.  Or there should be multiple options of layouts, 
 *  one which ignores them or one which takes them into account (for components
 *  since sometimes these are absolute and sometimes not
 *
 */
public class UieLayout extends ViewGroup implements UieLayoutable {
	
	private static final boolean pack = false;
	/**
	 * While true, getChildCount, getChildAt and indexOfChild report the real Android children
	 * instead of myChildren.
	 */
	protected boolean internal = false;
	
	public boolean clipChildren = false;
	/**
	 * A clipped layout always keeps its children itself and skips both the clip replacement in
	 * onDraw and the extra parent invalidate.
	 */
	public boolean isClipped = false;
	
	/**
	 * Fallback clip for getClipRect when no UieLayout up the chain sets clipRect. Its size depends
	 * only on the platform level: Short.MAX_VALUE below 8, half of Integer.MAX_VALUE from 18, and
	 * Integer.MAX_VALUE in between.
	 */
	static Rect defaultClipRect;
	static {
		if(Build.VERSION.SDK_INT < 8) {
			defaultClipRect = new Rect(0,0,Short.MAX_VALUE, Short.MAX_VALUE);
		} else if(Build.VERSION.SDK_INT >= 18) {
			defaultClipRect = new Rect(0,0,Integer.MAX_VALUE >> 1, Integer.MAX_VALUE >> 1);
		} else {
			defaultClipRect = new Rect(0,0,Integer.MAX_VALUE, Integer.MAX_VALUE);
		}
	}
	/**
	 * When null, the clip is inherited from the nearest ancestor UieLayout that has one.
	 */
	protected Rect clipRect = null;
	private Rect parentsClipRectOffsetToCurrentCoordinateSystem = new Rect();

	/**
	 * x and y are the child's position in the frame of the layout that really holds it.
	 * setupLayoutParams sets them, and onLayout and onMeasure read them.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		
		public LayoutParams(int width, int height, int x, int y) {
			super(width, height);
			this.x = x;
			this.y = y;
		}
		
		public LayoutParams(int width, int height) {
			super(width, height);
			this.x = 0;
			this.y = 0;
		}
		
		public int x;
		public int y;
	}
	
	/**
	 * A layout implementing this always keeps its own children and supplies the element from whose
	 * coordinates its children are offset.
	 */
	public static interface CollapseAncestor {
		ViewElement getViewElement();
	}

	@TargetApi(14)
	@Override
	public AccessibilityNodeInfo createAccessibilityNodeInfo(){
		// Counts real Android children, so a layout whose children live in an ancestor yields no
		// accessibility node.
		if(super.getChildCount() == 0){
			return null;
		}
		return super.createAccessibilityNodeInfo();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
	    // Iterates the real children through super, because the overridden getChildCount may
	    // return the logical list.
	    final int count = super.getChildCount();

	    for (int i = 0; i < count; i++) {
	        View child = super.getChildAt(i);
	        if (child.getVisibility() != GONE) {
	            // Every visible real child must carry UieLayout.LayoutParams; any other type fails
	            // this cast.
	            LayoutParams lp =
	                    (LayoutParams) child.getLayoutParams();
	            int childLeft = lp.x;
	            int childTop =  lp.y;
	            child.layout(childLeft, childTop,
	                    childLeft + child.getMeasuredWidth(),
	                    childTop + child.getMeasuredHeight());
	        }
	    }
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
	    final int count = super.getChildCount();
	    int maxWidth = 0;
	    int maxHeight = 0;
	    measureChildren(widthMeasureSpec, heightMeasureSpec);

	    for (int i = 0; i < count; i++) {
	        View child = super.getChildAt(i);
	        if (child.getVisibility() != GONE && child.getLayoutParams() instanceof LayoutParams) {
	            LayoutParams lp = (LayoutParams) child.getLayoutParams();
	            // The layout asks to reach the farthest child edge. For example, a child at x 30
	            // measured 70 wide asks for 100, and resolveSize then applies the parent's spec.
	            int width = lp.x + child.getMeasuredWidth();
	            int height= lp.y + child.getMeasuredHeight();
	            maxWidth = Math.max(maxWidth, width);
	            maxHeight = Math.max(maxHeight, height);
	        }
	    }
	    maxWidth = resolveSize(maxWidth, widthMeasureSpec);
	    maxHeight = resolveSize(maxHeight, heightMeasureSpec);
	    setMeasuredDimension(maxWidth, maxHeight);
	}

	ArrayList<View> myChildren = new ArrayList<View>();	
	
	public UieLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UieLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public UieLayout(Context context){
		super(context);
	}

	/**
	 * Walks up through UieLayout parents until one has its own clipRect, and falls back to
	 * defaultClipRect when none does.
	 */
	Rect getClipRect() {
		Rect clipRect = null;
		if(this.clipRect == null) {
			if(this.getParent() instanceof UieLayout) {
				UieLayout myParent = (UieLayout) this.getParent();
				clipRect = myParent.getClipRect();
			} else {
				clipRect =  UieLayout.defaultClipRect;
			}
		} else {
			clipRect = this.clipRect;
		}
		
		return clipRect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a layout that holds its own children and is not clipped replaces the canvas clip,
		// moving the parent's clip into its own coordinates. For example, a parent clip of
		// 0,0,800,600 with this layout at left 100, top 50 gives -100,-50,700,550.
		if(this.getParent() instanceof UieLayout) {
			if(this == this.getParentInAndroidHierarchy()) {
				if(!isClipped) {
					if(this.getParent() instanceof UieLayout) {
						UieLayout myParent = (UieLayout) this.getParent();
						if(myParent != null) {
							Rect parentRect = myParent.getClipRect();
							int xOffset = this.getLeft();
							int yOffset = this.getTop();
							parentsClipRectOffsetToCurrentCoordinateSystem.set(parentRect.left - xOffset, parentRect.top - yOffset, parentRect.right - xOffset, parentRect.bottom - yOffset);
							canvas.clipRect(parentsClipRectOffsetToCurrentCoordinateSystem, Region.Op.REPLACE);
						}
					}
				}
			}

		}

		super.onDraw(canvas);
	}
	
	// called to preserve invalidates in the same way canvas clipping does.
	@Override
	public void invalidate() {
		if(!isClipped) {
			if(this == this.getParentInAndroidHierarchy()) {
				if(this.getParent() != null) {
					((View) this.getParent()).invalidate();
				}
			}
		}
		super.invalidate();
	}

	
	public  UieLayout getParentInAndroidHierarchy() {
		// Returns the parent only when all of these hold: this layout has no real children, its
		// parent is a UieLayout, it is not clipped, it is not a CollapseAncestor, and it is not an
		// ElementView showing a ViewState. Once it holds a real child, it stays its own real
		// parent.
		return super.getChildCount() <= 0 && this.getParent() instanceof UieLayout && !isClipped && 
				!(this instanceof CollapseAncestor) && 
				(!(this instanceof ElementView) || !(((ElementView)this).getElement() instanceof ViewState)) 
					? (UieLayout) this.getParent() : this; 
	}

	@Override
	public synchronized int getChildCount() {
		return this.internal ? super.getChildCount() : myChildren.size();
	}

	@Override
	public synchronized View getChildAt(int index) {
		if(this.internal) {
			return super.getChildAt(index);
		} else {
			View retValue = null;
			// An out-of-range logical index yields null rather than an exception.
			try {
				retValue = myChildren.get(index); 
			} catch (IndexOutOfBoundsException e) {
				retValue = null;
			}
			return retValue;
		}
	}

	protected void callInternalAddView(View child, int index, 
			android.view.ViewGroup.LayoutParams params) {
		// Calls ViewGroup.addView directly, bypassing the overridden addView, which would reparent
		// the child again.
		super.addView(child, index, params);
	}
	
	protected synchronized void callInternalRemoveView(View child) {
		// While set, the overridden count, lookup and index methods report real children, so any
		// calls made during removeViewAt see the real list.
		this.internal = true;
		// If the child really lives in another UieLayout, that layout removes it; a child in any
		// other kind of parent is left where it is.
		if(child.getParent() == this) {
			int index = super.indexOfChild(child);
			super.removeViewAt(index);
		} else if(child.getParent() instanceof UieLayout) {
			((UieLayout) child.getParent()).callInternalRemoveView(child);
		} 
		this.internal = false;
	}
	
	int callInternalIndexOfChild(View v) {
		return super.indexOfChild(v);
	}
	
	View callInternalGetChildAt(int index) {
		return super.getChildAt(index);
	}
	
	int callInteralGetChildCount() {
		return super.getChildCount();
	}

	@Override 
	public int indexOfChild(View v) {
		return this.internal ? super.indexOfChild(v) : myChildren.indexOf(v);
	}
	
	private Placeholder endOfChildrenPlaceholder = null;
	

	
	public synchronized void onRemove() {
		
	}

	public void onInsert(UieLayout realParent) {
		// A placeholder living in another layout means the children were placed in an ancestor.
		// Removing every child drops the placeholder once myChildren is empty, so re-adding them
		// places the children, and a fresh placeholder, relative to where this layout now sits.
		if(this.endOfChildrenPlaceholder != null && this.endOfChildrenPlaceholder.getParent() != this) {
			// Works on a copy because removeView shrinks myChildren during the loop.
			ArrayList<View> children = (ArrayList<View>) myChildren.clone(); 
			for(View child:children) {
				this.removeView(child);
			}
			for(View child:children) {
				this.addView(child, child.getLayoutParams());
			}
		}
	}
	
	
	@Override
	public synchronized void removeView(View view) {
		if(view instanceof UieLayout) {
			((UieLayout) view).onRemove();
		}
		// The view is detached from its real parent even if it is not in myChildren. A parent that
		// is not a ViewGroup raises IllegalStateException.
		if(view.getParent() != null && view.getParent() instanceof UieLayout) {
			((UieLayout) view.getParent()).callInternalRemoveView(view);
		} else if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		} else if (view.getParent() != null) {
			throw new IllegalStateException();
		}
		myChildren.remove(view);
		// Once the last logical child is gone, the end marker is removed from the layout that
		// really holds it.
		if(myChildren.size() == 0 && this.endOfChildrenPlaceholder != null) {
			((UieLayout) this.endOfChildrenPlaceholder.getParent()).callInternalRemoveView(this.endOfChildrenPlaceholder);
			this.endOfChildrenPlaceholder = null;
		} }
	
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams(){
		return new UieLayout.LayoutParams(0, 0);
	}
	
	/**
	 * Shared zero-size params given to every end-of-children placeholder.
	 */
	UieLayout.LayoutParams emptyLayout = new UieLayout.LayoutParams(0,0,0,0);
	
	/**
	 * Skips one ScrollView or HorizontalScrollView wrapper so the size reaches the enclosing
	 * UieLayout. The chain stops at the first ancestor that is not a UieLayout.
	 */
	protected void notifySizeChange(int newWidth, int newHeight) {
		ViewParent parent = this.getParent();
		if(parent instanceof ScrollView){
			parent = ((ScrollView) parent).getParent();
		} else if (parent instanceof HorizontalScrollView) {
			parent = ((HorizontalScrollView) parent).getParent();
		} 
		
		if(parent instanceof UieLayout){
			((UieLayout) parent).notifySizeChange(newWidth, newHeight);
		}	
	}
		
	@Override
	public synchronized void addView(View child, int index, ViewGroup.LayoutParams params) {
		this.addViewReparented(child, index, params);
	}
	
	// The child is physically added to the nearest real Android parent, while this layout keeps the logical child list
	private void addViewReparented(View child, int index, ViewGroup.LayoutParams params){
		UieLayout realParent = this.getParentInAndroidHierarchy();
		// params must be UieLayout.LayoutParams; setupLayoutParams rewrites its x and y in place.
		UieLayout.LayoutParams lp = (UieLayout.LayoutParams) params;
				
		int heightForParentNotification = 0;

		int widthForParentNotification = 0;
		boolean notifySizeChange = false;
		boolean notifyViewState = false;
		
		// After positioning, a BoxElement marked isSubView reports its far corner up the layout
		// chain.
		if(child instanceof ElementView && ((ElementView) child).getElement() != null){
			ViewElement element = ((ElementView) child).getElement();
			if(element instanceof BoxElement){
				if(((BoxElement) element).isSubView){
					notifySizeChange = true;
					heightForParentNotification = lp.height;
					widthForParentNotification = lp.width;
				}
			}
		}
		
		// A ViewStateView holder is resized to cover the child. For example, a child at relative
		// 10,20 that is 100 by 50 gives resize(110, 70).
		if(realParent instanceof ViewState.ViewStateView){
			notifyViewState = true;
			heightForParentNotification = lp.height;
			widthForParentNotification = lp.width;
		}		
		
		setupLayoutParams(child, realParent, lp);
		
		child.setLayoutParams(lp);
		
		if(notifySizeChange){
			this.notifySizeChange(lp.x + widthForParentNotification, lp.y + heightForParentNotification);
		}
		
		if(notifyViewState)
		{
			((ViewState.ViewStateView)realParent).resize(lp.x + widthForParentNotification, lp.y + heightForParentNotification);
		}

		// Adding a child that is already in the list first removes it from both the real and the
		// logical lists, so it is never held twice.
		if(this.myChildren.indexOf(child) >= 0)
		{
			this.callInternalRemoveView(child);
			this.myChildren.remove(child);
		}
		// An index inside the list inserts the child just before the real position of the logical
		// child now at that index. With myChildren A,B and index 1, the child lands before B and
		// the list becomes A,child,B. Index -1 or an index past the end appends.
		if(this.myChildren.size() > index && index != -1) {
			int parentViewIndex = realParent.callInternalIndexOfChild(this.myChildren.get(index));
			realParent.callInternalAddView(child, parentViewIndex, lp);
			if(child instanceof UieLayout) {
				((UieLayout) child).onInsert(realParent);
			}
			this.myChildren.add(index, child);

		} else {
			int newPoint = 0;
			if(this.endOfChildrenPlaceholder == null) {
				// The first append puts a hidden placeholder right after this layout in the real
				// parent. If the real parent is this layout, its own index is -1, so the
				// placeholder goes at 0.
				newPoint = realParent.callInternalIndexOfChild(this) + 1;
				this.endOfChildrenPlaceholder = new Placeholder(this.getContext());
				this.endOfChildrenPlaceholder.placeholderParent = this;
				realParent.callInternalAddView(this.endOfChildrenPlaceholder, newPoint, emptyLayout);
				this.endOfChildrenPlaceholder.setVisibility(GONE);
			} else {
				newPoint = realParent.callInternalIndexOfChild(this.endOfChildrenPlaceholder);
				assert newPoint > -1;
			}
			// Inserting at the placeholder's index pushes the placeholder one slot on, so it stays
			// just after the last appended child.
			realParent.callInternalAddView(child, newPoint, lp);
			if(child instanceof UieLayout) {
				((UieLayout) child).onInsert(realParent);
			}
			
			this.myChildren.add(this.myChildren.size(), child);
			
		}
	}


	private void setupLayoutParams(View child, UieLayout realParent,
			LayoutParams lp) {
		// Both parent coordinates start at 0, so a real parent with no element to read counts as
		// the origin.
		int realParentElementView_X = 0, realParentElementView_Y = 0;
		int childElementView_X = 0, childElementView_Y = 0;
		
		// The child's absolute position comes from its element, its delegate's element or its
		// application instance coordinates, in that order. Failing those, it falls back to the x
		// and y already in lp.
		if(child instanceof ElementView && ((ElementView) child).getElement() != null){
			ViewElement element = ((ElementView) child).getElement();
			childElementView_X = element.getX();
			childElementView_Y = element.getY();
		} else if (child instanceof VersionedViewDelegate){
			VersionedViewDelegate vd = (VersionedViewDelegate)child;
			childElementView_X = vd.getViewElement().getX();
			childElementView_Y = vd.getViewElement().getY();
		} else if (child instanceof ElementView && ((ElementView)child).componentElement instanceof Application){
			ElementView ev = (ElementView)child;
			childElementView_X = ((Application)ev.componentElement)._instanceX;
			childElementView_Y = ((Application)ev.componentElement)._instanceY;
		} else {
			childElementView_X = lp.x;
			childElementView_Y = lp.y; 
		}
		
		// An x value above VIEW_OFFSET_LIMIT is reduced by VIEW_OFFSET before the subtraction; y
		// is not adjusted.
		if(childElementView_X > ViewElement.VIEW_OFFSET_LIMIT){
			childElementView_X -= ViewElement.VIEW_OFFSET;
		}
		
		if(realParent instanceof ElementView && ((ElementView) realParent).getElement() != null){
			ViewElement element = ((ElementView) realParent).getElement();
			realParentElementView_X = element.getX();
			realParentElementView_Y = element.getY();
		} else if (realParent instanceof CollapseAncestor){
			CollapseAncestor vd = (CollapseAncestor)realParent;
			realParentElementView_X = vd.getViewElement().getX();
			realParentElementView_Y = vd.getViewElement().getY();
		} else if (realParent instanceof ElementView && ((ElementView)realParent).componentElement instanceof Application){
			ElementView ev = (ElementView)realParent;
			realParentElementView_X = ((Application)ev.componentElement)._instanceX;
			realParentElementView_Y = ((Application)ev.componentElement)._instanceY;
		}
		
		if(realParentElementView_X > ViewElement.VIEW_OFFSET_LIMIT){
			realParentElementView_X -= ViewElement.VIEW_OFFSET;
		}			
		
		// Example: a child element at 150,40 under a real parent at 100,10 ends up at 50,30.
		lp.x = childElementView_X - realParentElementView_X;
		lp.y = childElementView_Y - realParentElementView_Y;

	}
	
	
	public static final View findTouchParent(View child) {
		View ancestor = child;
		// Returns child itself if it is a VersionedViewDelegate, otherwise the nearest such
		// ancestor, or null when the chain ends without one. A parent that is not a View is
		// skipped by one level.
		while(ancestor != null && !(ancestor instanceof VersionedViewDelegate)) {
			ViewParent p = ancestor.getParent(); 
			if(p != null) {
				if(!(p instanceof View)) {
					p = p.getParent();
				}
			}
			ancestor = (View) p;
		}
		return ancestor;
	}
	
	public List<View> listDescendants(){
		// Without a placeholder nothing has been appended, so null is returned.
		if(this.endOfChildrenPlaceholder == null) {
			return null;
		}
		ArrayList<View> descendants = new ArrayList<View>();
		assert this.getParent() == this.endOfChildrenPlaceholder.getParent();
		ViewParent parent = this.getParent();
		if(parent instanceof UieLayout) {
			UieLayout uParent = (UieLayout) parent;
			int start = uParent.callInternalIndexOfChild(this) + 1;
			int end = uParent.callInternalIndexOfChild(this.endOfChildrenPlaceholder);
			// The range is inclusive, so the returned list ends with the placeholder itself. A
			// parent that is not a ViewGroup yields an empty list.
			for(int current = start; current <= end; ++current) {
				descendants.add(uParent.callInternalGetChildAt(current));
			}
		} else if (parent instanceof ViewGroup){
			ViewGroup vParent = (ViewGroup) parent;
			int start = vParent.indexOfChild(this) + 1;
			int end = vParent.indexOfChild(this.endOfChildrenPlaceholder);
			for(int current = start; current <= end; ++current) {
				descendants.add(vParent.getChildAt(current));
			}
		}
		return descendants;
	}

	public void moveDescendants(List<View> descendants, UieLayout pView, int viewIndex, int newViewIndex) {
	
	}
}
