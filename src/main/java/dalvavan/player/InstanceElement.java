/*
 * Embeds a component in the display tree and passes lifecycle, painting and input events on to it.
 * prepareArgs pops a component reference from the player and sets up an ElementView sized to the
 * whole player app. It then makes that view the component's parent. show and hide turn the
 * element's position into absolute coordinates and back, and queue the add and remove steps for
 * the view on the PlayerApp instead of changing the view tree directly. Each event method offers
 * the event to the component first and falls back to the superclass only when the component
 * reports it unhandled. _isUjmlComponent records whether the component is an Application, which
 * decides whether events go to that Application's own handlers or to the component's
 * onSelect/onEvent.
 */
package dalvavan.player;

import android.content.Context;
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

public final class InstanceElement extends DisplayElement {
    private Component _instance = null;
    private boolean _isShown = false;
    private boolean _isUjmlComponent = false;

    /**
     * Wraps a component that already exists at a fixed position without going through prepareArgs,
     * so no ElementView or parent view is set up here.
     */
    static InstanceElement createDynamicInstanceElement(Component instance,
                                                        int x,
                                                        int y) {
        InstanceElement result = new InstanceElement();

        result.setXY(x, y);
        result._instance = instance;
        result._isUjmlComponent = (instance instanceof Application);

        return result;
    }

    /**
     * Compares by identity, so only the exact component object counts as held, not an equal one.
     */
    boolean holding(Component instance) {
        return (instance == _instance);
    }

    public Component getComponent() {
        return _instance;
    }

    protected void prepareArgs(Player elementIterator,
                               Player player,
                               Application containingApp,
                               byte type,
                               short argMask,
                               EventElement eventList,
                               int x,
                               int y) {
        // resolve the component pushed on the stack relative to the
        // containing application

        InterfaceReference reference = player.popReference();

        // The component comes from the reference on top of the player's stack and may be null,
        // which is why every later use checks _instance.
        _instance = reference.getComponent();
        _isUjmlComponent = (_instance instanceof Application);

        int width = player.getPlayerApp().getWidth();
        int height = player.getPlayerApp().getHeight();
        // Reuse or create the ElementView for this element before the
        // component is prepared.
        ElementView theView;
        // A view left over from an earlier preparation is reused and flagged, so the next show
        // first detaches it from its old parent before adding it again.
        if (thisView != null) {
            theView = (ElementView)thisView;
            needsReparenting = true;
        }
        else {
            theView = new ElementView((Context) player.getPlayerApp());
        }
        theView.setElement(this);
        thisView = theView;
        isSubView = false;
        // The view is sized to the full PlayerApp width and height rather than to the element's
        // own size, and background colour 0 is fully transparent in Android's ARGB.
        theView.setMinimumWidth(width);
        theView.setMinimumHeight(height);
        theView.setSize(width, height);
        theView.setBackgroundColor(0);
        theView.setVisibility(View.VISIBLE);
        // The parent is taken from currentView at prepare time, and show later attaches the view
        // to this parent.
        parentView = currentView;

        super.prepareArgs(elementIterator,
                          player,
                          containingApp,
                          type,
                          argMask,
                          eventList,
                          x,
                          y);

        // The component is prepared only after the superclass has handled the arguments; its
        // previous parent is kept in oldParent and its parentView is pointed at this element's
        // view, with needsReparenting telling it to move.
        if (_instance != null) {
            _instance.prepare();
            // Remember the component's old parent.
            _instance.oldParent = _instance.parentView;
            // Make the new frame the parent.
            _instance.parentView = thisView;
            _instance.needsReparenting = true;
        }
    }

    protected int show(Player elementIterator,
                       Player player,
                       byte type,
                       int instanceX,
                       int instanceY,
                       int clipXstart,
                       int clipYstart,
                       int clipXend,
                       int clipYend) {
        // Shows this element first, then its children, with the same offsets and clip.
        show(instanceX, instanceY, player);
        return showChildElements(elementIterator,
                                 player,
                                 instanceX,
                                 instanceY,
                                 clipXstart,
                                 clipYstart,
                                 clipXend,
                                 clipYend);
    }

    /**
     * The instance offset is added to the position only when the element is not already shown; for
     * example, a local (10,20) with offset (100,50) becomes (110,70). A second show keeps (110,70)
     * but hides and reshows the component.
     */
    void show(int instanceX, int instanceY, final Player player) {
        // hide the component first if it is already shown
        if (_instance != null && _isShown) {
            _instance.hide();
        }

        if (!_isShown) {
            int x = getX() + instanceX;
            int y = getY() + instanceY;
            setXY(x, y);
        }

        final View pview = parentView;
        final View cview = thisView;
        if (cview != null) {
            // The layout params are rebuilt on every call from the current size and absolute
            // position, then captured in finals because the queued operation runs later.
            layoutParams = new UieLayout.LayoutParams(getWidth(), getHeight(), getX(), getY());
            final UieLayout.LayoutParams cparams = layoutParams;

            if (pview != null) {

                // The flag is copied and cleared now, so only the first show after the view is
                // reused removes it from its previous parent.
                final boolean forceReparenting = needsReparenting;
                needsReparenting = false;

                ((PlayerApp)player.getPlayerApp()).queueViewOperation(new ViewElement.ViewElementOperation() {
                    @Override
                    public void run() {
                        if (forceReparenting) {
                            if (cview.getParent() != null) {
                                ((ViewGroup)cview.getParent()).removeView(cview);
                            }
                        }
                        // The view is added only when the parent is a ViewGroup and the view has
                        // no parent yet; Android's addView throws if the child already has a
                        // parent.
                        if ((pview instanceof ViewGroup) && (cview.getParent() == null)) {
                            cview.setLayoutParams(cparams);
                            ((ViewGroup)pview).addView(cview, cparams);
                            cview.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public String getOperationType() {
                        return "show()";
                    }
                });
            }
        }
        // The component is shown at the absolute position as soon as the operation is queued, not
        // after the queued view change has run.
        if (_instance != null) {
            _instance.show(getX(), getY());
        }
        _isShown = true;
    }

    protected int hide(Player elementIterator,
                       Player player,
                       byte type,
                       int instanceX,
                       int instanceY,
                       int clipXstart,
                       int clipYstart,
                       int clipXend,
                       int clipYend) {
        // Hides this element first, then its children, mirroring show.
        hide(instanceX, instanceY, player);
        return hideChildElements(elementIterator,
                                 player,
                                 instanceX,
                                 instanceY,
                                 clipXstart,
                                 clipYstart,
                                 clipXend,
                                 clipYend);
    }

    /**
     * The component is hidden at once while removing the view is queued, and the offset is
     * subtracted again: (110,70) minus (100,50) gives back (10,20).
     */
    void hide(int instanceX, int instanceY, Player player) {
        if (_instance != null) {
            _instance.hide();
        }

        if (thisView != null) {
            final View cview = thisView;
            final View pview = parentView;
            ((PlayerApp)player.getPlayerApp()).queueViewOperation(new ViewElement.ViewElementOperation() {
                @Override
                public void run() {
                    // With no recorded parent, the view's current parent is used instead; a parent
                    // that is not a UieLayoutable makes the queued operation throw
                    // IllegalStateException when it runs.
                    View parent = pview;
                    if (parent == null) {
                        if (cview.getParent() instanceof View) {
                            parent = (View)cview.getParent();
                        }
                    }
                    if (cview == null || !(parent instanceof UieLayoutable)) {
                        throw new IllegalStateException();
                    }
                    ((UieLayoutable)parent).removeView(cview);
                }

                @Override
                public String getOperationType() {
                    return "hide()";
                }
            });
        }

        int x = getX() - instanceX;
        int y = getY() - instanceY;
        setXY(x, y);
        _isShown = false;
    }

    protected void unprepareArgs(Player player, byte type) {
        // The component is unprepared and dropped, and the player is asked to schedule a garbage
        // collection; once _instance is null, further calls do nothing.
        if (_instance != null) {
            _instance.unprepare();

            _instance = null;
            player.scheduleGC();
        }
    }

    protected int display(Player elementIterator,
                          Player player,
                          byte type,
                          PaintContext paintContext) {
        // The component is painted before the superclass display, so anything the superclass draws
        // lands on top of it.
        display(paintContext);
        return super.display(elementIterator,
                             player,
                             type,
                             paintContext);
    }

    void display(PaintContext paintContext) {
        if (_instance != null) {
            // The paint context is cast to the generic PlayerApp so the clip can be saved and
            // restored around paint, which keeps clip changes made by the component from reaching
            // later drawing; any other context type throws ClassCastException.
            dalvavan.player.generic.PlayerApp playerApp = (dalvavan.player.generic.PlayerApp) paintContext;
            Object priorClip = playerApp.getClip(paintContext);

            _instance.paint(paintContext);
            playerApp.setClip(paintContext, priorClip);
        }
    }

    protected boolean runKeySelectEventHandler(Player player,
                                               Application containingApp,
                                               byte type,
                                               EventElement eventList,
                                               Integer eventData) {
        boolean result = false;

        // The component gets the key first, and the superclass handlers run only when it returns
        // false.
        result = runKeySelectEventHandler(player, eventData);

        if (result == false) {
            result = super.runKeySelectEventHandler(player, containingApp, type, eventList, eventData);
        }

        return result;
    }

    boolean runKeySelectEventHandler(Player player, Integer eventData) {
        boolean result = false;

        if (_instance != null) {
            // An Application component runs its own key-select handling; any other component gets
            // onSelect with the unboxed key, so eventData must not be null on that path.
            if (_isUjmlComponent) {
                Application instance = (Application) _instance;

                result = instance.runKeySelectEventHandler(player, eventData);
            }
            else {
                result = _instance.onSelect(eventData.intValue());
            }
        }

        return result;
    }

    protected boolean runMouseSelectEventHandler(Player player,
                                                 Application containingApp,
                                                 EventElement eventElement,
                                                 int[] eventData) {
        // Passes eventData[0] and eventData[1] straight to the component's two-argument onSelect
        // with no null check; getMouseHitCandidates adds this element as a candidate only when it
        // holds a component that is not an Application.
        return _instance.onSelect(eventData[0], eventData[1]);
    }

    protected int getMouseHitCandidates(Player elementIterator,
                                        Player player,
                                        Application containingApp,
                                        byte type,
                                        EventElement eventList,
                                        int[] eventData,
                                        Vector elements_out,
                                        Vector eventElements_out,
                                        Vector containingApps_out) {
        getMouseHitCandidates(player,
                              eventData,
                              elements_out,
                              eventElements_out,
                              containingApps_out);

        return super.getMouseHitCandidates(elementIterator,
                                           player,
                                           containingApp,
                                           type,
                                           eventList,
                                           eventData,
                                           elements_out,
                                           eventElements_out,
                                           containingApps_out);
    }

    void getMouseHitCandidates(Player player,
                               int[] eventData,
                               Vector elements_out,
                               Vector eventElements_out,
                               Vector containingApps_out) {
        // An Application adds its own candidates; otherwise this element is added once with null
        // event element and null app, keeping the three output vectors aligned by index. No
        // coordinate hit test is done here.
        if (_instance != null) {
            if (_isUjmlComponent) {
                Application instance = (Application) _instance;

                instance.getMouseHitCandidates(player,
                                               eventData,
                                               elements_out,
                                               eventElements_out,
                                               containingApps_out);
            }
            else {
                elements_out.addElement(this);
                eventElements_out.addElement(null);
                containingApps_out.addElement(null);
            }
        }
    }

    protected boolean runPointerEventHandler(Player player,
                                            Application containingApp,
                                            byte type,
                                            EventElement eventList,
                                            int[] eventData) {
        boolean result = false;

        // The component gets the pointer event first, and the superclass handles it only when that
        // returns false.
        result = runPointerEventHandler(player, eventData);

        if (result == false) {
            result = super.runPointerEventHandler(player, 
                                                  containingApp, 
                                                  type,
                                                  eventList,
                                                  eventData);
        }

        return result;
    }

    boolean runPointerEventHandler(Player player, int[] eventData) {
        boolean result = false;

        // Only Application components receive pointer events here; any other component gives
        // false, so the overriding method falls back to the superclass.
        if (_instance != null && _isUjmlComponent) {
            Application instance = (Application) _instance;

            result = instance.runPointerEventHandler(player, eventData);
        }

        return result;
    }

    protected boolean runNonSelectEventHandler(Player player,
                                               Application containingApp,
                                               byte type,
                                               EventElement eventList,
                                               int event) {
        boolean result = false;

        // The component gets the event first, and the superclass handles it only when that returns
        // false.
        result = runNonSelectEventHandler(player, event);

        if (result == false) {
            result = super.runNonSelectEventHandler(player, containingApp, type, eventList, event);
        }

        return result;
    }

    boolean runNonSelectEventHandler(Player player, int event) {
        boolean result = false;

        if (_instance != null) {
            // An Application component handles the event itself; any other component is sent an
            // event code translated by the switch below.
            if (_isUjmlComponent) {
                Application instance = (Application) _instance;

                result = instance.runNonSelectEventHandler(player, event);
            }
            else {
                // the instance is not a UJML document, so it doesn't have
                // declared <elements>; translate the player event into
                // the matching component event
                switch (event) {
                    // The player's event codes map to component codes as 1→4, 2→2, 3→3, 4→5, 5→6,
                    // 12→0 and 13→1, each passed with player._eventData; any other code leaves
                    // result false.
                    case 1:
                        result = _instance.onEvent(4, 
                                                   player._eventData);
                        break;
                    case 2:
                        result = _instance.onEvent(2, 
                                                   player._eventData);
                        break;
                    case 3:
                        result = _instance.onEvent(3, 
                                                   player._eventData);
                        break;
                    case 4:
                        result = _instance.onEvent(5, 
                                                   player._eventData);
                        break;
                    case 5:
                        result = _instance.onEvent(6, 
                                                   player._eventData);
                        break;
                    case 12:
                        result = _instance.onEvent(0, 
                                                   player._eventData);
                        break;
                    case 13:
                        result = _instance.onEvent(1, 
                                                   player._eventData);
                        break;
                }
            }
        }

        return result;
    }

    protected void prepareEvents(Player player,
                                 Application containingApp,
                                 byte type,
                                 EventElement eventList) {
        // Function keys are checked again after events are prepared here, and after they are
        // unprepared below.
        super.prepareEvents(player, containingApp, type, eventList);

        maybeInvalidateFunctionKeys(player);
    }

    protected void unprepareEvents(Player player,
                                   byte type,
                                   EventElement eventList) {
        super.unprepareEvents(player, type, eventList);

        maybeInvalidateFunctionKeys(player);
    }

    public void maybeInvalidateFunctionKeys(Player player) {

        // For an Application component, if the embedded app has a type-0 element for the key value
        // mapped to F1 or F2, the player's function key 0 or 1 is invalidated; any other component
        // never invalidates them.
        if (_isUjmlComponent && _instance != null) {
            Application instance = (Application) _instance;

            if (instance.getElement(0,
                                    player.getKeyMapValue("F1"))
                != null) {
                player.invalidateFunctionKey(0);
            }

            if (instance.getElement(0,
                                    player.getKeyMapValue("F2"))
                != null) {
                player.invalidateFunctionKey(1);
            }
        }
    }

    protected DisplayElement getElement(byte type,
                                        EventElement eventList,
                                        int event,
                                        int eventData) {
        // A target from the embedded app wins, and the superclass search runs only when none is
        // found.
        DisplayElement target = getElement(event, eventData);

        if (target == null) {
            target = super.getElement(type, 
                                      eventList, 
                                      event, 
                                      eventData);
        }

        return target;
    }

    DisplayElement getElement(int event, int eventData) {
        DisplayElement result = null;

        // Only an Application component can supply a target; any other gives null.
        if (_isUjmlComponent && _instance != null) {
            Application instance = (Application) _instance;

            result = instance.getElement(event, eventData);
        }

        return result;
    }

    // marks the held component as referenced for the player's collector
    void cgc_markReferenced(Player player) {
        // Nothing is marked after unprepareArgs has cleared the component.
        if (_instance != null) {
            player.cgc_process_component(_instance);
        }
    }
}
