/*
 * Shows a list of places near the user's position and lets them open one. onResume registers for
 * GPS and network updates, picks the better last known fix and passes it to searchForApps, as does
 * each later onLocationChanged. searchForApps throttles requests with two static fields shared by
 * all instances and starts an asynchronous APIHelper call whose listener parses the "apps" array
 * into AppInfo objects. Results go into infos, the same list that backs the adapter, so
 * appSearchComplete only needs to refill it and notify. A captive network error raises a settings
 * prompt and sets popUpActive, which pauses location-driven searches until the prompt reports a
 * refresh.
 */
package meridian.app;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import meridian.api.APIHelper;
import meridian.model.AppInfo;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.SettingsPromptHandler;
import meridian.util.ViewServer;
import meridian.view.InfoView;
import meridian.view.LoadingView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List view component for the nearby places tab. This activity requests a
 * list of apps based on location, and uses an instance of the
 * NearbyPlacesAdapter to populate the list.
 * <p>
 * Uses the GPS and network location providers to obtain the user location.
 * 
 * @see NearbyPlacesAdapter
 */
public class NearbyPlacesActivity extends ListActivity implements LocationListener {

	/** Time interval used to throttle the API calls to our service. */
	private static final long checkInterval = 7000; // 7 seconds

	/**
	 * Stores the last checked accuracy for the user location, so that a more
	 * accurate location kicks off a new call even within the check interval.
	 */
	private static float lastAccuracy = Float.MAX_VALUE;
	
	/** Timestamp of the last API call check. */
	private static long lastCheck = 0;

	/** Data structure for storing downloaded App data. */
	private final List<AppInfo> infos = new ArrayList<AppInfo>();

	/**
	 * Set while a captive network prompt is showing; onLocationChanged skips searches while it is
	 * true, and both onResume and the prompt's refresh callback clear it.
	 */
	private boolean popUpActive = false;
	/**
	 * Receiver returned by the captive network prompt, kept so onDestroy can unregister it.
	 */
	private BroadcastReceiver connectivityReciever;

	/**
	 * Location Manager used to obtain user location updates.
	 * 
	 * @see #onResume()
	 */
	private LocationManager locationManager;

	/**
	 * Created in onCreate and released in onDestroy; runs the search requests.
	 */
	private APIHelper api;

	/**
	 * Container that the loading spinner and the info messages are shown in and removed from.
	 */
	private FrameLayout frame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Dev.DEBUG) {
			ViewServer.get(this).addWindow(this);
		}

		api = new APIHelper(this);

		setContentView(R.layout.mr_list_framed);
		setListAdapter(new NearbyPlacesAdapter(this));

		frame = (FrameLayout) findViewById(R.id.mr_frame);

	}

	@Override
	protected void onResume() {
		super.onResume();
		popUpActive = false;
		if (Dev.DEBUG) {
			ViewServer.get(this).setFocusedWindow(this);
		}
		
		// initialize the location manager and grab the user's current location
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Both providers are registered with zero time and distance limits, so every fix reaches
		// onLocationChanged; the last known fixes only seed the first search.
		Location gpsLocation = null;
		Location netLocation = null;

		if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		Location lastLocation = null;

		// If the two fixes are less than five minutes apart, the one with the smaller accuracy
		// radius wins (network 50 m against GPS 10 m picks GPS); otherwise the newer one wins, and
		// a single available fix is used as is.
		if (gpsLocation == null) {
			lastLocation = netLocation;
		} else {
			if (netLocation != null) {
				long timeDiff = Math.abs(netLocation.getTime() - gpsLocation.getTime());
				if (timeDiff < 5 * 60 * 1000) {
					if (netLocation.getAccuracy() < gpsLocation.getAccuracy()) {
						lastLocation = netLocation;
					} else {
						lastLocation = gpsLocation;
					}
				} else {
					if (netLocation.getTime() >= gpsLocation.getTime()) {
						lastLocation = netLocation;
					} else {
						lastLocation = gpsLocation;
					}
				}
			} else {
				lastLocation = gpsLocation;
			}
		}

		// Show a spinner until we download some data
		if (infos == null || infos.size() == 0) {
			LoadingView.showInView(frame, LoadingView.WHITE).getLabel()
					.setText(R.string.nearby_places_searching);
		}

		// With no last known fix, the first search waits for onLocationChanged.
		if (lastLocation != null) {
			searchForApps(lastLocation);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Dev.DEBUG) {
			ViewServer.get(this).removeWindow(this);
		}

		try {
			if (connectivityReciever != null)
				unregisterReceiver(connectivityReciever);
		} catch (IllegalArgumentException e) {
			connectivityReciever = null;
		}
		
		api.release();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing updates stops callbacks while paused; resetting lastCheck to 0 lets the search
		// in the next onResume run at once instead of waiting out the interval.
		locationManager.removeUpdates(this);
		locationManager = null;
		lastCheck = 0;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (!popUpActive)
			searchForApps(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void searchForApps(Location location) {
		// Searches when more than 7000 ms have passed since the last check or the accuracy radius
		// shrank: after a check at t=0 with 30 m, a 20 m fix at t=3000 searches, but a 40 m fix
		// waits until t>7000.
		if ((System.currentTimeMillis() - lastCheck) > checkInterval || location.getAccuracy() < lastAccuracy) {
			String url = "apps/search?" + "lll=" + location.getLatitude() + "," + location.getLongitude()
						+ "&lalt=" + location.getAltitude() + "&lacc=" + location.getAccuracy() + ","
						+ location.getAccuracy() + "&my_udid=" + Dev.getDeviceID(this);
			
			// No new call is started while one for the same URL is still running; the throttle
			// fields below are updated either way.
			if (!api.isActive(url)) {
				try {
					api.asyncCall("nearby_places_api_cache_key", url,
							new APIHelper.APIResponseListener<List<AppInfo>>() {
	
								@Override
								public List<AppInfo> processAPIResponse(APIHelper.APIResponse response)
										throws APIHelper.APIUnexpectedResultException {
	
									// A missing JSON body, or a missing or malformed "apps" array,
									// is reported as an unexpected result rather than as an empty
									// list.
									JSONObject json = response.toJSONObject();
									if (json == null) throw new APIHelper.APIUnexpectedResultException();
									
									ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
									try {
										for (JSONObject o: Json.objects(json.getJSONArray("apps"))) {
											apps.add(new AppInfo(o));
										}
									} catch (JSONException e) {
										throw new APIHelper.APIUnexpectedResultException();
									}
									return apps;
								}
	
								@Override
								public boolean useCacheResponse(APIHelper.APIResponse response, final List<AppInfo> cache) {
	
									// The cached list is handed to appSearchComplete on the UI
									// thread, which hides the spinner and shows those places; this
									// method then returns false.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											appSearchComplete(cache);
										}
									});
	
									return false;
								}
	
								@Override
								public boolean apiResponse(APIHelper.APIResponse response, final List<AppInfo> result) {
									boolean success = true;
	
									// On failure, throwError rethrows the response's error so the
									// catch clauses can tell a captive network from other
									// failures; either way success is false.
									if (response.didSucceed()) {
										appSearchComplete(result);
									}
									else {
										try {
											response.throwError();
										} catch (APIHelper.APICaptiveNetworkError e) {
											// Captive Network problem, prompt user.
	
											connectivityReciever = SettingsPromptHandler.promptForCaptiveNetwork(
													NearbyPlacesActivity.this,
													new SettingsPromptHandler.SettingsPromptRefreshListener() {
	
														@Override
														public void refresh() {
															popUpActive = false;
														}
	
														@Override
														public void canceled() {
														}
	
													});
	
											// popUpActive is set only when the prompt produced a
											// receiver.
											if (connectivityReciever != null) {
												popUpActive = true;
											}
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
											// Other errors show a message only if no earlier
											// results are on screen.
											appSearchFailed();
										}
										success = false;
								}
	
								return success;
						}
	
					});
				} catch (APIHelper.APIDuplicateCallsError e) {
				}
			}
	
			// Recorded even when the call was skipped as already running, so the next fix is
			// measured against this one; lastAccuracy is static and is not reset in onPause.
			lastAccuracy = location.getAccuracy();
			lastCheck = System.currentTimeMillis();
		}
	}

	private void appSearchComplete(List<AppInfo> newInfos) {
		LoadingView.hideInView(frame);
		InfoView.hideInView(frame);
		// infos backs the adapter, so it is cleared, refilled in place and then notified to redraw
		// the list; an empty result shows the no-locations message instead.
		infos.clear();
		infos.addAll(newInfos);
		((ArrayAdapter<AppInfo>) getListAdapter()).notifyDataSetChanged();

		if (infos.size() == 0)
			InfoView.showInView(frame, InfoView.WHITE, getString(R.string.nearby_places_no_locations));
	}

	private void appSearchFailed() {
		// only show the error when there is nothing to display
		if (infos == null || infos.isEmpty()) {
			InfoView.showInView(frame, InfoView.WHITE, getString(R.string.nearby_places_could_not_load));
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Positions map straight onto infos because the adapter displays that list; getParent() is
		// the hosting tab activity.
		AppInfo info = infos.get(position);
		
		AnalyticsHelper.trackEvent("Application", "Nearby Place Selected", info.trackingPrefix(), -1);

		((MeridianApplication) getApplication()).loadApp(getParent(), info);
	}
	
	/**
	 * Binds each AppInfo to a two-line row showing the place name and its distance in miles,
	 * reusing convertView when one is given.
	 */
	private class NearbyPlacesAdapter extends ArrayAdapter<AppInfo> {
		
		public NearbyPlacesAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2, infos);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
			}

			AppInfo app = infos.get(position);

			TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
			TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

			text1.setText(app.name);

			// 2500 m × 0.000621371192 ≈ 1.553, which the "#.#" pattern formats as "1.6 mi".
			double metersToMiles = 0.000621371192;
			text2.setText(new DecimalFormat("#.# mi").format(app.distance*metersToMiles));

			return convertView;
		}

	}
	
}
