package com.telderix.mobile.hke;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.adapter.DrawerAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	private static final String TAG =
		NavigationDrawerFragment.class.getName();

	/**
	 * Tracks whether the user has already opened the drawer once.
	 */
	private static final String PREF_USER_LEARNED_DRAWER =
		"navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle drawerToggle;

	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private View fragmentContainerView;

	/**
	 * Defaults to the first item until a restored value replaces it.
	 */
	private int currentSelectedPosition = 0;

	private boolean userLearnedDrawer;
	private boolean fromSavedInstanceState;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Will receive item select (i.e., handle option item select event)
		setHasOptionsMenu(true);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast with a clearer message when the host activity does not implement the
		// callbacks interface.
		try {
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// Set only on restore. It stops setUp from forcing the drawer open again.
		if (savedInstanceState != null) {
			// Restore when the activity back from background
			currentSelectedPosition = savedInstanceState
				.getInt("selected_navigation_drawer_position");

			fromSavedInstanceState = true;
		}

		// Select either the default item (0) or the last selected item.
		selectItem(currentSelectedPosition);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		drawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		List<String> navigation = Arrays.asList(getResources().getStringArray(R.array.menu_drawer_options));
		drawerListView.setAdapter(new DrawerAdapter(getActivity(), navigation));
		// Re-applies the recorded position so the check mark matches a selection made before the
		// list existed.
		drawerListView.setItemChecked(currentSelectedPosition, true);

		return drawerListView;
	}


	@Override
	public void onDetach() {
		super.onDetach();
        // Cleared here so that a later selectItem only updates local state and does not call back
        // into a detached activity.
        callbacks = null;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// drawerToggle is used without a null check here and in onConfigurationChanged. setUp must
		// therefore run before either can fire.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
        return super.onOptionsItemSelected(item);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putInt("selected_navigation_drawer_position",
				currentSelectedPosition);

		super.onSaveInstanceState(outState);
	}


	public ActionBarDrawerToggle getDrawerToggle() {
		return drawerToggle;
	}


	public boolean isDrawerOpen() {
		// False before setUp, because drawerLayout is still null then.
		return (drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView));
	}


	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {

		// Looked up through the activity, so the fragment must already be in the activity's layout
		// under fragmentId.
		fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		// Calls back when the drawer opens or closes
		this.drawerToggle = new ActionBarDrawerToggle(
			getActivity(), // host activity
			this.drawerLayout, // drawer layout object
			toolbar,           // my toolbar
			R.string.open_drawer, // "open drawer" description for accessibility
			R.string.close_drawer // "close drawer" description for accessibility
		) {
			@Override
			public void onDrawerOpened(View view) {

				super.onDrawerOpened(view);

				// Does nothing once isAdded() is false.
				if (!NavigationDrawerFragment.this.isAdded()) {
					return;
				}

				// Recorded only once. apply() writes the flag in the background, and later drawer
				// opens skip the write.
				if (!userLearnedDrawer) {
					userLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.
						getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());

					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}

				NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
			}


			@Override
			public void onDrawerClosed(View view) {

				super.onDrawerClosed(view);

				if (!NavigationDrawerFragment.this.isAdded()) {
					return;
				}

				NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
			}
		};

		// If the user hasn't 'learned' about the drawer, while also the user
		// didn't explicitly switches away, we direct the user to the drawer
		if (!userLearnedDrawer && !fromSavedInstanceState) {
			this.drawerLayout.openDrawer(fragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		this.drawerToggle.setDrawerIndicatorEnabled(true);

		this.drawerLayout.setDrawerListener(drawerToggle);
	}


	/**
	 * Records the position even when no view or callback is present. The value is what onSaveInstanceState saves.
	 */
	private void selectItem(int position) {

		currentSelectedPosition = position;

		if (drawerListView != null) {
			drawerListView.setItemChecked(position, true);
		}

		if (drawerLayout != null) {
			drawerLayout.closeDrawer(fragmentContainerView);
		}

		if (callbacks != null) {
			callbacks.onNavigationDrawerItemSelected(position);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}


	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}
}
