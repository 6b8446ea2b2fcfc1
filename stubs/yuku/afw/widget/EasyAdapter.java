// Stand-in for the maker's yuku.afw library: a BaseAdapter that makes rows with newView and fills them with bindView.
package yuku.afw.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class EasyAdapter extends BaseAdapter {
	public abstract View newView(int position, ViewGroup parent);

	public abstract void bindView(View view, int position, ViewGroup parent);

	public View newDropDownView(int position, ViewGroup parent) {
		return newView(position, parent);
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : newView(position, parent);
		bindView(view, position, parent);
		return view;
	}

	@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : newDropDownView(position, parent);
		bindView(view, position, parent);
		return view;
	}

	@Override public Object getItem(int position) {
		return null;
	}

	@Override public long getItemId(int position) {
		return position;
	}
}
