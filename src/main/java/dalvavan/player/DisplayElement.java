/*
 * Builds, shows, hides, draws and routes input for a tree of display elements that a Player walks
 * with its element iterator, and serves as the base class that specific element types extend. The
 * prepare, show, hide, display and mouse-hit passes each pair an instance method with a static
 * child walker. The walker advances the shared iterator and calls each child in turn, and each
 * child recurses into its own children. Each pass returns a generation gap so the caller knows how
 * many levels to climb. The event dispatchers take parallel arrays of prepared elements,
 * type-and-flag words and event lists, and scan them from last to first, stopping at the first
 * element that handles the event. A select accelerator key list is set when an element is prepared
 * and cleared when it is unprepared.
 */
package dalvavan.player;

import android.graphics.Canvas;
import android.view.View;

import com.dalvavan.player.component.PaintContext;

import java.util.Vector;

import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;
import dalvavan.player.android.ViewElement;

public class DisplayElement extends ViewElement {


	/**
	 * Position and size are the element's relative coordinates after prepare, and absolute ones
	 * between show and hide, because show adds the instance offset and hide removes it again.
	 */
	private int _x = 0;
	private int _y = 0;
	private int _width = 0;
	private int _height = 0;
	/**
	 * Any x below -16000 makes the whole call a no-op, so y is left unchanged too; for example
	 * setXY(-20000, 5) keeps both the old x and the old y.
	 */
	protected final void setXY(int x, int y) { if (x >= -16000) { _x = x; _y = y; } }
	protected final void setWidthHeight(int width, int height) { _width = width; _height = height; }
	@Override
	protected final int getX() { return _x; }
	@Override
	protected final int getY() { return _y; }
	@Override
	protected final int getWidth() { return _width; }
	@Override
	protected final int getHeight() { return _height; }

	/**
	 * Element type codes; a type value is also used as the index into TRIM_MASK_FOR_DISPLAY_TAG.
	 */
	static final byte UNKNOWN_ELEMENT_TYPE = 0;

	static final int DISPLAY_ELEMENT_TYPE_BASE = 1;
	static final byte DISPLAY_LABEL = 1;
	static final byte DISPLAY_IMAGE = 2;
	static final byte DISPLAY_BOX = 3;
	static final byte DISPLAY_OVAL = 4;
	static final byte DISPLAY_POLYLINE = 5;
	static final byte DISPLAY_FN = 6;
	static final byte DISPLAY_POLYGON = 7;
	static final byte DISPLAY_EXPAND = 8;
	static final byte DISPLAY_EDIT = 9;
	static final byte DISPLAY_MULTI_LABEL = 10;
	static final byte DISPLAY_MULTI_EDIT = 11;
	static final byte DISPLAY_0x0F_unused = 16;
	static final byte DISPLAY_0x10_unused = 17;
	static final byte DISPLAY_0x11_unused = 18;
	static final byte DISPLAY_RESOURCE = 19;
	static final byte DISPLAY_EDIT_ACTIVE_unused = 13;
	static final byte DISPLAY_EDIT_INACTIVE_unused = 12;
	static final byte DISPLAY_MULTI_EDIT_ACTIVE_unused = 15;
	static final byte DISPLAY_MULTI_EDIT_INACTIVE_unused = 14;
	static final byte DISPLAY_HANDLE_unused = 20;
	static final byte DISPLAY_INSTANCE = 21;
	static final byte DISPLAY_RESOURCE_COMPONENT = 22;

	static final int PLAY_ELEMENT_TYPE_BASE = 23;
	static final byte PLAY_SOUND = 23;

	static final int MISC_ELEMENT_TYPE_BASE = 0;
	static final byte _ELEMENT_FIRST_CHILD_FLAG = 1;
	static final byte _ELEMENT_LAST_CHILD_FLAG = 2;

	protected static final int EVENT_SELECT = 0;

	protected static final int COLOR_TRANS = 0;
	protected static final int COLOR_WHITE = -1;
	protected static final int COLOR_BLACK = 0xFF000000;

	protected static final int ALPHA_MASK = 0xFF000000;

	/**
	 * Indexed by element type byte in prepare, with 24 entries covering types 0 to 23; a type
	 * outside that range throws ArrayIndexOutOfBoundsException there. Entry 3 equals BOX_TRIM and
	 * entry 4 equals OVAL_TRIM.
	 */
	static final short[] TRIM_MASK_FOR_DISPLAY_TAG = new short[] {
		(short)0xFFFF, (short)0xFF00, (short)0xF000, (short)0xFF80, (short)0xFFC0, (short)0xFFFC,
		(short)0xFFFE, (short)0xFFF8, (short)0xFFFE, (short)0xFFE0, (short)0xFC00, (short)0xFFC0,
		(short)0xFFFF, (short)0xFFFF, (short)0xFFFF, (short)0xFFFF, (short)0xFFFF, (short)0xFFFF, (short)0xFFFF,
		(short)0xFFFC, (short)0xFFFF, (short)0xFFFE, (short)0xFFFC, (short)0xFFFE
	};

	/**
	 * Each group below gives one bit per argument, and its TRIM value covers the bits above the
	 * last one. Oval uses bits 0 to 5, and 0xffc0 starts at bit 6.
	 */
	protected static final short OVAL_X       = (short) (1 <<  0);
	protected static final short OVAL_Y       = (short) (1 <<  1);
	protected static final short OVAL_WIDTH   = (short) (1 <<  2);
	protected static final short OVAL_HEIGHT  = (short) (1 <<  3);
	protected static final short OVAL_FG      = (short) (1 <<  4);
	protected static final short OVAL_BG      = (short) (1 <<  5);
	protected static final short OVAL_TRIM    = (short) (0x0000ffc0);

	protected static final short BOX_X        = (short) (1 <<  0);
	protected static final short BOX_Y        = (short) (1 <<  1);
	protected static final short BOX_WIDTH    = (short) (1 <<  2);
	protected static final short BOX_HEIGHT   = (short) (1 <<  3);
	protected static final short BOX_FG       = (short) (1 <<  4);
	protected static final short BOX_BG       = (short) (1 <<  5);
	protected static final short BOX_CLIP     = (short) (1 <<  6);
	/**
	 * Casting 0xffffff80 to short keeps the low 16 bits, 0xff80, which covers bit 7 and up, just
	 * above BOX_CLIP.
	 */
	protected static final short BOX_TRIM     = (short) (0xffffff80);

	protected static final short IMAGE_URL        = (short) (1 <<  0);
	protected static final short IMAGE_SRC_X      = (short) (1 <<  1);
	protected static final short IMAGE_SRC_Y      = (short) (1 <<  2);
	protected static final short IMAGE_X          = (short) (1 <<  3);
	protected static final short IMAGE_Y          = (short) (1 <<  4);
	protected static final short IMAGE_WIDTH      = (short) (1 <<  5);
	protected static final short IMAGE_HEIGHT     = (short) (1 <<  6);
	protected static final short IMAGE_X_ALPHA    = (short) (1 <<  7);
	/**
	 * Image flags use bits 0 to 7, 10 and 11, plus IMAGE_SOURCE_WIDTH (256, bit 8) and
	 * IMAGE_SOURCE_HEIGHT (512, bit 9), so the trim begins at bit 12.
	 */
	protected static final short IMAGE_TRIM       = (short) (0xfffff000);
	protected static final short IMAGE_XFLAGS     = (short) (1 << 10);
	protected static final short IMAGE_YFLAGS     = (short) (1 << 11);
	protected static final short IMAGE_SOURCE_WIDTH  = 256;
	protected static final short IMAGE_SOURCE_HEIGHT = 512;

	protected static final short MENU_TEXT        = (short) (1 <<  0);
	protected static final short MENU_TRIM        = (short) (0x0000fffe);

	protected static final short POLYLINE_PTS     = (short) (1 <<  0);
	protected static final short POLYLINE_FG      = (short) (1 <<  1);
	protected static final short POLYLINE_TRIM    = (short) (0x0000fffc);

	protected static final short POLYGON_PTS      = (short) (1 <<  0);
	protected static final short POLYGON_FG       = (short) (1 <<  1);
	protected static final short POLYGON_BG       = (short) (1 <<  2);
	protected static final short POLYGON_TRIM     = (short) (0x0000fff8);

	protected static final short EXPAND_NAME      = (short) (1 <<  0);
	protected static final short EXPAND_TRIM      = (short) (0x0000fffe);

	protected static final short EDIT_VAR         = (short) (1 <<  0);
	protected static final short EDIT_X           = (short) (1 <<  1);
	protected static final short EDIT_Y           = (short) (1 <<  2);
	protected static final short EDIT_WIDTH       = (short) (1 <<  3);
	protected static final short EDIT_TITLE       = (short) (1 <<  4);
	protected static final short EDIT_TRIM        = (short) (0x0000ffe0);

	protected static final short LABEL_TEXT       = (short) (1 <<  0);
	protected static final short LABEL_X          = (short) (1 <<  1);
	protected static final short LABEL_Y          = (short) (1 <<  2);
	protected static final short LABEL_FG         = (short) (1 <<  3);
	protected static final short LABEL_BG         = (short) (1 <<  4);
	protected static final short LABEL_SIZE       = (short) (1 <<  5);
	protected static final short LABEL_STYLE      = (short) (1 <<  6);
	protected static final short LABEL_FACE       = (short) (1 <<  7);
	protected static final short LABEL_TRIM       = (short) (0x0000ff00);

	protected static final short SOUND_SRC_URL    = (short) (1 <<  0);
	protected static final short SOUND_TRIM       = (short) (0x0000fffe);
		
	protected static final short MULTI_EDIT_VAR    = (short) (1 <<  0);
	protected static final short MULTI_EDIT_X      = (short) (1 <<  1);
	protected static final short MULTI_EDIT_Y      = (short) (1 <<  2);
	protected static final short MULTI_EDIT_WIDTH  = (short) (1 <<  3);
	protected static final short MULTI_EDIT_HEIGHT = (short) (1 <<  4);
	protected static final short MULTI_EDIT_TITLE  = (short) (1 <<  5);
	protected static final short MULTI_EDIT_TRIM    = (short) (0x0000ffc0);

	protected static final short MULTI_LABEL_TEXT    = (short) (1 <<  0);
	protected static final short MULTI_LABEL_X       = (short) (1 <<  1);
	protected static final short MULTI_LABEL_Y       = (short) (1 <<  2);
	protected static final short MULTI_LABEL_WIDTH   = (short) (1 <<  3);
	protected static final short MULTI_LABEL_HEIGHT  = (short) (1 <<  4);
	protected static final short MULTI_LABEL_FG      = (short) (1 <<  5);
	protected static final short MULTI_LABEL_BG      = (short) (1 <<  6);
	protected static final short MULTI_LABEL_SIZE    = (short) (1 <<  7);
	protected static final short MULTI_LABEL_STYLE   = (short) (1 <<  8);
	protected static final short MULTI_LABEL_FACE    = (short) (1 <<  9);
	protected static final short MULTI_LABEL_TRIM    = (short) (0x0000fc00);

	protected static final short RESOURCE_URL         = (short) (1 <<  0);
	protected static final short RESOURCE_NAME        = (short) (1 <<  1);
	protected static final short RESOURCE_TRIM        = (short) (0x0000fffc);

	/**
	 * -2 as a short is 0xfffe, which covers every bit except bit 0.
	 */
	protected static final short INSTANCE_TRIM = -2;


	/**
	 * Filled by prepareEvents and cleared by unprepareEvents, always together with
	 * _selectEventAction, which is the code run when one of these key codes arrives.
	 */
	private int[] _selectEventAcceleratorKeyCodes;
	private Code _selectEventAction;

	/**
	 * Adds the instance offset to the stored position, marks the clipped area dirty, and for
	 * elements with a view builds layout params. Then it shows the children using the same
	 * instance offset and returns their generation gap to the parent walker.
	 */
	@Override
	protected int show(Player elementIterator, Player player, byte type, int instanceX, int instanceY, int clipXstart, int clipYstart, int clipXend, int clipYend) {
		// Calculate display coordinates
		int x = getX() + instanceX;
		int y = getY() + instanceY;
		// Stored as absolute so that the later hide call can mark the same area and then subtract
		// the offset back.
		setXY(x, y);

		clippedAddToDirtyRect(player, x, y, getWidth(), getHeight(), clipXstart, clipYstart, clipXend, clipYend);

		if (thisView!=null) {

			// Only the layout copy is shifted by VIEW_OFFSET; the stored x set above keeps the
			// unshifted value.
			if(x>VIEW_OFFSET_LIMIT) { x -= VIEW_OFFSET; }
			layoutParams = new UieLayout.LayoutParams(getWidth(), getHeight(), x, y);
			
		}		

		super.show(elementIterator, player, type, instanceX, instanceY, clipXstart, clipYstart, clipXend, clipYend);
		int genGap = showChildElements(elementIterator, player, instanceX, instanceY, clipXstart, clipYstart, clipXend, clipYend);

		return genGap;
	}

	/**
	 * Returns -1 when the iterator is exhausted, and 0 when the next element is not a first child.
	 * A positive gap means the next element is not a child, and it is passed straight up.
	 * Otherwise each sibling is shown while its returned gap stays 0; every child call advances
	 * the iterator itself through its own children. A final gap above 0 is decremented once for
	 * the level being left, so a child returning 2 makes this return 1, while a negative gap
	 * becomes -1.
	 */
	static int showChildElements(Player elementIterator, Player player, int instanceX, int instanceY, int clipXstart, int clipYstart, int clipXend, int clipYend) {
		if (elementIterator.ElementIterator_hasMoreElements()) {
			elementIterator.ElementIterator_advanceToNextElement();
			int genGap = elementIterator.ElementIterator_generationGap();
			if (genGap <= 0) {
				if (elementIterator.ElementIterator_currentIsFirstChild()) {
					while (genGap == 0) {
						DisplayElement element = elementIterator.ElementIterator_currentElement();
						genGap = element.show(elementIterator, player, elementIterator.ElementIterator_type(), instanceX, instanceY, clipXstart, clipYstart, clipXend, clipYend);
					}
					genGap = (genGap > 0) ? genGap - 1 : -1;
					return genGap;
				}
			} else {
				return genGap;
			}
			return 0;
		}
		return -1; 
	}

	/**
	 * Mirrors show in reverse order: children are hidden first, then the area is marked dirty
	 * using the still-absolute position, and only then is the instance offset removed.
	 */
	@Override
	protected int hide(Player elementIterator, Player player, byte type, int instanceX, int instanceY, int clipXstart, int clipYstart, int clipXend, int clipYend) {
		// Hide basic operation - restore the unshifted coordinates
		int genGap = hideChildElements(elementIterator, player, instanceX, instanceY, clipXstart, clipYstart, clipXend, clipYend);

		// This must come before setXY below, because after that call getX and getY are relative
		// again and would mark the wrong area.
		clippedAddToDirtyRect(player, getX(), getY(), getWidth(), getHeight(), clipXstart, clipYstart, clipXend, clipYend);

		super.hide(elementIterator, player, type, instanceX, instanceY, clipXstart, clipYstart, clipXend, clipYend);

		int x = getX() - instanceX;
		int y = getY() - instanceY;
		setXY(x, y);

		return genGap;
	}

	/**
	 * Same generation-gap walk as showChildElements, calling hide on each child.
	 */
	static int hideChildElements(Player elementIterator, Player player, int instanceX, int instanceY, int clipXstart, int clipYstart, int clipXend, int clipYend) {
		if (elementIterator.ElementIterator_hasMoreElements()) {
			elementIterator.ElementIterator_advanceToNextElement();
			int genGap = elementIterator.ElementIterator_generationGap();
			if (genGap <= 0) {
				if (elementIterator.ElementIterator_currentIsFirstChild()) {
					while (genGap == 0) {
						DisplayElement child = elementIterator.ElementIterator_currentElement();
						genGap = child.hide(elementIterator, player, elementIterator.ElementIterator_type(), instanceX, instanceY, clipXstart, clipYstart, clipXend, clipYend);
					}
					genGap = (genGap > 0) ? genGap - 1 : -1;
					return genGap;
				}
			} else {
				return genGap;
			}
			return 0;
		}
		return -1; 
	}

	// New elements are created and supplied with any constant-folded values be encountered on the Code stream - here

	private static int prepare(Player elementIterator, Player player, Application containingApp, byte type, short argMask, int zerothChildOffset, EventElement eventList, int x, int y) {

		// Argument expressions are evaluated only when some argument flag is set. Bits that also
		// fall in the type's trim entry are trimmed; for DISPLAY_BOX, an argMask of 0x00C0 gives a
		// trim of 0x0080.
		if (argMask != (short) 0) {
			// The argument expression is evaluated onto the player's stack before the element is
			// created, so prepareArgs in the concrete element can read those values.
			player.evalExpression(containingApp, zerothChildOffset);
			// The trim entry is picked by type, so type must be a valid index into
			// TRIM_MASK_FOR_DISPLAY_TAG.
			int trim = argMask & TRIM_MASK_FOR_DISPLAY_TAG[type];
			if (trim != 0) {
				player.trimValues(trim);
			}
		}
		
		// The concrete class is chosen by Player from the type and argMask.
		DisplayElement newElement = Player.createElement(type, argMask);

		// The new element is registered at the iterator's current position before its arguments
		// and events are prepared.
		elementIterator.ElementIterator_setElement(newElement);

		newElement.prepareArgs(elementIterator, player, containingApp, type, argMask, eventList, x, y);
		// Events are prepared after the arguments because prepareEvents evaluates a further
		// expression on the same stack.
		newElement.prepareEvents(player, containingApp, type, eventList);

		// Children are prepared with this element's view as their parent
		View currentParent = currentView;
		// currentView is shared state that child views are attached under. It is saved and
		// restored so that siblings of this element go back under the old parent.
		currentView = ((newElement.thisView != null) ? newElement.thisView : currentView);

		
		// Children receive this element's prepared position as their x and y, so a child's
		// coordinates start from its parent's.
		int ret = prepareChildElements(elementIterator, player, containingApp, newElement.getX(), newElement.getY());

		currentView = currentParent;
		return ret;
	}

	/**
	 * Same generation-gap walk, except it creates and prepares each child through prepare instead
	 * of calling a method on an existing element.
	 */
	static int prepareChildElements(Player elementIterator, Player player, Application containingApp, int x, int y) {
		if (elementIterator.ElementIterator_hasMoreElements()) {
			elementIterator.ElementIterator_advanceToNextElement();
			int genGap = elementIterator.ElementIterator_generationGap();
			if (genGap <= 0) {
				if (elementIterator.ElementIterator_currentIsFirstChild()) {
					while (genGap == 0) {
						genGap = prepare(elementIterator, player, containingApp, elementIterator.ElementIterator_type(), elementIterator.ElementIterator_argMask(), elementIterator.ElementIterator_argOffset(), elementIterator.ElementIterator_eventList(), x, y );
					}
					genGap = (genGap > 0) ? genGap - 1 : -1;
					return genGap;
				}
			} else {
				return genGap;
			}
			return 0;
		}
		return -1; 
	}

	/**
	 * The base version only stores the parent-derived position; subclasses read their arguments
	 * from the evaluated stack.
	 */
	protected void prepareArgs(Player elementIterator, Player player, Application containingApp, byte type, short argMask, EventElement eventList, int x, int y) {
		setXY(x, y);
	}

	/**
	 * For a select event with accelerator names, the names expression is evaluated. The number of
	 * strings it pushed is measured as the change in eval stack index, and that many strings are
	 * popped. Every key code mapped to each name is gathered into an int array, which is stored
	 * with the event's action.
	 */
	protected void prepareEvents(Player player, Application containingApp, byte elementType, EventElement eventList) {
		if (eventList != null) {
			EventElement event = eventList.findEvent(EVENT_SELECT);
			if (event != null) {
				int acceleratorNamesExpressionOffset = event.getAcceleratorNamesExpressionOffset();
				if (-1 != acceleratorNamesExpressionOffset) {
					int stackIndexBeforeAccelNamesExpression = player.getEvalStackIndex();
					
					player.evalExpression(containingApp, acceleratorNamesExpressionOffset);
					
					// For example, a stack index of 7 before and 9 after gives two accelerator
					// names to pop.
					int acceleratorNameCount = (player.getEvalStackIndex() - stackIndexBeforeAccelNamesExpression);
					Vector acceleratorKeyCodes = new Vector(acceleratorNameCount);

					for (int i = 0; i < acceleratorNameCount; i++) {

						char[] strAccel = player.popString();

						// Collect every player key code mapped to this accelerator name
						int iKeyCode = player.getPlayerKeyCount(strAccel);
						// The post-decrement runs indices from count-1 down to 0, so the key codes
						// of one name are added in reverse index order.
						while (iKeyCode-->0) {
							Integer nextKeyCode = player.getNthPlayerKey(strAccel, iKeyCode);
							acceleratorKeyCodes.addElement(nextKeyCode);
						}							
					}
					
					int acceleratorKeyCodesAsInts[] = new int[acceleratorKeyCodes.size()];
					// Fills the array from the end, so its order matches the Vector's.
					for (int i = acceleratorKeyCodes.size(); i-- > 0;) {
						acceleratorKeyCodesAsInts[i] = ((Integer) acceleratorKeyCodes.elementAt(i)).intValue();
					}
					setSelectEventAcceleratorKeyCodes(acceleratorKeyCodesAsInts, event.getAction());
				}					
			}

			// This runs after the accelerator codes are stored, because invalidateFunctionKeys
			// matches F1 and F2 against them.
			if (elementType == DISPLAY_FN) {
				invalidateFunctionKeys(player);
			}
		}
	}

	/**
	 * The three arrays are parallel and read with the same index, so they must be at least as long
	 * as preparedElements. Each entry is unprepared from last to first, and the element slot is
	 * nulled afterwards.
	 */
	static void unprepareChildElements(Player player, DisplayElement[] preparedElements, long[] prepared_ElementTypesAndFlags, EventElement[] prepared_eventLists) {
		int i = preparedElements.length;
		while (i-- > 0) {
			DisplayElement element = preparedElements[i];
			byte elementType = ViewState.elementTypeFromTFAMO( prepared_ElementTypesAndFlags[i] );
			element.unprepareArgs(player, elementType);
			element.unprepareEvents(player, elementType, prepared_eventLists[i]);
			preparedElements[i] = null;
		}
	}

	protected void unprepareArgs(Player player, byte type) {
		// Overridden by subclasses that hold resources
	}

	protected void unprepareEvents(Player player, byte elementType, EventElement eventList) {
		if (eventList != null) {
			// This runs before the key codes are cleared below, because invalidateFunctionKeys
			// tests against the codes that are still stored.
			if (elementType == DISPLAY_FN) {
				invalidateFunctionKeys(player);
			}

			setSelectEventAcceleratorKeyCodes(null, null);
		}
	}
	
	/**
	 * Function key slot 0 goes with the F1 key map value and slot 1 with F2. A slot is invalidated
	 * only when that value is one of this element's select accelerator codes.
	 */
	private void invalidateFunctionKeys(Player player) {
		if (matchesASelectEventAcceleratorKeyCode(player.getKeyMapValue("F1"))) {
			player.invalidateFunctionKey(0);
		}
		if (matchesASelectEventAcceleratorKeyCode(player.getKeyMapValue("F2"))) {
			player.invalidateFunctionKey(1);
		}
		
	}
	
	private void setSelectEventAcceleratorKeyCodes(int[] acceleratorKeyCodes, Code selectEventAction) {
		_selectEventAcceleratorKeyCodes = acceleratorKeyCodes;
		_selectEventAction = selectEventAction;
	}

	/**
	 * Linear scan; returns false when no accelerator codes are stored.
	 */
	boolean matchesASelectEventAcceleratorKeyCode(int keyCode) {
		if (_selectEventAcceleratorKeyCodes != null) {
			for (int i = _selectEventAcceleratorKeyCodes.length; i-- > 0;) {
				if (keyCode == _selectEventAcceleratorKeyCodes[i]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds only the part of the rectangle inside [clipXstart, clipXend) by [clipYstart, clipYend),
	 * and nothing when that part is empty. Example: x = -5, width = 20, clipXstart = 0,
	 * clipXend = 10 adds columns 0 to 10.
	 */
	private void clippedAddToDirtyRect(Player player, int x, int y, int width, int height, int clipXstart, int clipYstart, int clipXend, int clipYend) {
		int x1 = (x < clipXstart ? clipXstart : x);
		int x2 = ((x + width) > clipXend ? clipXend : (x + width));
		// The vertical range is worked out only when the horizontal range is non-empty.
		if (x1 < x2) {
			int y1 = (y < clipYstart ? clipYstart : y);
			int y2 = ((y + height) > clipYend ? clipYend : (y + height));
			if (y1 < y2) {
				player.addToDirtyRect(x1, y1, x2, y2);
			}
		}
	}

	/**
	 * When the element has a view, the player's current render canvas is saved before the element
	 * and its children draw, and restored afterwards. Later siblings then draw onto the canvas
	 * that was active before this element.
	 */
	@Override
	protected int display(Player elementIterator, Player player, byte type, PaintContext paintContext) {


		// Back up the previous canvas for any view changes later
		Canvas savedcanvas = null;
		PlayerApp pApp = null;
		int retval = 0;
		if(thisView!=null) { pApp = (PlayerApp) player.getPlayerApp();
		
			savedcanvas = pApp.getRenderCanvas();}


		super.display(elementIterator, player, type, paintContext);
		retval = displayChildElements(elementIterator, player, paintContext);

		// If there is a view for this element, restore the saved canvas
		if(thisView!=null) { 	 if(savedcanvas!=null) { pApp.setRenderCanvas(savedcanvas); }  }

		return retval;
	}

	/**
	 * Same generation-gap walk as showChildElements, calling display on each child.
	 */
	static int displayChildElements(Player elementIterator, Player player, PaintContext paintContext) {
		if (elementIterator.ElementIterator_hasMoreElements()) {
			elementIterator.ElementIterator_advanceToNextElement();
			int genGap = elementIterator.ElementIterator_generationGap();
			if (genGap <= 0) {
				if (elementIterator.ElementIterator_currentIsFirstChild()) {
					while (genGap == 0) {
						DisplayElement element = elementIterator.ElementIterator_currentElement();
						genGap = element.display(elementIterator, player, elementIterator.ElementIterator_type(), paintContext);
					}
					genGap = (genGap > 0) ? genGap - 1 : -1;
					return genGap;
				}
			} else {
				return genGap;
			}
			return 0;
		}
		return -1;
	}

	/**
	 * Runs the stored select action when the key code is one of this element's accelerators. The
	 * keyCode is auto-unboxed for the comparison.
	 */
	protected boolean runKeySelectEventHandler(Player player, Application containingApp, byte elementType, EventElement eventList, Integer keyCode) {
		boolean foundOne = false;

		if (eventList != null) {
			if (matchesASelectEventAcceleratorKeyCode(keyCode)) {
				player.evalBlock(containingApp, _selectEventAction);
				foundOne = true;
			}
		}
		return foundOne;
	}

	/**
	 * Scans from the last prepared element to the first; the first element that handles the key
	 * stops the scan.
	 */
	static boolean runKeySelectEventHandler(Player player, Application containingApp, DisplayElement[] preparedElements, long[] prepared_ElementTypesAndFlags, EventElement[] prepared_eventLists, Integer keyCode) {
		int i = preparedElements.length;
		while (i-- > 0) {
			DisplayElement element = preparedElements[i];
			byte elementType = ViewState.elementTypeFromTFAMO( prepared_ElementTypesAndFlags[i] );
			if (element.runKeySelectEventHandler(player, containingApp, elementType, prepared_eventLists[i], keyCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Always reports the event as handled once the action has run; mouseCoordinates is not read
	 * here.
	 */
	protected boolean runMouseSelectEventHandler(Player player, Application containingApp, EventElement eventElement, int[] mouseCoordinates) {
		Code code = eventElement.getAction();
		player.evalBlock(containingApp, code);
		return true;
	}

	/**
	 * When the mouse lies inside this element's half-open bounds and it has a select event, the
	 * three output vectors are replaced by this single candidate. Children are visited afterwards
	 * and can overwrite it, so the last hit in traversal order wins. For example, an element at x
	 * 10 with width 5 hits x 10 to 14 but not x 15.
	 */
	protected int getMouseHitCandidates(Player elementIterator, Player player, Application containingApp, byte type, EventElement eventList, int[] mouseCoordinates, Vector candidates_out, Vector eventElements_out, Vector containingApps_out) {
		if (eventList != null) {
			int relativeX = mouseCoordinates[0] - getX();
			int relativeY = mouseCoordinates[1] - getY();
			if (relativeX >= 0 && relativeX < getWidth() && relativeY >= 0 && relativeY < getHeight()) {
				EventElement event = eventList.findEvent(EVENT_SELECT);
				if (event != null) {
					candidates_out.removeAllElements();
					candidates_out.addElement(this);
					eventElements_out.removeAllElements();
					eventElements_out.addElement(event);
					containingApps_out.removeAllElements();
					containingApps_out.addElement(containingApp);				
				}
			}
		}
		return getMouseHitCandidatesFromChildElements(elementIterator, player, containingApp, mouseCoordinates, candidates_out, eventElements_out, containingApps_out);
	}

	/**
	 * Same generation-gap walk, passing each child its own type and event list for hit testing.
	 */
	static int getMouseHitCandidatesFromChildElements(Player elementIterator, Player player, Application containingApp, int[] mouseCoordinates, Vector candidates_out, Vector eventElements_out, Vector containingApps_out) {
		if (elementIterator.ElementIterator_hasMoreElements()) {
			elementIterator.ElementIterator_advanceToNextElement();
			int genGap = elementIterator.ElementIterator_generationGap();
			if (genGap <= 0) {
				if (elementIterator.ElementIterator_currentIsFirstChild()) {
					while (genGap == 0) {
						DisplayElement element = elementIterator.ElementIterator_currentElement();
						byte elementType = elementIterator.ElementIterator_type();
						EventElement eventList = elementIterator.ElementIterator_eventList();
						genGap = element.getMouseHitCandidates(elementIterator, player, containingApp, elementType, eventList, mouseCoordinates, candidates_out, eventElements_out, containingApps_out);
					}
					genGap = (genGap > 0) ? genGap - 1 : -1;
					return genGap;
				}
			} else {
				return genGap;
			}
			return 0;
		}
		return -1;
	}

	/**
	 * Scans prepared elements from last to first and stops at the first one that reports the
	 * pointer event as handled.
	 */
	static boolean runPointerEventHandler(Player player, Application containingApp, DisplayElement[] preparedElements, long[] prepared_ElementTypesAndFlags, EventElement[] prepared_eventLists, int[] pointerValues) {
		int i = preparedElements.length;
		while (i-- > 0) {
			DisplayElement element = preparedElements[i];
			byte elementType = ViewState.elementTypeFromTFAMO( prepared_ElementTypesAndFlags[i] );
			if (element.runPointerEventHandler(player, containingApp, elementType, prepared_eventLists[i], pointerValues)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * pointerValues[0] and [1] are absolute coordinates, and [2] is the action code. Returning
	 * false lets the caller go on to the next element.
	 */
	protected boolean runPointerEventHandler(Player player, Application containingApp, byte elementType, EventElement eventList, int[] pointerValues) {
		// pointerValues holds x, y and the pointer action.
		// Actions 3 and 4 are select press and release and go to the select event;
		// all other actions go to the pointer event (event type 14).

		if (eventList != null) {
			//
			// You cannot interact with objects in an inactive view.
			//
			if (pointerValues[0] > VIEW_OFFSET_LIMIT) {
				int parentViewId = getViewOrRootId();
				// The element is skipped only when both view ids are known, meaning neither is -1,
				// and they differ.
				if (currentEventViewId != -1 && parentViewId != -1 && parentViewId != currentEventViewId) { return false; }
			}
			
			if (pointerValues[2] == 3 || pointerValues[2] == 4) {
				EventElement event = eventList.findEvent(EVENT_SELECT);

				if (event != null) {
					int x = pointerValues[0] - getX();
					int y = pointerValues[1] - getY();
					
					// Presses and releases outside the bounds are left to other elements.
					if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
						return false;
					}
					
					// A press only records the target. A release runs the action only if it lands
					// on the element that got the press, and the recorded target is cleared either
					// way.
					if (pointerValues[2] == 3) {						
						player.setOnSelectTargetDisplayElement(this);
					} else if (pointerValues[2] == 4) {
						DisplayElement prevElement = player.getOnSelectTargetDisplayElement();
						if (prevElement != null && this.equals(prevElement)) {
							player.setSelectedCoordinates(pointerValues[0], pointerValues[1], x, y);
							Code code = event.getAction();
							player.evalBlock(containingApp, code);
						}
						player.setOnSelectTargetDisplayElement(null);
					}
					return true;					
				}
			} else {
				EventElement event = eventList.findEvent(14);
				if (event != null) {
					int x = pointerValues[0] - getX();
					int y = pointerValues[1] - getY();
					
					if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
						// On a move that leaves the current pointer target, its action runs once
						// with movement type 3. The target is then cleared, but false is still
						// returned so the element that was entered can take the event.
						if (pointerValues[2] == 2) {
							DisplayElement prevElement = player.getPointerTargetDisplayElement();
							if (prevElement != null && this.equals(prevElement)) {
								player.setPointerMovementType(3);
								player.setPointerCoordinates(pointerValues[0], pointerValues[1], x, y);
								Code code = event.getAction();
								player.evalBlock(containingApp, code);
								player.setPointerTargetDetails(null, null, null);
								return false;
							}
						}
						return false;
					}


					if (pointerValues[2] == 2) {
						DisplayElement prevElement = player.getPointerTargetDisplayElement();
						
						if (prevElement == null) {
							//
							// No element was targeted before: the pointer has entered this one
							//
							player.setPointerMovementType(2);
							player.setPointerCoordinates(pointerValues[0], pointerValues[1], x, y);
							Code code = event.getAction();
							player.evalBlock(containingApp, code);
							player.setPointerTargetDetails(this, event, containingApp);
						} else if (!this.equals(prevElement)) {
							//
							// The pointer has moved from one element to another
							//
							player.setPointerMovementType(3);
							// The previous target's own event, app and position are used, so its
							// action sees coordinates relative to itself rather than to this
							// element.
							Code prevAction = player.getPointerTargetEventElement().getAction();
							if (prevAction != null) {
								int prevRelativeX = pointerValues[0] - prevElement.getX();
								int prevRelativeY = pointerValues[1] - prevElement.getY();
								
								Application prevContainingApp = player.getPointerTargetContainingApp();
								
								player.setPointerCoordinates(pointerValues[0], pointerValues[1], prevRelativeX, prevRelativeY);
								player.evalBlock(prevContainingApp, prevAction);								
							}
							// After the left element's action has run with type 3, this element's
							// action runs with type 2 and this element becomes the new target.
							player.setPointerMovementType(2);
							player.setPointerCoordinates(pointerValues[0], pointerValues[1], x, y);
							Code code = event.getAction();
							player.evalBlock(containingApp, code);
							player.setPointerTargetDetails(this, event, containingApp);							
						} else {
							//
						    // the pointer has moved within the same element.  Update the cached pointer values.
							//
							player.setPointerCoordinates(pointerValues[0], pointerValues[1], x, y);
						}
						
						return true;
					} else {
						// Action 0 maps to movement type 0, and every other action apart from 2, 3
						// and 4 maps to 1. This element becomes the pointer target before its
						// action runs.
						if (pointerValues[2] == 0) {
							player.setPointerMovementType(0);
						} else {
							player.setPointerMovementType(1);
						}
						
						player.setPointerTargetDetails(this, event, containingApp);
						player.setPointerCoordinates(pointerValues[0], pointerValues[1], x, y);

						// Evaluate the action code
						Code code = event.getAction();
						player.evalBlock(containingApp, code);

						return true;
					}
				}
			}			
		}
		return false;
	}

	/**
	 * Runs the action of the first event of the given type found in the list; returns false when
	 * the element has no such event.
	 */
	protected boolean runNonSelectEventHandler(Player player, Application containingApp, byte elementType, EventElement eventList, int eventType) {
		if (eventList != null) {
			EventElement event = eventList.findEvent(eventType);
			if (event != null) {
				Code code = event.getAction();
				player.evalBlock(containingApp, code);
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans prepared elements from last to first and stops at the first one with a handler for
	 * eventType.
	 */
	static boolean runNonSelectEventHandler(Player player, Application containingApp, DisplayElement[] preparedElements, long[] prepared_ElementTypesAndFlags, EventElement[] prepared_eventLists, int eventType) {
		int i = preparedElements.length;
		while (i-- > 0) {
			DisplayElement element = preparedElements[i];
			byte elementType = ViewState.elementTypeFromTFAMO( prepared_ElementTypesAndFlags[i] );
			if (element.runNonSelectEventHandler(player, containingApp, elementType, prepared_eventLists[i], eventType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Select events match by accelerator key code alone. Any other event class matches when the
	 * list holds an event of that class, and keyCode is ignored for it.
	 */
	protected DisplayElement getElement(byte elementType, EventElement eventList, int eventClass, int keyCode) {
		if (eventList != null) {
			if (eventClass == EVENT_SELECT) {
				if (matchesASelectEventAcceleratorKeyCode(keyCode)) {
					return this;
				}
				return null;
			}
			return (eventList.findEvent(eventClass) != null) ? this : (DisplayElement)null;
		}
		return null;
	}

	/**
	 * Returns the last prepared element that matches, scanning from the end, or null when none
	 * does.
	 */
	static DisplayElement getElement(DisplayElement[] preparedElements, long[] prepared_ElementTypesAndFlags, EventElement[] prepared_eventLists, int eventClass, int keyCode) {
		int i = preparedElements.length;
		while (i-- > 0) {
			DisplayElement element = preparedElements[i];
			byte elementType = ViewState.elementTypeFromTFAMO( prepared_ElementTypesAndFlags[i] );
			DisplayElement match = element.getElement(elementType, prepared_eventLists[i], eventClass, keyCode);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	void cgc_markReferenced(Player player) {
		// This element holds no references to mark
	}

	/**
	 * Calls cgc_markReferenced on every prepared element, so no slot may be null at this point.
	 */
	static void cgc_markAllReferenced(Player player, DisplayElement[] preparedElements) {
		int i = preparedElements.length;
		while (i-- > 0) {
			DisplayElement element = preparedElements[i];
			element.cgc_markReferenced(player);
		}
	}

}
