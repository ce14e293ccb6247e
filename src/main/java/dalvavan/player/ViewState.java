/*
 * Holds one state of a view: a scalar value packed into a single tagged int, plus the packed
 * child-element tables that appear while the state is active. createViewState builds the tagged
 * id, duplicate copies it into fresh pool slots while sharing the element tables, and dispose
 * releases any pooled slot. The lifecycle runs as follows: prepare creates the Android view,
 * prepares the children while ViewElement.currentView points at that view, optionally shows it,
 * binds component event handlers and evaluates the delay. show and hide may then run any number of
 * times, and unprepare undoes the prepare steps. Attaching and detaching views is queued through
 * PlayerApp, while child work, painting, events and hit tests go through the Player element
 * iterator or DisplayElement.
 */
package dalvavan.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.PaintContext;

import java.util.Vector;

import dalvavan.player.android.ElementView;
import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;
import dalvavan.player.android.UieLayoutable;
import dalvavan.player.android.ViewElement;

public final class ViewState extends ViewElement {

  /**
   * Tagged value id. If its top five bits (mask 0xF8000000) are not 0x68000000, the whole int is a
   * plain int value. Otherwise bits 20-21 give the type, bit 22 marks a pooled slot, and the low
   * 20 bits hold the pool index or the boolean bit.
   */
  private final int      _valueIntId;


  /**
   * One slot per packed element word. It is filled by prepare and nulled by unprepare, and the
   * event and getElement methods test it to tell whether this state is prepared.
   */
  private  DisplayElement [] _preparedElements;

  /**
   * Each long packs four fields: type in bits 63-56, flags in bits 55-48, arg mask in bits 47-32
   * and arg offset in bits 31-0. The accessors below read and write these fields.
   */
  private  long   []         _elements_types_flags_argMasks_argOffsets;
  private  EventElement [] _elements_eventList;
  private  int    []         _elements_generationGap;
  /**
   * Expression offset of the delay, or -1 when there is none; prepare evaluates it and returns the
   * result.
   */
  private  int               _delayOffs   = -1;
  private  Code              _action;
  /**
   * Rows built by createComponentEventHandler, indexed with the COMPONENTEVENT_INDEX_* constants.
   */
  private  Object [][]       _componentEventHandlers;

  private  ViewState         _next;

  private  boolean            _prepared    = false;

  /**
   * Last coordinates passed to show, returned by getX and getY.
   */
  private  int                _instanceX   = 0;
  private  int                _instanceY   = 0;


  /**
   * Parallel to _componentEventHandlers: slot i holds the component whose handler i was activated,
   * so unprepare can deactivate it and the collector can mark it. A slot stays null when the
   * instance expression gave no component.
   */
  private  Component []       _componentsBoundToHandlers;

  /**
   * Each mask is applied after shifting, which discards the sign-extension bits from the byte,
   * short or int cast. For example, (byte)0x85 becomes 0xFFFFFFFFFFFFFF85, and after the shift by
   * 56 and the mask only 0x85 remains in the top byte.
   */
  static final long TFAMAO_TYPES_MASK = 0xFF00000000000000L;
  static final long TFAMAO_FLAGS_MASK = 0x00FF000000000000L;
  static final long TFAMAO_ARGMASK_MASK = 0x0000FFFF00000000L;
  static final long TFAMAO_ARGOFFSET_MASK = 0x00000000FFFFFFFFL;

  /**
   * The unsigned shift moves the top byte down to bits 7-0, so the cast returns those bits as a
   * signed byte.
   */
  static byte elementTypeFromTFAMO(long tfamo) {
  	return (byte) ((tfamo & TFAMAO_TYPES_MASK) >>> 56);
  }

  /**
   * Clears the old type byte before ORing in the new one, so the other three fields keep their
   * values.
   */
  static long setTFAMOElementType(long tfamo, byte elementType) {
  	return (tfamo & (~TFAMAO_TYPES_MASK)) | ((((long)elementType) << 56) & TFAMAO_TYPES_MASK);
  }

  static byte elementFlagsFromTFAMO(long tfamo) {
  	return (byte) ((tfamo & TFAMAO_FLAGS_MASK) >>> 48);
  }

  /**
   * ORs the given bits into the flag byte without clearing any bits already set. Use
   * clearTFAMOElementFlag to remove a bit.
   */
  static long setTFAMOElementFlag(long tfamo, byte additionalFlag) {
  	return tfamo | ((((long)additionalFlag) << 48) & TFAMAO_FLAGS_MASK);
  }

  /**
   * Clears only the bits set in removedFlag; the other flags and fields are kept.
   */
  static long clearTFAMOElementFlag(long tfamo, byte removedFlag) {
  	return tfamo & (~((((long)removedFlag) << 48) & TFAMAO_FLAGS_MASK));
  }

  static short elementArgMaskFromTFAMO(long tfamo) {
  	return (short) ((tfamo & TFAMAO_ARGMASK_MASK) >>> 32);
  }

  /**
   * A negative short such as (short)0x8001 is sign-extended to a long, but the mask keeps just
   * 0x8001 in bits 47-32.
   */
  static long setTFAMOElementArgMask(long tfamo, short argMask) {
  	return (tfamo & (~TFAMAO_ARGMASK_MASK)) | ((((long)argMask) << 32) & TFAMAO_ARGMASK_MASK);
  }

  static int elementArgOffsetFromTFAMO(long tfamo) {
  	return (int) (tfamo & TFAMAO_ARGOFFSET_MASK);
  }

  /**
   * The shift by zero only widens the int. The mask then keeps the low 32 bits, so a negative
   * offset does not overwrite the other fields.
   */
  static long setTFAMOElementArgOffset(long tfamo, int argOffset) {
  	return (tfamo & (~TFAMAO_ARGOFFSET_MASK)) | ((((long)argOffset) << 0) & TFAMAO_ARGOFFSET_MASK);
  }

  /**
   * Positions inside each handler row built by createComponentEventHandler.
   */
  static final int COMPONENTEVENT_INDEX_EVENTINDEX         = 0;
  static final int COMPONENTEVENT_INDEX_INSTANCEEXPRESSION = 1;
  static final int COMPONENTEVENT_INDEX_HANDLER            = 2;

  /**
   * 0x68000000 under mask 0xF8000000 means any id from 0x68000000 to 0x6FFFFFFF is treated as
   * tagged, not as a plain int. Pool indices must fit in 0..0xFFFFF to be recovered by the index
   * mask.
   */
  static final int VALUE_INTIDS_METADATA_MARKER         = 0x68000000;
  static final int VALUE_INTIDS_METADATA_MARKER_MASK    = 0xF8000000;
  static final int VALUE_INTIDS_POOLED_FLAG             = 0x00400000;
  static final int VALUE_INTIDS_POOL_INDEX_MASK         = 0x000FFFFF;
  static final int VALUE_INTIDS_METADATA_MASK           = 0xFFF00000;
  static final int VALUE_INTIDS_TYPE_INT                = 0x00000000;
  static final int VALUE_INTIDS_TYPE_STRING             = 0x00100000;
  static final int VALUE_INTIDS_TYPE_BOOLEAN            = 0x00200000;
  static final int VALUE_INTIDS_TYPE_MASK               = 0x00300000;

  private ViewState(int yourValueIntId) {
    _valueIntId = yourValueIntId;
  }


 
  /**
   * Picks the encoding by checking stringval first, then booleanval, then intval. A string always
   * goes into a new pool slot, for example id 0x68500000 | index. A boolean is stored inline as
   * 0x68200001 (true) or 0x68200000 (false).
   */
  public static ViewState createViewState(Player player, int intval, char [] stringval, Object booleanval,
                                                                      int varIndex,
                                                                      int flattenedArrayDims)
  {
    int valueIntId;
    if (stringval != null) {
      valueIntId = VALUE_INTIDS_METADATA_MARKER | VALUE_INTIDS_TYPE_STRING
                                                | VALUE_INTIDS_POOLED_FLAG
                                                | player.allocateNewPooledVariable(stringval);
    } else if (booleanval != null) {
      // True is matched by reference against Player.BOOLEAN_TRUE; any other non-null object
      // encodes false.
      if (Player.BOOLEAN_TRUE == booleanval) {
        valueIntId = VALUE_INTIDS_METADATA_MARKER | VALUE_INTIDS_TYPE_BOOLEAN | 0x00000001;
      } else {
        valueIntId = VALUE_INTIDS_METADATA_MARKER | VALUE_INTIDS_TYPE_BOOLEAN | 0x00000000;
      }
    } else if ((intval & VALUE_INTIDS_METADATA_MARKER_MASK) != VALUE_INTIDS_METADATA_MARKER) {
      // An int outside the tagged range is stored as is. For example, 5 gives 5 & 0xF8000000 = 0,
      // which does not equal the marker.
      valueIntId = intval;
    } else {
      // An int that looks tagged, such as 0x68000001, is pooled so it cannot be misread as
      // metadata. The id then becomes 0x68400000 | index.
      valueIntId = VALUE_INTIDS_METADATA_MARKER | VALUE_INTIDS_TYPE_INT
                                                | VALUE_INTIDS_POOLED_FLAG
                                                | player.allocateNewPooledVariable(new int [] {intval});
    }
    return new ViewState(valueIntId);
  }

  /**
   * Releases the pool slot only for pooled ids. Inline ints and booleans own nothing, so for them
   * this does nothing.
   */
  void dispose(Player player) {
    if ((_valueIntId & VALUE_INTIDS_METADATA_MARKER_MASK) == VALUE_INTIDS_METADATA_MARKER
        && (_valueIntId & VALUE_INTIDS_POOLED_FLAG) != 0) {
      player.releasePooledVariable(_valueIntId & VALUE_INTIDS_POOL_INDEX_MASK);
    }
  }

  /**
   * Pooled ints and strings are copied into a new slot, so disposing either copy leaves the other
   * readable. Inline ids are copied as they are.
   */
  public ViewState duplicate(Player player) {
    int clonedValueIntId;
    if ((_valueIntId & VALUE_INTIDS_METADATA_MARKER_MASK) == VALUE_INTIDS_METADATA_MARKER
        && (_valueIntId & VALUE_INTIDS_POOLED_FLAG) != 0) {
      if ((_valueIntId & VALUE_INTIDS_TYPE_MASK) == VALUE_INTIDS_TYPE_INT) {
        int intvalue = player.getPooledVariableIntValue(_valueIntId & VALUE_INTIDS_POOL_INDEX_MASK);
        // Keeps the marker, type and pooled bits and clears only the index, which the next line
        // replaces with the new slot.
        clonedValueIntId = _valueIntId & ~VALUE_INTIDS_POOL_INDEX_MASK;
        clonedValueIntId |= player.allocateNewPooledVariable(new int [] { intvalue });
      } else {
        char [] stringvalue = player.getPooledVariableStringValue(_valueIntId & VALUE_INTIDS_POOL_INDEX_MASK);
        clonedValueIntId = _valueIntId & ~VALUE_INTIDS_POOL_INDEX_MASK;
        clonedValueIntId |= player.allocateNewPooledVariable(stringvalue);
      }
    } else {
      clonedValueIntId = _valueIntId;
    }
    ViewState newViewState = new ViewState(clonedValueIntId);
    // The element, event and gap arrays are shared by reference, not copied. _preparedElements,
    // the view, _next and the bound components start unset on the copy.
    newViewState._elements_types_flags_argMasks_argOffsets = _elements_types_flags_argMasks_argOffsets;
    newViewState._elements_eventList                       = _elements_eventList;
    newViewState._elements_generationGap                   = _elements_generationGap;
    newViewState._delayOffs                                = _delayOffs;
    newViewState._action                                   = _action;
    newViewState._prepared                                 = _prepared;
    newViewState.setComponentEventHandlers(_componentEventHandlers);
    return newViewState;
  }

  /**
   * Returns the id itself when it is not tagged; otherwise it reads the int from the pool slot
   * given by the low 20 bits.
   */
  int getIntValue(Player player) {
    return (_valueIntId & VALUE_INTIDS_METADATA_MARKER_MASK) != VALUE_INTIDS_METADATA_MARKER
           ? _valueIntId
           : player.getPooledVariableIntValue(_valueIntId & VALUE_INTIDS_POOL_INDEX_MASK);
  }

  /**
   * Reads the pool slot named by the low 20 bits. If that call throws ClassCastException, the
   * method returns null.
   */
  char [] getStringValue(Player player) {
    char [] retval = null;
    try {
       retval = player.getPooledVariableStringValue(_valueIntId & VALUE_INTIDS_POOL_INDEX_MASK);
    } catch (ClassCastException e) {
    }
    return retval;
  }

  /**
   * Only the exact id 0x68200001 counts as true. Every other id, including plain ints and pooled
   * values, gives BOOLEAN_FALSE.
   */
  Object getBooleanValue() {
    return (VALUE_INTIDS_METADATA_MARKER | VALUE_INTIDS_TYPE_BOOLEAN | 0x00000001) == _valueIntId
           ? Player.BOOLEAN_TRUE : Player.BOOLEAN_FALSE;
  }

  void setNext(ViewState next) { _next = next; }

  ViewState getNext()          { return _next; }

  /**
   * Stores the three parallel arrays as given; when the first one is null, show, hide, prepare and
   * unprepare skip all child work.
   */
  void setElements(long [] elements_types_flags_argMasks_argOffsets,
                                            EventElement []elementList_eventList,
                                                             int []elementList_generationGap)
  {
    _elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
    _elements_eventList               = elementList_eventList;
    _elements_generationGap           = elementList_generationGap;
  }

  /**
   * Pass -1 as delayOffs for no delay expression.
   */
  public void setAction(int delayOffs, Code action) {
    _delayOffs = delayOffs;
    _action      = action;
  }

  public Code getAction() {
    return _action;
  }

  void setComponentEventHandlers(Object [][]componentEventHandlers) {
    _componentEventHandlers = componentEventHandlers;
  }

  /**
   * The event index is boxed because prepare reads it back from the Object row and casts it to
   * Integer.
   */
  static Object [] createComponentEventHandler(int eventIndex, Code instanceExpression, Code handler) {
    return new Object [] {
                new Integer(eventIndex),
                instanceExpression,
                handler
           };
  }

  boolean isPrepared() {
    return _prepared;
  }

  /**
   * Attaches the view only when both thisView and parentView are set, which happens after prepare.
   * The children are shown either way, as long as element tables exist.
   */
  void show(Player player, int instanceX, int instanceY, int clipXstart, int clipYstart, int clipXend, int clipYend) {
	  
	  if(thisView != null &&  parentView != null){
		  _instanceX = instanceX;
		  _instanceY = instanceY;
		  
		  // When the app reports a zero or negative size, the size of the parent ElementView is
		  // used instead; if the parent is not an ElementView, the non-positive size is kept.
		  int width = player.getPlayerApp().getWidth();
		  int height = player.getPlayerApp().getHeight();
		  if (width <= 0 || height <= 0) {
			  if (parentView instanceof ElementView) {
				  // 仕方ないのでViewの大きさをElementViewから拾っている
				  width = ((ElementView)parentView).getTheWidth();
				  height = ((ElementView)parentView).getTheHeight();
			  }
		  }
		  // New layout params are built on every show because hide sets them to null.
		  layoutParams = new UieLayout.LayoutParams(width, height, 0, 0);
		  
		  if(this.thisView instanceof ElementView){
			  ((ElementView)this.thisView).setSize(width, height);
		  }
		  final View pview = parentView;
		  final View cview = thisView;
		  final UieLayout.LayoutParams cparams = layoutParams;
		  // The flag is read and reset now, so one forced reparent applies to this show only. The
		  // queued operation uses the captured copies.
		  final boolean forceReparenting = needsReparenting;
		  needsReparenting = false;
		  
	     ((PlayerApp)player.getPlayerApp()).queueViewOperation(new ViewElement.ViewElementOperation() {
	      public void run() {
	    	  // A forced reparent first detaches the view from its old parent, so the null-parent
	    	  // check below lets it be added to the new one.
	    	  if ((forceReparenting) && (cview.getParent() != null)) {
	    		  // 取り外す
	    		  ((ViewGroup)cview.getParent()).removeView(cview);
	    	  }
	    	  if (pview instanceof ViewGroup) {
	    		  // If already attached, Skip this
	    		  if (cview.getParent() == null) {
	    			  // cviewが属していない場合のみ付け替える
	    			  cview.setLayoutParams(cparams);
	    			  ((ViewGroup) pview).addView(cview, cparams);
	    			  cview.setVisibility(View.VISIBLE);
	    		  }
	    	  }
	      }
	      public String getOperationType() {
	        return "show()";
	      }
	    });
	  } 
  
   if (this._elements_types_flags_argMasks_argOffsets != null) {
     player.ElementIterator_showChildElements(_preparedElements, this._elements_types_flags_argMasks_argOffsets,
                                              this._elements_eventList,                 this._elements_generationGap,
                                              instanceX,                                instanceY,
                                              clipXstart,                               clipYstart,
                                              clipXend,                                 clipYend);
   }
  }

  /**
   * Reverses show: the children are hidden first, then the view detach is queued.
   */
  void hide(Player player, int instanceX, int instanceY, int clipXstart, int clipYstart, int clipXend, int clipYend) {
    // The "thisView" field is not unset here.
    if (null != this._elements_types_flags_argMasks_argOffsets) {
      player.ElementIterator_hideChildElements(_preparedElements, this._elements_types_flags_argMasks_argOffsets,
                                               this._elements_eventList,                 this._elements_generationGap,
                                               instanceX,                                instanceY,
                                               clipXstart,                               clipYstart,
                                               clipXend,                                 clipYend);
    }

 
    // The view references are captured now because the operation runs when the queue is drained.
    final View cview = thisView;
    final View pview = parentView;
    if (cview != null) {
      ((PlayerApp)player.getPlayerApp()).queueViewOperation(new ViewElement.ViewElementOperation() {
        public void run() {
          cview.setVisibility(View.GONE);
          View parent = pview;
          // When no parentView was recorded, the view's actual parent is used if it is a View.
          if ((null == parent) && cview.getParent() instanceof View) {
              parent = (View)cview.getParent();
          }
          // Only a UieLayoutable parent can remove the view. Any other parent, or none, makes the
          // queued operation throw IllegalStateException.
          if (parent instanceof UieLayoutable) {
            ((UieLayoutable) parent).removeView(cview);
          } else {
            throw new IllegalStateException();
          }
        }
        public String getOperationType() {
          return "hide()";
        }
      });
    }
    // Nullify layout parameters; they are rebuilt by the next show().
    this.layoutParams = null;
  }

  /**
   * Returns the evaluated delay, or 0 when _delayOffs is -1. A view is created only on the first
   * call; later calls keep the same view and mark it for reparenting.
   */
  int prepare(Player player, Application containingApp, boolean isVisible, int instanceX, int instanceY) {
    if (thisView == null) {
      ElementView theView = new ViewStateView((Context) player.getPlayerApp());
      theView.setMinimumWidth(0);
      theView.setMinimumHeight(0);
      theView.setElement(this);
      thisView = theView;
      thisView.setBackgroundColor(Color.TRANSPARENT);
      thisView.setVisibility(View.VISIBLE);
    } else {
      // これはまだ親Viewに所属してないので入れる必要がある
      // だけど既に他のアプリケーションからのhide処理で外されている
      // そのあと再度、別アプリからviewstateが展開されるときには強制リペアレントする
      needsReparenting = true;
    }
     
    // The app's own view is preferred as the parent; if it has none, whichever view is current at
    // this moment is used.
    if (containingApp.thisView != null) {
      parentView = containingApp.thisView;
    } else {
      parentView = ViewElement.currentView;
    }
    // currentView is swapped to this view while the children are prepared, and restored just
    // before returning.
    View currentParent = ViewElement.currentView;
    ViewElement.currentView = thisView;

    // A fresh array sized to the element table is allocated on each prepare, replacing any earlier
    // one.
    if (this._elements_types_flags_argMasks_argOffsets != null) {
    	_preparedElements =
                  new DisplayElement [_elements_types_flags_argMasks_argOffsets.length];
      // これだとabsXYではなくなってしまう
      player.ElementIterator_prepareChildElements(_preparedElements, this._elements_types_flags_argMasks_argOffsets,
                                                  this._elements_eventList,  this._elements_generationGap,
                                                  containingApp,
                                                  0,
                                                  0);
    }

    // The clip rectangle 0,0 to Integer.MAX_VALUE covers everything; unprepare passes the same
    // rectangle to hide.
    if (isVisible) {
      show(player, instanceX, instanceY, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    // The bound-component array is allocated once per prepare cycle, because unprepare sets it
    // back to null.
    if (_componentEventHandlers != null) {
      int eventCount = _componentEventHandlers.length;

      if (_componentsBoundToHandlers == null) {
        _componentsBoundToHandlers = new Component [eventCount];
      }

      for (int iEvent=0; iEvent < eventCount; iEvent++) {
        Object [] componentEvent = _componentEventHandlers[iEvent];
       
        // The instance expression leaves an InterfaceReference on the player stack, and the next
        // line pops it; the push and pop must stay paired.
        player.evalBlock(containingApp, (Code) componentEvent[COMPONENTEVENT_INDEX_INSTANCEEXPRESSION]);
        InterfaceReference reference = player.popReference();
        Component instance = reference.getComponent();
        if (null != instance) {
          int ifxId = reference.getInterfaceId();
          instance.activateEventHandler(ifxId,
                                        (Integer) componentEvent[COMPONENTEVENT_INDEX_EVENTINDEX],
                                        containingApp,
                                        (Code) componentEvent[COMPONENTEVENT_INDEX_HANDLER],
                                        this);
          // The component is stored under the same index as its handler row.
          _componentsBoundToHandlers[iEvent] = instance;
        }
      }
    }

    // The delay expression leaves an int on the stack, which is popped at once.
    int delay = 0;
    if ((-1) != _delayOffs) {
      player.evalExpression(containingApp, _delayOffs);
      delay = player.popInt();
    }
    _prepared = true;
    ViewElement.currentView = currentParent;
    return delay;
  }

  /**
   * Undoes prepare in order: hide if visible, unprepare the children, deactivate bound components,
   * drop the prepared elements, and cancel tasks sponsored by this state. The view itself is kept
   * for the next prepare.
   */
  void unprepare(Player player, boolean isVisible, int instanceX, int instanceY) {
    if (isVisible) {
      hide(player, instanceX, instanceY, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    if (this._elements_types_flags_argMasks_argOffsets != null) {
      DisplayElement.unprepareChildElements(player,
                                            _preparedElements, this._elements_types_flags_argMasks_argOffsets,
                                            this._elements_eventList);
    }


    // deactivateEventHandlers receives this state, so each component removes the handlers it bound
    // for this state.
    if (_componentsBoundToHandlers != null) {
      int activeComponentsCount = _componentsBoundToHandlers.length;
      for (int iActiveComponent=0; iActiveComponent < activeComponentsCount; iActiveComponent++) {
        Component instance = _componentsBoundToHandlers[iActiveComponent];
        if (null != instance) {
          instance.deactivateEventHandlers(this);
        }
      }
      _componentsBoundToHandlers = null;
      // Bound components were released, so schedule a GC
      player.scheduleGC();
    }

    // After this, getElement and the run*EventHandler methods return null or false.
    _preparedElements = null;
    _prepared = false;
    player.cancelTasksSponsoredBy(this);
  }

  /**
   * Paints the prepared children with the given context; it does nothing when there are no element
   * tables.
   */
  void display(Player player, PaintContext paintContext) {
    if (this._elements_types_flags_argMasks_argOffsets != null) {
      player.ElementIterator_displayChildElements(_preparedElements, this._elements_types_flags_argMasks_argOffsets,
                                                  this._elements_eventList,                 this._elements_generationGap,
                                                  paintContext);
    }
  }


  /**
   * Returns null when this state is not prepared; otherwise the search over the prepared elements
   * is done by DisplayElement.
   */
  DisplayElement getElement(int eventType, int keyCode) {
    return (null != this._preparedElements)
           ? DisplayElement.getElement(this._preparedElements, this._elements_types_flags_argMasks_argOffsets,
                                       this._elements_eventList, eventType, keyCode)
           : null;
  }

  boolean runKeySelectEventHandler(Player player, Application containingApp,
                                                  Integer keyCode
                                  )
  {
    return (null != this._preparedElements)
           ? DisplayElement.runKeySelectEventHandler(player, containingApp,                          this._preparedElements,
                                                     this._elements_types_flags_argMasks_argOffsets, this._elements_eventList,
                                                     keyCode
                                                    )
           : false;
  }

  /**
   * Appends hits to the three output vectors and returns nothing; the outputs are unchanged when
   * there are no element tables.
   */
  void getMouseHitCandidates(Player player, Application containingApp, int [] mouseCoordinates,
                       Vector candidates_out, Vector eventElements_out, Vector containingApps_out)
  {
    if (this._elements_types_flags_argMasks_argOffsets != null) {
      player.ElementIterator_getMouseHitCandidates(_preparedElements, this._elements_types_flags_argMasks_argOffsets,
                          this._elements_eventList, this._elements_generationGap,
                          containingApp,
                          mouseCoordinates,
                          candidates_out, eventElements_out, containingApps_out);
    }
  }

  boolean runNonSelectEventHandler(Player player, Application containingApp, int eventType) {
    return (null != this._preparedElements)
           ? DisplayElement.runNonSelectEventHandler(player, containingApp,                          this._preparedElements,
                                                     this._elements_types_flags_argMasks_argOffsets, this._elements_eventList,
                                                     eventType
                                                    )
           : false;
  }

  boolean runPointerEventHandler(Player player, Application containingApp, int [] params) {
    return (null != this._preparedElements)
           ? DisplayElement.runPointerEventHandler(player, containingApp,                          this._preparedElements,
                                                   this._elements_types_flags_argMasks_argOffsets, this._elements_eventList,
                                                   params
                                                  )
           : false;
  }


  /**
   * Marks the prepared elements and every bound component for the player's collector, so they are
   * kept while this state is prepared.
   */
  void cgc_markReferenced(Player player) {
    if (this._preparedElements != null) {
      DisplayElement.cgc_markAllReferenced(player, this._preparedElements);
    }

    if (_componentsBoundToHandlers != null) {
      int activeComponentsCount = _componentsBoundToHandlers.length;
      for (int iActiveComponent=0; iActiveComponent < activeComponentsCount; iActiveComponent++) {
        Component instance = _componentsBoundToHandlers[iActiveComponent];
        if (null != instance) {
          player.cgc_process_component(instance);
        }
      }
    }

  }
  
  /**
   * Coordinates from the most recent show, or 0 before any show.
   */
  protected int getX(){
	  return _instanceX;
  }
  
  protected int getY(){
	  return _instanceY;
  }

  
  /**
   * An inner class, so every instance is tied to the ViewState that created it.
   */
  public class ViewStateView extends ElementView {
	  public ViewStateView(Context context) {
		super(context);
	  }
	  public ViewStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	  }
	  public ViewStateView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	  }	

	/**
	 * isClipped is set to true only when the parent is an ElementView that clips its children;
	 * otherwise the flag is left unchanged.
	 */
	public void onDraw(Canvas canvas) {
	  if (getParent() instanceof ElementView) {
	  	ElementView ev = (ElementView) getParent();
	  	if (ev.clipChildren) {
	    	// 親のVIEWはクリッピングしているが、自分はvs なのでクリッピングしない
	    	isClipped = true;
	  	}
	  } 
	  super.onDraw(canvas);
  	}
	  
	/**
	 * Only grows, never shrinks. For example, at 100x50, resize(80,120) leaves w at -1 and sets h
	 * to 120, w then falls back to 100, and the view becomes 100x120. When neither size is larger,
	 * nothing changes.
	 */
	public void resize(int newWidth, int newHeight) {
		int w = -1;
		int h = -1;
		if (getTheWidth() < newWidth) w = newWidth;
		if (getTheHeight() < newHeight) h = newHeight;
		if (w > 0 || h > 0) {
			if (w < 0) w = getTheWidth();
			if (h < 0) h = getTheHeight();
			setSize(w,h);
			setMinimumHeight(h);
			setMinimumWidth(w);
			// Keeps the owning element's layout params in step, so a later queued attach uses the
			// grown size.
			if (viewElement != null && viewElement.layoutParams != null) {
				viewElement.layoutParams.width = w;
				viewElement.layoutParams.height = h;
			}
			// When the view is attached, its layout params are assumed to be
			// UieLayout.LayoutParams; they are updated and a relayout is requested.
			if (getParent() != null) {
				UieLayout.LayoutParams p = 
					(UieLayout.LayoutParams) getLayoutParams();
				p.width = w;
				p.height = h;
				requestLayout();
			}
		}
	}
  }

}
