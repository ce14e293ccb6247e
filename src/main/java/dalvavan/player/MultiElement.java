/*
 * Implements one element class that serves several element type codes. Types 19 and 22 load remote
 * content or lock a named component factory, type 8 expands a named template into child elements,
 * type 6 keeps only a label, and every other code builds an edit field bound to a variable.
 * prepareArgs must run first, popping its arguments off the player's value stack in a fixed order.
 * show and hide then shift the stored position by the instance offset and back, and unprepareArgs
 * releases what prepareArgs acquired. For type 8, drawing, hit tests and events also go to the
 * template's children held in _expandedDisplayList.
 */
package dalvavan.player;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.dalvavan.player.component.PaintContext;

import java.util.Vector;

import dalvavan.player.android.ElementView;

final public class MultiElement extends DisplayElement implements EditListener {
    /**
     * Set only for types 19 and 22. resourceNotification searches it for the action of a notified
     * event type.
     */
    private EventElement _eventList;
    /**
     * Handle returned by prepareContent. It stays null when there was no URL or the factory lock
     * succeeded, and it is nulled again once released.
     */
    private RemoteObject _res;
    /**
     * True only while this element holds the factory lock on _name. unprepareArgs uses it for type
     * 22 to choose between unlocking the factory and releasing _res.
     */
    private boolean _componentFactoryLocked = false;
    /**
     * Stored because resourceNotification receives no type argument and must check for type 22
     * itself.
     */
    private byte _type;
    private char[] _name;
    private char[] _url;
    private char[] _label;
    /**
     * Variable index that the edit field reads and writes through containingApp. It is popped last
     * in prepareArgs, after all optional arguments.
     */
    private int _varid;
    /**
     * Five slots, set only for type 8 when a template name was given, otherwise null: exporting
     * application, child elements, per-child packed metadata, per-child event lists and generation
     * gaps. Every type-8 method checks it for null before forwarding.
     */
    Object[] _expandedDisplayList;

    // implementation of Element
    protected void prepareArgs(Player elementIterator, Player player,
            Application containingApp, byte type, short argMask,
            EventElement eventList,
            int x, int y) {
        _type = type;
        if (19 == type || 22 == type) {
            // Values are popped in a fixed order: the name (bit 0x02) before the URL (bit 0x01).
            // Reading them in the other order would swap the two strings. The URL is resolved
            // against the containing application's URL.
            _name = ((argMask & 0x02) != 0)
                    ? player.popString() : null;
            _url  = ((argMask & 0x01) != 0)
                    ? Player.parseURL(containingApp.getURL(), player.popString()) : null;
            _eventList = eventList;
            // If the named factory can be locked at once, nothing is downloaded and notification
            // 10 is sent immediately. Otherwise the URL is loaded with this element and the
            // application as context, and with neither a lock nor a URL, notification 11 is sent.
            if (22 == type && _name != null
                    && player.lockComponentFactory(_name)) {
                _componentFactoryLocked = true;
                player.notifyResource(10, containingApp, this);
            } else if (_url != null) {
                _res = player.prepareContent(_url,
                                             new Object[]{this, containingApp},
                                             true);
            } else {
                player.notifyResource(11, containingApp, this);
            }
        } else if (6 == type) {
            _label = ((argMask & 0x01) != 0)
                    ? player.popString() : Player.EMPTY_STRING; 
        } else if (8 == type) {
            if ((argMask & 0x01) != 0) {
                // template[0] holds the metadata triple and template[1] the application that
                // exported it. The children are prepared right away at this element's x, y so that
                // later calls can forward to them.
                Object[] template =
                        containingApp.getTemplate(new String(player.popString()));
                Object[] templateMetaData = (Object[]) template[0];
                Application exportingApp = (Application) template[1];
                long[] elements_types_flags_argMasks_argOffsets =
                        (long[]) templateMetaData[0];
                EventElement[] eventLists =
                        (EventElement[]) templateMetaData[1];
                int[] generationGaps =
                        (int[]) templateMetaData[2];
                DisplayElement[] expandedElements =
                        new DisplayElement[elements_types_flags_argMasks_argOffsets.length];
                _expandedDisplayList = new Object[]{
                        exportingApp,
                        expandedElements,
                        elements_types_flags_argMasks_argOffsets,
                        eventLists,
                        generationGaps
                };
                elementIterator.ElementIterator_prepareChildElements(expandedElements,
                                                         elements_types_flags_argMasks_argOffsets,
                                                         eventLists,
                                                         generationGaps,
                                                         exportingApp,
                                                         x,
                                                         y);
            }
        } else {
            // For type 9 no height bit is read, so h stays 0 and the view gets zero height.
            int w = 0;
            int h = 0;
            if (9 == type) {
                int instx = 0;
                int insty = 0;
                boolean hasTitle = (argMask & 0x10) != 0;
                if (hasTitle) {
                    // Each consumed flag is cleared with XOR so that only unread bits remain for
                    // trimValues. For example, argMask 0x1F pops the title, w, y and x, leaving
                    // 0x01, and trimValues then receives 0x00.
                    argMask = (short) (argMask ^ 0x10);
                }
                _label = hasTitle
                        ? player.popString() : Player.EMPTY_STRING;
                if ((argMask & 0x08) != 0) {
                    w = player.popInt();
                    argMask = (short) (argMask ^ 0x08);
                }
                if ((argMask & 0x04) != 0) {
                    insty = y + player.popInt();
                    argMask = (short) (argMask ^ 0x04);
                }
                if ((argMask & 0x02) != 0) {
                    instx = x + player.popInt();
                    argMask = (short) (argMask ^ 0x02);
                }
                // When bit 0x02 or 0x04 is absent, the coordinate stays 0 rather than taking the x
                // or y offset.
                setXY(instx, insty);
                setWidthHeight(w, h);

                /* Back this element with its own Android view */
                this._type = 9;
                ElementView theView = new ElementView((Context) player.getPlayerApp());
                theView.setElement(this);
                thisView = theView;
                isSubView = false; // mark it as a root of not sub view
                parentView = currentView; // current view will be set as the parent view

                theView.setMinimumWidth(w);
                theView.setMinimumHeight(h);
                theView.setSize(w, h);
                theView.setBackgroundColor(Color.TRANSPARENT);
                theView.setVisibility(View.VISIBLE);
            } else {
                int instx = 0;
                int insty = 0;
                // Unlike type 9, this branch also pops a height, so every flag sits one bit
                // higher: title 0x20, h 0x10, w 0x08, y 0x04, x 0x02.
                boolean hasTitle = (argMask & 0x20) != 0;
                if (hasTitle) {
                    argMask = (short) (argMask ^ 0x20);
                }
                _label = hasTitle
                        ? player.popString() : Player.EMPTY_STRING;
                if ((argMask & 0x10) != 0) {
                    h = player.popInt();
                    argMask = (short) (argMask ^ 0x10);
                }
                if ((argMask & 0x08) != 0) {
                    w = player.popInt();
                    argMask = (short) (argMask ^ 0x08);
                }
                if ((argMask & 0x04) != 0) {
                    insty = y + player.popInt();
                    argMask = (short) (argMask ^ 0x04);
                }
                if ((argMask & 0x02) != 0) {
                    instx = x + player.popInt();
                    argMask = (short) (argMask ^ 0x02);
                }

                setXY(instx, insty);
                setWidthHeight(w, h);
            }
            // Bit 0 is toggled before the call and the variable index is popped after it. For
            // example, a remaining mask of 0x01 passes 0x00, then _varid is read.
            player.trimValues((short) (argMask ^ 0x01));
            _varid = player.popInt();
            // Registers this element as the player's edit listener. unprepareArgs undoes this with
            // clearEdit for every type except 6.
            player.setEdit(containingApp, this);
        }
    }

    protected int show(Player elementIterator, Player player,
            byte type, int instanceX, int instanceY,
            int clipXstart, int clipYstart,
            int clipXend, int clipYend) {
        // The stored position is relative while hidden and absolute while shown. For example,
        // stored (5, 7) at instance (100, 200) becomes (105, 207) here, and hide subtracts the
        // same offset again.
        int x = instanceX + getX();
        int y = instanceY + getY(); 
        setXY(x, y);
        // an editor (types 9, 11) reaches from x, y as far as the clip allows
        if (9 == type || 11 == type) player.addToDirtyRect(x, y, clipXend, clipYend);
        // Template children are shown at this element's absolute position, before its own
        // children.
        if (8 == type && null != _expandedDisplayList) {
            DisplayElement[] expandedElements =
                    (DisplayElement[]) _expandedDisplayList[1];
            long[] elements_types_flags_argMasks_argOffsets =
                    (long[]) _expandedDisplayList[2];
            EventElement[] eventLists =
                    (EventElement[]) _expandedDisplayList[3];
            int[] generationGaps =
                    (int[]) _expandedDisplayList[4];
            elementIterator.ElementIterator_showChildElements(expandedElements,
                                 elements_types_flags_argMasks_argOffsets,
                                 eventLists,
                                 generationGaps, x, y, clipXstart, clipYstart, clipXend, clipYend);
        }
        return showChildElements(elementIterator, player, instanceX, instanceY, clipXstart, clipYstart, clipXend, clipYend);
    }

    protected int display(Player elementIterator, Player player,
            byte type, PaintContext paintContext) {
        if (8 == type && null != _expandedDisplayList) {
            DisplayElement[] expandedElements =
                    (DisplayElement[]) _expandedDisplayList[1];
            long[] elements_types_flags_argMasks_argOffsets =
                    (long[]) _expandedDisplayList[2];
            EventElement[] eventLists =
                    (EventElement[]) _expandedDisplayList[3];
            int[] generationGaps =
                    (int[]) _expandedDisplayList[4];
            elementIterator.ElementIterator_displayChildElements(expandedElements,
                                 elements_types_flags_argMasks_argOffsets,
                                 eventLists,
                                 generationGaps,
                                 paintContext);
        }
        return displayChildElements(elementIterator, player, paintContext);
    }
    
    protected int hide(Player elementIterator, Player player,
            byte type, int instanceX, int instanceY,
            int clipXstart, int clipYstart,
            int clipXend, int clipYend) {
        // Own children are hidden first, the reverse of show. The template children are then
        // hidden using the still-absolute getX() and getY().
        int generationGap =
        hideChildElements(elementIterator, player, instanceX, instanceY, clipXstart, clipYstart, clipXend, clipYend);
        if (8 == type && null != _expandedDisplayList) {
            DisplayElement[] expandedElements =
                    (DisplayElement[]) _expandedDisplayList[1];
            long[] elements_types_flags_argMasks_argOffsets =
                    (long[]) _expandedDisplayList[2];
            EventElement[] eventLists =
                    (EventElement[]) _expandedDisplayList[3];
            int[] generationGaps =
                    (int[]) _expandedDisplayList[4];
            elementIterator.ElementIterator_hideChildElements(expandedElements,
                    elements_types_flags_argMasks_argOffsets,
                    eventLists,
                    generationGaps, getX(), getY(), clipXstart, clipYstart, clipXend, clipYend);
        }
        // The dirty rectangle uses the absolute position, so it must be added before the offset is
        // removed below.
        if (9 == type || 11 == type) player.addToDirtyRect(getX(), getY(), clipXend, clipYend);
        // Restores the relative position: (105, 207) minus instance (100, 200) gives back (5, 7).
        int x = getX() - instanceX;
        int y = getY() - instanceY;
        setXY(x, y);
        return generationGap;
    }
    
    protected void unprepareArgs(Player player, byte type) {
        // Release mirrors prepareArgs: drop pending content for 19, unlock or drop content for 22,
        // and unprepare the template children for 8.
        if (19 == type) {
            if (_res != null) {
                player.unprepareContent(_res, this);
                _res = null;
            }
        } else if (22 == type) {
            if (_componentFactoryLocked) {
                player.unlockComponentFactory(new String(_name));
                _name = null;
                _componentFactoryLocked = false;
            } else {
                player.unprepareContent(_res, this);
                _res = null;
            }
        } else if (8 == type) {
            if (null != _expandedDisplayList) {
                DisplayElement[] expandedElements =
                        (DisplayElement[]) _expandedDisplayList[1];
                long[] elements_types_flags_argMasks_argOffsets =
                        (long[]) _expandedDisplayList[2];
                EventElement[] eventLists =
                        (EventElement[]) _expandedDisplayList[3];
                unprepareChildElements(player, expandedElements,
                        elements_types_flags_argMasks_argOffsets, eventLists);
            }
        } else {
            // Type 6 never called setEdit, so only the other edit types need clearEdit.
            _label = null;
            if (6 != type) {
                player.clearEdit(this);
            }
        }
        // Runs for every type, after the type-specific release.
        player.cancelTasksSponsoredBy(this);
    }

    protected boolean runKeySelectEventHandler(
            Player player,
            Application containingApp,
            byte type,
            EventElement eventList,
            Integer keyCode) {
        boolean z = false;
        // For type 8 only the template children receive the key event, and the base handler is not
        // consulted. Without a template the result is false.
        if (8 == type) {
            if (null != _expandedDisplayList) {
                Application exportingApp = (Application) _expandedDisplayList[0];
                DisplayElement[] expandedElements =
                        (DisplayElement[]) _expandedDisplayList[1];
                long[] elements_types_flags_argMasks_argOffsets =
                        (long[]) _expandedDisplayList[2];
                EventElement[] eventLists =
                        (EventElement[]) _expandedDisplayList[3];
                z = DisplayElement.runKeySelectEventHandler(
                        player,
                        exportingApp,
                        expandedElements,
                        elements_types_flags_argMasks_argOffsets,
                        eventLists,
                        keyCode);
            }
        } else {
            z = super.runKeySelectEventHandler(player, containingApp, type, eventList, keyCode);
        }
        return z;
    }
    
    protected int getMouseHitCandidates(
            Player elementIterator,
            Player player,
            Application containingApp,
            byte type,
            EventElement eventList,
            int[] mouseCoordinates,
            Vector candidates_out,
            Vector eventElements_out,
            Vector containingApps_out) {
        if (8 == type && null != _expandedDisplayList) {
            Application exportingApp = (Application) _expandedDisplayList[0];
            DisplayElement[] expandedElements =
                    (DisplayElement[]) _expandedDisplayList[1];
            long[] elements_types_flags_argMasks_argOffsets =
                    (long[]) _expandedDisplayList[2];
            EventElement[] eventLists =
                    (EventElement[]) _expandedDisplayList[3];
            int[] generationGaps =
                    (int[]) _expandedDisplayList[4];
            elementIterator.ElementIterator_getMouseHitCandidates(
                    expandedElements,
                    elements_types_flags_argMasks_argOffsets,
                    eventLists,
                    generationGaps,
                    exportingApp,
                    mouseCoordinates,
                    candidates_out,
                    eventElements_out,
                    containingApps_out);
        }
        return super.getMouseHitCandidates(
                elementIterator,
                player,
                containingApp,
                type,
                eventList,
                mouseCoordinates,
                candidates_out,
                eventElements_out,
                containingApps_out);
    }
    
    protected boolean runNonSelectEventHandler(
            Player player,
            Application containingApp,
            byte type,
            EventElement eventList,
            int eventType) {
        // Template children get the event first, and the base handler runs only if none of them
        // handled it.
        if (8 == type && null != _expandedDisplayList) {
            Application exportingApp = (Application) _expandedDisplayList[0];
            DisplayElement[] expandedElements =
                    (DisplayElement[]) _expandedDisplayList[1];
            long[] elements_types_flags_argMasks_argOffsets =
                    (long[]) _expandedDisplayList[2];
            EventElement[] eventLists =
                    (EventElement[]) _expandedDisplayList[3];
            if (DisplayElement.runNonSelectEventHandler(
                    player,
                    exportingApp,
                    expandedElements,
                    elements_types_flags_argMasks_argOffsets,
                    eventLists,
                    eventType)){
                return true;
            }
        }
                return super.runNonSelectEventHandler(player, containingApp, type, eventList, eventType);
    }
    
    protected boolean runPointerEventHandler(
            Player player,
            Application containingApp,
            byte type,
            EventElement eventList,
            int[] params) {
        boolean z = false;
        // As with key events, type 8 dispatches only to template children and returns false when
        // there is no template.
        if (8 == type) {
            if (null != _expandedDisplayList) {
                Application exportingApp = (Application) _expandedDisplayList[0];
                DisplayElement[] expandedElements =
                        (DisplayElement[]) _expandedDisplayList[1];
                long[] elements_types_flags_argMasks_argOffsets =
                        (long[]) _expandedDisplayList[2];
                EventElement[] eventLists =
                        (EventElement[]) _expandedDisplayList[3];
                z = DisplayElement.runPointerEventHandler(
                        player,
                        exportingApp,
                        expandedElements,
                        elements_types_flags_argMasks_argOffsets,
                        eventLists,
                        params);
            }
        } else {
                z = super.runPointerEventHandler(player, containingApp, type, eventList, params);
        }
        return z;
    }

    protected DisplayElement getElement(byte elementType, EventElement eventList,
            int eventType, int keyCode) {
        DisplayElement element;
        // Searches the template children first and falls back to the base lookup when none
        // matches.
        if (8 == elementType && null != _expandedDisplayList) {
            DisplayElement[] expandedElements =
                    (DisplayElement[]) _expandedDisplayList[1];
            long[] elements_types_flags_argMasks_argOffsets =
                    (long[]) _expandedDisplayList[2];
            EventElement[] eventLists =
                    (EventElement[]) _expandedDisplayList[3];
            element = DisplayElement.getElement(expandedElements,
                    elements_types_flags_argMasks_argOffsets, eventLists, eventType,keyCode);
            if (null != element) {
                return element;
            }
        }
        element = super.getElement(elementType, eventList, eventType, keyCode);
        return element;
    }

    /**
     * Returns the action bound to eventType in this element's event list, or null when there is no
     * list or no match.
     */
    public Code resourceNotification(Player player, int eventType) {
        Code resultingAction = null;
        if (null != _eventList) {
            EventElement eventElement = _eventList.findEvent(eventType);
            if (null != eventElement) {
                resultingAction = eventElement.getAction();
            }
        }
        // For a loaded type-22 download that is a byte array and not the broken marker, the bytes
        // are decoded into a factory registered under _name. The factory is then locked, and the
        // downloaded content is released.
        if (10 == eventType && 22 == _type && null != _res) {
            if (null != _res.getContent() 
                    && _res.getContent() instanceof byte[]
                    && RemoteObject.BROKEN_RES != _res.getContent() && _name != null) {
                player.decodeUjmlComponentFactory(
                        _name, _url, (byte[])_res.getContent());
                // If the lock fails, the flag stays false while _res is still cleared below.
                if (player.lockComponentFactory(_name)) {
                    _componentFactoryLocked = true;
                }
                player.unprepareContent(_res, this);
                _res = null;
            }
        }
        return resultingAction;
    }

    // implementation of EditListener
    public char[] getEditLabel() {
        return _label;
    }

    /**
     * Writes go to the variable chosen by _varid in the given application.
     */
    public void setEditVariableStringValue(
            Player player,
            Application containingApp,
            char[] newValue) {
        containingApp.setVariableStringValue(
                player, _varid, newValue);
    }

    public char[] getEditVariableValue(
            Player player,
            Application containingApp) {
        return containingApp.getVariableValueAsString(player, _varid);
    }

    /**
     * While shown, these return absolute coordinates, because show added the instance offset.
     */
    public int getEditX() {
        return this.getX();
    }

    public int getEditY() {
        return this.getY();
    }

    public int getEditWidth() {
        return this.getWidth();
    }
    
    public int getEditHeight() {
        return this.getHeight();
    }
}
