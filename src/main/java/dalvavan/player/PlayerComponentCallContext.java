package dalvavan.player;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

/**
 * Call context of one component call made through the player: the arguments are popped from the
 * player's eval stack (argument 0 on top) and the return value is pushed back onto it.
 */
public class PlayerComponentCallContext implements CallContext {
    private final Player mPlayer;

    /**
     * The application that makes the call.
     */
    final Application mCallersBaseApp;

    private boolean mHasReturnValue = false;
    private Object mReturnValue = null;

    public PlayerComponentCallContext(Player player, Application callersBaseApp) {
        mPlayer = player;
        mCallersBaseApp = callersBaseApp;
    }

    /**
     * Calls the function of the referenced interface, then pushes the value the component set
     * with setReturnValue, if any. A UJML component leaves its result on the stack itself.
     */
    public void callAndPushResult(InterfaceReference ref, int functionIndex) {
        ref.getComponent().call(ref.getInterfaceId(), functionIndex, this);
        if (mHasReturnValue) {
            final Object value = mReturnValue;
            mHasReturnValue = false;
            mReturnValue = null;
            if (value instanceof Integer) {
                mPlayer.pushInt(((Integer) value).intValue());
            } else if (value instanceof Boolean) {
                mPlayer.pushBoolean(((Boolean) value).booleanValue());
            } else if (value instanceof InterfaceReference) {
                mPlayer.pushReference((InterfaceReference) value);
            } else if (value instanceof char[]) {
                mPlayer.pushString((char[]) value);
            } else if (value != null) {
                // strings, and numbers as their text
                mPlayer.pushString(value.toString().toCharArray());
            } else {
                // null fills the slot with nothing: a null reference or false when popped
                mPlayer.pushString(null);
            }
        }
    }

    // implementation of CallContext
    public boolean getParameters(Object[] typesInValuesOut) {
        for (int i = 0; i < typesInValuesOut.length; i++) {
            final Object type = typesInValuesOut[i];
            if (type == Component.TYPE_INTEGER) {
                typesInValuesOut[i] = new Integer(mPlayer.popInt());
            } else if (type == Component.TYPE_STRING) {
                final char[] s = mPlayer.popString();
                if (s == null) {
                    return false;
                }
                typesInValuesOut[i] = new String(s);
            } else if (type == Component.TYPE_BOOLEAN) {
                typesInValuesOut[i] = Boolean.valueOf(mPlayer.popBoolean());
            } else if (type == Component.TYPE_REFERENCE) {
                typesInValuesOut[i] = mPlayer.popReference();
            } else {
                return false;
            }
        }
        return true;
    }

    public void setReturnValue(Object value) {
        mReturnValue = value;
        mHasReturnValue = true;
    }

    public void signalUJMLException() {
        throw new RuntimeException();
    }

    public String urlFromRelativeReference(String relativeUrl) {
        return new String(Player.parseURL(mCallersBaseApp.getURL(), relativeUrl.toCharArray()));
    }
}
