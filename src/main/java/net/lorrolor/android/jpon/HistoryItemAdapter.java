/*
 * Builds each row of the search history list by reusing the recycled row view or inflating
 * history_item, then filling two text views from the History item at that position. The first line
 * joins the date added, the display names of the item's versions, a label for the search mode and,
 * in the myoji mode only, how the search was scoped. The second line shows the keywords. Version
 * IDs are turned into names through the shared map from Utils.getVersionToName.
 */
package net.lorrolor.android.jpon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Map;

public class HistoryItemAdapter extends ArrayAdapter<History> implements
		Constants {

	public HistoryItemAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = convertView;
		if (v == null) {
			v = vi.inflate(R.layout.history_item, null);
		}

		final TextView mode = v.findViewById(R.id.mode);
		final TextView keywords = v.findViewById(R.id.keywords);

		final History item = getItem(position);
		// mode
		String modename;
		switch (item.mode) {
		case MODE_PAIR:
			modename = getContext().getString(R.string.pair_search);
			break;
		case MODE_JUSHO:
			modename = getContext().getString(R.string.jusho_search);
			break;
		case MODE_MYOJI:
			modename = getContext().getString(R.string.pon_search);
			break;
		case MODE_ADDRESS:
			modename = getContext().getString(R.string.address_search);
			break;
		default:
			modename = getContext().getString(R.string.simple_search);
			break;
		}

		// item.year holds comma-separated version IDs. Splitting an empty string still gives one
		// empty element, which is why the length check below guards the loop.
		String[] versionIds = item.year.split(",");
		final Map<String, String> versionToName = Utils
				.getVersionToName(getContext());
		String year = "";
		if (item.year.length() > 0) {
			for (int i = 0, l = versionIds.length; i < l; ++i) {
				// For year "a,b" this builds ",NameA,NameB", and substring(1) drops the leading
				// comma. An ID missing from the map appends the text "null".
				year += "," + versionToName.get(versionIds[i]);
			}
			year = year.substring(1);
		}

		String modestr = item.added + " " + year + " " + modename;

		String keyword;
		// With no second keyword, only keyword1 is shown and no trailing space is added.
		if (item.keyword2 == null) {
			keyword = item.keyword1;
		} else {
			keyword = item.keyword1 + " " + item.keyword2;
		}
		if (item.mode == MODE_MYOJI) {
			// A myojiBy of 0 adds only the prefecture label, while 1 and 2 also append myojiScope.
			// Any other value adds nothing.
			switch (item.myojiBy) {
			case 0:
				modestr += " " + getContext().getString(R.string.myojiByPref);
				break;

			case 1:
				modestr += " " + getContext().getString(R.string.myojiByCity);
				modestr += " " + item.myojiScope;
				break;

			case 2:
				modestr += " " + getContext().getString(R.string.myojiByArea);
				modestr += " " + item.myojiScope;
				break;
			}
		}

		mode.setText(modestr);
		keywords.setText(keyword);
		return v;
	}
}
