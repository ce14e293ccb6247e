package dalvavan.library.audio;

import android.os.Debug;
import android.util.Log;

/**
 * Logs the Java and the native heap, each as size, allocated and free bytes.
 */
final class NativeHeapDebug {
    private static final String TAG = "NativeHeapDebug";

    private NativeHeapDebug() {
    }

    public static void log(String msg) {
        Runtime rt = Runtime.getRuntime();
        long javaSize = rt.totalMemory();
        long javaFree = rt.freeMemory();
        Log.d(TAG, msg + " Java: " + javaSize + ", " + (javaSize - javaFree) + ", " + javaFree
                + " Native: " + Debug.getNativeHeapSize() + ", " + Debug.getNativeHeapAllocatedSize()
                + ", " + Debug.getNativeHeapFreeSize());
    }
}
