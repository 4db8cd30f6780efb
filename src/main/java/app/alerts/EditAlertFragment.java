/*
 * Edits one alert definition through a form of route, stop, trigger type, time window, distance,
 * time range and days; subclasses may add a trip choice through the three protected hooks. The
 * alert comes from the saved state, else from the "alert" argument, else a new one from the data
 * model, and it outlives view recreation. The route and stop pickers replace this fragment on the
 * back stack. A one-shot back stack listener reads the activity's fragment result once the picker
 * is popped. collectInput copies the form into the alert when the view is destroyed and when state
 * is saved, unchecked; the Done item copies with validation, saves, schedules the alert and sets
 * result_ok for the caller.
 */
package app.alerts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.history.DatePickerDialogs;
import app.ui.BaseFragment;
import app.ui.RouteSearchFragment;
import app.ui.StopSearchFragment;
import app.ui.StopStore;

import com.gallatec.transittracker.alerts.AlertDao;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

import app.geo.GeoPoint;

import app.actions.ActivityAction;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class EditAlertFragment extends BaseFragment implements TransitTrackerActivity.HelpProvider {

    /**
     * View references below are rebound in each onActivityCreated, because the view is rebuilt
     * whenever the fragment returns from a picker.
     */
    private EditText description;
    private Spinner alertTypeSpinner;
    private Spinner minutesSpinner;
    private Spinner milesSpinner;
    /**
     * Parallel to the minute labels shown in minutesSpinner: the label at position i stands for
     * the value string at position i. milesValues pairs with milesSpinner the same way.
     */
    private List<String> minuteValues;
    private List<String> milesValues;
    protected TextView routeNumber;
    private TextView stopNumber;
    private Button startTimeButton;
    private Button endTimeButton;
    protected Spinner directionSpinner;
    private DateFormat timeFormat;
    /**
     * The definition being edited; it is the only form state kept while no view exists.
     */
    private AlertDefinition alert;
    /**
     * Created at the end of onActivityCreated; only the stop search click uses it, which happens
     * after setup.
     */
    private StopStore stopSearcher;

    @Override
    public int getHelpTextId() {
        return R.string.edit_alert_help;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Resources res = getResources();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean lightTheme = preferences.getString("theme", "light").equals("light");

        // The activity's result defaults to canceled; nothing else in this fragment changes it.
        getActivity().setResult(Activity.RESULT_CANCELED);

        final View view = getView();

        // Saved state takes priority. The null check keeps an alert this instance already holds,
        // such as after a picker round trip, instead of reloading the original argument over
        // edits.
        if (savedInstanceState != null) {
            alert = savedInstanceState.getParcelable("alert");
        } else if (alert == null && getArguments() != null) {
            alert = getArguments().getParcelable("alert");
        }
        if (alert == null) {
            alert = getDataModel().createAlertDefinition();
        }

        description = (EditText) view.findViewById(R.id.description);
        description.setText(alert.getTitle());

        routeNumber = (TextView) view.findViewById(R.id.route_number);
        routeNumber.setText(alert.getRouteNumber());
        ImageButton button = (ImageButton) view.findViewById(R.id.route_search_button);
        button.setImageResource(lightTheme ?
                R.drawable.search_light :
                R.drawable.search_dark);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RouteSearchFragment fragment = RouteSearchFragment.newInstance(stopNumber.getText().toString());
                // The count is taken before the search fragment is pushed. For example, a count of
                // 2 rises to 3 while the search is shown and falls back to 2 when it is popped.
                // Only then does the listener act and remove itself, so later back stack changes
                // do not reach it.
                final int backstackCount = getFragmentManager().getBackStackEntryCount();

                // Pick up the search result once the search fragment has been popped
                getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        if (getFragmentManager().getBackStackEntryCount() == backstackCount) {
                            getFragmentManager().removeOnBackStackChangedListener(this);
                            TransitTrackerActivity app = (TransitTrackerActivity) getActivity();
                            Bundle args = app.getFragmentResult();

                            // A result without "result_ok" counts as cancelled and leaves the
                            // route unchanged.
                            if (args != null && args.getBoolean("result_ok", false)) {
                                routeNumber.setText(args.getString("route"));
                                alert.setRouteNumber(args.getString("route"));
                                // A new route invalidates any trip chosen for the old one; the
                                // hook does nothing here and is for subclasses.
                                updateTripSelection(null);
                            }
                        }
                    }
                });

                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        button = (ImageButton) view.findViewById(R.id.route_clear_button);
        button.setImageResource(lightTheme ?
                R.drawable.clear_light :
                R.drawable.clear_dark);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                routeNumber.setText("");
                // Clearing the route resets the trip selection but leaves the stored route number in
                // the alert until the next collectInput.
                updateTripSelection(null);
            }
        });

        stopNumber = (TextView) getView().findViewById(R.id.stop_number);
        stopNumber.setText(alert.getStopNumber());
        button = (ImageButton) view.findViewById(R.id.stop_search_button);
        button.setImageResource(lightTheme ?
                R.drawable.search_light :
                R.drawable.search_dark);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The search fragment receives the route text currently shown, which may differ
                // from the route stored in the alert.
                StopSearchFragment fragment = stopSearcher
                        .createSearchFragment(routeNumber.getText().toString());
                final int backstackCount = getFragmentManager().getBackStackEntryCount();

                getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        if (getFragmentManager().getBackStackEntryCount() == backstackCount) {
                            getFragmentManager().removeOnBackStackChangedListener(this);
                            TransitTrackerActivity app = (TransitTrackerActivity) getActivity();
                            Bundle args = app.getFragmentResult();

                            if (args != null && args.getBoolean("result_ok", false)) {
                                stopNumber.setText(args.getString("stop"));
                                alert.setStopNumber(args.getString("stop"));
                                // Coordinates missing from the result default to 0.0, the same
                                // point the stop clear button stores.
                                alert.setLocation(new GeoPoint(
                                        args.getDouble("stop_latitude", 0.0d),
                                        args.getDouble("stop_longitude", 0.0d)));
                            }
                        }
                    }
                });

                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        button = (ImageButton) view.findViewById(R.id.stop_clear_button);
        button.setImageResource(lightTheme ?
                R.drawable.clear_light :
                R.drawable.clear_dark);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                stopNumber.setText("");
                // Only the location is reset here; the stop number in the alert stays until the
                // next collectInput copies the empty field.
                alert.setLocation(new GeoPoint(0.0d, 0.0d));
            }
        });

        directionSpinner = (Spinner) view.findViewById(R.id.direction);

        minutesSpinner = (Spinner) view.findViewById(R.id.minutes_spinner);
        ArrayAdapter<CharSequence> spinnerAdapter;
        spinnerAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                lightTheme ? R.layout.spinner_text_light : R.layout.spinner_text_dark,
                res.getStringArray(R.array.alert_minute_types));
        spinnerAdapter.setDropDownViewResource(lightTheme ?
                R.layout.spinner_dropdown_item_light :
                R.layout.spinner_dropdown_item_dark);
        minutesSpinner.setAdapter(spinnerAdapter);
        // The lookup is by exact string. A time window of 10 must appear as "10" in the values
        // array.
        minuteValues = Arrays.asList(res.getStringArray(R.array.alert_minutes_values));
        minutesSpinner.setSelection(minuteValues.indexOf(Integer.toString(alert.getTimeWindow())));

        milesSpinner = (Spinner) view.findViewById(R.id.miles_spinner);
        spinnerAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                lightTheme ? R.layout.spinner_text_light : R.layout.spinner_text_dark,
                res.getStringArray(R.array.alert_miles_types));
        spinnerAdapter.setDropDownViewResource(lightTheme ?
                R.layout.spinner_dropdown_item_light :
                R.layout.spinner_dropdown_item_dark);
        milesSpinner.setAdapter(spinnerAdapter);
        milesValues = Arrays.asList(res.getStringArray(R.array.alert_miles_values));
        // Double.toString turns a distance of 1 into "1.0", so the miles values array must spell
        // its entries in that form to match.
        milesSpinner.setSelection(milesValues.indexOf(Double.toString(alert.getDistance())));

        alertTypeSpinner = (Spinner) view.findViewById(R.id.alert_type_spinner);
        spinnerAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                lightTheme ? R.layout.spinner_text_light : R.layout.spinner_text_dark,
                res.getStringArray(R.array.alert_types));
        spinnerAdapter.setDropDownViewResource(lightTheme ?
                R.layout.spinner_dropdown_item_light :
                R.layout.spinner_dropdown_item_dark);
        alertTypeSpinner.setAdapter(spinnerAdapter);
        alertTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only show the spinner that applies to the selected trigger
                switch (AlertDefinition.AlertTrigger.values()[position]) {
                    case TimeAfter:
                        milesSpinner.setVisibility(View.GONE);
                        minutesSpinner.setVisibility(View.VISIBLE);
                        break;
                    case DistanceAfter:
                    case DistanceBefore:
                        milesSpinner.setVisibility(View.VISIBLE);
                        minutesSpinner.setVisibility(View.GONE);
                        break;
                    default:
                        milesSpinner.setVisibility(View.GONE);
                        minutesSpinner.setVisibility(View.GONE);
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Setting the selection also fires the listener above, which shows the right spinner for
        // the stored type.
        alertTypeSpinner.setSelection(alert.getType().ordinal());

        // Both time buttons are inflated on their own, with no parent, and are inserted into
        // time_layout further down.
        startTimeButton = (Button) getLayoutInflater(savedInstanceState)
                .inflate(lightTheme ?
                        R.layout.spinner_button_light :
                        R.layout.spinner_button_dark, null);

        endTimeButton = (Button) getLayoutInflater(savedInstanceState)
                .inflate(lightTheme ?
                        R.layout.spinner_button_light :
                        R.layout.spinner_button_dark, null);

        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        startTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DatePickerDialogs.showTimePicker(getActivity(), timeFormat, startTimeButton,
                        new DatePickerDialogs.TimeSetListener() {
                            @Override
                            public void onTimeSet(Calendar cal, String time) {
                                Calendar endingTime;
                                int hour, minute;
                                // Push the end time past a start time that was moved beyond it
                                endingTime = DatePickerDialogs.parseTime(timeFormat, endTimeButton.getText().toString());
                                hour = cal.get(Calendar.HOUR_OF_DAY);
                                minute = cal.get(Calendar.MINUTE);
                                // If the new start is later than the end, the end moves to the
                                // start plus 15 minutes. For example, start 18:00 against end
                                // 17:30 gives an end of 18:15. An equal start and end are left as
                                // they are.
                                if (hour > endingTime.get(Calendar.HOUR_OF_DAY)
                                        || ((hour == endingTime.get(Calendar.HOUR_OF_DAY)) && minute > endingTime.get(Calendar.MINUTE))) {
                                    cal.add(Calendar.MINUTE, 15);
                                    endTimeButton.setText(timeFormat.format(cal.getTime()));
                                }
                            }
                        });
            }
        });

        endTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DatePickerDialogs.showTimePicker(getActivity(), timeFormat, endTimeButton,
                        new DatePickerDialogs.TimeSetListener() {
                            @Override
                            public void onTimeSet(Calendar cal, String time) {
                                Calendar startingTime;
                                int hour, minute;
                                // Pull the start time before an end time that was moved ahead of it
                                startingTime = DatePickerDialogs.parseTime(timeFormat, startTimeButton.getText().toString());
                                hour = cal.get(Calendar.HOUR_OF_DAY);
                                minute = cal.get(Calendar.MINUTE);
                                // If the start is now later than the new end, the start moves to
                                // 15 minutes before the end. For example, end 08:00 against start
                                // 08:30 gives a start of 07:45.
                                if (startingTime.get(Calendar.HOUR_OF_DAY) > hour
                                        || ((startingTime.get(Calendar.HOUR_OF_DAY) == hour) && startingTime.get(Calendar.MINUTE) > minute)) {
                                    cal.add(Calendar.MINUTE, -15);
                                    startTimeButton.setText(timeFormat.format(cal.getTime()));
                                }
                            }
                        });
            }
        });

        startTimeButton.setText(timeFormat.format(alert.getStartTime()));
        endTimeButton.setText(timeFormat.format(alert.getEndTime()));

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.time_layout);
        // Order matters: the start button goes in first at index 0, shifting the existing child to
        // index 1, and the end button then lands after it at index 2.
        linearLayout.addView(startTimeButton, 0);
        linearLayout.addView(endTimeButton, 2);

        Button selectDaysButton = (Button) getLayoutInflater(savedInstanceState)
                .inflate(lightTheme ?
                        R.layout.spinner_button_light :
                        R.layout.spinner_button_dark, null);
        selectDaysButton.setText(getString(R.string.select));
        selectDaysButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final String[] days = res.getStringArray(R.array.days);
                // The copy only seeds the dialog's initial checks. Each tick below writes straight
                // into alert.getDays(), so changes apply at once and closing the dialog does not
                // undo them. Index 0 to 6 follows the order of R.array.days.
                final boolean[] currentDaysSelected = new boolean[7];
                for (int dayPos = 0; dayPos < 7; ++dayPos) {
                    currentDaysSelected[dayPos] = alert.getDays()[dayPos];
                }
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.select_alert_days);
                builder.setCancelable(true);

                builder.setMultiChoiceItems(days, currentDaysSelected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                alert.getDays()[which] = isChecked;
                            }
                        });
                // Done has no listener; it only dismisses, because the days are already stored.
                builder.setPositiveButton(R.string.done, null);
                builder.show();
            }
        });

        // Shows an error carried by the stored alert. A successful collectInput clears it on the
        // alert.
        if (alert.getError() != null && alert.getError().length() > 0) {
            TextView text = (TextView) view.findViewById(R.id.error_text);
            text.setText(alert.getError());
            text.setVisibility(View.VISIBLE);
        }

        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.select_days_layout);
        frameLayout.addView(selectDaysButton);

        stopSearcher = getDataModel().createStopStore();
        updateTripSelection(alert.getTripId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment restored on the back stack gets no view until it is shown, so its alert
        // comes from the saved state here for a further save.
        if (savedInstanceState != null) {
            alert = savedInstanceState.getParcelable("alert");
        }
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skips inflation when the Done item is already present, so the edit_alert items are not
        // added twice.
        if (menu.findItem(R.id.done) == null) {
            inflater.inflate(R.menu.edit_alert, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_alert, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.done) {
            // Nothing is saved unless validation passes; the failing check has already shown its
            // own toast. After saving, an index of -1 means the store refused it as a duplicate,
            // and the user stays on the form.
            if (collectInput(true)) {
                AlertDao dao = getDataModel().createAlertStore(getActivity());
                dao.save(alert);
                dao.close();
                if (alert.getIndex() == -1) {
                    Toast.makeText(getActivity(), R.string.alert_already_exists, Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Only enabled alerts are handed to the AlarmManager through scheduleRepeating,
                // followed by dispatchIfActive.
                if (alert.isEnabled()) {
                    AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    alert.scheduleRepeating(getActivity(), alarmManager);
                    alert.dispatchIfActive(getActivity());
                }

                // result_ok true tells the waiting back stack listener to act, for example
                // reloading the list in ManageAlertsFragment.
                Bundle args = new Bundle();
                args.putBoolean("result_ok", true);
                TransitTrackerActivity activity = (TransitTrackerActivity) getActivity();
                activity.setFragmentResult(args);
                getFragmentManager().popBackStack();
            }
            return true;
        } else if (menuItem.getItemId() == R.id.cancel) {
            // Cancel reports result_ok false and discards nothing explicitly. The alert object
            // still holds whatever onDestroyView collects, but it is not saved.
            Bundle args = new Bundle();
            args.putBoolean("result_ok", false);
            TransitTrackerActivity activity = (TransitTrackerActivity) getActivity();
            activity.setFragmentResult(args);
            getFragmentManager().popBackStack();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        TransitTrackerActivity activity = (TransitTrackerActivity) getActivity();
        activity.setActivityAction(ActivityAction.ALERTS);
    }

    @Override
    public void onDestroyView() {
        // The view is made again on return from a picker: keep what was entered in the alert.
        collectInput(false);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Collects without validation so incomplete input is still preserved across recreation.
        // Without a view, onDestroyView has collected it, or onCreate took it from the saved state.
        if (getView() != null) {
            collectInput(false);
        }

        outState.putParcelable("alert", alert);
    }

    /**
     * Copies the form into the alert, checking it first when validate is set.
     */
    private boolean collectInput(boolean validate) {
        // The checks run in order: route, then stop, then time range. The first failure shows a
        // toast and returns false before any field of the alert is touched. Without validate,
        // every field is copied even if empty.
        String descriptionText = description.getText().toString();
        String routeNumberText = routeNumber.getText().toString();

        if (validate && routeNumberText.length() == 0) {
            Toast.makeText(getActivity(), R.string.please_provide_a_route_number, Toast.LENGTH_SHORT).show();
            return false;
        }

        String stopNumberText = stopNumber.getText().toString();
        if (validate && stopNumberText.length() == 0) {
            Toast.makeText(getActivity(), R.string.please_provide_a_stop_number, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Subclasses that offer no trip selection store a null trip id.
        String trip = hasTripSelection() ? getTripSelection() : null;

        Calendar cal;
        Date startTime, endTime;

        cal = DatePickerDialogs.parseTime(timeFormat, startTimeButton.getText().toString());
        startTime = cal.getTime();

        cal = DatePickerDialogs.parseTime(timeFormat, endTimeButton.getText().toString());
        endTime = cal.getTime();

        // 300000 ms is 5 minutes. For example, 09:00 to 09:04 gives 240000 and is rejected, while
        // 09:00 to 09:05 passes. An end before the start gives a negative difference and is
        // rejected too.
        if (validate && (endTime.getTime() - startTime.getTime()) < (300000l)) {
            Toast.makeText(getActivity(), R.string.start_and_end_times_must_be_at_least_5_minutes_apart, Toast.LENGTH_SHORT).show();
            return false;
        }

        alert.setTitle(descriptionText);
        alert.setRouteNumber(routeNumberText);
        alert.setStopNumber(stopNumberText);
        alert.setTripId(trip);
        // Both the minutes and miles values are copied whatever the trigger type, even from a
        // spinner hidden by the type listener.
        alert.setType(AlertDefinition.AlertTrigger.values()[alertTypeSpinner.getSelectedItemPosition()]);
        alert.setTimeWindow(Integer.parseInt(minuteValues.get(minutesSpinner.getSelectedItemPosition())));
        alert.setDistance(Double.parseDouble(milesValues.get(milesSpinner.getSelectedItemPosition())));
        alert.setStartTime(startTime);
        alert.setEndTime(endTime);
        alert.setError(null);

        return true;
    }

    /**
     * Default hooks for subclasses: no trip selection, a null trip, and an update that does
     * nothing.
     */
    protected boolean hasTripSelection() {
        return false;
    }

    protected String getTripSelection() {
        return null;
    }

    protected void updateTripSelection(String selection) {
    }
}
