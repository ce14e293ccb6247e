/*
 * Draws an oval in its own Android view. prepareArgs pops the colours, size and position from the
 * player's value stack and creates an ElementView that points back to this element. The view's
 * drawing pass calls displayView, which temporarily points the player application's render canvas
 * at the view's canvas, draws the oval and restores the previous canvas.
 */
package dalvavan.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.dalvavan.player.component.PaintContext;

import dalvavan.player.android.ElementView;
import dalvavan.player.android.PlayerApp;

final class OvalElement extends DisplayElement {

    /**
     * Colours passed to PlayerApp.oval, with defaults 0xffffffff and 0xff000000 when their flags
     * are absent.
     */
    private int _bg;
    private int _fg;

    // implementation of DisplayElement
    protected void prepareArgs(Player elementIterator, Player player,
                               Application containingApp, byte type, short argMask,
                               EventElement eventList,
                               int x, int y) {
        // Arguments are popped from the highest flag bit down: bg 0x20, fg 0x10, h 0x08, w 0x04, y
        // 0x02, x 0x01. Each popped x or y is added to the offset.
        _bg = (argMask & 0x20) != 0
                ? player.popInt() : 0xffffffff;

        _fg = (argMask & 0x10) != 0
                ? player.popInt() : 0xff000000;

        int w = 0;
        int h = 0;
        if ((argMask & 0x08) != 0) {
            h = player.popInt();
        }

        if ((argMask & 0x04) != 0) {
            w = player.popInt();
        }
        setWidthHeight(w, h);

        int insty = ((argMask & 0x02) != 0
                ? player.popInt() : 0) + y;

        int instx = ((argMask & 0x01) != 0
                ? player.popInt() : 0) + x;
        setXY(instx, insty);

        /* Initialize Android View */
        ElementView theView = new ElementView((Context) player.getPlayerApp());
        theView.setElement(this);
        thisView = theView;
        isSubView = false; // mark it as a root of not sub view
        parentView = currentView; // current view will be set as the parent view

        theView.setMinimumWidth(w);
        theView.setMinimumHeight(h);
        theView.setSize(w, h);
        theView.setBackgroundColor(Color.TRANSPARENT);
        theView.setVisibility(android.view.View.VISIBLE);
    }

    protected int display(
            Player elementIterator,
            Player player,
            byte type,
            com.dalvavan.player.component.PaintContext paintContext) {
        // Adds nothing: drawing happens in displayView.
        return super.display(elementIterator, player, type, paintContext);
    }

    /**
     * 楕円を描画します。
     * @param canvas 描画対象Canvas
     */
    protected int displayView(Canvas canvas) {
        // Nothing is drawn until layout parameters are assigned, and 0 is returned.
        if (null == layoutParams) {
            return 0;
        }

        // 描画対象Canvasをプレイヤアプリに反映します。
        PlayerApp pApp = (PlayerApp)_player.getPlayerApp();
        // The previous canvas is saved so it can be put back after drawing.
        Canvas savedCanvas = pApp.getRenderCanvas();
        pApp.setRenderCanvas(canvas);

        int x = 0;
        int y = 0;
        // When the layout parameters place the view at (0, 0), the oval is drawn at the element's
        // own position. Otherwise the view is already positioned, so the oval is drawn at the view
        // origin.
        if (layoutParams.x == 0 && layoutParams.y == 0) {
            x = getX();
            y = getY();
        }
        int w = getWidth();
        int h = getHeight();

        // 楕円を描画します。
        if (w > 0 && h > 0) {
            pApp.oval(x, y, w, h, _fg, _bg);
        }

        // プレイヤアプリに描画コンテキストを戻します。
        pApp.setRenderCanvas(savedCanvas);

        // The base result is returned after the oval is drawn and the canvas restored.
        return super.displayView(canvas);
    }

}
