/* Stand-in for the AMoAd ad SDK, which no open registry serves: only what NativeViewSite calls; it loads no ads. */
package com.amoad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

/** Shows the wrapped adapter's rows; no ad rows are ever placed among them. */
class NativeViewAdapter extends BaseAdapter {
	private final Adapter adapter;
	boolean enabled = true;

	NativeViewAdapter(final Context context, final String sid, final String tag, final Adapter adapter,
			final int setting, final AMoAdNativeListener listener, final AMoAdNativeViewCoder coder) {
		this.adapter = adapter;
	}

	void setEnable(final boolean enabled) {
		this.enabled = enabled;
	}

	/** Drops the ad rows, of which there are none, and redraws the list. */
	void removeItems() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.adapter.getCount();
	}

	@Override
	public Object getItem(final int position) {
		return this.adapter.getItem(position);
	}

	@Override
	public long getItemId(final int position) {
		return this.adapter.getItemId(position);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		return this.adapter.getView(position, convertView, parent);
	}
}
