/*
 * Fills the rows of the list in the SMS sending dialog, each with a label and the value currently
 * stored for it. getView takes the label from the names array, checks which string resource it
 * starts with, and reads the matching value from the default shared preferences. Labels that match
 * no prefix keep the value text from the row layout.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

/**
 * Адаптер к листу значений в диалоге отправки СМС
 */
public class SMSListAdapter extends ArrayAdapter<String> {

	private Activity context;
	private String[] names;
	private Resources res;
	private SharedPreferences settings;
	
	public SMSListAdapter(Activity context, String[] names) {
		super(context, R.layout.smslistrow, names);
		this.context = context;
		this.names = names;
		this.res = context.getResources();
		this.settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call, so each row starts from the layout's default value
		// text.
		View rowView = inflater.inflate(R.layout.smslistrow, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.label);
		txtTitle.setText(names[position]);
		
		String name = names[position];
		
		TextView value = (TextView) rowView.findViewById(R.id.value);
		// The prefixes are tested in order and the first match wins, so a label matching two
		// prefixes gets the value of the earlier branch.
		if (name.startsWith(res.getString(R.string.sms_label_country))) {
			value.setText(settings.getString(res.getString(R.string.pref_country), res.getString(R.string.default_country)));
		}
		else if (name.startsWith(res.getString(R.string.sms_label_group))) {
			value.setText(settings.getString(res.getString(R.string.pref_tracksname), ""));
		}
		else if (name.startsWith(res.getString(R.string.sms_label_point))) {
			value.setText(settings.getString("point", ""));
		}
		else if (name.startsWith(res.getString(R.string.sms_label_access))) {
			value.setText(settings.getString(res.getString(R.string.pref_access), "\u0422\u043e\u043b\u044c\u043a\u043e \u043c\u043d\u0435"));
		}
		else if (name.startsWith(res.getString(R.string.sms_label_coord))) {
			// Latitude and longitude are stored as strings, each "0.0" when unset, and are joined
			// with three spaces.
			value.setText(settings.getString("lat", "0.0") + "   " + settings.getString("lon", "0.0"));
		}
		else if (name.startsWith(res.getString(R.string.sms_label_sendtoemails))) {
			// "1" shows yes and "0" shows no; any other stored value leaves the value text
			// unchanged, and an unset preference counts as "1".
			String send = settings.getString("sendtoemails", "1");
			if (send.equals("1")) {
				value.setText(res.getString(R.string.yes));
			} else if (send.equals("0")) {
				value.setText(res.getString(R.string.no));
			}
		}

		return rowView;
	};
	
}
