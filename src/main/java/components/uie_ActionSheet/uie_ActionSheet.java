package components.uie_ActionSheet;

import android.graphics.Color;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalvavan.player.component.BaseComponent;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import components.data.List;

import java.util.Arrays;
import java.util.Vector;

import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;

/**
 * Player Component for UIActionSheet (iOS).
 */
public class uie_ActionSheet extends BaseComponent implements
		ContextMenuListener {
	// Actionsheet style not really supported in android
	// We build this on top of Context Menu system available in Android
	private static final  String UIE_ACTIONSHEET_TITLE = "actionsheet.title";
	private static final  String UIE_ACTIONSHEET_STYLE = "actionsheet.style";
	private static final  String UIE_ACTIONSHEET_BUTTONS_TITLES = "actionsheet.buttons.titles";
	private static final  String UIE_ACTIONSHEET_BUTTONS_TOTAL = "actionsheet.buttons.total";
	private static final  String UIE_ACTIONSHEET_CANCEL_BUTTON_INDEX = "actionsheet.cancelbutton.index";
	//Index of the Cancel button, -1 if none
	private int mCancelButtonIndex; 
	private static final  String UIE_ACTIONSHEET_DESTRUCTIVE_BUTTON_INDEX = "actionsheet.destructivebutton.index";
	

	private PlayerApp mPlayerApp;
	private final UieLayout mPlayerFrame; 
	private final View      mViewForContextMenu;	

	private int mItemIndexSelected;
	
	/**
	 * File global constant that define the name of the interface as defined in
	 * the "*.part" file.
	 */
	private static final String InterfaceNameActionSheet = "uie_IActionSheet";
	private static final int INTERFACE_ID_ACTIONSHEET=0;
	
	/**
	 * Create a new Component with the given player implementation details
	 * to associate the component with the player.
	 */
	public uie_ActionSheet(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
		
		// Get Application for callbacks
		mPlayerApp=(PlayerApp) uieInternal_getPlayer().getPlayerApp();
		//register ActivityListener
		mPlayerApp.setActivityListener(this);
		//initialize a View that acts as anchor for displaying the ContextMenu
        mViewForContextMenu= new View(mPlayerApp);
		// Fully transparent, so attaching the anchor to the frame shows nothing on screen.
		mViewForContextMenu.setBackgroundColor(Color.argb(0, 0, 0, 0));
		
		mPlayerFrame=mPlayerApp.getFrame();

		// Reset Internal Values
		_reset();
	}
	private void _reset(){
		// -1 means no cancel button and no selection.
		mCancelButtonIndex =-1;
		mItemIndexSelected=-1;
	}

	@Override
	public int getInterfaceId(String ifxName) {
		if (InterfaceNameActionSheet.equals(ifxName))
			return INTERFACE_ID_ACTIONSHEET;
		else
			return super.getInterfaceId(ifxName);
	}

	@Override
	public void release() { 
		super.release();
	}

	@Override
	public void call(int ifxId, int methodId, CallContext context) {
		switch (ifxId) {
		case INTERFACE_ID_ACTIONSHEET: // uie_IActionSheet
			break;
		default:
			super.call(ifxId, methodId, context);
			break;
		}
	}


	/* *********** Android-OS callback interface section START ********** */

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Item ids are the button indexes assigned in onCreateContextMenu. Recording the selection
		// stops onContextMenuClosed from reporting a second, Cancel event.
		mItemIndexSelected=item.getItemId();
	    // The cancel button reports "Cancel" instead of its title, so it matches a dismissal
	    // without a selection.
	    if( item.getItemId() == mCancelButtonIndex){
	    	onChange("Button:","Cancel");
	    }
		else
			onChange("Button:",item.getTitle().toString());
    	return true;
	}

	/*There is no event for a cancelled menu in android,
	*so use that instead and set the event by hand.
	*/
	@Override
	public void onContextMenuClosed(Menu menu) {
		// The framework reports one closing twice (when the menu closes and when its dialog is
		// dismissed); only the first, while the anchor is still attached, counts.
		if (mViewForContextMenu.getParent() == null)
			return;
		// This callback also fires after a selection. Only when nothing was picked (index still
		// -1) does it count as a cancel.
		if(mItemIndexSelected<0)
			onChange("Button:","Cancel");
		//Clean up we don't need the View anymore
		mPlayerFrame.removeView(mViewForContextMenu);
		// Clears the selection so the next show starts with no item picked.
		_reset();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		//Set header text
		menu.setHeaderTitle(getString(UIE_ACTIONSHEET_TITLE, null));
		//read the index of the Cancel button, -1 if none
		mCancelButtonIndex = getInt(UIE_ACTIONSHEET_CANCEL_BUTTON_INDEX, -1);
		//add buttons with text
		Vector<String> titles = new Vector<String>(Arrays.asList(_getTitles(UIE_ACTIONSHEET_BUTTONS_TITLES)));
		// Each item id equals its index in the titles list, which is what onContextItemSelected
		// compares with mCancelButtonIndex.
		for( int i = 0; i< titles.size();++i)
			menu.add(0,i,0,titles.get(i));
	}

	/**
	 * Convenient function to get the String Array of the Data-References from the PlayReferences
	 * @param propertyName
	 * @return String Array from Data-Reference
	 */
	private String[] _getTitles(String propertyName) {
		String[] entries=null;
		// Entries stay null unless the referenced component is a List.
		final Component component = getRef(propertyName, null).getComponent();
		if (component instanceof List) {
			final List list = (List) component;
			entries = new String[list.size()];
			list.copyInto(entries);
		}
		return entries;
	}	/* *********** Android-OS callback interface section END ********** */

	/* <uie_IActionSheet /> */
	@Override
	public void show(int x, int y) {
		// x and y are ignored. The system places the context menu.
		_show();
	}	

	@Override
	public void hide() {
		_dismiss();  
	}

	@Override
	public void update() {
		_show();
	}	

	private void _show() {
		if( mViewForContextMenu != null)
			mPlayerApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The anchor must be attached before the menu can open from it.
					// onContextMenuClosed removes it again.
					mPlayerFrame.addView(mViewForContextMenu,0);		//Attach anchor view
					
					// Registration is only needed for openContextMenu. Unregistering right after
					// keeps a long press on the anchor from opening the menu.
					mPlayerApp.registerForContextMenu(mViewForContextMenu);
					mPlayerApp.openContextMenu(mViewForContextMenu);
					mPlayerApp.unregisterForContextMenu(mViewForContextMenu);
					// Context Menu shown on screen until user selects an action or cancels
				}
			});
	}

	private void _dismiss() {
		mPlayerApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Closing triggers onContextMenuClosed, which does the cleanup and reports Cancel
				// if nothing was selected.
				mPlayerApp.closeContextMenu();
			}
		});
		
	}

}
