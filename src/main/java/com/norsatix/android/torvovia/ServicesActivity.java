package com.norsatix.android.torvovia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dropbox.sync.android.DbxAccountManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class ServicesActivity extends BaseListActivity {
	/** The service shown in the description dialog. */
	public static ServiceConfig sDescriptionService;
	public MainActivities mActivity;
	public ArrayAdapter mAdapter = null;
	public SwipeRefreshLayout mRefreshLayout;
	public TextView mTitleText;
	/** The current text used to filter services on the Select Service tab. */
	public String mSearchText = null;

	/** To prevent crashes from double-clicks, track the last item click time. */
	public long mLastItemClickTime = 0l;

	public static ServicesRefreshTask sServicesRefreshTask;

	private void setupScrollListener() {
		final ListView lv = getListView();
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int top = (lv != null && lv.getChildCount() != 0)
						? lv.getChildAt(0).getTop() : 0;

				// Pull-to-refresh is enabled when the first row is visible and its top is not
				// scrolled above the list.
				mRefreshLayout.setEnabled((firstVisibleItem == 0 && top >= 0)
						|| mRefreshLayout.isRefreshing());
			}

			@Override public void onScrollStateChanged(AbsListView view, int scrollState) { /* not needed */ }
		});
	}

	public final String getSessionLabel() {
		String loginTimeRaw = TorvoVia.getLoginTime(this, TorvoVia.session.currentServices.username);
		// "?" is shown when no login time is stored for the user.
		if (loginTimeRaw == null) {
			return "?";
		} else {
			return MainActivities.formatDisplayTime(loginTimeRaw);
		}
	}

	public final void setupSearchBox() {
		// Override the search field to prevent opening the keyboard.
		final EditText editSearch = findViewById(R.id.edit_search);
		editSearch.setInputType(InputType.TYPE_CLASS_TEXT);
		editSearch.setFocusableInTouchMode(true);
		editSearch.setHint(getString(R.string.services_search_hint));
		editSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// not needed
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// not needed
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				final TextView emptyText = (TextView)findViewById(android.R.id.empty);
				// The empty-list text depends on whether a filter is active.
				if (s.length() > 0) {
					emptyText.setText(getString(R.string.services_empty_filter));
				} else {
					emptyText.setText(getString(R.string.services_empty));
				}
				mAdapter.getFilter().filter(s);
			}
		});

		final View content = findViewById(android.R.id.content);
		// Posted so focus is cleared and the keyboard hidden after the current layout pass, not
		// before the view is attached.
		content.post(() -> {
			/* Clear the search box of focus after overriding it so that
			going between the scan tab and this one does not popup the keyboard. */
			editSearch.clearFocus();
			final InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			if (keyboard != null) {
				keyboard.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
			}
		});
	}

	public final void populateList() {
		// Must run first: it may promote pending services and replace mActivity.service before the
		// selected id is read below.
		handleSessionUpdate();

		// id of the currently selected service, if any
		String oldServiceId = (mActivity.service == null) ? null : mActivity.service.serviceId;

		// Sanity check, needs the session set.
		if (TorvoVia.session == null || TorvoVia.session.currentServices == null) {
			MainActivities.restoreLoginSession(this);
			return;
		}

		// copy the login values into the request parameters
		TorvoVia.session.sessionParams.put("userid", TorvoVia.session.currentServices.userId);
		TorvoVia.session.sessionParams.put("deviceid", TorvoVia.session.currentServices.deviceId);
		TorvoVia.session.sessionParams.put("token", TorvoVia.session.currentServices.token);

		final UserServices userServices = TorvoVia.session.currentServices;
		final LinkedList<ServiceConfig> services = userServices.services;
		final String selectedId = oldServiceId;

		CRSync.start(mActivity, userServices, selectedId);

		// Layout shown only when there are enough services to search.
		final View footerLayout = findViewById(R.id.layout_service_footer);

		//Find the list in the view hierarchy.
		final AdapterView list = getListView();
		// Set the empty text.
		final TextView emptyTextView = (TextView)findViewById(android.R.id.empty);
		emptyTextView.setText(getString(R.string.services_empty_filter));
		list.setEmptyView(emptyTextView);

		// add the search box if the number of services returned is > the minimum required to show the search box from settings file
		if (AppUtils.isNotEmpty(services) && services.size() >= RemoteConfig.getServiceCountForSearch()) {
			footerLayout.setVisibility(View.VISIBLE);
		} else {
			footerLayout.setVisibility(View.GONE);
		}

		// Set the adapter for the list of services.
		mAdapter = new ServicesAdapter(this,
				android.R.layout.simple_list_item_single_choice, services);
		setListAdapter(mAdapter);

		// setText fires the TextWatcher, once setupSearchBox has added it, and that filters the
		// new adapter. The adapter must therefore be replaced first.
		if (AppUtils.isNotBlank(mSearchText)) {
			final EditText search = (EditText)findViewById(R.id.edit_search);
			search.setText(mSearchText);
			search.setSelection(mSearchText.length());
		}

		list.setOnItemClickListener((parent, view, position, id) -> {
			// Clicks within 500 ms of the last accepted click are ignored.
			if (System.currentTimeMillis() - mLastItemClickTime < 500) {
				// ignore multiple clicks
				return;
			}
			mLastItemClickTime = System.currentTimeMillis();

			ServiceConfig service = (ServiceConfig)mAdapter.getItem(position);
			openServiceOrDescription(service);
		});

		// Update the title to reflect the user's login time.
		mTitleText.setText(getString(R.string.title_services) + " " + getSessionLabel());

		// Validate the session
		MainActivities.restoreLoginSession(this);
	}

	/**
	 * Checks the auto open service setting to see if we should auto open
	 * service, and if so, open it.
	 */
	public final void autoOpenService() {
		ServiceConfig service = findAutoOpenService(true);
		if (service != null) {
			openServiceOrDescription(service);
		}
	}

	public final void restoreSearchText() {
		final EditText searchBox = findViewById(R.id.edit_search);
		mSearchText = AppUtils.getTrimmedText(searchBox);
		clearSearch(null);
	}

	public final void showToast(String message, boolean longDuration) {
		ToastUtils.showToast(this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}

	public Runnable mRefreshTask = new Runnable() {
		@Override
		public void run() {
			// Reads the static field once so a concurrent cancel() that nulls it cannot be seen
			// halfway through this check.
			ServicesRefreshTask refreshTask = sServicesRefreshTask;
			if (refreshTask == null || refreshTask.cancelled) {
				// if not already stopped, stop the refresh icon animation
				mRefreshLayout.setRefreshing(false);
			} else {
				// show the refresh indicator for the running refresh
				if (!mRefreshLayout.isRefreshing()) {
					if (!mRefreshLayout.isEnabled()) {
						mRefreshLayout.setEnabled(true);
					}
					mRefreshLayout.setRefreshing(true);
				}
			}
		}
	};

	/**
	 * cancel() may be called from the request callback rather than the UI thread, so the indicator
	 * update is posted to the UI thread.
	 */
	public final void scheduleRefresh() {
		runOnUiThread(mRefreshTask);
	}

	/**
	 * Updates the row view for the service.
	 */
	public final void updateServiceRow(View row, ServiceConfig service, TextView serviceName) {
		if (row != null) {
			// A null or unauthorized service shows as a disabled row.
			final boolean hasPermission = (service != null && service.isAuthorized());

			row.setEnabled(hasPermission);
			serviceName.setEnabled(hasPermission);
			// show the service name in bold italic if it is the current service
			serviceName.setTypeface(null, (service != null && service.equals(mActivity.service)) ? Typeface.BOLD_ITALIC : Typeface.NORMAL);
			// Read the sync count from the service.
			long syncCount = 0;
			if (service != null) {
				syncCount = service.getLastSyncTime();
			}
			final View countLayout = row.findViewById(R.id.layout_count);
			countLayout.setVisibility(syncCount <= 0 ? View.GONE : View.VISIBLE);
			if (syncCount > 0) {
				final TextView countText = (TextView)countLayout.findViewById(R.id.text_count);
				// The count is capped for display: 42 shows "42", and 150 shows "99+". The count
				// is hidden when zero or less.
				countText.setText(String.valueOf(Math.min(syncCount, 99)) + (syncCount > 99 ? "+" : ""));
			}
		}
	}

	public final void handleSessionUpdate() {
		UserServices pendingServices = (TorvoVia.session == null) ? null : TorvoVia.session.pendingServices;
		if (pendingServices != null) {
			boolean showStatusAlert;

			// get the login message if available that will be used
			// decide to show the message or not.
			String newMessage = pendingServices.message;
			// There is no alert for a missing or blank message, or one equal to the current
			// message. A null current message counts as different.
			if (newMessage == null
					|| newMessage.trim().equals("")
					|| TorvoVia.session.pendingServices.message.equals(TorvoVia.session.currentServices.message)) {
				showStatusAlert = false;
			} else {
				showStatusAlert = true;
			}
			// The pending list becomes current before the selected service is looked up in it, and
			// is cleared so it is applied only once.
			TorvoVia.session.currentServices = TorvoVia.session.pendingServices;
			TorvoVia.session.pendingServices = null;

			boolean changedService = false;
			if (mActivity.service != null) {
				// Look up the selected service again in the new list of services.
				ServiceConfig targetService = TorvoVia.session.currentServices.findService(mActivity.service.serviceId);
				// True only when the service still exists but its description differs. A removed
				// service gives null, which also sends the user back to the services tab.
				changedService = (targetService != null && !Objects.equals(targetService.serviceDescription, mActivity.service.serviceDescription));
				mActivity.service = targetService;

				TorvoVia.setupTitleBar(mActivity);

				if (changedService || mActivity.service == null) {
					if(!mActivity.isTabCurrent
							("Services")){
						mActivity.switchTab("services");
					}
				}
			}

			// The alert and auto-open are exclusive: auto-open runs only when no new message is
			// shown.
			if (showStatusAlert && mActivity.isTabCurrent("Services")) {
				// if the message is changed and Service Tab is selected as current, then show the alert.
				try {
					mActivity.showDialog(R.id.login_message_dialog);
				} catch (Exception e) {
					Log.e("readr", "Failed to open login message dialog.", e);
				}
			}
			else{
				autoOpenService();
			}
		}
	}

	public final void openServiceOrDescription(final ServiceConfig service) {
		try {
			// check authorization
			if (service != null && !service.isAuthorized()) {
				String toastMsg;
				// A server-supplied note is preferred over the generic "not in group" text.
				if(service.authorizedNote != null){

					toastMsg = service.authorizedNote;

				}else{
					toastMsg = getString(R.string.not_in_group) + " " + service.serviceName;
				}

				ToastUtils.showToast(getApplicationContext(), toastMsg,
						Toast.LENGTH_LONG);
				return;
			}

			final Runnable switchToService = new Runnable() {
				@Override
				public void run() {
					final boolean opensInWindow = (service != null && service.isWebviewType());
					// Static so onCreateDialog and onPrepareDialog can read the service; it must
					// be set before showDialog.
					sDescriptionService = service;

					// Web view services and those with a blank description skip the dialog;
					// serviceDescription is what the web view intent receives.
					if (opensInWindow
							|| service.serviceDescription == null
							|| "".equals(service.serviceDescription.trim())) {
						selectServiceFor(ServicesActivity.this, service);
					} else {
						try {
							mActivity.showDialog(R.string.service_description);
							return;
						} catch (Exception e) {
							Log.e("readr", "Failed to open service description dialog.", e);
							// If the description dialog cannot be shown, the service is still
							// selected directly.
							selectServiceFor(ServicesActivity.this, service);
						}
					}
				}
			};

			// only run while the root activity exists
			if (MainActivities.instance != null) {
				switchToService.run();
			}
		} catch (Exception e) {
			Log.e("readr", "Failed to complete service selection!", e);
		}
	}

	/**
	 * Verifies that the service description to be displayed has views defined by the XML.
	 */
	public final boolean hasDialogViews(Dialog dialog) {
		return (dialog.findViewById(R.id.button_service_description_cancel) != null
			&& dialog.findViewById(R.id.button_service_description_title_layout) != null);
	}

	/**
	 * Refresh the service list.
	 * @param button the view which triggered this event.
	 */
	public void onUpdateServices(View button) {
		/* cancel any pending refresh */
		ServicesRefreshTask refreshTask = sServicesRefreshTask;
		if (refreshTask != null) {
			// The constructor below can cancel itself when uploads are pending, and the assignment
			// still stores that cancelled task; this is why mRefreshTask checks the cancelled flag
			// as well as null.
			refreshTask.cancel();
		}
		// Without session parameters no request can be built, so the main activity finishes
		// instead.
		if (TorvoVia.session.sessionParams == null) {
			mActivity.finishSuccessfully();
		} else {
			// Request services in a background task, not the application
			// thread.
			sServicesRefreshTask = new ServicesRefreshTask();
		}

		// Remember the current filter to restore it after the list is loaded.
		restoreSearchText();

		// Update the refresh indicator.
		scheduleRefresh();
	}

	/**
	 * Selects the service for uploads and opens it.
	 */
	public final void applyServiceSelection(ServiceConfig service) {
		// Uploads are paused and marked busy before the service changes, and kiosk mode and sync
		// follow the new service.
		mActivity.setUploadPaused(true);
		mActivity.setUploadBusy(true);
		mActivity.setService(service);
		KioskModeHandler.setKioskEnabled(service.kioskModeConfig != null);
		CRSync.start(mActivity, TorvoVia.session.currentServices, service.serviceId);

		// Redraws the rows so the new current service is shown in bold italic.
		mAdapter.notifyDataSetChanged();

		if (service.isWebviewType()) {
			openServiceWebView(service);
		} else {
			mActivity.switchTab("scan");
		}

		// A service with a Dropbox question stores its attachments through a linked Dropbox
		// account, so the link screen opens while none is linked (the manager is null when it
		// could not be made).
		DbxAccountManager dropboxAccounts = service.hasVerifiedQuestion ? DropboxHelper.getAccountManager(this) : null;
		if (dropboxAccounts != null && !dropboxAccounts.hasLinkedAccount()) {
			DropboxHelper.launchDropboxLinkIfNeeded(mActivity);
		}
	}

	public final void openServiceWebView(ServiceConfig service) {
		final Intent intent = XCallbackWebViewActivity.buildIntent(this,
				service.serviceDescription, service, null);
		startActivity(intent);
	}

	/**
	 * Shows the search interface.
	 */
	public void openSearch(View view) {
		final EditText editSearch = (EditText)findViewById(R.id.edit_search);
		editSearch.setFocusableInTouchMode(true);
		editSearch.setFocusable(true);
		editSearch.setHint(getString(R.string.services_search_hint));
		final InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (keyboard != null) {
			keyboard.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Clears the search text.
	 */
	public void clearSearch(View view) {
		final EditText editSearch = (EditText)findViewById(R.id.edit_search);
		editSearch.setHint(getString(R.string.services_search_hint));
		editSearch.setText("");
		final InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (keyboard != null) {
			keyboard.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
		}

		mSearchText = null;
		mAdapter.getFilter().filter(null);
	}

	public static boolean hasAutoOpenService() {
		ServiceConfig service = findAutoOpenService(false);
		return (service != null);
	}

	/**
	 * Find the service that will be auto-opened if this activity is set up: the
	 * only service, a run once service or a run always service.
	 * @param consume
	 *            true if the call should consume the current service - flag, or
	 *            false if it should just look
	 * @return the service to open, or null
	 */
	public static ServiceConfig findAutoOpenService(boolean consume) {
		ServiceConfig service = null;
		MainActivities mainActivity = MainActivities.instance;
		if (mainActivity != null && mainActivity.service == null
				&& TorvoVia.session.currentServices != null) {
			// first look for a service saved in the kiosk restore state
			String restoredServiceId = KioskModeHandler.loadRestoreState();
			service = TorvoVia.session.currentServices
					.findService(restoredServiceId);
			// if the service is now not a kiosk mode service or doesn't exist
			// at all then reset the restore state
			if (service == null || service.kioskModeConfig == null) {
				// Forgets a restore state whose service is gone or is no longer a kiosk service.
				KioskModeHandler.saveRestoreState(false);
				service = null;
			}

			if (service == null) {
				if (TorvoVia.session.currentServices.services.size() == 1) {
					// a single service, automatically handle it
					service = (ServiceConfig) TorvoVia.session.currentServices.services.getFirst();
				} else {
					for (ServiceConfig checkService : (LinkedList<ServiceConfig>) TorvoVia.session.currentServices.services)
						if ("always"
								.equalsIgnoreCase(checkService.autoOpenValue)
								|| "once".equalsIgnoreCase(checkService.autoOpenValue)) {
							// have an auto open once or open always service so
							// use that
							service = checkService;
							break;
						}
				}
			}

			if (service != null) {
				if ("once".equalsIgnoreCase(service.autoOpenValue)) {
					if (isAutoOpenFlagged(service)) {
						// flagged to already have been auto-opened once, skip
						// it
						service = null;
					} else {
						// Only a consuming call records the flag, so hasAutoOpenService can look
						// without using up a "once" service.
						if (consume) {
							// mark so only auto-opened once
							OptionsActivity.putStringPref("autoopenflag",
									service.serviceId, false);
						}
					}
				} else {
					// clear flag
					OptionsActivity.putStringPref("autoopenflag", null,
							false);

					if ("never".equalsIgnoreCase(service.autoOpenValue)) {
						// set to never, skip it
						service = null;
					}
				}
			}
		}

		return service;
	}

	public static boolean isAutoOpenFlagged(ServiceConfig service) {
		String flag = OptionsActivity.getStringPref(
				"autoopenflag", null, false);
		// The comparison ignores case; with no flag stored, the result is false.
		return (service.serviceId.equalsIgnoreCase(flag));
	}

	public class ServicesRefreshTask implements Runnable {
		/** The request used to get the list of services. */
		public WebRequest mRequest;
		/** Whether the task was cancelled. */
		public volatile boolean cancelled = false;

		public ServicesRefreshTask() {
			// Don't refresh while uploads are pending.
			if (EmodeManager.hasPendingUploads()) {
				cancel();
				runOnUiThread(() -> EmodeManager.checkEmodeStatus(ServicesRefreshTask.this.outerActivity()));
				return;
			}

			final String url = TorvoVia.resolveSsoUrl(
					TorvoVia.lastUsername,
					ServicesActivity.this.getString(R.string.services_url))[1];
			TorvoVia.populateSessionParams(ServicesActivity.this);

			mRequest = HttpClientHolder.getInstance().newRequest();
			mRequest.setUrl(url);
			int signInTimeoutMillis = AppUtils.toTimeoutMillis(RemoteConfig.getSignInTimeout());
			mRequest.connectTimeout = signInTimeoutMillis;
			mRequest.readTimeout = signInTimeoutMillis;
			mRequest.setMethod("POST");
			mRequest.addParams(TorvoVia.session.sessionParams);
			// if it is other login, need to pass the login info
			String loginType = TorvoVia.session.sessionParams.get("signInWithType");
			// Any non-SSO sign-in sends the token as auth_token in place of the sign-in type and
			// code. The value is read from sessionParams, so removing "token" below does not
			// affect it.
			if (AppUtils.isNotBlank(loginType) && !"sso".equalsIgnoreCase(loginType)) {
				mRequest.removeParam("signInWithType");
				mRequest.removeParam("signInWithCode");
				mRequest.addParam("auth_token", TorvoVia.session.sessionParams.get("token"));
			}

			//remove the xml token from params
			mRequest.removeParam("token");

			TorvoVia.addUdidParams(mRequest, ServicesActivity.this);

			// Sends the request with this task as the callback; the response is handled in run().
			mRequest.execute(this);
		}

		public void cancel() {
			// Idempotent: only the first call clears the shared task and updates the refresh
			// indicator.
			if (!cancelled) {
				cancelled = true;
				sServicesRefreshTask = null;
				scheduleRefreshFor(ServicesActivity.this);
			}
		}

		@Override
		public void run() {
			// A cancelled task ignores its response, so a superseded refresh cannot overwrite the
			// list.
			if (cancelled) {
				// do nothing when cancelled
				return;
			}
			boolean failedToRefresh = false;
			final String xml = this.mRequest.getResponse();
			if (TorvoVia.isXmlPayload(xml)) {
				fetchServicesFor(ServicesActivity.this, xml);
			} else if (LoginTask.isKioskExpired(ServicesActivity.this)) {
				// if this is an expired offline timeout kiosk session which fails on refresh then reset the app
				TorvoViaApp.restartAppWithReason("offline_session_expired");
				TorvoVia.signOutGoogle();
			} else {
				// Display the "Failed to Update Services" message.
				failedToRefresh = true;
			}

			if (failedToRefresh) {
				showToastFor(ServicesActivity.this, getString(R.string.failed_to_update_services), false);
			}

			Log.e("LifeSpan-----", "==" + TorvoVia.session.currentServices.lifespan);
			// Stop the refresh.
			cancel();
		}

		private ServicesActivity outerActivity() {
			return ServicesActivity.this;
		}
	}

	/**
	 * Handles the list of services retrieved after a refresh task.
	 */
	public final void fetchServices(String xml) {
		String failMessage = null;
		try {
			final UserServices updatedServices =
					new UserServices(xml,
							TorvoVia.session.currentServices.username,
							TorvoVia.session.currentServices.password, this);
			updatedServices.loadBrandFiles();

			// Save the services, but catch storage issues.
			if (!TorvoVia.saveSession(this, updatedServices)) {
				Log.e("readr", "Failed to save services XML.");
				TorvoVia.signOutGoogle();
			}

			/* Preliminary failure check before handing session to populate list */
			if (!updatedServices.isStatusOk()) {
				TorvoVia.session.pendingServices = null;
				// With no server message, the user gets a toast and the activity closes without
				// repopulating. A server message instead shows an alert whose positive button does
				// the same.
				if (!AppUtils.isNotBlank(updatedServices.message)) {
					/* No error message from server, so use default. */
					showToast(getString(R.string.sign_in_fail), true);
					TorvoVia.signOutGoogle();
					finish();
					return;
				} else {
					/* Server provided error message. */
					final String errorMessage = LanguageManager.localizeError(this, updatedServices.message);
					runOnUiThread(() -> AppUtils.showAlert(this, getString(R.string.error_title), errorMessage,
							new ServicesFinishCallback(this)));
				}
			} else {
				// Only staged here; populateList promotes it through handleSessionUpdate on the UI
				// thread.
				TorvoVia.session.pendingServices = updatedServices;
				TorvoVia.logEvent("service_refresh_clicked", null);
			}

			// running in background task, but update list from UI thread
			runOnUiThread(this::populateList);
		} catch (IOException e) {
			failMessage = getString(R.string.failed_refresh_services);
			Log.e("readr", "IO Problem refreshing services", e);
		} catch (Exception e) {
			failMessage = getString(R.string.failed_refresh_services);
			Log.e("readr", "Problem refreshing services", e);
		}

		if (AppUtils.isNotBlank(failMessage)) {
			showToast(failMessage, true);
		}
	}

	public static void fetchServicesFor(ServicesActivity sActivity, String xml) {
		sActivity.fetchServices(xml);
	}

	public static void showToastFor(ServicesActivity sActivity, String message, boolean longDuration) {
		sActivity.showToast(message, longDuration);
	}

	public static void scheduleRefreshFor(ServicesActivity sActivity) {
		sActivity.scheduleRefresh();
	}

	/**
	 * Display multiple service names and descriptions.
	 */
	public class ServicesAdapter extends ArrayAdapter<ServiceConfig> implements Filterable {
		public final List<ServiceConfig> originalList;
		public List<ServiceConfig> filteredList;

		public ServicesAdapter(Context context, int textViewResourceId, List<ServiceConfig> objects) {
			// The adapter keeps its own copies of the list, so later changes to the session's
			// services only show after populateList builds a new adapter.
			super(context, textViewResourceId, new ArrayList<>(objects));
			originalList = new ArrayList<>(objects);
			filteredList = new ArrayList<>(objects);
		}

		@Override
		public ServiceConfig getItem(int position) {
			return filteredList.get(position);
		}

		@Override
		public int getCount() {
			return filteredList.size();
		}

		@Override
		public Filter getFilter() {
			return new Filter() {

				@Override
				public void publishResults(CharSequence constraint, FilterResults results) {
					// getItem and getCount read filteredList, not the list handed to super, so
					// click positions index the filtered rows.
					filteredList = (List<ServiceConfig>) results.values;
					notifyDataSetChanged();
				}

				@Override
				public FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					List<ServiceConfig> tempList = new ArrayList<>();
					// A null or empty constraint restores the full list; clearSearch passes null.
					if (constraint == null || constraint.length() == 0) {
						tempList.addAll(originalList);
					} else {
						// Matching is a lowercase substring test on serviceName. For example, "
						// gate " matches "Main Gate". A whitespace-only constraint trims to "",
						// which matches every service.
						String searchString = constraint.toString().toLowerCase().trim();
						for (ServiceConfig service : originalList) {
							if (service.serviceName.toLowerCase().contains(searchString)) {
								tempList.add(service);
							}
						}
					}

					results.values = tempList;
					results.count = tempList.size();
					return results;
				}
			};
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater =
						LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.service_row, parent, false);
			}

			ServiceConfig service = getItem(position);
			if (service != null) {
				int serviceIcon = service.getTypeCode();
				((ImageView)view.findViewById(R.id.image_service)).setImageResource(serviceIcon);
				TextView serviceName = (TextView)view.findViewById(R.id.text_service_name);
				if (serviceName != null) {
					serviceName.setText(service.serviceName);
				}

				TextView printScriptText = (TextView)view.findViewById(R.id.text_print_script);
				if (printScriptText != null) {
					String printScript = service.getPrintScript();
					printScriptText.setVisibility((printScript != null) ? View.VISIBLE : View.GONE);
					printScriptText.setText((printScript != null) ? printScript : "");
				}

				updateRowFor(ServicesActivity.this, view, service, serviceName);
			}
			return view;
		}
	}

	public static void updateRowFor(ServicesActivity sActivity, View row, ServiceConfig service, TextView serviceName) {
		sActivity.updateServiceRow(row, service, serviceName);
	}

	public static void selectServiceFor(ServicesActivity sActivity, ServiceConfig service) {
		sActivity.applyServiceSelection(service);
	}

	public static Dialog createServiceDialog(final Context context, final View.OnClickListener selectClickListener, int buttonText, int layoutId, boolean isFullScreen) {
		final Dialog dialog = TorvoVia.createStyledDialog(context,
				isFullScreen ? R.layout.service_description_dialog : R.layout.custom_webview,
				"", R.drawable.ic_login, layoutId, 0, true);

		// Any button closes the dialog; only the OK button runs selectClickListener first. The
		// dismiss is posted so the listener finishes before it.
		final View.OnClickListener clickListener = (View view) -> {
			if (view.getId() == R.id.button_service_description_ok) {
				if (selectClickListener != null) {
					selectClickListener.onClick(view);
				}
			}

			view.post(() -> AppUtils.dismissDialog(context, dialog));
		};
		View customView = dialog.findViewById(R.id.custom_web_view);
		if (customView instanceof CustomWebView) {
			((CustomWebView) customView).setParentDialog(dialog);
		}
		if (customView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) customView.getLayoutParams();
			if (isFullScreen) {
				int margin = context.getResources().getDimensionPixelSize(R.dimen.activity_full_screen_dialog_margin);
				params.setMargins(margin, margin, margin, margin);
			} else {
				int margin = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
				// Full-screen dialogs get margins on all sides; the others get no bottom margin.
				params.setMargins(margin, margin, margin, 0);
			}
			customView.requestLayout();
		}
		// A buttonText of 0 hides the button row.
		dialog.findViewById(R.id.view_layout_buttons).setVisibility(buttonText == 0 ? View.GONE : View.VISIBLE);
		TextView button = (TextView)dialog.findViewById(R.id.button_service_description_ok);
		if (button != null) {
			button.setOnClickListener(clickListener);
			button.setText(buttonText);
		}

		return dialog;
	}


	public static void fillDescriptionDialog(Dialog dialog, ServiceConfig service) {
		final TextView serviceNameText;
		final CustomWebView serviceDescText;

		try {
			final View anchorView = dialog.findViewById(R.id.button_service_description_cancel);
			// The description dialog shows no cancel button.
			anchorView.setVisibility(View.GONE);

			/* Preload the name and description. */
			if (service != null) {
				serviceNameText = (TextView)dialog.findViewById(R.id.text_service_description_title);
				serviceNameText.setText(service.serviceName);
				String serviceDesc = service.serviceDescription;

				serviceDescText = dialog.findViewById(R.id.custom_web_view);
				if (serviceDescText != null) {
					serviceDescText.loadContent(serviceDesc, service);
				}
			}
		} catch (Exception e) {
			Log.e("readr", "Trouble preparing a service description dialog.", e);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog d = null;

		if (id == R.string.service_description) {
			d = createServiceDialog(this, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectServiceFor(ServicesActivity.this, sDescriptionService);
				}
			}, R.string.select_service, R.drawable.ic_service, true);

		}

		return d;
	}

	@Override
	public void onPrepareDialog(int id, final Dialog dialog) {
		try {
			if (id == R.string.service_description) {
				// If the dialog lacks its views, dismiss it once shown and
				// show a newly created one instead.
				if (!hasDialogViews(dialog)) {
					dialog.setOnShowListener(di -> AppUtils.dismissDialog(mActivity, dialog));
					mActivity.removeDialog(id);
					mActivity.showDialog(R.string.service_description);
				} else {
					fillDescriptionDialog(dialog, sDescriptionService);
				}
			}
		} catch (Exception e) {
			Log.e("readr", "Failed to prepare service description dialog", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// re-acquire reference to the parent activity
		MainActivities activity = (MainActivities)getParent();
		// Re-reads the parent on every resume and retries auto-open, since the session may have
		// changed while paused.
		if (activity != null) {
			mActivity = activity;
			autoOpenService();
		}
	}

	@Override
	public void onBackPressed() {
		this.mActivity.onBackPressed();
	}

	@Override
	public boolean onSearchRequested() {
		// Call the search function of the parent activity.
		return MainActivities.instance.onSearchRequested();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.services);

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mTitleText = (TextView)findViewById(R.id.text_service_header);
		mRefreshLayout = findViewById(R.id.swipe_layout);
		mRefreshLayout.setOnRefreshListener(() -> onUpdateServices(mTitleText));

		setupScrollListener();
		this.mActivity = (MainActivities)getParent();

		mActivity.markScansOnline();

		/* Set up service list */
		populateList();

		/* Check for newer list of services */
		if (mActivity.offlineMode) {
			/* Offline mode, attempt at refresh */
			onUpdateServices(mTitleText);
			// Cleared after one attempt, so only the first creation in offline mode forces a
			// refresh.
			mActivity.offlineMode = false;
		} else {
			// schedule refresh to update the service tab refresh status for any already running refresh tasks
			scheduleRefresh();
		}

		// Added after populateList, so the first populate's setText does not trigger filtering.
		setupSearchBox();
	}
}
