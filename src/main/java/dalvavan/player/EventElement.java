/*
 * Holds one node of an immutable, singly linked list of events, each pairing a type with an
 * expression offset and an action; findEvent walks from a node to the first one of a given type.
 */
package dalvavan.player;

final class EventElement {
    private final byte  _type;
    private final int   _acceleratorNamesExpressionOffset;
    private final Code  _action;
    private final EventElement  _next;
    
    EventElement(byte type, int acceleratorNamesExpressionOffset,
                 Code action, EventElement next)
    {
        _type = type;
        _acceleratorNamesExpressionOffset = acceleratorNamesExpressionOffset;
        _action = action;
        _next = next;
    }

    int getType() {
        return _type;
    }
    
    int getAcceleratorNamesExpressionOffset() {
        return _acceleratorNamesExpressionOffset;
    }
	
    Code getAction() {
        return _action;
    }
	
    /**
     * Recursion returns the nearest match from this node on, or null past the tail. The stored
     * byte is sign-extended, so a type built from 200 matches only -56, the value getType returns.
     */
    EventElement findEvent(int type) {
        if (type == _type) {
            return this;
        } else
    	    return _next != null? _next.findEvent(type) : null;
    }
	
}
