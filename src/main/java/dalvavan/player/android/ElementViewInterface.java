/*
 * Links a view to the ViewElement it shows, through a setter and a getter.
 */
package dalvavan.player.android;

public interface ElementViewInterface {
    public void setElement(ViewElement element);
    public ViewElement getElement();
}
