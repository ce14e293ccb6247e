/*
 * Shows one Annotation as a single pin overlay on the map and pairs it with its own popup overlay.
 * A tap on either the pin or the popup first closes all other popups. It then reports the
 * annotation to the component as a Hash, which is released right after the event fires.
 */
package components.uie_MapView;

import components.data.Hash;

import jp.co.weltalin.android.maps.GeoPoint;
import jp.co.weltalin.android.maps.PinOverlay;

public class YahooAnnotation extends PinOverlay {
    private YahooMapViewImpl mMapViewImpl;
    private Annotation mAnnotation;
    private YahooPopupOverlay mPopupOverlay;

    public YahooAnnotation(YahooMapViewImpl mapViewImpl,
                           Annotation annotation) {
        // The pin image comes from the annotation's drawable, with bounds placing its bottom
        // center on the coordinate.
        super(boundCenterBottom(annotation.getDrawable()));
        mMapViewImpl = mapViewImpl;
        mAnnotation = annotation;
        mPopupOverlay = new YahooPopupOverlay(this);

        String snippet = "";
        if ((annotation.getCallout() & 2) != 0) {
            /* Callout flag 2: use a non-empty snippet */
            snippet = " ";
        }
        addPoint(new GeoPoint(mAnnotation.getLat(), mAnnotation.getLon()),
                 mAnnotation.getTitle(), snippet);
        // The popup overlay listens for focus changes on this pin.
        setOnFocusChangeListener(mPopupOverlay);
    }

    public Annotation getAnnotation() {
        return mAnnotation;
    }

    public YahooPopupOverlay getPopupOverlay() {
        return mPopupOverlay;
    }

    @Override
    protected void onTap(Object obj) {
        mMapViewImpl.closePopupsExceptFor(mPopupOverlay);
        uie_MapView component = mMapViewImpl.getComponent();
        Hash hash = uie_MapView.hashFromAnnotation(component.getServices(),
                                                   mAnnotation);
        component.fireOnAnnotationSelectedEvent(hash);
        component.getServices().releaseInstance(hash);
    }

    public void onPopupTap() {
        mMapViewImpl.closePopupsExceptFor(mPopupOverlay);
        uie_MapView component = mMapViewImpl.getComponent();
        Hash hash = uie_MapView.hashFromAnnotation(component.getServices(),
                                                   mAnnotation);
        // The popup path reports a callout-selected event with the value 2, while a pin tap
        // reports annotation selection.
        component.fireOnCalloutSelectedEvent(hash, 2);
        component.getServices().releaseInstance(hash);
    }
}
