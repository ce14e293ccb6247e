/*
 * Wraps one Annotation as a single-item Google Maps overlay that draws its image at the
 * annotation's position. When tapped, it notifies the owning uie_MapView and shows the title in a
 * dialog.
 */
package components.uie_MapView;

import android.app.AlertDialog;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import components.data.Hash;

public class GoogleAnnotation extends ItemizedOverlay<OverlayItem> {

	public GoogleAnnotation(uie_MapView component, Annotation annotation) {
		// boundCenterBottom anchors the image's bottom centre on the point. populate must run
		// before drawing, so the overlay reads its one item through size and createItem.
		super(boundCenterBottom(annotation.getDrawable()));
		mComponent = component;
		mAnnotation = annotation;
		populate();
	}

	public Annotation getAnnotation() {
		return mAnnotation;
	}

	@Override
	public OverlayItem createItem(int i) {
		return new OverlayItem(new GeoPoint(mAnnotation.getLat(), mAnnotation.getLon()), mAnnotation.getTitle(), "");
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	protected boolean onTap(int index) {
		Hash hash = uie_MapView.hashFromAnnotation(mComponent.getServices(), mAnnotation);
		mComponent.fireOnAnnotationSelectedEvent(hash);
		mComponent.getServices().releaseInstance(hash);
		AlertDialog.Builder dialog;
		dialog = new AlertDialog.Builder(mComponent.thisView.getContext());
		dialog.setTitle(mAnnotation.getTitle());
		dialog.setMessage("");
		dialog.show();
		return true;
	}

	private uie_MapView mComponent;
	private Annotation mAnnotation;
}
