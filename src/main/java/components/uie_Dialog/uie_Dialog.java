/*
 * Exposes an Android alert dialog to the player as a component that forwards its calls to a
 * uie_DialogDelegate, which owns the real dialog. call() turns methodId into a Function, reads
 * typed arguments from the CallContext and passes them to the delegate. show() and hide() switch
 * the delegate's visibility flag. The constructor gives the delegate the player's PlayerApp
 * activity and the services, then subscribes to interrupt events, which reach the delegate through
 * onEvent; release() ends the subscription. The delegate reads style and maximum length when it
 * builds a dialog, so set them before SHOW_DIALOG.
 */
package components.uie_Dialog;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import dalvavan.player.android.AndroidInterruptEventHandler;
import dalvavan.player.android.IAndroidInterrupt;
import dalvavan.player.android.PlayerApp;

public class uie_Dialog extends Component implements IAndroidInterrupt {
	private static final String INTERFACE_NAME = "uie_IDialog";
	/**
	 * Also used as the interface id in every event this component and its delegate fire.
	 */
	static final int INTERFACE_ID = 0;

	/**
	 * The values match the int payloads of ON_TEXT_ENTRY: hide() and the back key send 0, and the
	 * text field's enter or done action sends 1.
	 */
	public static final int DIALOG_TEXT_ENTRY_HIDDEN = 0;
	public static final int DIALOG_TEXT_ENTRY_HIDDEN_ENTER = 1;

	/**
	 * Initial text field limit, set by the delegate's constructor until SET_MAXIMUM_SIZE changes
	 * it.
	 */
	public static final int DEFAULT_MAX_LENGTH = 1024;

	/**
	 * DEFAULT builds a dialog with no text field, SECURE adds a password-masked field and PLAIN
	 * adds a plain-text field. setDialogStyle turns any other value into DEFAULT.
	 */
	public static final int DIALOG_STYLE_DEFAULT = 0;
	public static final int DIALOG_STYLE_SECURE = 1;
	public static final int DIALOG_STYLE_PLAIN = 2;

	private uie_DialogDelegate delegate;

	/**
	 * Each functionIndex is the methodId a script passes to call(). getFunction searches the
	 * values in order and throws IllegalArgumentException for an index not listed.
	 */
	enum Function {
		SHOW_DIALOG(0),
		SET_DIALOG_STYLE(1),
		GET_CONTENTS(2),
		SET_MAXIMUM_SIZE(3),
		GET_MAXIMUM_SIZE(4),
		IS_STYLE_SUPPORTED(5);

		private int functionIndex;

		private Function(int functionIndex) {
			this.functionIndex = functionIndex;
		}

		public int functionIndex() {
			return functionIndex;
		}

		public static Function getFunction(int functionIndex) {
			for (Function function : Function.values()) {
				if (function.functionIndex() == functionIndex) {
					return function;
				}
			}
			throw new IllegalArgumentException("There is no function for index " + functionIndex);
		}
	}

	/**
	 * Each functionIndex is the event id given to fireEvent. POPUP_BUTTON carries a button label
	 * or "#Dismiss", and ON_TEXT_ENTRY carries an int.
	 */
	enum Event {
		POPUP_BUTTON(0),
		ON_TEXT_ENTRY(1);

		private int functionIndex;

		private Event(int functionIndex) {
			this.functionIndex = functionIndex;
		}

		public int functionIndex() {
			return functionIndex;
		}

		public static Event getFunction(int functionIndex) {
			for (Event function : Event.values()) {
				if (function.functionIndex() == functionIndex) {
					return function;
				}
			}
			throw new IllegalArgumentException("There is no event for index " + functionIndex);
		}
	}

	public uie_Dialog(Object uieplayerImplementationDetails) {
		this(uieplayerImplementationDetails, new uie_DialogDelegate());
	}

	public uie_Dialog(Object uieplayerImplementationDetails, uie_DialogDelegate delegate) {
		super(uieplayerImplementationDetails);
		this.delegate = delegate;
		// The delegate synchronizes on this activity and posts UI work to it, so it must be set
		// before anything shows a dialog.
		delegate.setActivity((PlayerApp) uieInternal_getPlayer().getPlayerApp());
		delegate.setServices(getServices());
		// Without this subscription onEvent would receive nothing. release() removes it.
		AndroidInterruptEventHandler.INSTANCE.subscribeInterruptObject(this);
	}

	/** UIEMJ用メソッド：インターフェースID取得 */
	@Override
	public int getInterfaceId(String id) {
		// Only the exact name "uie_IDialog" maps to interface 0; any other name gets -1.
		return INTERFACE_NAME.equals(id) ? INTERFACE_ID : -1;
	}

	/** UIEMJ用メソッド：コンポーネントメソッド呼び出し */
	@Override
	public void call(int interfaceId, int methodId, CallContext context) {
		// interfaceId is not checked, so only methodId picks the action.
		Function function = Function.getFunction(methodId);

		switch (function) {
		case SHOW_DIALOG:
			// Title, message, left label and right label, in that order. The dialog is built only
			// when getParameters returns true.
			Object[] shownParameters = { TYPE_STRING, TYPE_STRING, TYPE_STRING, TYPE_STRING };

			if (context.getParameters(shownParameters)) {
				String title = (String) shownParameters[0];
				String message = (String) shownParameters[1];
				String leftButton = (String) shownParameters[2];
				String rightButton = (String) shownParameters[3];

				delegate.createDialog(getServices(), title, message, leftButton, rightButton);
			}
			break;
		case SET_DIALOG_STYLE:
			Object[] sdsParameters = { TYPE_INTEGER };
			if (context.getParameters(sdsParameters)) {
				int style = (Integer) sdsParameters[0];

				delegate.setDialogStyle(style);
			}
			break;
		case GET_CONTENTS:
			// Returns an empty string if no text field has been built yet.
			String text = delegate.getText();

			context.setReturnValue(text);
			break;
		case SET_MAXIMUM_SIZE:
			Object[] spParameters = { TYPE_INTEGER };
			if (context.getParameters(spParameters)) {
				int length = (Integer) spParameters[0];

				// Stored without a range check and applied only when the next dialog is built.
				delegate.setLength(length);
			}
			break;
		case GET_MAXIMUM_SIZE:
			int len = delegate.getLength();
			context.setReturnValue(len);
			break;
		case IS_STYLE_SUPPORTED:
			// Reads no arguments and answers true for every style.
			context.setReturnValue(true);
			break;
		default:
			context.signalUJMLException();
			break;
		}
	}

	/** システムメソッド：コンポーネントの表示 */
	@Override
	public void show(int zIndex, int frameRate) {
		super.show(zIndex, frameRate);
		// Sets the visible flag, which also decides whether a later SHOW_DIALOG shows its dialog
		// at once.
		delegate.showDialog();
	}

	/** システムメソッド：コンポーネントの非表示 */
	@Override
	public void hide() {
		// Fires before the dialog is dismissed, so the script is told text entry ended even when
		// no text field exists.
		getServices().fireEvent(INTERFACE_ID, Event.ON_TEXT_ENTRY.functionIndex(), new Object[] { 0 });
		super.hide();
		delegate.hideDialog();
	}

	/** システムメソッド：コンポーネント破棄 */
	@Override
	public void release() {
		// Only unsubscribes; an open dialog is not dismissed here.
		AndroidInterruptEventHandler.INSTANCE.unsubscribeInterruptObject(this);
	}

	@Override
	public void onEvent(short event) {
		// The delegate acts only on event code 0.
		delegate.onEvent(event);
	}
}
