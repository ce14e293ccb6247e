/*
 * Keeps the annotation list, per-group image URLs, hidden groups and a URL-keyed image cache for a
 * map component, and passes each change on to abstract view hooks that subclasses implement.
 * Public calls may come from any thread. They change shared state while holding this object's
 * monitor, then post a Runnable to the app's UI thread, which takes the same monitor before
 * calling the hooks. A cached image is used at once. An uncached URL is requested from the
 * component and leaves the drawable null until onImageLoaded stores it and refreshes every
 * annotation using that URL.
 */
package components.uie_MapView;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dalvavan.player.component.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import dalvavan.player.android.PlayerApp;

/**
 * This class calls the abstract view hooks only from Runnables on the UI thread while holding this
 * monitor. Because init stores the component and app that every other method dereferences, it must
 * be called first.
 */
public abstract class MapViewImpl {
    private final static String DEFAULT_PIN_DRAWABLE_NAME = "pin_red_l";
    private final static String MYLOCATION_DRAWABLE_NAME = "pin_head_l";

    private uie_MapView mComponent;
    private PlayerApp mApp;

    /**
     * Every annotation added and not yet removed, in insertion order, guarded by this monitor.
     * getAnnotations wraps this live list rather than copying it.
     */
    private ArrayList<Annotation> mAnnotations = new ArrayList<Annotation>();

    /**
     * Drawables that have finished loading, keyed by image URL. Only onImageLoaded fills it, and
     * nothing in this class removes entries.
     */
    private HashMap<String, Drawable> mAcquiredImages
        = new HashMap<String, Drawable>();
    /**
     * URLs with a load outstanding, so that each URL is requested only once until onImageLoaded or
     * onImageLoadFailed clears it.
     */
    private HashSet<String> mLoadingImageUrls = new HashSet<String>();
    /**
     * Image URL for each group id. An annotation with no image URL of its own falls back to this
     * one.
     */
    private HashMap<Integer, String> mGroupImageUrls
            = new HashMap<Integer, String>();
    /**
     * Group ids that are currently hidden. An annotation added to one of these groups starts out
     * hidden.
     */
    private HashSet<Integer> mHiddenGroups = new HashSet<Integer>();

    /**
     * Both pin drawables are created lazily by their getters and shared by every annotation that
     * uses them.
     */
    private Drawable mDefaultPinImage;
    private Drawable mMyLocationImage;

    public final void init(uie_MapView comp, PlayerApp app) {
        mComponent = comp;
        mApp = app;
    }

    public final uie_MapView getComponent() {
        return mComponent;
    }

    public final PlayerApp getPlayerApp() {
        return mApp;
    }

    /**
     * Center and span are read on the calling thread, so the view goes to the region that was
     * current when prepare was called.
     */
    public final void prepare() {
        final int toLat = mComponent.getCenterLat();
        final int toLon = mComponent.getCenterLon();
        final int spanLat = mComponent.getSpanLat();
        final int spanLon = mComponent.getSpanLon();
        mApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MapViewImpl.this) {
                    // prepareView may leave getView() null. Annotations and the region are applied
                    // only when a view exists, and annotations whose readyToShow is false are
                    // skipped here.
                    prepareView();
                    if (getView() != null) {
                        for (Annotation annotation : mAnnotations) {
                            if (annotation.readyToShow()) {
                                showViewForAnnotation(annotation);
                            }
                        }
                        updateView(toLat, toLon, spanLat, spanLon);
                    }
                }
            }
        });
    }

    /**
     * Only the view is torn down, so the annotations and caches stay for a later prepare to show
     * again.
     */
    public final void unprepare() {
        mApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MapViewImpl.this) {
                    if (getView() != null) {
                       unprepareView();
                    }
                }
            }
        });
    }

    public final void show() {
        final int toLat = mComponent.getCenterLat();
        final int toLon = mComponent.getCenterLon();
        final int spanLat = mComponent.getSpanLat();
        final int spanLon = mComponent.getSpanLon();
        mApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MapViewImpl.this) {
                    if (getView() != null) {
                        updateView(toLat, toLon, spanLat, spanLon);
                    }
                }
            }
        });
    }

    public final void hide() {
    }

    /**
     * Unlike show, this does not check getView(), so updateView has to cope with a view that does
     * not exist yet.
     */
    public final void update() {
        final int toLat = mComponent.getCenterLat();
        final int toLon = mComponent.getCenterLon();
        final int spanLat = mComponent.getSpanLat();
        final int spanLon = mComponent.getSpanLon();
        mApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MapViewImpl.this) {
                    updateView(toLat, toLon, spanLat, spanLon);
                }
            }
        });
    }

    /**
     * The drawable and hidden flag are set under the lock before the UI Runnable runs. With an
     * uncached URL the drawable is null at this point, a load is started, and onImageLoaded fills
     * it in later.
     */
    public final void addAnnotation(final Annotation annotation) {
        synchronized (this) {
            mAnnotations.add(annotation);
            String url = getImageUrlForAnnotation(annotation);
            annotation.setDrawable(prepareImageForUrl(url));
            annotation.setHidden(isHiddenGroup(annotation.getGroupId()));
        }
        mApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MapViewImpl.this) {
                    showViewForAnnotation(annotation);
                }
            }
        });
    }

    /**
     * Returns a read-only view of the live list, so it reflects later adds and removes.
     */
    public final List<Annotation> getAnnotations() {
        synchronized (this) {
            return Collections.unmodifiableList(mAnnotations);
        }
    }

    /**
     * Builds a fresh filtered list under the lock, so unlike getAnnotations the result does not
     * change after it is returned.
     */
    public final List<Annotation> getAnnotationsByTag(int tag) {
        synchronized (this) {
            ArrayList<Annotation> result = new ArrayList<Annotation>();
            for (Annotation annotation : mAnnotations) {
                if (annotation.getTag() == tag) {
                    result.add(annotation);
                }
            }
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * Same filtering as getAnnotationsByTag, but matching the group id.
     */
    public final List<Annotation> getAnnotationsByGroup(int group) {
        synchronized (this) {
            ArrayList<Annotation> result = new ArrayList<Annotation>();
            for (Annotation annotation : mAnnotations) {
                if (annotation.getGroupId() == group) {
                    result.add(annotation);
                }
            }
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * ArrayList.remove drops the first entry equal to each passed annotation. The view is still
     * asked to hide every passed annotation, including ones that were not in the list.
     */
    public final void removeAnnotations(
                                    final List<Annotation> annotations) {
        synchronized (this) {
            for (Annotation annotation : annotations) {
                mAnnotations.remove(annotation);
            }
        }
        mApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MapViewImpl.this) {
                    for (Annotation annotation : annotations) {
                        hideViewForAnnotation(annotation);
                    }
                }
            }
        });
    }

    public final void showAnnotationGroup(final int groupid) {
        // getAnnotationsByGroup takes the same monitor itself, which is allowed because Java
        // monitors are reentrant.
        final List<Annotation> annotations = getAnnotationsByGroup(groupid);
        synchronized (this) {
            mHiddenGroups.remove(groupid);
            for (Annotation annotation : annotations) {
                annotation.setHidden(false);
            }
        }
        mApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MapViewImpl.this) {
                    for (Annotation annotation : annotations) {
                        showViewForAnnotation(annotation);
                    }
                }
            }
        });
    }

    /**
     * Recording the id in mHiddenGroups makes annotations added to this group later start hidden
     * too.
     */
    public final void hideAnnotationGroup(int groupid) {
        final List<Annotation> annotations = getAnnotationsByGroup(groupid);
        synchronized (this) {
            mHiddenGroups.add(groupid);
            for (Annotation annotation : annotations) {
                annotation.setHidden(true);
            }
        }
        mApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MapViewImpl.this) {
                    for (Annotation annotation : annotations) {
                        hideViewForAnnotation(annotation);
                    }
                }
            }
        });
    }

    /**
     * Returns null when the group has no image URL.
     */
    public final String getImageUrlForGroup(int groupid) {
        synchronized (this) {
            return mGroupImageUrls.get(groupid);
        }
    }

    /**
     * A null url clears the group's image and falls back to the default pin. Every annotation
     * whose resolved URL equals the new one then gets the drawable, so if group 3 is set to
     * "a.png", an annotation in group 5 with its own URL "a.png" is updated too.
     */
    public final void setImageUrlForGroup(String url, int groupid) {
        Drawable d;
        ArrayList<Annotation> affectedAnnotations
                = new ArrayList<Annotation>();
        synchronized (this) {
            if (url != null) {
                mGroupImageUrls.put(groupid, url);
                d = prepareImageForUrl(url);
            } else {
                mGroupImageUrls.remove(groupid);
                d = getDefaultPinImage();
            }
            // d is null while the image is still loading. mGroupImageUrls is already updated, so
            // onImageLoaded will apply the image to these annotations when it arrives.
            if (d == null) {
                return;
            }
            for (Annotation annotation : mAnnotations) {
                String urlForAnnotation = getImageUrlForAnnotation(annotation);
                if ((url == null && urlForAnnotation == null)
                    || (url != null && url.equals(urlForAnnotation))) {
                    annotation.setDrawable(d);
                    affectedAnnotations.add(annotation);
                }
            }
        }
        // Copied into a final local so that the anonymous Runnable can capture it.
        final ArrayList<Annotation> annotations = affectedAnnotations;
        getPlayerApp().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MapViewImpl.this) {
                    for (Annotation annotation : annotations) {
                        updateViewForAnnotation(annotation);
                    }
                }
            }
        });
    }

    /**
     * A null image returns early and leaves the URL in mLoadingImageUrls. Otherwise the bitmap is
     * copied as immutable with the same config, so the cached drawable does not share the Image's
     * bitmap.
     */
    public void onImageLoaded(String url, Image image) {
        if (image == null) {
            return;
        }
        Drawable d;
        Bitmap b = (Bitmap) image.getAvailableContent();
        b = b.copy(b.getConfig(), false);
        d = adjustDrawable(new BitmapDrawable(b));

        ArrayList<Annotation> affectedAnnotations
                = new ArrayList<Annotation>();
        synchronized (this) {
            // Both steps happen under one lock, so no other call sees the URL as neither loading
            // nor cached and requests it again.
            mLoadingImageUrls.remove(url);
            mAcquiredImages.put(url, d);

            // Matching is on the resolved URL, so annotations with their own URL and annotations
            // inheriting it from their group are both updated.
            for (Annotation annotation : mAnnotations) {
                if (url.equals(getImageUrlForAnnotation(annotation))) {
                    annotation.setDrawable(d);
                    affectedAnnotations.add(annotation);
                }
            }
        }
        final ArrayList<Annotation> annotations = affectedAnnotations;
        mApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MapViewImpl.this) {
                    for (Annotation annotation : annotations) {
                        updateViewForAnnotation(annotation);
                    }
                }
            }
        });
    }

    /**
     * Clearing the entry lets a later lookup request this URL again. Annotations waiting on it
     * keep their null drawable.
     */
    public void onImageLoadFailed(String url) {
        synchronized (this) {
            mLoadingImageUrls.remove(url);
        }
    }

    /**
     * View hooks for subclasses.
     */
    public abstract View getView();
    public abstract void prepareView();
    public abstract void unprepareView();
    public abstract void updateView(int toLat, int toLon,
                                    int spanLat, int spanLon);
    public abstract void showViewForAnnotation(Annotation annotation);
    public abstract void hideViewForAnnotation(Annotation annotation);
    public abstract void updateViewForAnnotation(Annotation annotation);

    /**
     * On the first call, looks up the drawable resource by name in the app's package and caches it
     * with its bounds set. Later calls return the same instance.
     */
    public Drawable getDefaultPinImage() {
        synchronized (this) {
            if (mDefaultPinImage == null) {
                Resources r = mApp.getResources();
                int id
                    = r.getIdentifier(DEFAULT_PIN_DRAWABLE_NAME, "drawable",
                                      mApp.getPackageName());
                mDefaultPinImage = adjustDrawable(r.getDrawable(id));
            }
            return mDefaultPinImage;
        }
    }

    public Drawable getMyLocationImage() {
        synchronized (this) {
            if (mMyLocationImage == null) {
                Resources r = mApp.getResources();
                int id
                    = r.getIdentifier(MYLOCATION_DRAWABLE_NAME, "drawable",
                                      mApp.getPackageName());
                mMyLocationImage = adjustDrawable(r.getDrawable(id));
            }
            return mMyLocationImage;
        }
    }

    /**
     * Returns the default pin for a null URL, the cached drawable on a hit, and null on a miss. A
     * miss asks the component to load the URL unless a load is already pending, so two annotations
     * added with the same new URL cause only one loadImage call.
     */
    private Drawable prepareImageForUrl(String url) {
        Drawable d;
        synchronized (this) {
            if (url == null) {
                d = getDefaultPinImage();
            } else {
                d = mAcquiredImages.get(url);
                if (d == null) {
                    if (!mLoadingImageUrls.contains(url)) {
                        mLoadingImageUrls.add(url);
                        mComponent.loadImage(url);
                    }
                    d = null;
                }
            }
            return d;
        }
    }

    /**
     * Sets the bounds to the intrinsic size so the drawable draws at its natural size. The same
     * instance is modified and returned.
     */
    private Drawable adjustDrawable(Drawable d) {
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }

    private boolean isHiddenGroup(int groupid) {
        synchronized (this) {
            return mHiddenGroups.contains(groupid);
        }
    }

    /**
     * An annotation's own image URL takes precedence over its group's URL. The result is null when
     * neither is set.
     */
    private String getImageUrlForAnnotation(Annotation annotation) {
        synchronized (this) {
            String url;
            if (annotation.getImageUrl() != null) {
                url = annotation.getImageUrl();
            } else {
                url = getImageUrlForGroup(annotation.getGroupId());
            }
            return url;
        }
    }
}
