package dalvavan.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalvavan.player.component.PaintContext;

import dalvavan.player.android.ElementView;
import dalvavan.player.android.PlayerApp;
import dalvavan.player.generic.ResourceListener;

/**
 * Draws a resource loaded from a URL inside its own ElementView. It is notified through
 * ResourceListener when the content arrives.
 */
public final class ImageElement extends DisplayElement
                         implements ResourceListener {
    private short               _xflags = 0;
    private short               _yflags = 0;
    private short               _srcx;
    private short               _srcy;
    private short               sourceWidth;
    private short               sourceHeight;
    private String imageUrl = "<url-not-set>";
    private short				xAlpha;
    private int xLayout = 0;
    private int yLayout = 0;

    private static final int FLAG_NOSCALE = 0;
    private static final int FLAG_SCALE = 1;
    private static final int FLAG_FIT = 2;
    private static final int FLAG_REPEAT = 4;
    private static final int FLAG_CENTER = 8;
    private static final int FLAG_TOP = 16;
    private static final int FLAG_LEFT = 16;
    private static final int FLAG_BOTTOM = 32;
    private static final int FLAG_RIGHT = 32;

    private static final String PROP_NO_SCALE = "ujinn.image.noscale";
    private static final String NOT_SET = "<url-not-set>";
    private static final String UN_SET = "<url-cleared>";

    // Root view of the player frame, shared by all image elements
    private static View root = null;
    
    private RemoteObject _res;   // the loaded resource and its content

    // When a view is being detached but the bitmap used by that view is still being
    //	used by another view (shared view), then the resource should not be released
    //	so that the bitmap will still be available when needed by the copy.  Here we
    //	store the player to which the bitmap should be returned when all link to the
    //	bitmap disappear.
	private Player releasePlayer;

    /**
     * Each set argMask bit consumes one value from the player's stack. Bits are read from 0x800
     * down to 1, so this order must match the push order. A missing bit takes the default.
     */
    @Override
	protected void prepareArgs(Player elementIterator,
                               Player player,
                               Application containingApp,
                               byte type,
                               short argMask,
                               EventElement eventList,
                               int x, int y)
    {
              
        // FLAG_TOP and FLAG_LEFT share the value 16, and BOTTOM and RIGHT share 32. The default is
        // therefore 17 on both axes.
        _yflags = (short)((argMask & 0x800) != 0 ?
                          player.popInt() : FLAG_TOP | FLAG_SCALE);
              
        _xflags = (short)((argMask & 0x400) != 0 ?
                          player.popInt() : FLAG_LEFT | FLAG_SCALE);
              
        xAlpha = (short)((argMask & 0x80) != 0 ? player.popInt() : 255);
        sourceHeight = (short)((argMask & 0x200) != 0 ? player.popInt() : Short.MAX_VALUE);
        sourceWidth = (short)((argMask & 0x100) != 0 ? player.popInt() : Short.MAX_VALUE);

        int instanceHeight = (argMask & 0x40) != 0 ? player.popInt() : 0;
        int instanceWidth = (argMask & 0x20) != 0 ? player.popInt() : 0;
        // set the pre-registration sizes
 		   setWidthHeight( instanceWidth, instanceHeight );

        // The popped offsets are added to the incoming x and y rather than replacing them.
        y += (argMask & 0x10) != 0 ? player.popInt() : 0;
        x += (argMask & 8) != 0 ? player.popInt() : 0;
        setXY( x, y );

        _srcy = (short)((argMask & 4) != 0 ?
                        player.popInt() : 0);
              
        _srcx = (short)((argMask & 2) != 0 ?
                        player.popInt() : 0);

        if ((argMask & 1) != 0) {
            
            char[] pop_url = player.popString();

            // Without a non-empty URL and a positive instance size, _res stays null and
            // displayView draws nothing.
            if (pop_url != null && pop_url.length > 0 && getWidth() > 0 && getHeight() > 0) {
                char[] url = Player.parseURL(containingApp.getURL(), pop_url);

                // get the root view once, on first use
                if ( root == null ) {
                	// The root is taken once from the first image with a URL and is shared by all
                	// instances.
                	root = ((PlayerApp) player.getPlayerApp()).getFrame().getRootView();
                }


                imageUrl = new String(url);
                // Passing this registers the element as the listener, so loaded() repaints the
                // view when the content arrives.
                _res = player.prepareContent(url, this, true);
                String noScalePropStr = player.getPlayerApp().getAppProperty(PROP_NO_SCALE, "false").toLowerCase().trim();
                boolean noScaleProp = Boolean.valueOf(noScalePropStr).booleanValue();

                // && binds tighter than ||, so this reads noScaleProp || (an explicit source xy
                // that is non-zero).
                if (noScaleProp || ((argMask & 2) != 0 || (argMask & 4) != 0) && (_srcx != 0 || _srcy != 0)) {
                	// if no-scaling is requested by the property, or a non-zero source xy has been
                	//	explicitly set, then use the instance size as the source size of the
                	//	image wherever the source size was not given explicitly.
                    sourceHeight = (short)((argMask & 0x200) != 0 ? sourceHeight : instanceHeight);
                    sourceWidth = (short)((argMask & 0x100) != 0 ? sourceWidth : instanceWidth);
                }
            }
        }

        // need to create the view layer
        ElementView theView = new ElementView((Context) player.getPlayerApp());
        theView.setElement(this);
        this.thisView = theView;
        this.isSubView = false;
        this.parentView = currentView;

        // the min width and height should be specified.
        theView.setMinimumWidth(instanceWidth);
        theView.setMinimumHeight(instanceHeight);
        theView.setSize(instanceWidth, instanceHeight);

        theView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        theView.setVisibility(android.view.View.VISIBLE);

    }

	@Override
	protected synchronized void unprepareArgs(Player player, byte type) {
        if (_res != null) {
        	// The prefix marks the URL as cleared in the extraDebug1 output.
        	imageUrl = UN_SET + " " + imageUrl;
        	
        	// A view still attached to the root may share its bitmap with a copy;
        	//  in that case the release is deferred to freeResources().
        	if (thisView == null || thisView.getParent() == null || thisView.getRootView() != root) {
        		player.unprepareContent(_res, this);
        		_res = null;
        	} else {
        		releasePlayer = player;
        	}
        }
	}

	@Override
    public void freeResources() {
    	// This acts only when unprepareArgs deferred the release.
    	if (releasePlayer != null && _res != null) {
    		releasePlayer.unprepareContent(_res, this);
    		_res = null;
    	}

	}

    @Override
	protected int display(Player elementIterator,
                          Player player,
                          byte type,
                          PaintContext paintContext)
    {
        return super.display(elementIterator, player, type, paintContext);
    }

    @Override
    protected synchronized int displayView(Canvas canvas) {
    	
        if (layoutParams == null || _res == null) {
		    // not ready to draw or call not from view
		    return 0;
		}
     	// The URL is still NOT_SET only if prepareArgs never assigned one, so it is filled from
     	// the resource for debug output.
     	if ( imageUrl.equals(NOT_SET) ) {
          	imageUrl = _res.getURL();
         }

	    int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {

            PlayerApp pApp = (PlayerApp)_player.getPlayerApp();

            // The element draws through the app's render canvas, so it is swapped in for this draw
            // and restored afterwards.
            Canvas savedCanvas = pApp.getRenderCanvas();
            pApp.setRenderCanvas(canvas);

            // if the resource is a Bitmap, then apply xy flags as needed
            // otherwise draw it as is
            if ( _res.getContent() instanceof Bitmap ) {
            	// X is processed first because a Y fit derives the height from the width computed
            	// here.
            	w = processXflags(w);
            	h = processYflags(w, h);

            	// Do repeating or drawing based on the tile H and V
                if ( ((_xflags & FLAG_REPEAT) != 0) && ((_yflags & FLAG_REPEAT) != 0) ) {
                	repeatXY(pApp, w, h);
                } else if ( (_xflags & FLAG_REPEAT) != 0 ) {
                	repeatX(pApp, w, h);
                } else if ( (_yflags & FLAG_REPEAT) != 0 ) {
                	repeatY(pApp, w, h);
                } else {
                	pApp.image(_res, (int)_srcx, (int)_srcy, 
                				(int)sourceWidth, (int)sourceHeight, 
                				xLayout, yLayout, 
                				w, h, this.xAlpha, true);
                }
            } else {
            	pApp.image(_res, (int)_srcx, (int)_srcy, 
            				(int)sourceWidth, (int)sourceHeight, 
            				xLayout, yLayout, 
            				w, h, this.xAlpha, true);
            }
              
            pApp.setRenderCanvas(savedCanvas);
        }

        return 0;
    }

    @Override
    public String extraDebug1() {
    	return this.imageUrl;
    }

    @Override
 	public void loaded(RemoteObject res) {
      // get the displayed view and invalidate - simple approach for now but we may want to optimize...
      if ( this.thisView != null ) {
      	this.thisView.postInvalidate();
      }
 	}

 	// do nothing, don't care
    @Override
	public void unloaded(RemoteObject res) {
	 	
	}

	private int processXflags( int w ) {
        Bitmap b = (Bitmap)_res.getContent();
        int imageW = b.getWidth();
        int imageH = b.getHeight();

        // start with "Fit" then LEFT/RIGHT/CENTER align		
		if ( (_xflags & FLAG_SCALE) == 0 ) { // No scale
        	// Without the scale flag, the bitmap is drawn at its natural width. This permanently
        	// overwrites sourceWidth.
        	sourceWidth = (short) imageW;
        	w = imageW;
        }
		if ( (_xflags & FLAG_FIT) != 0 ) { // Fit to the H and/or V size of the object
     		// Change the width according to the aspect ratio
     		float ratio = ((float)imageW) / ((float)imageH);
     		if ( ratio > 1) { // w > h means tranform the width
     			w = getWidth();					
     		} else {
     			w = (int) (getHeight() * ratio);
     		}
        }
		// For an element 100 wide and w 60, xLayout is 20. The RIGHT check runs after this one, so
		// it wins if both flags are set.
		if ( (_xflags & FLAG_CENTER) != 0 ) {
        	xLayout = (getWidth() - w) / 2;
        }
		// Without CENTER or RIGHT, xLayout keeps its previous value, which starts at 0.
		if ( (_xflags & FLAG_RIGHT) != 0 ) { // LEFT needs no offset
			xLayout = (getWidth() - w);
		}
		
		return w;
	}
	
  	private int processYflags( int w, int h ) {
        Bitmap b = (Bitmap)_res.getContent();
        int imageW = b.getWidth();
        int imageH = b.getHeight();

        // start with "Fit" then TOP/BOTTOM/MIDDLE align
		if ( (_yflags & FLAG_SCALE) == 0 ) { // No scale
        	sourceHeight = (short) imageH;
        	h = imageH;
        }
        if ( (_yflags & FLAG_FIT) != 0 ) {
     		// Change the height according to the aspect ratio
     		float ratio = ((float)imageW) / ((float)imageH);
     		// A landscape bitmap takes its height from the fitted width. For a 200x100 bitmap and
     		// w 120, h is 60.
     		if ( ratio > 1) { // w > h means derive the height from the width
     			h = (int) (w / ratio);
     		} else {
     			h = getHeight();
     		}
        }
        if ( (_yflags & FLAG_CENTER) != 0 ) { // Center is in the flag value
        	yLayout = (getHeight() - h) / 2;
       	}
		// BOTTOM is checked after CENTER, so it wins if both are set.
		if ( (_yflags & FLAG_BOTTOM) != 0 ) { // TOP needs no offset
			yLayout = (getHeight() - h);
		}
		
		return h;
	}
	
	private void repeatXY(PlayerApp pApp, int w, int h) {
        Bitmap b = (Bitmap)_res.getContent();
        int imageW = b.getWidth();
        int imageH = b.getHeight();

        // Tiles step by the bitmap's own size from the layout offset until they pass the element's
        // extent. Each tile is drawn at w by h.
        for ( int xlayout = xLayout ; xlayout < getWidth()  ; xlayout += imageW ) {
        	for ( int ylayout = yLayout ; ylayout < getHeight()  ; ylayout += imageH ) {
	        	pApp.image(_res, (int)_srcx, (int)_srcy, 
					(int)sourceWidth, (int)sourceHeight, xlayout, ylayout, 
					w, h, this.xAlpha, true);
        	}
        }
	}
	

	private void repeatX(PlayerApp pApp, int w, int h) {
        Bitmap b = (Bitmap)_res.getContent();
        int imageW = b.getWidth();

        for ( int xlayout = xLayout ; xlayout < getWidth()  ; xlayout += imageW ) {
        	pApp.image(_res, (int)_srcx, (int)_srcy, 
        				(int)sourceWidth, (int)sourceHeight, xlayout, yLayout, 
        				w, h, this.xAlpha, true);
        }
	}

	private void repeatY(PlayerApp pApp, int w, int h) {
        Bitmap b = (Bitmap)_res.getContent();
        int imageH = b.getHeight();

        for ( int ylayout = yLayout ; ylayout < getHeight()  ; ylayout += imageH ) {
        	pApp.image(_res, (int)_srcx, (int)_srcy, 
        				(int)sourceWidth, (int)sourceHeight, xLayout, ylayout, 
        				w, h, this.xAlpha, true);
        }
	}	
}
