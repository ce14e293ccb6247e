/*
 * Builds a native options menu for a script, one item at a time, through interface 0. The label,
 * shortcut and icon for the next item are set by separate calls and held in pending fields; the
 * add call turns them into a NativeMenuItem and resets them. A separate call hands a copy of the
 * item list to the host services under REGISTER_NATIVE_MENU, and passing null there unregisters
 * it. When the host reports a selection through callback code 8, the item index is fired back to
 * the script as event 0.
 */
package components.uie_NativeMenu;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import java.util.Vector;

public class uie_NativeMenu extends Component {
	/**
	 * Item ids are assigned as the Vector position at insertion, and items are only appended or
	 * all cleared, so an item's id always equals its index in _commands.
	 */
	public class NativeMenuItem {
		public String getLabel() {
			return _label;
		}

		public int getItemId() {
			return _itemId;
		}

		public int getIconId() {
			return _iconId;
		}

		public String getShortcut() {
			return _shortcut;
		}

		public NativeMenuItem(final String label, final int itemId, final int iconId, final String shortcut) {
			_label = label;
			_itemId = itemId;
			_iconId = iconId;
			_shortcut = shortcut;
		}

		private String _label;
		private int _itemId;
		private int _iconId;
		private String _shortcut;
	}

	/**
	 * Host callback code that carries the selected item index as an Integer.
	 */
	public static final int OPTIONS_MENU_SELECT_COMMAND = 8;

	public uie_NativeMenu(final Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
		// Starts the pending icon at -1 rather than 0, the same state that follows each add or
		// reset.
		initParameters();
	}

	public void call(final int ifxId, final int functionIndex, final CallContext callContext) {
		switch (ifxId) {
		case 0:
			call_uie_INativeMenu(functionIndex, callContext);
			break;
		default:
			callContext.signalUJMLException();
		}
	}

	private void call_uie_INativeMenu(final int functionIdx, final CallContext callContext) {
		switch (functionIdx) {
		case 0: {
			// Adds a command built from the pending parameters and returns its index.
			NativeMenuItem command = new NativeMenuItem(_label, _commands.size(), _iconId, _shortcut);
			// The id is the size before appending, so it matches the returned index: with two
			// items present, the new item gets id 2 and the call returns 2.
			_commands.addElement(command);
			// Clears the pending values so the next item does not inherit this one's label, icon
			// or shortcut.
			initParameters();
			int result = _commands.size() - 1;
			callContext.setReturnValue(new Integer(result));
		}
			break;
		case 1:
			// Resets the pending parameters.
			initParameters();
			break;
		case 2: {
			// Returns the icon id of a command, or -1.
			Object[] parameters = new Object[2];
			parameters[0] = Component.TYPE_INTEGER;
			parameters[1] = Component.TYPE_INTEGER;
			if (callContext.getParameters(parameters)) {
				int itemIdx = ((Integer) parameters[0]).intValue();
				int kind = ((Integer) parameters[1]).intValue();
				int result = -1;
				// Returns -1 for an out-of-range index or any kind other than 0.
				if (itemIdx >= 0 && itemIdx < _commands.size()) {
					NativeMenuItem menuItem = _commands.elementAt(itemIdx);
					switch (kind) {
					case 0:
						result = menuItem.getIconId();
						break;
					}
				}
				callContext.setReturnValue(new Integer(result));
			}
		}
			break;
		case 3: {
			// Sets the pending icon id.
			Object[] parameters = new Object[2];
			parameters[0] = Component.TYPE_INTEGER;
			parameters[1] = Component.TYPE_INTEGER;
			if (callContext.getParameters(parameters)) {
				int kind = ((Integer) parameters[0]).intValue();
				int iconId = ((Integer) parameters[1]).intValue();
				int result = 0;
				// Only kind 0 stores the icon; other kinds are ignored, yet 0 is still returned.
				switch (kind) {
				case 0:
					_iconId = iconId;
					break;
				}
				callContext.setReturnValue(new Integer(result));
			}
		}
			break;
		case 4: {
			// Returns the label or shortcut of a command.
			Object[] parameters = new Object[2];
			parameters[0] = Component.TYPE_INTEGER;
			parameters[1] = Component.TYPE_INTEGER;
			if (callContext.getParameters(parameters)) {
				int itemIdx = ((Integer) parameters[0]).intValue();
				int kind = ((Integer) parameters[1]).intValue();
				// An invalid index or kind yields the empty string, while an item added without a
				// label or shortcut yields null.
				String result = "";
				if (itemIdx >= 0 && itemIdx < _commands.size()) {
					NativeMenuItem menuItem = _commands.elementAt(itemIdx);
					switch (kind) {
					case 0:
						result = menuItem.getLabel();
						break;
					case 1:
						result = menuItem.getShortcut();
					}

				}
				callContext.setReturnValue(result);
			}
		}
			break;
		case 5: {
			// Sets the pending label or shortcut.
			Object[] parameters = new Object[2];
			parameters[0] = Component.TYPE_INTEGER;
			parameters[1] = Component.TYPE_STRING;
			if (callContext.getParameters(parameters)) {
				int kind = ((Integer) parameters[0]).intValue();
				String stringValue = (String) parameters[1];
				int result = 0;
				// Kind 0 sets the pending label and kind 1 the pending shortcut; other kinds
				// change nothing.
				switch (kind) {
				case 0:
					_label = stringValue;
					break;
				case 1:
					_shortcut = stringValue;
					break;
				}
				callContext.setReturnValue(new Integer(result));
			}
		}
			break;
		case 6:
			// Removes all commands and unregisters the native menu.
			_commands.removeAllElements();
			initParameters();
			getServices().extra(REGISTER_NATIVE_MENU, null);
			break;
		case 7: {
			// Registers or unregisters the commands as the options menu.
			Object[] parameters = new Object[1];
			parameters[0] = Component.TYPE_BOOLEAN;
			if (callContext.getParameters(parameters)) {
				boolean setActive = ((Boolean) parameters[0]).booleanValue();
				// With no items, setOptionsMenuCommands registers nothing, so any earlier
				// registration stays in place.
				if (setActive)
					setOptionsMenuCommands();
				else
					getServices().extra(REGISTER_NATIVE_MENU, null);
				callContext.setReturnValue(new Integer(0));
			}
		}
			break;
		default:
			callContext.signalUJMLException();
		}
	}

	public int getInterfaceId(final String ifxName) {
		// Only "uie_INativeMenu" maps to id 0, the one id that call() dispatches; any other name
		// gives -1.
		for (int n = 0; n < InterfaceName.length; ++n) {
			if (InterfaceName[n].compareTo(ifxName) == 0) {
				return n;
			}
		}
		return -1;
	}

	@Override
	public int callback(final int callbackCode, Object parameter) {
		int result = 0;
		switch (callbackCode) {
		case OPTIONS_MENU_SELECT_COMMAND:
			int index = ((Integer) parameter).intValue();
			// The index is checked against the current list, so a selection arriving after a clear
			// fires no event.
			if (index >= 0 && index < _commands.size()) {
				Object[] param = { new Integer(index) };
				getServices().fireEvent(0, EVENT_onMenu, param);
			}
		}
		return result;
	}

	public void release() {
		getServices().extra(REGISTER_NATIVE_MENU, null);
	}

	private void setOptionsMenuCommands() {
		int n = _commands.size();
		if (n > 0) {
			// The host receives a fresh array, so items added afterwards reach it only after
			// registering again.
			NativeMenuItem[] commands = new NativeMenuItem[n];
			_commands.copyInto(commands);
			Object[] params = { this, commands };
			getServices().extra(REGISTER_NATIVE_MENU, params);
		}
	}

	private void initParameters() {
		_label = null;
		_iconId = -1;
		_shortcut = null;
	}

	/**
	 * Event index passed to fireEvent for a menu selection.
	 */
	final int EVENT_onMenu = 0;
	private static final int REGISTER_NATIVE_MENU = 41;
	private static final String[] InterfaceName = { "uie_INativeMenu" };

	private String _label;
	private int _iconId;
	private String _shortcut;
	private Vector<NativeMenuItem> _commands = new Vector<NativeMenuItem>();
}
