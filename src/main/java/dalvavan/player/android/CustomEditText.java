package dalvavan.player.android;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The player's text editor. While it is PlayerApp's modal editor, ENTER on a single line or the
 * IME action commits the text and BACK cancels; either way the text goes back to the player, and
 * a cancel gives back the text the editor was opened with.
 */
public class CustomEditText extends EditText {

	private String textWhenOpened;

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The PlayerApp whose modal editor this is, or null.
	 */
	private PlayerApp getEditorOwner() {
		if (getContext() instanceof PlayerApp && ((PlayerApp) getContext()).editor == this) {
			return (PlayerApp) getContext();
		}
		return null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		textWhenOpened = getText().toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		PlayerApp app = getEditorOwner();
		if (app != null) {
			if (keyCode == KeyEvent.KEYCODE_ENTER && (getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
				app.handleEditKeyPress(this, true);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				setText(textWhenOpened);
				app.handleEditKeyPress(this, false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onEditorAction(int actionCode) {
		PlayerApp app = getEditorOwner();
		if (app != null) {
			app.handleEditKeyPress(this, true);
		} else {
			super.onEditorAction(actionCode);
		}
	}
}
