package dalvavan.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvavan.player.component.PaintContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalvavan.player.android.CustomTextView;
import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;

// LabelElement
// This represents a simple element for an RTF text label
// It may contain markup - if "RTF" was specified in the flags (see below)

public final class LabelElement extends DisplayElement {

  private PlayerApp app;

  private int fontFaceFromBytecode = 0;
  private int fontStyleFromBytecode = 0;
  private int fontSizeFromBytecode = 0;

  private char[] labelText;
  private int labelTextColor;
  private int backgroundColor;

  // Matches a carriage return not followed by a newline, so it can be turned into one.
  // Note: \r in the middle of a line also gets replaced.
  private static Pattern carriageReturnPattern = Pattern.compile("\r([^\n]|$)", Pattern.MULTILINE);

  // Pattern for processing RTF markup, which uses control characters heavily.
  private static Pattern rtfNewLinesPattern = Pattern.compile("(?:\r\n|\r|\n)");
  private static Pattern rtfTabPattern = Pattern.compile("\t");
  private static Pattern rtfVerticalsPattern = Pattern.compile("[\f\u000b]");

  /**
   * External functions for LabelElement, so they can be used by
   * other components (e.g. Button Elements)
   */
  public static String processAndSetCustomTextView(CustomTextView theView, PlayerApp app, String textToShow, int style) {
    // We expect to process markup
    String processedText;
    if ((style & 0x10) != 0) {

      processedText = textToShow;

      // Replace control codes with HTML <br/> code
      processedText = replaceControlCharacters(processedText, rtfNewLinesPattern, "<br/>");

      // Replace Tabs with spaces
      processedText = replaceControlCharacters(processedText, rtfTabPattern, " ");

      // Remove vertical tabs and form feeds
      processedText = replaceControlCharacters(processedText, rtfVerticalsPattern,"");

      // Do RTF processing of what's left
      SpannableStringBuilder text = (SpannableStringBuilder) Html.fromHtml(processedText);

      // Enumerate over the URLSpan objects and convert them

      boolean clickable = false;
      if (text instanceof Spannable) {
        Spannable buffer = (Spannable) text;
        URLSpan[] urls = buffer.getSpans(0, text.length(), URLSpan.class);
        clickable = urls.length > 0;

        for (URLSpan span : urls) {
          URLSpan urlSpan = span;
          int spanStart = buffer.getSpanStart(urlSpan);
          int spanEnd = buffer.getSpanEnd(urlSpan);
          int spanFlags = buffer.getSpanFlags(urlSpan);
          UjmlUrlSpan newspan = new UjmlUrlSpan(urlSpan.getURL());
          newspan.setPlayerApp(app);
          buffer.removeSpan(span);
          buffer.setSpan(newspan, spanStart, spanEnd, spanFlags);
        }
      }

      // Underline the whole text if requested
      if ((style & 0x4) != 0) {
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
      }

      // Set the text onto the view
      if (!clickable) {
        theView.setText(text);
      }
      else {
        theView.setMovementMethod(new LinkOnlyMovementMethod());
        theView.setText(text, TextView.BufferType.SPANNABLE);
        theView.setHotspots(true);
      }
    }
    else {
      processedText = replaceControlCharacters(textToShow, carriageReturnPattern,"\n$1");

      if ((style & 0x4) != 0) {
        SpannableStringBuilder content = new SpannableStringBuilder(processedText);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        theView.setText(content);
      } else {
        theView.setText(processedText);
      }
    }

    // Text Alignment
    if ((style & 0x40) != 0) {
      theView.setGravity(Gravity.CENTER);
    }
    if ((style & 0x20) != 0) {
      theView.setGravity(Gravity.LEFT);
    }
    if ((style & 0x80) != 0) {
      theView.setGravity(Gravity.RIGHT);
    }

    return processedText;
  }

  private static String replaceControlCharacters(String textToShow, Pattern pattern, String replacement) {
    Matcher matcher = pattern.matcher(textToShow);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      matcher.appendReplacement(result, replacement);
    }
    matcher.appendTail(result);

    return result.toString();
  }

  public static void setCustomTextViewFont(CustomTextView theView, PlayerApp app, int size, int style, int face) {

    Context ctx = theView.getContext();
    DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    float fDensity = dm.density;

    float fontSize = app.getFontSize(size, style, face) / fDensity;
    // Note: we need to divide by the density because setTextSize takes pixels not dps

    theView.setTextSize(fontSize);
    theView.setTypeface(PlayerApp.findTypeface(style, face));

    // Setup Shadow, if needed

    if ((style & 0x1000) != 0) {
      int shadowColor = 0xFF888888;
      String argb = app.getAppProperty("TextShadowColor");
      if (argb != null) {
        try {
          long lcolor = Long.decode(argb);
          String valArgb = "#" + Long.toHexString(lcolor);
          if (lcolor > 0xFFFFFFL || argb.matches("(?i)(0x|#)[0-9a-f]{8}")) {
            valArgb = String.format("#%08x", lcolor);
          }
          shadowColor = Color.parseColor(valArgb);
        }
        catch (NumberFormatException e) { /*ignore*/ }
        catch (IllegalArgumentException e) { /*ignore*/ }
      }
      theView.setShadowLayer(1.0f, 0.0f, -1.0f, shadowColor);
    }
  }

  // DisplayElement - workhorse method
  @Override
  protected void prepareArgs(
      Player elementIterator,
      Player player,
      Application containingApp,
      byte type, short argMask, EventElement eventList,
      int x, int y) {

    fontFaceFromBytecode = 0;
    fontStyleFromBytecode = 0;
    fontSizeFromBytecode = 0;
    int calcHeight, calcWidth;

    if (type == 1) {

      if ((argMask & 0x80) != 0) {
        fontFaceFromBytecode = player.popInt();
      }
      if ((argMask & 0x40) != 0) {
        fontStyleFromBytecode = player.popInt();
      }
      if ((argMask & 0x20) != 0) {
        fontSizeFromBytecode = player.popInt();
      } else {
        fontSizeFromBytecode = player.getDefaultFontSize();
      }
      backgroundColor = ((argMask & 0x10) != 0) ? player.popInt() : 0;
      labelTextColor = ((argMask & 0x08) != 0) ? player.popInt() : 0xFF000000;
      y += ((argMask & 0x04) != 0) ? player.popInt() : 0;
      x += ((argMask & 0x02) != 0) ? player.popInt() : 0;

      setXY(x, y);

      if ((argMask & 1) != 0) {
        labelText = player.popString();
      }
      if (labelText == null) {
        labelText = Player.EMPTY_STRING;
      }
      // Calculate the natural width and height
      calcWidth = player._getTextWidth(new String(labelText), fontSizeFromBytecode, fontStyleFromBytecode, fontFaceFromBytecode);
      calcHeight = player._getFontHeight(fontSizeFromBytecode, fontStyleFromBytecode, fontFaceFromBytecode);
      setWidthHeight(calcWidth, calcHeight);
    } else {

      if ((argMask & 0x200) != 0) {
        fontFaceFromBytecode = player.popInt();
      }
      if ((argMask & 0x100) != 0) {
        fontStyleFromBytecode = player.popInt();
      }
      if ((argMask & 0x80) != 0) {
        fontSizeFromBytecode = player.popInt();
      } else {
        fontSizeFromBytecode = player.getDefaultFontSize();
      }
      backgroundColor = ((argMask & 0x40) != 0) ? player.popInt() : 0;
      labelTextColor = ((argMask & 0x20) != 0) ? player.popInt() : 0xFF000000;
      calcHeight = ((argMask & 0x10) != 0) ? player.popInt() : 0;
      calcWidth = ((argMask & 0x08) != 0) ? player.popInt() : 0;
      setWidthHeight(calcWidth, calcHeight);

      y += ((argMask & 0x04) != 0) ? player.popInt() : 0;
      x += ((argMask & 0x02) != 0) ? player.popInt() : 0;

      setXY(x, y);

      if ((argMask & 1) != 0) {
        labelText = player.popString();
      }
      if (labelText == null) {
        labelText = Player.EMPTY_STRING;
      }
    }

    // Setup the android.widget.TextView object
    app = (PlayerApp) player.getPlayerApp();
    CustomTextView theView = new CustomTextView(app);
    theView.setElement(this);
    thisView = theView;

    isSubView = false;
    parentView = currentView;

    String textToShow = new String(labelText);

    PlayerApp androidPlayerApp = (PlayerApp) player.getPlayerApp();

    LabelElement.processAndSetCustomTextView(theView, androidPlayerApp, textToShow, fontStyleFromBytecode);

    LabelElement.setCustomTextViewFont(theView, androidPlayerApp, fontSizeFromBytecode, fontStyleFromBytecode, fontFaceFromBytecode);

    theView.setTextColor(labelTextColor);

    theView.setMinimumWidth(calcWidth);
    theView.setMinimumHeight(calcHeight);

    if (type != 1) {
      theView.setSize(calcWidth, calcHeight);
    }

    theView.setBackgroundColor(backgroundColor);
    theView.setVisibility(View.VISIBLE);

    // Use the measured size of the view as the element size
    theView.measure(0, 0);
    calcHeight = theView.getMeasuredHeight();
    calcWidth = theView.getMeasuredWidth();
    setWidthHeight(calcWidth, calcHeight);
  }

  // DisplayElement - unwind the raw data from prepareArgs()
  @Override
  protected void unprepareArgs(Player player, byte type) {
    labelText = null;
  }

  // DisplayElement - display on screen
  @Override
  protected int show(Player elementIterator, Player player, byte type, int instanceX, int instanceY, int clipXstart, int clipYstart, int clipXend, int clipYend) {
    return super.show(elementIterator, player, type, instanceX, instanceY, clipXstart, clipYstart, clipXend, clipYend);
  }

  // DisplayElement - hide on screen
  @Override
  protected int hide(Player elementIterator, Player player, byte type, int instanceX, int instanceY, int clipXstart, int clipYstart, int clipXend, int clipYend) {
    return super.hide(elementIterator, player, type, instanceX, instanceY, clipXstart, clipYstart, clipXend, clipYend);
  }

  // DisplayElement - repaint onto the canvas
  @Override
  protected int display(Player elementIterator, Player player, byte type, PaintContext paintContext) {
    if (thisView.getParent() == null && type != 10) {
      // If no parent, it's a subview - restrict to 1 line only
      ((CustomTextView) thisView).setMaxLines(1);
    }
    return super.display(elementIterator, player, type, paintContext);
  }

  @Override
  protected void showCallback() {
    ((CustomTextView) thisView).setTouchParents(UieLayout.findTouchParent(thisView), app);
  }

  private static class UjmlUrlSpan extends URLSpan {

    private PlayerApp app;

    public UjmlUrlSpan(String url) {
      super(url);
    }

    public UjmlUrlSpan(Parcel src) {
      super(src);
    }

    @Override
    public void onClick(View widget) {
      app.setRTFHotSpotTag(getURL());
    }

    public void setPlayerApp(PlayerApp app_) {
      app = app_;
    }

  }

  // A movement method class that only exposes URL clicks

  public static final class LinkOnlyMovementMethod implements MovementMethod {

    @Override
    public void initialize(TextView widget, Spannable text) {}

    @Override
    public boolean onKeyDown(TextView widget, Spannable text, int keyCode, KeyEvent event) {
      return false;
    }

    @Override
    public boolean onKeyOther(TextView view, Spannable text, KeyEvent event) {
      return false;
    }

    @Override
    public boolean onKeyUp(TextView widget, Spannable text, int keyCode, KeyEvent event) {
      return false;
    }

    @Override
    public void onTakeFocus(TextView widget, Spannable text, int direction) {}

    @Override
    public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
      boolean handled = false;

      int action = event.getAction();

      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        UjmlUrlSpan[] link = text.getSpans(off, off, UjmlUrlSpan.class);

        if (link.length > 0) {
          if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            link[0].onClick(widget);
          }
          handled = true;
        }
      }

      return handled;
    }

    @Override
    public boolean onTrackballEvent(TextView widget, Spannable text, MotionEvent event) {
      return false;
    }

    @Override
    public boolean canSelectArbitrarily() {
      return false;
    }

    @Override
    public boolean onGenericMotionEvent(TextView widget, Spannable text, MotionEvent event) {
      return false;
    }
  }

}
