/*
 * Builds a polyline or polygon from points popped off the player's stack, sizes an ElementView to
 * their bounding box, and draws them when the layout repaints. show and hide add and then remove
 * the instance offset in place, so they must come in pairs to leave the points unchanged.
 * displayView briefly shifts the points into the view's own coordinates, draws through the player
 * app on the given canvas, then shifts them back.
 */
package dalvavan.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.dalvavan.player.component.PaintContext;

import dalvavan.player.android.ElementView;
import dalvavan.player.android.PlayerApp;

// LineElement

// This represents a polyline or polygon - any number of points.

public final class LineElement extends DisplayElement {

  /**
   * Element type from prepareArgs; displayView draws a polyline when it is 5 and a polygon
   * otherwise.
   */
  private byte _type;
  /**
   * ARGB colors: without arguments the background is 0, fully transparent, and the foreground is
   * opaque black.
   */
  private int _fg, _bg;
  private int[] _xpts, _ypts;

  @Override
  protected void prepareArgs(
      Player elementIterator,
      Player player,
      Application containingApp,
      byte type, short argMask, EventElement eventList,
      int x, int y) {

    _bg = ((argMask & 0x04) != 0) ? player.popInt() : 0;
    _fg = ((argMask & 0x02) != 0) ? player.popInt() : 0xFF000000;

    int np = ((argMask & 0x01) != 0) ? player.popInt() : 0;
    // The point arrays are sized by the point count and reused on later calls while that count
    // stays the same.
    if (_xpts == null || _xpts.length != np) {
      _xpts = new int[np];
      _ypts = new int[np];
    }

    // Bounding box of all points
    int min_y = Integer.MAX_VALUE, min_x = min_y, max_y = Integer.MIN_VALUE, max_x = max_y;
    int v;

    if (x > VIEW_OFFSET_LIMIT) {
      x -= VIEW_OFFSET; // negative x values arrive offset by 20000
    }

    // Points are popped last to first, y before x, so two points come off the stack as y1, x1, y0,
    // x0; each value is offset by the element's y or x before being stored.
    for (int i = np; --i >= 0;) {
      _ypts[i] = y + player.popInt();
      if ((v = _ypts[i]) < min_y) {
        min_y = v;
      }
      if (v > max_y) {
        max_y = v;
      }
      _xpts[i] = x + player.popInt();
      if ((v = _xpts[i]) < min_x) {
        min_x = v;
      }
      if (v > max_x) {
        max_x = v;
      }
    }
    setXY(min_x, min_y);

    // Width and height count both end pixels: points at x 10 and 14 give a width of 5.
    setWidthHeight(max_x - min_x + 1, max_y - min_y + 1);

    _type = type;
//
// NOW the view  
//

    int theWidth = max_x - min_x + 1;
    int theHeight = max_y - min_y + 1;

    ElementView theView = new ElementView((Context) player.getPlayerApp());
    theView.setElement(this);
    thisView = theView;

    isSubView = false;
    parentView = currentView;
    theView.setMinimumWidth(theWidth);
    theView.setMinimumHeight(theHeight);
    theView.setSize(theWidth, theHeight);

    theView.setBackgroundColor(Color.TRANSPARENT);

    theView.setVisibility(View.VISIBLE);
  }

  @Override
  protected int show(
      Player elementIterator,
      Player player,
      byte type, int instanceX, int instanceY,
      int clipXstart, int clipYstart,
      int clipXend, int clipYend) {

    // Shift the drawing points by the instance offset
    int j = _xpts.length;
    while (--j >= 0) {
      this._xpts[j] += instanceX;
      this._ypts[j] += instanceY;
    }

    return super.show(
        elementIterator,
        player,
        type, instanceX, instanceY,
        clipXstart, clipYstart,
        clipXend, clipYend);
  }

  @Override
  protected int hide(
      Player elementIterator,
      Player player,
      byte type, int instanceX, int instanceY,
      int clipXstart, int clipYstart,
      int clipXend, int clipYend) {

    // Undo the instance offset applied in show()
    int j = _xpts.length;
    while (--j >= 0) {
      this._xpts[j] -= instanceX;
      this._ypts[j] -= instanceY;
    }

    return super.hide(
        elementIterator,
        player,
        type, instanceX, instanceY,
        clipXstart, clipYstart,
        clipXend, clipYend);
  }

  @Override
  protected int display(Player elementIterator, Player player, byte type, PaintContext paintContext) {
    return super.display(elementIterator, player, type, paintContext);
  }

  // we "paint" into the canvas given by the "Uie..."-Layout
  @Override
  protected synchronized int displayView(Canvas canvas) {
    // Until the layout has assigned params there is no position to translate from, so nothing is
    // drawn and the base class is not called.
    if (layoutParams == null) {
      // not yet "arranged"
      return 0;
    }

    PlayerApp pApp = ((PlayerApp) this._player.getPlayerApp());

    // Drawing calls on the player app go to its current render canvas, so it is pointed at this
    // canvas for the draw and restored afterwards.
    Canvas oldCanvas = pApp.getRenderCanvas();
    pApp.setRenderCanvas(canvas);

    int addX = 0;
    int addY = 0;

    // Subtracting the view's layout position turns absolute points into view-local ones, e.g. a
    // point at x 120 in a view placed at x 100 is drawn at 20.
    if (layoutParams.x != 0 || layoutParams.y != 0) {
      addX = -layoutParams.x;
      addY = -layoutParams.y;
    }

    if (layoutParams != null) {
      int j = _xpts.length;
      while (--j >= 0) {
        this._xpts[j] += addX;
        this._ypts[j] += addY;
      }
    }

    if (this._type == 5) {
      pApp.polyline(_xpts, _ypts, this._fg);
    } else {
      pApp.polygon(_xpts, _ypts, this._fg, this._bg);
    }

    // Undo the shift so the stored points stay absolute for show, hide and the next repaint.
    if (layoutParams != null) {
      int j = _xpts.length;
      while (--j >= 0) {
        this._xpts[j] -= addX;
        this._ypts[j] -= addY;
      }
    }

    pApp.setRenderCanvas(oldCanvas);

    return super.displayView(canvas);
  }
}
