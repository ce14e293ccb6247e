package components.uie_Selector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavan.player.component.Services;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps options as key/value items and shows their values in an AlertDialog. Changes reach script
 * as ON_CHANGE events with two strings.
 */
public class uie_SelectorDelegate
{
	
	private Activity activity;
	private AlertDialog dialog;
	private TextView emptyView;
	private OnDismissListener dismissListener;
	private OnClickListener listener;
	private OnClickListener positiveButtonListener;
	private OnClickListener negativeButtonListener;
	
	// selectedIndex: Comes into play when dialog closed via positive/negative
	// button
	private int selectedIndex;
	
	// selectionIndexOnShow: restored when the dialog is cancelled via the
	// negative button
	private int selectionIndexOnShow;
	
	private List<Item> items = new ArrayList<>();
	
	private class Item
	{
		String key;
		String value;
	}
	
	private static final int INITIAL_INDEX = 0;
	
	void initializeSelector(final Services services) {
		Activity activity = getActivity();
		
		if (activity == null) {
			throw new IllegalStateException("PlayerApp was not properly "
					+ "initialized.");
		}
		
		emptyView = new TextView(activity);
		emptyView.setText("(Empty)");
		emptyView.setPadding(5, 15, 5, 15);
		
		// The value -1 means nothing is selected until the first addOption sets 0.
		selectedIndex = -1;
		
		positiveButtonListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The event carries key then value of the row last tapped or set.
				if (selectedIndex < 0 || selectedIndex >= items.size()) {
					return;
				}
				services.fireEvent(0,
						uie_Selector.Event.ON_CHANGE.eventIndex(),
						new Object[] { items.get(selectedIndex).key,
						items.get(selectedIndex).value });
			}
		};
		
		negativeButtonListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Reset any change made so to getSelectedIndex() etc.
				selectedIndex = selectionIndexOnShow;
				
				// Cancel reports "-1","cancel"; the dismiss listener then fires as well.
				services.fireEvent(0,
						uie_Selector.Event.ON_CHANGE.eventIndex(),
						new Object[] { "-1", "cancel" });
			}
		};
		
		dismissListener = new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Note: This is also called via the Positive/Negative buttons,
				// which cause dismiss()
				
				services.fireEvent(0,
						uie_Selector.Event.ON_CHANGE.eventIndex(),
						new Object[] { "-1", "dismiss" });
			}
		};
		
		listener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Tapping a row only records it. Script hears nothing until a button is pressed.
				selectedIndex = which;
			}
		};
	}
	
	int getSelectedIndex() {
		return selectedIndex;
	}
	
	// The list view is only updated once the dialog exists (e.g. via show())
	void setSelectedIndex(final int column, int row) {
		selectedIndex = row;
		
		if (dialog != null) {
			
			// The dialog and index are captured so the UI-thread task uses the values from the
			// time of the call.
			final AlertDialog threadDialog = dialog;
			final int threadIndex = selectedIndex;
			
			// All views must run on UI thread.
			activity.runOnUiThread(new Runnable() {

				public void run() {

					ListView listView = threadDialog.getListView();
					listView.setItemChecked(threadIndex, true);

					// Required for getSelectedIndex() to work. Automatically
					// scrolls into view.
					listView.setSelection(threadIndex);
					listView.invalidateViews();
				}
			});
		}
	}
	
	String getName(int index) {
	
		// Check for empty
		if (dialog == null || dialog.getListView() == null || dialog.getListView().getCount() == 0) {
			return "";
		}

		try {
			return items.get(index).key;
			
		} catch (IndexOutOfBoundsException e) {
			return "";
		}
	}

	String getValue(final int index) {
		ListAdapter adapter = (dialog == null) ? null : dialog.getListView().getAdapter();

		if (adapter == null || adapter.isEmpty()) {
			return "";
		}

		try {
			return items.get(index).value;

		} catch (IndexOutOfBoundsException e) {
			return "";
		}
	}

	void addOption(String name, String value) {
		Item item = new Item();
		item.key = name;
		item.value = value;
		
		// Duplicates are allowed. The list shown updates on the next show(), which rebuilds the
		// dialog when counts differ.
		items.add(item);
		
		// The first option added becomes the selected one
		if (items.size() == 1 ) {
			selectedIndex = INITIAL_INDEX;
		}
	}
	
	int size() {
		// The count comes from the dialog's list view, not from items. It lags items until show()
		// rebuilds the dialog.
		return (dialog == null) ? 0 : dialog.getListView().getCount();
	}
	
	Activity getActivity() {
		return activity;
	}
	
	void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	boolean isSelectorInitialized() {
		return (dialog != null && dialog.getListView() != null) ? true : false;
	}
	
	void show(final uie_Selector selector,
			int absoluteX, int absoluteY) {
		
		// All views must run on UI thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				// items.size() used as surrogate test for something like view.getListView().getAdapter().isEmpty()
				if (dialog == null
						|| (dialog.getListView() == null && items.size() > 0)
						|| dialog.getListView().getCount() != items.size()) {
					AlertDialog.Builder dialogBuilder =
							new AlertDialog.Builder(activity);
					
					// N.B. We take care of default selection elsewhere
					dialogBuilder.setSingleChoiceItems(getList(), 0,
							listener);
					
					dialog = dialogBuilder.create();
				}
				
				dialog.setTitle("Select an item");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
						positiveButtonListener);
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
						negativeButtonListener);
				dialog.setOnDismissListener(dismissListener);
				
				if (dialog.getListView() != null) {
					dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					dialog.getListView().setEmptyView(emptyView);
				}
				
				dialog.show();
				
				// Captured after show so that Cancel restores the selection that was current when
				// the dialog opened.
				selectionIndexOnShow = selectedIndex;
				
				ListView view = dialog.getListView();
				if (view != null) {
					view.setItemChecked(selectedIndex, true);
					
					// Required for getSelectedIndex() to work. Also
					// automatically scrolls into view.
					view.setSelection(selectedIndex);
				}
			}
		});
	}
	
	void hide() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Nothing to dismiss until show() has created the dialog.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}
	
	// Convenience method
	String[] getList()
	{
		// Only values are displayed, in insertion order, so row i maps to items.get(i).
		List<String> list = new ArrayList<>();
		for(Item i : items)
			list.add(i.value);
		
		return list.toArray(new String[list.size()]);
	}
	
	int getHeight() {
		return 0;
	}
	
	void setBounds(int width, int height) {
	}
	
	void setTextAlignment(int align) {
	}
}
