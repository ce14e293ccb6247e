package components.uie_ActionSheet;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Interface to listen for context menu events. Components which implement ContextMenus
 * but behave like a dialog use it to receive the menu callbacks of the
 * {@link android.app.Activity}.
 */
public interface ContextMenuListener {

	/**
	 * Called when the user has selected a Button.
	 * @param item The Button selected
	 * @return boolean value that reflects whether the action should be consumed or not. 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	public boolean onContextItemSelected(MenuItem item);

	/**
	 * Called when the {@code v} will display a context menu.
	 * This event should be used to init the menu.
	 * @param menu The Menu to build Menu-Items on it.
	 * @param v The View for which the context menu is being built
	 * @param menuInfo Additional information about the item for which the context menu
	 * should be shown. This information will vary depending on the class of v.
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo);
	
	/**
	 * Called when the ContextMenu is closed e.g. either to cancel or to choose the selected button.
	 * This event should be used to clean up.
	 * @param menu The menu which is closed.
	 */
	public void onContextMenuClosed(Menu menu);

}
