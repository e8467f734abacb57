/*
 * Renders each Contact row by reusing or inflating result_item. It sets the contact's name and a
 * detail line built only from the fields that are not null.
 */
package net.lorrolor.android.jpon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ResultItemAdapter extends ArrayAdapter<Contact> {

	public ResultItemAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = convertView;
		if (v == null) {
			v = vi.inflate(R.layout.result_item, null);
		}

		final TextView contactName = v.findViewById(R.id.contactName);
		final TextView contactDetail = v.findViewById(R.id.contactDetail);

		final Contact item = getItem(position);
		contactName.setText(item.name);
		
		// Each present field is followed by a space, and the version is added in parentheses. For
		// example, phone "03-1", pref "Tokyo" and version "v1" give "03-1 Tokyo (v1)". If version
		// is null, the text ends with a trailing space.
		final StringBuffer buf=new StringBuffer();
		if (item.phone!=null) {
			buf.append(item.phone).append(' ');
		}
		if (item.pref!=null) {
			buf.append(item.pref).append(' ');
		}
		if (item.city!=null) {
			buf.append(item.city).append(' ');
		}
		if (item.address1!=null) {
			buf.append(item.address1).append(' ');
		}
		if (item.address2!=null) {
			buf.append(item.address2).append(' ');
		}
		if (item.version!=null) {
			buf.append('(').append(item.version).append(')');
		}
		contactDetail.setText(buf);
		
		return v;
	}
}
