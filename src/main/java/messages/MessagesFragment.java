/*
 * Shows the transit messages in a list fed by a Cursor loader. onActivityCreated sets the themed
 * background and the adapter, starts loader 0, and then starts the service that fetches messages
 * for the data model's channels. The loader callbacks give each new cursor to the adapter and
 * clear it on reset.
 */
package messages;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

import app.actions.ActivityAction;
import app.adapters.MessageAdapter;
import app.ui.BaseListFragment;

public class MessagesFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private MessageAdapter adapter;

	private void startMessagesService() {
		Intent intent = new Intent(getActivity(), getDataModel().getMessagesServiceClass());
		// The channel list travels as an intent extra, under a key that the messages service
		// reads.
		intent.putExtra("com.gallatec.transittracker.messages.GetMessagesService.EXTRA_MESSAGE_CHANNELS", getDataModel().getMessageChannels());
		getActivity().startService(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return getDataModel().createBasicLoader(getActivity());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// When the loader is reset, its cursor is dropped from the adapter so the list no longer
		// uses it.
		adapter.changeCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.changeCursor(data);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Resources res = getActivity().getResources();
		boolean isLightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light").equals("light");
		getListView().setBackgroundColor(res.getColor(isLightTheme ? R.color.gray : R.color.dark_gray));
		adapter = new MessageAdapter((TransitTrackerActivity)getActivity(), isLightTheme);
		setListAdapter(adapter);
		// Loader id 0 with no arguments; an existing loader with that id is reused when the
		// fragment is recreated.
		getLoaderManager().initLoader(0, null, this);
		// The fetch service is started each time the activity is created with this fragment.
		startMessagesService();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		getTransitActivity().setActivityAction(ActivityAction.MESSAGES);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.messages_fragment, container, false);
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
	}
}
