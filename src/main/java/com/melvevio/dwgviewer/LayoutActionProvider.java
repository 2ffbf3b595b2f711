/*
 * Supplies an action-bar view whose icon opens a popup menu listing the layout names returned by
 * the native drawing library. Choosing an entry passes the menu item to the listener given through
 * setListener, which needs to be set before an item is picked, because the click handler calls it
 * directly.
 */
package com.melvevio.dwgviewer;

import android.content.Context;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.eltalia.android.TeighaDWGJni;

public class LayoutActionProvider extends ActionProvider {

	private Context mContext;
	private OnProviderClickItemClickListener listener;

	public LayoutActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	public void setListener(OnProviderClickItemClickListener listener) {
		this.listener = listener;
	}


	// Callback for a layout chosen from the popup menu
	public interface OnProviderClickItemClickListener {
		boolean onItemClick(MenuItem item);
	}

	/**
	 * Inflates the action view whose icon opens the layout popup.
	 */
	@Override
	public View onCreateActionView() {
		
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.layout_action_provider, null);
		ImageView popupView = view.findViewById(R.id.layout_icon);
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopup(v);
			}
		});
		return view;
	}

	protected void showPopup(View view) {
		PopupMenu popup = new PopupMenu(mContext, view);
		Menu menu = popup.getMenu();
		menu.clear();
		// The list is fetched again each time the popup opens, so it shows whatever the native
		// call returns at that moment.
		String[] layoutList=TeighaDWGJni.getLayoutList();
		for (String layout : layoutList) {
				// Items are added without an id, so the listener can tell layouts apart only by
				// their title.
				menu.add(layout);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The listener's result is returned as whether the click was handled.
				return listener.onItemClick(item);
			}
		});
		popup.show();
	}

	
}
