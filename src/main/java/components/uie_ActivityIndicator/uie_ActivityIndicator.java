package components.uie_ActivityIndicator;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.dalvavan.player.component.BaseComponent;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.InterfaceReference;

import java.io.InputStream;

import dalvavan.player.Player;
import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;

/**
 * Player Component for ActivityIndicator
 * 
 */
public class uie_ActivityIndicator extends BaseComponent {

	/* Activity Indicator interface name */
	static final String INTERFACE_NAME = "uie_IActivityIndicator";

	/* Activity Indicator interface index */
	static final int INTERFACE_ID = 0;
	
	//White indicator, shown with the default progress bar style.
	static final int COLOR_WHITE = -1;
	//Gray indicator, shown with the inverse progress bar style.
	static final int COLOR_GRAY = -8355712;
	
	//The frame or view. A system variable.
	static final String KEY_SYS_WIDTH="sys.width";
	static final String KEY_SYS_HEIGHT="sys.height";
	
	//#public: Allow program control of animation, default = YES
	static final String KEY_ACTIVITY_ANIMATE="activity.animate";
	//#public: Set the color, default = COLOR_WHITE
	static final String KEY_ACTIVITY_INDICATOR_COLOR="activity.indicatorColor";
	//#public: Hide the indicator when it is not animating, default = YES
	static final String KEY_ACTIVITY_HIDE_WHEN_COMPLETE="activity.hideWhenComplete";
	
	static final String KEY_ACTIVITY_INDICATOR_IMAGE_FILE="activity.imageFile";
	static final String KEY_ACTIVITY_INDICATOR_NUM_IMAGES="activity.numImages";
	static final String KEY_ACTIVITY_INDICATOR_IMAGE_STRIP_HORIZONTAL="activity.imageStripHorizontal";
	static final String KEY_ACTIVITY_INDICATOR_FRAME_DURATION="activity.frameDuration";

	/* Use CustomAnimation? */
	private boolean mUseCustomAnimation = false;

	/* ActivityIndicator xy = frame origin: */
	private int mX = 0;
	private int mY = 0;
	
	/* ActivityIndicator display size in original pixels */
	private int mDisplayWidth = 40;
	private int mDisplayHeight = 40;
	
	/* ActivityIndicator animation state */
	private boolean mAnimate = true;
	
	/* ActivityIndicator Color */
	private int mIndicatorColor = COLOR_WHITE;
	
	/* ActivityIndicator visibility when stopped */
	private boolean mHideWhenComplete = true;

	/* ActivityIndicator animation parameters */
	private String mImageFile = null;
	private int mNumImages = 0;
	private boolean mImageStripHorizontal = false;
	private int mFrameDuration = 100;
	private AnimationDrawable mCustomAnimation;
	
	/* ActivityIndicator display element */
	private StoppableProgressBar mProgress;

	/* Application Context */
	private final PlayerApp mApp;

	/**
	 * Create a new Component
	 */
	public uie_ActivityIndicator(Object implementer) {
		
		super(implementer);
		
		//Application context for running in UI thread and getting resources
		mApp = (PlayerApp) uieInternal_getPlayer().getPlayerApp();

		// Initialize from component reflector
		reflectProperties();
	}
	
	/*
	 * COMPONENT OPERATIONS
	 */

	@Override
	public int getInterfaceId(final String interfaceName) {
		if (INTERFACE_NAME.equals(interfaceName))
			return INTERFACE_ID;
		else
			return super.getInterfaceId(interfaceName);
	}

	@Override
	public void call(final int interfaceId, final int methodId,
			final CallContext context) {
		switch (interfaceId) {
		case INTERFACE_ID:
			// no methods handled on this interface
			break;
		default:
			super.call(interfaceId, methodId, context);
			break;
		}
	}
	
	@Override
	public void init(final InterfaceReference data, final InterfaceReference style,
			final InterfaceReference context) {
		super.init(data, style, context);

		// initialize from properties
		syncProperties();
	}
	
	
	/*
	 * ACTIVITY INDICATOR OPERATIONS
	 */
	
	@Override
	public void show(final int x, final int y) {
		mX = x;
		mY = y;
		// Synced before posting so the UI-thread code uses the current properties.
		syncProperties();
		
		// show ProgressBar on top
		mApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removes any earlier view so repeated show calls do not stack indicators.
				if (mProgress != null)
					removeView();
				addView();
			}
		});
	}	
	
	@Override
	public void hide() {
		mApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgress != null)
					removeView();
			}
		});
	}

	@Override
	public void update() {
		
		// Indicator Color change requires replacement of progress bar
		final boolean renew = mIndicatorColor != getInt(KEY_ACTIVITY_INDICATOR_COLOR, mIndicatorColor);
		
		syncProperties();
		
		// With no indicator shown, only the properties change. The next show builds the view from
		// them.
		if (mProgress!=null){
		    mApp.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
				    // Checked again on the UI thread, because a hide posted earlier may already
				    // have removed the view.
				    if (mProgress != null)
				    	// replace progress bar?
					    if (renew) {
						    removeView();
						    addView();
					    } else {
						    updateView(mProgress);
						    mProgress.invalidate();
					    }
			    }
		    });
		}
		
	}
	
	private void syncProperties() {
		updateProperties();
		// When validation fails, the corrected values are written back to the properties. Only the
		// five basic properties are written; the image properties are not.
		if (!checkProperties())
			reflectProperties();
	}
	
	private void updateProperties() {
		// mX, mY updated from show(x,y) call.
		mDisplayWidth = getInt(KEY_SYS_WIDTH, mDisplayWidth);
		mDisplayHeight = getInt(KEY_SYS_HEIGHT, mDisplayHeight);
		mAnimate = getBool(KEY_ACTIVITY_ANIMATE, mAnimate);
		mIndicatorColor = getInt(KEY_ACTIVITY_INDICATOR_COLOR, mIndicatorColor);
		mHideWhenComplete = getBool(KEY_ACTIVITY_HIDE_WHEN_COMPLETE, mHideWhenComplete);
		
		// Image properties fall back to fixed defaults rather than current values, so a cleared
		// property returns to its default.
		mImageFile = getString(KEY_ACTIVITY_INDICATOR_IMAGE_FILE, null);
		mNumImages = getInt(KEY_ACTIVITY_INDICATOR_NUM_IMAGES, 0);
		mImageStripHorizontal = getBool(KEY_ACTIVITY_INDICATOR_IMAGE_STRIP_HORIZONTAL, false);
		mFrameDuration = getInt(KEY_ACTIVITY_INDICATOR_FRAME_DURATION, 100);
	}
	
	private boolean checkProperties() {
		// Only support standard colors
		if (mIndicatorColor != COLOR_WHITE && mIndicatorColor != COLOR_GRAY) {
			mIndicatorColor = COLOR_WHITE;
			return false;
		}
		else if (mImageFile == null || (mNumImages != 0) && loadImageFile() != null)
			return true;
			
		return false;
	}
	
	private AnimationDrawable loadImageFile() {
		InputStream in = null;
		// Reset first so any failure below leaves the custom animation off and the method returns
		// null.
		mUseCustomAnimation = false;
		mCustomAnimation = new AnimationDrawable();
		mCustomAnimation.setOneShot(false);
		
		// create absolute path from app root url and relative app path
		final String baseurl = new String(uieInternal_getPlayer().getApp().getURL());
		// The image file is resolved relative to the app URL.
		final String imagepath = new String(Player.parseURL(baseurl.toCharArray(), mImageFile.toCharArray()));
		
		try {
	        // read image file into byte array
	        in = mApp.getResourceAsStream(imagepath);
	        if (in != null) {
		// removing "/" from the front of complete path, asset paths are relative
                String path = imagepath.startsWith("/") ? imagepath.substring("/".length()) : imagepath;
	    		final AssetFileDescriptor fd = mApp.getAssets().openFd(path);
	    		final byte[] bytes;
	    		try { bytes = new byte[Long.valueOf(fd.getLength()).intValue()]; } finally { fd.close(); }
	    		int off = 0, n;
	    		while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) off += n;
			
		    	// create a Bitmap to split
		    	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		    	decodeOptions.inJustDecodeBounds = false;
		    	Bitmap wholeImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
		    	
		    	int portionWidth = 0;
		    	int portionHeight = 0;
		    	
		    	// determine dimensions of each image portion from strip orientation and # images
		    	if (mImageStripHorizontal) {
		    		// Example: a horizontal 400x40 strip with 10 images gives 40x40 portions, and
		    		// frame i starts at x = i*40. Integer division drops leftover pixels.
		    		portionWidth = wholeImage.getWidth() / mNumImages;
		    		portionHeight = wholeImage.getHeight();
		    	} else {
		    		portionWidth = wholeImage.getWidth();
		    		portionHeight = wholeImage.getHeight() / mNumImages;
		    	}
		    	
		    	for (int i = 0; i < mNumImages; i++) {
		    		
			    	int[] bmpData = new int[wholeImage.getWidth() *  wholeImage.getHeight()];
		    		BitmapDrawable portion;
		    		
		    		// slice bitmaps according to strip orientation and create AnimationDrawable			

		    		if (mImageStripHorizontal) {
		    			final Bitmap rawPortion = Bitmap.createBitmap(wholeImage, i * portionWidth, 0, portionWidth, portionHeight);
		    			// Every frame is scaled to the display size, whatever its size in the
		    			// strip.
		    			portion = new BitmapDrawable(Bitmap.createScaledBitmap(rawPortion, mDisplayWidth, mDisplayHeight, true));
		    		} else {
		    			final Bitmap rawPortion = Bitmap.createBitmap(wholeImage, 0, i * portionHeight, portionWidth, portionHeight);
		    			portion = new BitmapDrawable(Bitmap.createScaledBitmap(rawPortion, mDisplayWidth, mDisplayHeight, true));
		    		}
		    		
		    		// add to animation
		    		mCustomAnimation.addFrame(portion, mFrameDuration);
		    	}
		    	
		    	mUseCustomAnimation = true;
		    }
		} catch (Throwable t) {
		} finally {
	    	try { if (in != null) in.close(); } catch (Throwable t) { }
		}
		
		return mUseCustomAnimation ? mCustomAnimation : null;
	}
	
	
	/*
	 * ACTIVITY INDICATOR OPERATIONS (Internal)
	 */

	private void reflectProperties() {
		setInt(KEY_SYS_WIDTH, mDisplayWidth);
		setInt(KEY_SYS_HEIGHT, mDisplayHeight);
		setBool(KEY_ACTIVITY_ANIMATE, mAnimate);
		setInt(KEY_ACTIVITY_INDICATOR_COLOR, mIndicatorColor);
		setBool(KEY_ACTIVITY_HIDE_WHEN_COMPLETE, mHideWhenComplete);
	}
	
	private void addView() {
		
		if (mProgress != null)
			removeView();
		
		// The style can only be set at construction, which is why a color change in update
		// replaces the whole progress bar.
		final int style = (mIndicatorColor == COLOR_GRAY)
			? android.R.attr.progressBarStyleInverse : android.R.attr.progressBarStyle;
		
		mProgress = new StoppableProgressBar(mApp, null, style);
		// An AnimationDrawable is Animatable, so StoppableProgressBar starts and stops it along
		// with mAnimate.
		if (mUseCustomAnimation)
			mProgress.setIndeterminateDrawable(mCustomAnimation);
			
		updateView(mProgress);
		mApp.getFrame().addView(mProgress);
	}
	
	private void removeView() {
		if (mProgress != null) {
			mApp.getFrame().removeView(mProgress);
			mProgress = null;
		}
	}
	
	private void updateView(final StoppableProgressBar indc) {
		// Position comes from the last show(x, y); size comes from sys.width and sys.height.
		indc.setLayoutParams(new UieLayout.LayoutParams(mDisplayWidth, mDisplayHeight, mX, mY));
		indc.setAnimate(mAnimate);
		// A stopped indicator is hidden only when hideWhenComplete is set. Otherwise it stays
		// visible, frozen.
		indc.setVisibility((!mAnimate && mHideWhenComplete) ? View.GONE : View.VISIBLE);
	}

}
