/*
 * Shows one stop's departure times in a dialog titled with the route and the stop. newInstance
 * flattens the dates to epoch milliseconds for the argument Bundle, and onCreateDialog rebuilds
 * them and feeds them to StopTimesAdapter. A hide-past checkbox is wired up only when
 * nextTimePosition is not -1.
 */
package app.schedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.gallatec.utatracker.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StopTimesDialogFragment extends DialogFragment {

	public static StopTimesDialogFragment newInstance(String route, String stop, ArrayList<Date> times,
			int nextTimePosition) {
		StopTimesDialogFragment fragment = new StopTimesDialogFragment();

		Bundle args = new Bundle();
		args.putString("route", route);
		args.putString("stop", stop);
        // Each Date is stored as its getTime value in a long array, in order, and is rebuilt with
        // new Date(long) in onCreateDialog.
        long[] timesInMillis = new long[times.size()];
        for (int lc = 0; lc < times.size(); lc++) {
            timesInMillis[lc] = times.get(lc).getTime();
        }
		args.putLongArray("times", timesInMillis);
		args.putInt("next_time_position", nextTimePosition);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A missing preference counts as light.
		boolean isLightTheme = prefs.getString("theme", "light").equals("light");

		final View content = LayoutInflater.from(getActivity()).inflate(R.layout.stop_times_list, null);
		ListView listView = (ListView) content.findViewById(android.R.id.list);

		// Only whether this value is -1 matters. With -1, every time is shown and the time_layout
		// view is hidden; with any other value, past times start hidden and the checkbox toggles
		// that.
		int nextTimePosition = getArguments().getInt("next_time_position");

        long[] dateInLongs = getArguments().getLongArray("times");
        List<Date> dates = new ArrayList<Date>();
        for (long dateInLong : dateInLongs) {
            dates.add(new Date(dateInLong));
        }

		final StopTimesAdapter adapter = new StopTimesAdapter(getActivity(), isLightTheme, dates);
        adapter.setHidePast(nextTimePosition == -1 ? false : true);
		listView.setAdapter(adapter);
		if (nextTimePosition != -1) {
			CheckBox checkBox = (CheckBox) content.findViewById(R.id.hide_past);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					adapter.setHidePast(isChecked);
					// The empty view is updated here because hiding past times can leave the list
					// empty.
					content.findViewById(android.R.id.empty).setVisibility(
							adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
				}
			});
		} else {
			content.findViewById(R.id.time_layout).setVisibility(View.GONE);
		}

		// The close button only dismisses the dialog; no listener is attached.
		return new AlertDialog.Builder(getActivity()).setTitle(
				getArguments().getString("route") + " - " + getArguments().getString("stop"))
				.setView(content).setPositiveButton(R.string.close, null).create();
	}
}
