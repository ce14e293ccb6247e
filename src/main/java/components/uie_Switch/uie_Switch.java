package components.uie_Switch;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.dalvavan.player.component.BaseComponent;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.InterfaceReference;

import components.data.Hash;

import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;

/**
 * The Switch.
 */
public class uie_Switch extends BaseComponent {

	static final int INTERFACE_ID = 0;
	static final String INTERFACE_NAME = "uie_ISwitch";

	public static final String UIE_SWITCH_STATE_POSITIVE = "positive";
	public static final String UIE_SWITCH_STATE_NEGATIVE = "negative";
	private ToggleButton toggle;
	
	/**
	 * Creates a new <code>uie_Switch</code> object.
	 * 
	 * @param uieplayerImplementationDetails
	 *            Implementation details for this component
	 */
	public uie_Switch(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
	}

	@Override
	public int getInterfaceId(String name) {
		// Base-class interfaces take priority; "uie_ISwitch" resolves only when the base class
		// returns a negative id.
		int id = super.getInterfaceId(name);
		if (id < 0) {
			return INTERFACE_NAME.equals(name) ? INTERFACE_ID : -1;
		} else {
			return id;
		}
	}

	@Override
	public void call(int interfaceId, int functionIndex, CallContext callContext) {
		// Calls for any other interface id are ignored.
		if (interfaceId == INTERFACE_ID) {
			super.call(interfaceId, functionIndex, callContext);
		}
	}

	/**
	 * enum to store key of the switch name and the value type returns.
	 */
	enum SwitchKey {
		/**
		 * Each key names a string entry that init copies from the data Hash and the getters read
		 * back.
		 */
		UIE_SWITCH_STATE_VALUE(String.class, "switch.state.value"), UIE_SWITCH_STATE_POSITIVE_TEXT(
				String.class, "switch.state.positive.text"), UIE_SWITCH_STATE_NEGATIVE_TEXT(
				String.class, "switch.state.negative.text");

		// data type returned
		private Class<?> type;
		// value of name of the text
		private String value;

		SwitchKey(Class<?> type, String value) {
			this.type = type;
			this.value = value;
		}

		public Class<?> type() {
			return type;
		}

		public String value() {
			return value;
		}
	}

	@Override
	public void init(final InterfaceReference data, final InterfaceReference style,
			final InterfaceReference attributes) {

		super.init(data, style, attributes);

		// The data component must be a Hash; anything else throws ClassCastException.
		final Hash hash = (Hash) data.getComponent();

		for (SwitchKey switchKey : SwitchKey.values()) {
			Class<?> classType = switchKey.type();
			if (classType == null) {
				continue;
			}
			String key = switchKey.value();
			if (key == null) {
				continue;
			}
			if (classType.equals(String.class)) {
				setString(key, hash.getString(key));
			}
		}
	}

	/**
	 * Get the width of this Switch.
	 * 
	 * @return width of this switch control
	 */
	/* package */int getWidth() {
		// With no stored width, the view wraps its content.
		return getInt(SYS_WIDTH.getKey(), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Get the height of this Switch.
	 * 
	 * @return height of this switch control
	 */
	/* package */int getHeight() {
		return getInt(SYS_HEIGHT.getKey(), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void show(final int absoluteX, final int absoluteY) {
		final PlayerApp activity = (PlayerApp) uieInternal_getPlayer()
				.getPlayerApp();

		// State is read on the calling thread before posting, and the runnable uses these
		// snapshots.
		final boolean isChecked = isChecked();
		final String textOn = getTextOn();
		final String textOff = getTextOff();

		activity.runOnUiThread(new Runnable() {

			public void run() {
				// Any exception while building or attaching the view is logged.
				try {

					// The ToggleButton is created once and reused by later show and update calls.
					if (toggle == null) {
						// Create a new ToggleButton
						toggle = new ToggleButton(activity);

						// add a listener to change the switch.state.value on state change
						CompoundButton.OnCheckedChangeListener onOnOffCheckedChangeListener = 
								new CompoundButton.OnCheckedChangeListener() {

							@Override 
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// User toggles write the state back as "positive" or "negative",
								// so later isChecked, show and update see it, and tell the
								// application. Applying the stored state changes nothing.
								String state = isChecked ? UIE_SWITCH_STATE_POSITIVE : UIE_SWITCH_STATE_NEGATIVE;
								if (!state.equals(getString(SwitchKey.UIE_SWITCH_STATE_VALUE.value(), null))) {
									setString(SwitchKey.UIE_SWITCH_STATE_VALUE.value(), state);
									onChange(SwitchKey.UIE_SWITCH_STATE_VALUE.value(), state);
								}
							}
						};

						// The listener is attached only when the button is first created, so
						// repeated show calls never stack listeners.
						toggle.setOnCheckedChangeListener(onOnOffCheckedChangeListener);	
					}
					
					// update ressources
					updateFields(toggle, textOn, textOff, isChecked);
					
					// update style
					updateStyle();
					
					// define size and position
					toggle.setLayoutParams(new UieLayout.LayoutParams(getWidth(),
							getHeight(), absoluteX, absoluteY));
						
					// add it to the view
					activity.getFrame().addView(toggle);					
					// Visibility is set explicitly because hide sets GONE on this same view before
					// removing it.
					toggle.setVisibility(View.VISIBLE);
					toggle.requestFocus();

				} catch (Exception e) {
					Log.e(INTERFACE_NAME, "Unable to show switch", e);
				}
			}
		});
	}

	/**
	 * Update the fields of the Switch.
	 * 
	 * @param toggle
	 *            the ToggleButton instance which fields should be updated
	 * @param textOn
	 *            the text which will be shown if the switch is in 'ON' state
	 * @param textOff
	 *            the text which will be shown if the switch is in 'OFF' state
	 * @param isChecked
	 *            the desired state of the switch
	 */
	private static void updateFields(final ToggleButton toggle,
			final String textOn, final String textOff, final boolean isChecked) {
		// update text for ON state
		if (textOn != null) {
			// A null text leaves the button's current label unchanged.
			toggle.setTextOn(textOn);
		}

		// update text for OFF state
		if (textOff != null) {
			toggle.setTextOff(textOff);
		}

		// update desired state
		toggle.setChecked(isChecked);
	}

	/**
	 * Update styles.
	 */
	private void updateStyle() {
		// Both updateEnabled and updateSelectable call setEnabled. Selectable runs last and keeps
		// the switch disabled when enabled is false.
		updateBackgroundColor();
		updateFontFaceAndStyle();
		updateFontSize();
		updateEnabled();
		updateSelectable();
	}

	@Override
	public void hide() {
		final PlayerApp activity = (PlayerApp) uieInternal_getPlayer()
				.getPlayerApp();

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Calling hide before any show does nothing.
				if (toggle != null) {
					toggle.clearFocus();
					toggle.setVisibility(View.GONE);
					activity.getFrame().removeView(toggle);
				}
			}
		});
	}


	/**
	 * Get the text which will be shown if the switch is in 'OFF' state.
	 * 
	 * @return the text which will be shown, or null if not set
	 */
	private String getTextOff() {
		String text = getString(
				SwitchKey.UIE_SWITCH_STATE_NEGATIVE_TEXT.value(), null);
		return text;
	}

	/**
	 * Get the text which will be shown if the switch is in 'ON' state.
	 * 
	 * @return the text which will be shown, or null if not set
	 */
	private String getTextOn() {
		String text = getString(
				SwitchKey.UIE_SWITCH_STATE_POSITIVE_TEXT.value(), null);
		return text;
	}

	/**
	 * Get the stored state of the switch.
	 * 
	 * @return true if the Switch is in 'ON' state
	 */
	private boolean isChecked() {
		// A missing state counts as negative, and any value other than the two constants also
		// gives unchecked.
		String stateValue = getString(
				SwitchKey.UIE_SWITCH_STATE_VALUE.value(),
				UIE_SWITCH_STATE_NEGATIVE);
		boolean isChecked = false;
		if (stateValue.equals(UIE_SWITCH_STATE_POSITIVE)) {
			// Switch is in the 'ON' state
			isChecked = true;
		} else if (stateValue.equals(UIE_SWITCH_STATE_NEGATIVE)) {
			// Switch is in the 'OFF' state
			isChecked = false;
		}
		return isChecked;
	}

	/**
	 * Update style background color.
	 */
	private void updateBackgroundColor() {
		if (containsKey(SYS_STYLE_BG_COLOR.getKey())) {
			String backgroundColor = getString(SYS_STYLE_BG_COLOR.getKey(),
					null);

			// parseColor accepts forms like "#RRGGBB" or a color name and throws
			// IllegalArgumentException otherwise.
			toggle.setBackgroundColor(Color.parseColor(backgroundColor));
		}
	}

	/**
	 * Update style font style & font face.
	 */
	private void updateFontFaceAndStyle() {
		Typeface typeFace;
		int style = Typeface.NORMAL;
		if (containsKey(SYS_STYLE_FONT_STYLE.getKey())) {
			String fontStyle = getString(SYS_STYLE_FONT_STYLE.getKey(), null);
			// Matching ignores case. Only "bold" and "italic" are recognized; anything else stays
			// NORMAL.
			fontStyle = fontStyle.toLowerCase();
			if (fontStyle.equals("bold")) {
				style = Typeface.BOLD;
			} else if (fontStyle.equals("italic")) {
				style = Typeface.ITALIC;
			}
		}

		if (containsKey(SYS_STYLE_FONT_FACE.getKey())) {
			String fontFace = getString(SYS_STYLE_FONT_FACE.getKey(), null);
			typeFace = Typeface.create(fontFace, style);						
		} else {
			typeFace = Typeface.defaultFromStyle(style);
		}
		toggle.setTypeface(typeFace);
	}

	/**
	 * Update style font size.
	 */
	private void updateFontSize() {
		if (containsKey(SYS_STYLE_FONT_SIZE.getKey())) {
			int size = getInt(SYS_STYLE_FONT_SIZE.getKey(), -1);
			// The int size is applied in scaled pixels (sp).
			toggle.setTextSize(size);
		}
	}

	/**
	 * Update enabled state.
	 */
	private void updateEnabled() {
		if (containsKey(SYS_ENABLED.getKey())) {
			toggle.setEnabled(getBool(SYS_ENABLED.getKey(), true));
		}
	}

	/**
	 * Update selectable state.
	 * TODO selectable atm tied to enabled. Needs fix.
	 */
	private void updateSelectable() {
		if (containsKey(SYS_SELECTABLE.getKey())) {
			toggle.setEnabled(getBool(SYS_SELECTABLE.getKey(), true)
					&& getBool(SYS_ENABLED.getKey(), true));
		}
	}

	@Override
	public void update() {

		// Snapshots are taken off the UI thread, as in show.
		final boolean isChecked = isChecked();
		final String textOn = getTextOn();
		final String textOff = getTextOff();

		final PlayerApp activity = (PlayerApp) uieInternal_getPlayer()
				.getPlayerApp();

		activity.runOnUiThread(new Runnable() {

			public void run() {
				// This reuses the view created by show.
				updateFields(toggle, textOn, textOff, isChecked);
				updateStyle();
				toggle.invalidate();
			}
		}); 
	}
}
