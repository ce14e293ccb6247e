/*
 * Connects a picklist component to an Android list view. loadPicklistData turns a List of Hash
 * records into ListItem rows on the calling thread, then swaps them into the adapter on the UI
 * thread. show and hide queue view operations that wire up, size, attach and detach the
 * TouchInterceptor under the parent's view. Drags and removals in the view fire ON_UPDATE events
 * through services, with an action name and a row index. setActivity, setServices and setParent
 * must be called before loading or showing, since the adapter, the view and the events all use
 * them.
 */
package components.uie_Picklist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.Services;

import components.data.Hash;
import components.data.List;

import java.util.Collection;
import java.util.LinkedList;

import com.dalvavan.player.android.R;

import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;

public class uie_PicklistDelegate {
	
	
	/**
	 * Text shown by the empty view when the adapter has no rows.
	 */
	private static final String EMPTY_VIEW_TEXT = "(Empty)";
	private Activity activity;
	private PicklistAdapter adapter;
	private Services services;
	private TouchInterceptor picklist;
	private uie_Picklist parent;
	/**
	 * -1 means setBounds has not been called, so show picks a default size.
	 */
	private int width = -1;
	private int height = -1;
	private int absoluteX;
	private int absoluteY;
	

	public void setParent(uie_Picklist parent) {
		this.parent = parent;
	}
	
	
	Activity getActivity() {
		return activity;
	}

	
	/**
	 * A drop reorders the adapter rows and redraws before reporting Move, so listeners see the new
	 * order at index to.
	 */
	private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
        public void drop(int from, int to) {
            adapter.move(from, to);
            adapter.notifyDataSetChanged();
            picklist.invalidateViews();
    		services.fireEvent(0, uie_Picklist.Event.ON_UPDATE.eventIndex(), new Object[]{uie_Picklist.Action.Move.toString(), to });
       }
    };
    
    /**
     * Only fires a Delete event and leaves the adapter unchanged; the row disappears only when
     * removePicklistRow is called.
     */
    private TouchInterceptor.RemoveListener mRemoveListener = new TouchInterceptor.RemoveListener() {
        public void remove(int which) {
    		services.fireEvent(0, uie_Picklist.Event.ON_UPDATE.eventIndex(), new Object[]{uie_Picklist.Action.Delete.toString(), which });
        
    	}
    };
	
	Services getServices() {
		return services;
	}

	void setServices(Services picklistServices) {
		this.services = picklistServices;
	}
	
	/**
	 * Creates the adapter once and captures services and activity, so both must already be set.
	 */
	private void initializeAdapter() {
		if (adapter == null) {
			adapter = new PicklistAdapter(services);
			adapter.setActivity(activity);
		}
	}
	/**
	 * Returns the number of Hash records read when listref is a List, otherwise the current row
	 * count. Entries that are not Hash are skipped, but i still advances, so ids keep their source
	 * position: [Hash, String, Hash] gives ids 0 and 2. The count is returned before the UI thread
	 * has applied the rows.
	 */
	synchronized int loadPicklistData(CallContext context, InterfaceReference listref, int type) {
		
		Component thelist = listref.getComponent();
		if (List.class.isInstance(thelist)) {

			List list = (List) thelist;
			
			initializeAdapter();
			
			final LinkedList<ListItem> newItems = new LinkedList<ListItem>();
			
			for (int i = 0; i < list.size(); i++) {
				
				
				Component listItem = list.getReference(i).getComponent();
				if (Hash.class.isInstance(listItem)) {
				
				
					Hash dataMap = (Hash) listItem;
					ListItem newItem = new ListItem(dataMap.getString("title"),
																		dataMap.getString("details"),
																		context.urlFromRelativeReference(dataMap.getString("image")),
																		dataMap.getString("type"),
																		i);
			
					if (newItem != null){
						newItems.add(newItem);
					}
				}
			
			}
			// The adapter backs the visible list, so it is changed only on the UI thread; newItems
			// is not touched after this.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (!adapter.isEmpty()) {
						adapter.clear();
					}
					adapter.addAll(newItems);
					adapter.notifyDataSetChanged();
				}
			});
			return newItems.size();
		}
		// The adapter is still null if no List was ever loaded.
		return adapter == null ? 0 : adapter.getCount();
	}
	
	void removePicklistRow(final int rownum) {
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				removeListItem(rownum);
			}
		});
	}
	
	/**
	 * Reports Add only; no row is inserted here.
	 */
	void addPicklistRow(int rownum) {
		services.fireEvent(0, uie_Picklist.Event.ON_UPDATE.eventIndex(), 
				new Object[]{ uie_Picklist.Action.Add.toString(), rownum});
	}
	
	
	void reorderPicklist() {
		
	}
	
	/**
	 * Created on first use; show and hide both synchronize on this view.
	 */
	TouchInterceptor getPicklist() {
		if (picklist == null) {
			 picklist = new TouchInterceptor(activity, null);
			
		}
		return picklist;
	}
	
	/**
	 * Stores the size for later show calls and reapplies the layout with the last absolute
	 * position.
	 */
	void setBounds(int width, int height) {
		
		
		
		this.width = width; 
		this.height = height;
		

		activity.runOnUiThread(new Runnable() {
				public void run() {
					getPicklist().setLayoutParams(new UieLayout.LayoutParams(width, height, absoluteX, absoluteY));
				}
				
		});
		
			
	}
	
	
	
	public int getHeight() {
		return height;
	}
	void setActivity(PlayerApp activity) {
		this.activity = activity;
		
	}
	
	/**
	 * Saves the position, consumes the parent's reparent flag and old parent reference, and queues
	 * the view work. Both are cleared here so a later show does not detach again.
	 */
	void show(int absX, final int absY) {
		absoluteX = absX;
		absoluteY = absY;
		
	
		PlayerApp app = (PlayerApp) activity;
		final int screenHeight = app.getIntProperty(1); // screen height
	
		final boolean reparent = parent.needsReparenting;
		parent.needsReparenting = false;
		
		
		final View oldParentView = parent.oldParent;
			
		parent.oldParent = null;
		
		synchronized(getPicklist()) {
			app.queueViewOperation(new PlayerApp.ViewOperation(){

				@Override
				public void run() {
					
					// The view is wired to the adapter only on the first show.
					if (picklist.getAdapter() == null) {
				
						initAdapter();
					}
					
					// When reparenting, the view is detached from its previous parent (or its
					// current one) before it is added again.
					if (reparent && picklist.getParent() != null) {
						
						if (oldParentView != null) {
							((ViewGroup) oldParentView).removeView(picklist);
						} else {
							((ViewGroup) picklist.getParent()).removeView(picklist);
						}
					
				
					}
					
					// FILL_PARENT is also negative, so width stays below zero and each show
					// recomputes the height from its own absY. For example, a screen height of 800
					// and absY 120 give 680.
					if ( width < 0 ) { 
						width = ViewGroup.LayoutParams.FILL_PARENT;
						height = screenHeight - absY; 
					}
					picklist.setLayoutParams(new UieLayout.LayoutParams(width, height, absoluteX, absoluteY));
								
					picklist.requestFocus();
					picklist.setVisibility(View.VISIBLE);
					// The view is attached only when the parent's view is a ViewGroup.
					if (parent != null && parent.parentView instanceof ViewGroup) {
						((ViewGroup) parent.parentView).addView(picklist);
					}
				}

				@Override
				public String getRequestor() {
					return "uie_PickListDelegate";
				}

				@Override
				public String getOperationType() {
					return "show";
				}
			});
		}
	};
		
	/**
	 * Sets up the view's listeners, look, "(Empty)" placeholder and adapter; show calls it only
	 * while no adapter is set.
	 */
	private void initAdapter() {
		picklist.setScrollContainer(true);
		
		picklist.setDrawSelectorOnTop(false);
		
		picklist.setFastScrollEnabled(true);
		picklist.setCacheColorHint(Color.TRANSPARENT);
		
		picklist.setDropListener(mDropListener);
		picklist.setRemoveListener(mRemoveListener);
		
		picklist.setDivider(null);
				
		picklist.setSelector(R.drawable.list_selector_background);
		
		
		picklist.setBackgroundColor(Color.WHITE);
		
		
		TextView empty = new TextView(activity);
		empty.setText(EMPTY_VIEW_TEXT);
		empty.setPadding(5, 15, 5, 15);
		
		picklist.setEmptyView(empty);
		
		picklist.setAdapter(adapter);
	
	}

	/**
	 * The parent view is read now, on the calling thread, and removed from inside the queued
	 * operation.
	 */
	void hide() {
		
		final PlayerApp app = (PlayerApp)getActivity();
		
		
		final ViewGroup pview = (ViewGroup) parent.parentView;
		
		synchronized(getPicklist()) {
			app.queueViewOperation(new PlayerApp.ViewOperation() {

				@Override
				public void run() {
					
					picklist.clearFocus();
					picklist.setVisibility(View.GONE);
					
					pview.removeView(picklist);
				}

				@Override
				public String getRequestor() {
					return "uie_Picklist";
				}

				@Override
				public String getOperationType() {
					return "hide";
				}
			});
		}
	}

	private void removeListItem(int rownum) {
		
		// rownum is an adapter position, and children exist only for visible rows. So rownum 12
		// with first visible 10 maps to child 2, and an off-screen row yields null and nothing is
		// removed.
		View v = picklist.getChildAt(rownum - picklist.getFirstVisiblePosition());
		
		if (v != null) {
			v.setVisibility(View.GONE); // so it looks like its going away
			picklist.invalidateViews(); // hide it
		
			// The title is read before removal so the toast can name the row.
			ListItem item = adapter.getItem(rownum);
			Toast t = Toast.makeText(activity, String.format("Removed '%s'", item.title), Toast.LENGTH_SHORT);
		
			adapter.remove(rownum);	
			adapter.notifyDataSetChanged();
		
			v.setVisibility(View.VISIBLE);
			picklist.invalidateViews();
		
			t.show();
		}
	}

	/**
	 * item is the row that getView passed to retrieveImage, so the image stays with its row after
	 * a move or a reload.
	 */
	void setImage(Drawable d, Object item ) {
		
		// The caller must pass a ListItem. The redraw is posted to the UI thread so getView picks
		// up the new drawable.
		ListItem toChange = (ListItem) item;
		toChange.drawable = d;
		
		final TouchInterceptor threadPicklist = picklist;
		activity.runOnUiThread( new Runnable() {
			public void run(){
				threadPicklist.invalidateViews();
			}		
		});
		
	}
	
	
	/**
	 * Holds rows in a LinkedList; each item id is simply its position.
	 */
	static class PicklistAdapter extends BaseAdapter {
		
		private LinkedList<ListItem> items = new LinkedList<ListItem>();
		private Services picklistServices;
		private Activity picklistActivity;
		
		public PicklistAdapter(Services s) {
			picklistServices = s;
		}
		
		 /**
		  * Moves a row so it ends at index to. For [A,B,C,D], move(3,1) adds D at 1 and removes
		  * the shifted copy at 4, giving [A,D,B,C]. move(0,2) adds A at 3 and removes index 0,
		  * giving [B,C,A,D].
		  */
		 public void move(int from, int to) {
		        if (from > to) {
		        	ListItem fromItem = items.get(from);
		        	items.add(to, fromItem);
		        	items.remove(from + 1);
		        	
		        } else {
		        	ListItem fromItem = items.get(from);
		        	if (to+1 == items.size()) {
		        		items.addLast(fromItem);
		        	} else {
		        		items.add(to + 1, fromItem);
		        	}
		        	items.remove(from);
		        }
		    }

		public void remove(int rownum) {
			items.remove(rownum);
		}		
		
		public void setActivity(Activity activity) {
			this.picklistActivity = activity;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ListItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void addAll(ListItem[] newItems) {
			for (ListItem itm: newItems) {
				items.add(itm);
			}
		}
		
		public void addAll(Collection<ListItem> newItems) {
			items.addAll(newItems);
		}
		
		public void add(ListItem itm) {
			items.add(itm);
		}
		
		public void clear() {
			items.clear();
		}
	
		/**
		 * Inflates a fresh row on every call; the layout's first child holds the image at index 1
		 * and the texts at 2 and 3. A row with no drawable asks services for its image and passes
		 * itself, so setImage can attach the result later. An out-of-range index falls back to
		 * convertView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
			LayoutInflater inflater = (LayoutInflater) picklistActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup vgroup = (ViewGroup) inflater.inflate(R.layout.list_item, null);
			v = vgroup;
			ListItem item = items.get(position);
						
			ViewGroup vgroupinner = (ViewGroup) vgroup.getChildAt(0);
			Drawable image = item.drawable;
			 if (image == null) {
				 picklistServices.retrieveImage(item.imageUrl, item);
			 } else {
				 ImageView imageView = (ImageView) vgroupinner.getChildAt(1);
				 imageView.setImageDrawable(image);
			 }
			
			TextView titleView = (TextView) vgroupinner.getChildAt(2);
			titleView.setText(item.title);
			
			TextView detailsView = (TextView) vgroupinner.getChildAt(3);
			detailsView.setText(item.details);
			
			} catch(java.lang.IndexOutOfBoundsException iob) {
				v = convertView;
			}
			return v;
			
		}
		
	}
	
	
	/**
	 * id is the record's index in the source list, not its adapter position.
	 */
	private static class ListItem {

		public ListItem(String title, String details, String imageUrl, String type, int id) {
			this.title = title;
			this.details = details;
			this.imageUrl = imageUrl;
			this.id = id;
		}
		
		public String title; 
		public String details;
		public String imageUrl;
		public Drawable drawable;
		
		public int id;
	
		@Override
		public String toString() {
			return String.format("Title: '%s':\n\tDetails: '%s'\n\tImageURL: '%s'\n\t",
					title == null ? "<null>" : title,
							details == null ? "<null>": details,
									imageUrl == null ? "<null>" : imageUrl);
		}
		
	}
	
	/**
	 * Several constants share an index, so getFunction returns the first declared match: 0 gives
	 * LIST_SIZE and 7 gives HASH_PUT. An index with no match throws.
	 */
	enum DataComponentFunction {
		LIST_SIZE(0),
		HASH_KEYS(0),
		LIST_GET(3),
		HASH_REMOVE(3),
		HASH_SIZE(1),
		HASH_GET(5),
		HASH_PUT(7),
		LIST_REMOVE(2),
		LIST_REPLACE(7),
		;
		private int functionIndex;
		
		DataComponentFunction(int funcIndex) {
			functionIndex = funcIndex;
		}
		
		public int functionIndex() {
			return functionIndex;
		}
		
		public static DataComponentFunction getFunction(int functionIndex) {
			for (DataComponentFunction function: DataComponentFunction.values()) {
				if (function.functionIndex() == functionIndex) {
					return function;
				}
			}
			throw new IllegalArgumentException("There is no function for index " + functionIndex);
		}
	}

	
}
