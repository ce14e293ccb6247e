/*
 * Receives scroll start and stop by direction, zoom percentage and page number changes from a
 * view.
 */
package dalvavan.player.generic;

public interface ViewObserver {
    void scrollStarted(final int direction);
    void scrollStopped(final int direction);
    void zoomChanged(final int percent);
    void pageChanged(final int number);
}
