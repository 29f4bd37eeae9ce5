/*
 * Shows a header, a tab bar and one ListViewFragment whose contents follow the selected tab.
 * onCreate parses the JSON attributes passed by createIntent: a "flightstats" type yields fixed
 * arrival and departure tabs, and otherwise each "tabs" entry becomes a tab. Tab clicks go through
 * tabListener to setSelectedIndex. That method saves the old tab's scroll position, then either
 * restores the new tab's cached list or starts loading its URL. Loaded lists come back through
 * listLoaded and are cached per tab. An "meridian.AppClosed" broadcast finishes the activity; the
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import meridian.layout.TabbedListLayout;
import meridian.lib.R;
import meridian.model.App;
import meridian.model.ListInfo;
import meridian.model.ListItem;
import meridian.util.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for shows a list with pluggable tabs.
 *
 */
public class TabbedListActivity extends FragmentActivity implements ListViewFragment.ListViewDelegate {
	public static final String TABS = "meridian.Tabs";
	public static final String TABS_TITLE = "meridian.TabsTitle";

	private ListViewFragment listFragment;
	private TabbedListLayout layout;

	private List<TabInfo> tabs;

	/** The index into the current list tabs for the currently selected list. */
	private int selectedIndex;

	/**
	 * Creates an Intent to show a tab bar with lists in each tab.
	 *
	 * @param context  an activity or application context
	 * @return an Intent for showing the tab bar
	 */
	public static Intent createIntent(Context context, ListItem item) {
		// The item's attributes travel as a JSON string and are parsed back in onCreate.
		return new Intent(context, TabbedListActivity.class)
				.putExtra(TABS, item.attributes.toString())
				.putExtra(TABS_TITLE, item.name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("meridian.AppClosed");
		this.registerReceiver(this.appClosedReceiver, intentFilter);

		this.layout = new TabbedListLayout(this);
		this.layout.getHeader().setTitle(getIntent().getStringExtra(TABS_TITLE));
		this.tabs = new ArrayList<TabInfo>();

		String listItemString = getIntent().getStringExtra(TABS);
		try {
			JSONObject listItemJson = new JSONObject(listItemString);
			// optString yields an empty string when "type" is absent, so this comparison cannot
			// throw. With app id 42, the arrivals URL becomes
			// "list/flights?id=42&arrivals_only=true".
			if (listItemJson.optString("type").equals("flightstats")) {
				TabInfo arrivalsTab = new TabInfo();
				arrivalsTab.listURL = String.format("list/flights?id=%s&arrivals_only=true",
						App.getCurrent().info.id);
				String arrivalsTitle = getString(R.string.mr_flight_arrivals);

				TabInfo departuresTab = new TabInfo();
				departuresTab.listURL = String.format("list/flights?id=%s&departures_only=true",
						App.getCurrent().info.id);
				String departuresTitle = getString(R.string.mr_flight_departures);

				this.tabs.add(arrivalsTab);
				this.tabs.add(departuresTab);

				this.layout.addTab(arrivalsTitle, 0, TabbedListLayout.TabPosition.LEFT).setOnClickListener(this.tabListener);
				this.layout.addTab(departuresTitle, 1, TabbedListLayout.TabPosition.RIGHT).setOnClickListener(this.tabListener);
			} else {
				// getJSONArray throws if "tabs" is missing. Positions run LEFT for the first tab,
				// RIGHT for the last and MIDDLE between; three tabs give LEFT, MIDDLE, RIGHT, and
				// a single tab is LEFT because i == 0 is checked first.
				JSONArray tabsJson = listItemJson.getJSONArray("tabs");
				int i = 0;
				TabbedListLayout.TabPosition pos;
				for (JSONObject o : Json.objects(tabsJson)) {
					TabInfo tabInfo = new TabInfo(o.optString("link"));
					this.tabs.add(tabInfo);
					if (i == 0) {
						pos = TabbedListLayout.TabPosition.LEFT;
					} else if (i == tabsJson.length() - 1) {
						pos = TabbedListLayout.TabPosition.RIGHT;
					} else {
						pos = TabbedListLayout.TabPosition.MIDDLE;
					}
					this.layout.addTab(o.optString("title"), i, pos).setOnClickListener(this.tabListener);
	                i++;
				}
			}
		} catch (JSONException e) {
			// On a parse error the activity continues with whatever tabs were already added,
			// possibly none; setSelectedIndex(0) then returns without loading.
			e.printStackTrace();
		}

		setContentView(this.layout);

        // listFragment must be assigned before setSelectedIndex, which calls into it.
        this.listFragment = new ListViewFragment();
        this.listFragment.setDelegate(this);
        getSupportFragmentManager().beginTransaction().add(android.R.id.list, this.listFragment).commit();

        // On this first call selectedIndex is already 0, so the first tab saves the fragment's
        // position onto itself before loading.
        setSelectedIndex(0);
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(this.appClosedReceiver);
		super.onDestroy();
	}

	@Override
	public void listLoaded(ListInfo list, String listURL) {
		// Every tab whose URL matches gets the list, so returning to it later reuses the list
		// instead of reloading; tabs with a null URL never match.
		for (TabInfo tab : this.tabs) {
			if (tab.listURL != null && tab.listURL.equals(listURL)) {
				tab.list = list;
			}
		}
	}

	private void setSelectedIndex(int newIndex) {
		// Out-of-range indexes are ignored, which also covers an empty tab list.
		if (newIndex < 0 || newIndex >= this.tabs.size()) {
			return;
		}

		// The outgoing tab's scroll position is saved and its pending load cancelled before
		// switching.
		TabInfo currentTab = this.tabs.get(this.selectedIndex);
		currentTab.listPos = this.listFragment.getScrollPosition();
		this.listFragment.cancelLoading();

		for (int i = 0; i < this.layout.getTabBar().getChildCount(); i++) {
			View child = this.layout.getTabBar().getChildAt(i);
			if (child instanceof TabbedListLayout.TabSegment) {
				if (((TabbedListLayout.TabSegment)child).getIndex() == newIndex) {
					child.setSelected(true);
				} else {
					child.setSelected(false);
				}
			}
		}
		this.selectedIndex = newIndex;

		TabInfo newTab = this.tabs.get(selectedIndex);
		// A cached list is restored at its saved position. Otherwise the list is cleared and the
		// URL is pushed under "meridian.ListUrl"; the result returns through listLoaded.
		if (newTab.list != null) {
			this.listFragment.setList(newTab.list, newTab.listURL);
			this.listFragment.setScrollPosition(newTab.listPos);
		} else {
			this.listFragment.clearList();
			Intent intent = new Intent(App.getCurrent().getContext(), ListViewActivity.class)
				.putExtra("meridian.ListUrl", newTab.listURL);
			this.listFragment.pushIntent(intent);
		}
	}

	private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TabbedListActivity.this.finish();
		}
	};

	private View.OnClickListener tabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The cast holds because this listener is attached only to the segments returned by
			// addTab.
			TabbedListLayout.TabSegment tabSegment = (TabbedListLayout.TabSegment)v;
			TabbedListActivity.this.setSelectedIndex(tabSegment.getIndex());
		}
	};

	/**
	 * Per-tab state: the list URL, the saved scroll position and the cached list, which stays null
	 * until listLoaded fills it.
	 */
	private class TabInfo {
		public String listURL;
		public int listPos;
		public ListInfo list;

		public TabInfo() {
		}

		public TabInfo(String listLink) {
			// For a link "a/17", parts[1] is "17", giving "list?id=<app id>&page_id=17". A link
			// without "/" leaves listURL null.
			String[] parts = listLink.split("/");
			if (parts.length > 1) {
				String listId = parts[1];
				this.listURL = String.format("list?id=%s&page_id=%s", App.getCurrent().info.id, listId);
			}
		}
	}
}
