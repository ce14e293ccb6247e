/*
 * Keeps one process-wide set of IAndroidInterrupt subscribers and forwards a short event code to
 * each of them. All three methods lock the same instance, so a subscribe or unsubscribe from
 * another thread waits until a running broadcast ends.
 */
package dalvavan.player.android;

import java.util.HashSet;
import java.util.Iterator;

public class AndroidInterruptEventHandler {
    public static final AndroidInterruptEventHandler INSTANCE = new AndroidInterruptEventHandler();
    /**
     * Set semantics: subscribing the same object twice keeps one entry, and broadcast order is
     * unspecified.
     */
    private HashSet<IAndroidInterrupt> aAndroidInterrupts = new HashSet<IAndroidInterrupt>();

    private AndroidInterruptEventHandler() {
    }

    public synchronized void subscribeInterruptObject(IAndroidInterrupt obj) {
        aAndroidInterrupts.add(obj);
    }

    public synchronized void unsubscribeInterruptObject(IAndroidInterrupt obj) {
        aAndroidInterrupts.remove(obj);
    }

    public synchronized void NotifyAll(short event) {
        if(aAndroidInterrupts.size() > 0) {
            Iterator<IAndroidInterrupt> element = aAndroidInterrupts.iterator();

            if(element != null) {
                while(element.hasNext()) {
                    IAndroidInterrupt obj = element.next();
                    obj.onEvent(event);
                }
            }
        }
    }
}
