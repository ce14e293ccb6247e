/*
 * A popup tied to one annotation pin, passing a tap on it to that pin's onPopupTap.
 */
package components.uie_MapView;

import jp.co.weltalin.android.maps.OverlayItem;
import jp.co.weltalin.android.maps.PopupOverlay;

public class YahooPopupOverlay extends PopupOverlay {
    private YahooAnnotation mAnnotation;

    public YahooPopupOverlay(YahooAnnotation annotation) {
        super();
        mAnnotation = annotation;
    }

    @Override
    public void onTap(OverlayItem oi) {
        mAnnotation.onPopupTap();
    }
}
