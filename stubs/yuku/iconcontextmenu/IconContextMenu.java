// Stand-in for the maker's yuku.iconcontextmenu library: a dialog listing a menu's visible items with their icons.
package yuku.iconcontextmenu;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import yuku.afw.widget.EasyAdapter;

public class IconContextMenu {
	public interface IconContextItemSelectedListener {
		void onIconContextItemSelected(MenuItem item, Object info);
	}

	final Activity activity;
	final Menu menu;
	Object info;
	IconContextItemSelectedListener listener;

	public IconContextMenu(Activity activity, int menuRes) {
		this.activity = activity;
		this.menu = new MenuBuilder(activity);
		activity.getMenuInflater().inflate(menuRes, menu);
	}

	public Menu getMenu() {
		return menu;
	}

	public void setInfo(Object info) {
		this.info = info;
	}

	public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
		this.listener = listener;
	}

	public void show() {
		final List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) items.add(menu.getItem(i));
		}

		final int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		EasyAdapter adapter = new EasyAdapter() {
			@Override public View newView(int position, ViewGroup parent) {
				return activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			@Override public void bindView(View view, int position, ViewGroup parent) {
				TextView text1 = (TextView) view;
				MenuItem item = items.get(position);
				text1.setText(item.getTitle());
				text1.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
				text1.setCompoundDrawablePadding(padding);
			}

			@Override public int getCount() {
				return items.size();
			}
		};

		new AlertDialog.Builder(activity)
			.setAdapter(adapter, (dialog, which) -> {
				listener.onIconContextItemSelected(items.get(which), info);
			})
			.show();
	}
}
