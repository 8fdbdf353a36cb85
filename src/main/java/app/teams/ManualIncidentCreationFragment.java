/*
 * Collects a manual incident (summary, details, target users and escalation policies, an optional
 * conference bridge and an acknowledge behaviour) and sends it as an Incident in a broadcast to
 * QuabeRoActionsBroadcastReceiver. Changes to the two target lists go through refreshChips and
 * layoutChips to rebuild the chip rows. Each content change calls updateSubmitState, which shows
 * the host activity's create menu item only when a summary, a body and at least one target are
 * present. Drafts are saved to default SharedPreferences under keys suffixed per company and user,
 * and are read back on the first onResume; the target lists also travel in the instance-state
 * Bundle. Bridge choices are shared through the BridgeStateCache singleton, which sendIncident
 * reads and clears.
 */
package app.teams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.quabero.androidclient.ConferenceBridgeAttachActivity;
import com.quabero.androidclient.ManualIncidentCreationActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.QuabeRoApplication;
import com.quabero.androidclient.networking.notifications.QuabeRoActionsBroadcastReceiver;
import com.quabero.androidclient.networking.rest.IncidentConferenceBridgeInfo;
import com.quabero.androidclient.networking.rest.json.Incident;
import com.quabero.androidclient.networking.rest.json.IncidentTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.ChipViewFactory;
import app.common.TimelineRenderer;

import app.dialogs.ProgressDialogFragment;

import app.activation.BridgeStateCache;
import app.activation.MaintenanceModeManager;

import app.roster.EscalationPolicy;
import app.roster.Person;

import app.settings.FilterPrefs;
import app.settings.Feature;

import listeners.OnUserSelectionChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host activity must implement this fragment's listener interface and
 * OnUserSelectionChangeListener; onAttach enforces both.
 */
public class ManualIncidentCreationFragment extends BaseCursorFragment implements OnUserSelectionChangeListener {
	/**
	 * Static, and reassigned in every onCreate, so it is null until the first instance is created.
	 */
	public static Logger                            logger;
	private TextView                                mmWarningTextView;
	private EditText                                descriptionEditText;
	private EditText                                bodyEditText;
	private EditText                                typeEditText;
	private EditText                                createdByEditText;
	private LinearLayout                            ackBehaviorLayout;
	private TextView                                sendToLabelTextView;
	private LinearLayout                            confBridgeSectionLayout;
	private LinearLayout                            confBridgeLayout;
	private Button                                  addConfBridgeButton;
	private LinearLayout                            sendToChipsLayout;
	/**
	 * Replaced wholesale by restoreSavedDraft, onViewStateRestored, onCreate and
	 * setSelectedTargets. The chip remove listeners mutate it in place, so whatever list is stored
	 * here must support remove.
	 */
	private List<Person> targetUsers = new ArrayList<Person>();
	private List<EscalationPolicy>                  targetEscPolicies = new ArrayList<EscalationPolicy>();
	private            FlexboxLayout             targetChipsFlow;
	private            CoordinatorLayout         coordinatorLayout;
	private            Spinner                   ackBehaviorSpinner;
	/**
	 * Both listeners are the host activity, cast in onAttach; they stay null if the fragment is
	 * attached to a non-Activity context.
	 */
	private            OnUserSelectionChangeListener userSelectionListener;
	private            ManualIncidentCreationFragmentListener fragmentListener;
	/**
	 * Created in onCreate; shown by sendIncident and dismissed by the error timer,
	 * cancelIncidentSend or onPause.
	 */
	private            ProgressDialogFragment                 progressDialog;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the fragment; it
	 * only schedules serviceErrorRunnable.
	 */
	private final Handler handler                     = new Handler();

	/**
	 * Becomes "-" + companyId + "-" + username in onCreateView, so drafts are kept apart per company and
	 * user. Company "7" and user "sam" give the key suffix "-7-sam". saveDraft, restoreSavedDraft
	 * and clearSavedDraft must all use the same suffix.
	 */
	private String  preferenceSuffix  = "-";
	/**
	 * Ensures the saved draft is loaded only the first time onResume runs, so later runs do not
	 * overwrite what the user has typed since.
	 */
	private boolean needsRestore      = true;

	/**
	 * The tag holding the Person is set in refreshChips. If remove finds nothing equal (the chip
	 * was already handled), neither the chips nor the host are touched; otherwise the host gets
	 * false plus the user's key.
	 */
	private View.OnClickListener       userChipRemoveListener   = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Person user = (Person)view.getTag(R.id.TARGET_SLUG_TAG_KEY);
			if(user != null) {
				if (targetUsers.remove(user)) {
					refreshChips();
					fragmentListener.onTargetRemoved(false, user.getKey());
				}
			}
		}
	};
	/**
	 * Mirrors the user listener for escalation policies, reporting true and the policy key to the
	 * host.
	 */
	private View.OnClickListener      policyChipRemoveListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			EscalationPolicy policy = (EscalationPolicy)view.getTag(R.id.TARGET_SLUG_TAG_KEY);
			if(targetEscPolicies.remove(policy)) {
				refreshChips();
				fragmentListener.onTargetRemoved(true, policy.getKey());
			}
		}
	};
	/**
	 * Fires if no result has cancelled it 45 seconds after sendIncident. It first drops any other
	 * queued copy of itself. The snackbar is shown only while getContext() is non-null, but the progress
	 * dialog is dismissed either way. Colours follow the dark or light theme.
	 */
	private final Runnable              serviceErrorRunnable    = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(serviceErrorRunnable);

			int backgroundColor;
			int textColor;
			boolean isDarkThemeActive = QuabeRoApplication.Companion.getInstance().isDarkThemeActive();
			if(ManualIncidentCreationFragment.this.getContext() != null) {
				textColor = ContextCompat.getColor(ManualIncidentCreationFragment.this.getContext(), isDarkThemeActive ? R.color.grayLighter2 : R.color.whiteMain);
				backgroundColor = ContextCompat.getColor(ManualIncidentCreationFragment.this.getContext(), isDarkThemeActive ? R.color.grayDark : R.color.grayMain);

				Snackbar snack = Snackbar.make(coordinatorLayout, ManualIncidentCreationFragment.this.getString(R.string.manual_incident_creation_service_error), Snackbar.LENGTH_LONG);
				View snackView = snack.getView();
				snackView.setBackgroundColor(backgroundColor);
				// The Snackbar's own text view is looked up by the Material id so its colour can
				// match the theme-chosen background.
				TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
				textView.setTextColor(textColor);
				snack.show();
			}

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * onTargetRemoved reports a chip removal by key, with true for an escalation policy.
	 * onTargetsRestored hands over the lists after a draft or Bundle restore, policies first.
	 */
	public interface ManualIncidentCreationFragmentListener {
		void onTargetRemoved(boolean isEscalationPolicy, String target);
		void onTargetsRestored(List<EscalationPolicy> selectedEscalationPolicies, List<Person> selectedUsers);
	}

	/**
	 * Builds a full-width plain TextView; refreshChips uses it for the "+N more" label at the end
	 * of the chip list.
	 */
	private TextView createTextView(String text) {
		TextView semicolon = new TextView(getContext());
		semicolon.setText(text);
		semicolon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return semicolon;
	}

	/**
	 * Click handler for the custom bridge row. Clearing the cached info stops sendIncident from
	 * attaching that bridge, and showing the add button again allows a new choice.
	 */
	private void removeUrlBridgeEntry(View view) {
		confBridgeLayout.removeView(view);
		addConfBridgeButton.setVisibility(View.VISIBLE);
		BridgeStateCache.INSTANCE.setConferenceBridgeInfo(null);

		updateSubmitState();
	}

	/**
	 * Same as removeUrlBridgeEntry but for the preset bridge slot in the cache.
	 */
	private void removePresetBridgeEntry(View view) {
		confBridgeLayout.removeView(view);
		addConfBridgeButton.setVisibility(View.VISIBLE);
		BridgeStateCache.INSTANCE.setPresetBridgeInfo(null);

		updateSubmitState();
	}

	/**
	 * Any earlier custom bridge is dropped before a new one is picked. The launch goes through the
	 * activity, so result code 19 is delivered to the activity's onActivityResult, not the
	 * fragment's.
	 */
	private void startConferenceBridgeActivity(View view) {
		BridgeStateCache.INSTANCE.setConferenceBridgeInfo(null);
		Intent intent = new Intent(getActivity(), ConferenceBridgeAttachActivity.class);
		intent.putExtra("from_add_responders_or_mic", true);
		if(getActivity() != null) getActivity().startActivityForResult(intent, 19);
	}

	/**
	 * Packs chips into horizontal LinearLayout rows whose width budget is the screen width minus
	 * 32dp. Example: 1080px wide at density 3 gives 1080 - 96 = 984. Containers of 400, 400 and
	 * 300 fill the first row at 400 and 800, then 1100 is not below 984, so that row is closed and
	 * the 300 chip starts a second row. A negative maxRows means no row limit.
	 */
	private void layoutChips(Context context, FlexboxLayout container, ArrayList<View> chipList, int maxRows) {
		final DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager windowManager= (WindowManager) QuabeRoApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		final int horizontalPadding = TimelineRenderer.INSTANCE.dpToPx(32);
		final int maxWidth = outMetrics.widthPixels - horizontalPadding;

		container.removeAllViews();
		// Zero is the flexbox row direction.
		container.setFlexDirection(0);
		LinearLayout row  = new LinearLayout(context);
		// -1 and -2 are the platform MATCH_PARENT and WRAP_CONTENT values; the 16 margins are raw
		// pixels, not dp.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1,  -2);
		layoutParams.setMargins(0,0,0,16);
		row.setLayoutParams(layoutParams);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.LEFT);
		int rowWidth = 0;
		int  rows = 0;
		for(View chip : chipList) {
			LinearLayout chipContainer = new LinearLayout(context);
			chipContainer.setOrientation(LinearLayout.HORIZONTAL);
			chipContainer.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			AbsListView.LayoutParams containerLayoutParams = new AbsListView.LayoutParams(-2, -2);
			chipContainer.setLayoutParams(containerLayoutParams);

			ViewGroup.LayoutParams chipLayoutParams = new ViewGroup.LayoutParams(-2,  -2);
			chip.setLayoutParams(chipLayoutParams);

			// Measuring with an UNSPECIFIED spec gives each chip its natural width, which then
			// fixes the width of its container.
			chip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int cWidth = chip.getMeasuredWidth();
			LinearLayout.LayoutParams cLayoutParams = new LinearLayout.LayoutParams(cWidth,
					-2);
			cLayoutParams.setMargins(0,0,16, 0);
			chipContainer.addView(chip, cLayoutParams);
			chipContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			// The container's measured width includes the chip's 16px right margin, so the spacing
			// counts against the row budget.
			int containerWidth = chipContainer.getMeasuredWidth();
			rowWidth += containerWidth;
			// The test is strict, so a chip that would make the row exactly maxWidth wide moves to
			// the next row.
			if(rowWidth < maxWidth) {
				row.addView(chipContainer);
			} else {
				container.addView(row);
				rows++;
				// When the row limit is reached, the chip that overflowed is dropped along with
				// all later ones, and the final add below is skipped because rows equals maxRows.
				if(maxRows >= 0 && rows >= maxRows) {
					break;
				}
				row  = new LinearLayout(context);
				LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(-1,  -2);
				rowLayoutParams.setMargins(0,0,0,16);
				row.setLayoutParams(rowLayoutParams);

				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.LEFT);

				row.addView(chipContainer,
						new LinearLayout.LayoutParams(containerWidth, chipContainer
								.getMeasuredHeight()));
				rowWidth = containerWidth;
			}
		}
		// Adds the last, partly filled row; with maxRows of -1 this always happens.
		if(maxRows < 0 || rows < maxRows) {
			container.addView(row);
		}
		updateSubmitState();
	}

	/**
	 * Does nothing unless saveDraft set the in-progress flag under the current suffix. Missing
	 * target keys leave the empty arrays, so restoring a text-only draft yields no targets.
	 * updateSubmitState runs in both cases.
	 */
	private void restoreSavedDraft() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (preferences.getBoolean("PREF_KEY_MANUAL_INCIDENT_WAS_SAVED_IN_PROGRESS" + preferenceSuffix, false)) {
			String description = preferences.getString("PREF_KEY_MANUAL_INCIDENT_SAVED_DESCRIPTION" + preferenceSuffix, "");
			String body = preferences.getString("PREF_KEY_MANUAL_INCIDENT_SAVED_BODY" + preferenceSuffix, "");
			String targetUsersList = null;
			String targetEscPoliciesList = null;
			Gson gson = new Gson();
			Person[] users = new Person[0];
			targetUsersList = preferences.getString("PREF_KEY_MANUAL_INCIDENT_SAVED_TARGET_USER_IDS" + preferenceSuffix,targetUsersList);
			if(targetUsersList != null) {
				try {
					users = gson.fromJson(targetUsersList, Person[].class);
				} catch (NumberFormatException nfe) {
				}
			}

			EscalationPolicy[] policies = new EscalationPolicy[0];
			targetEscPoliciesList = preferences.getString("PREF_KEY_MANUAL_INCIDENT_SAVED_TARGET_ESC_POLICY_NAMES" + preferenceSuffix,targetEscPoliciesList);
			if(targetEscPoliciesList != null) {
				try {
					policies = gson.fromJson(targetEscPoliciesList, EscalationPolicy[].class);
				} catch (NumberFormatException nfe) {
				}
			}

			// setText fires the TextWatchers added in onCreateView, which re-check the submit
			// state as well.
			descriptionEditText.setText(description);
			bodyEditText.setText(body);

			// Arrays.asList returns a fixed-size view, so the copy into an ArrayList is what lets
			// the chip remove listeners call remove later.
			targetUsers = new ArrayList<>(Arrays.asList(users));
			targetEscPolicies = new ArrayList<>(Arrays.asList(policies));

			refreshChips();
			fragmentListener.onTargetsRestored(targetEscPolicies, targetUsers);
		}
		updateSubmitState();
	}

	private void setupConfBridgeButton() {
		// The bridge section and its add button are only shown when the conferencebridges feature
		// flag is on.
		if(FilterPrefs.INSTANCE.isFeatureEnabled(Feature.FeatureFlag.conferencebridges.name())) {
			confBridgeSectionLayout.setVisibility(View.VISIBLE);

			addConfBridgeButton.setOnClickListener(this::startConferenceBridgeActivity);
		} else {
			confBridgeSectionLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * With no targets it hides the chip area and sets the label to 16sp. Otherwise it builds at
	 * most five user chips and five policy chips, then adds a count label for the rest. Example: 7
	 * users and 2 policies give 5 + 2 = 7 chips, and the label reads "+2 more" because 9 - 7 = 2.
	 */
	private void refreshChips() {
		int nTotal = targetUsers.size()+targetEscPolicies.size();
		// This branch calls updateSubmitState itself; the other branch gets it at the end of
		// layoutChips.
		if(nTotal == 0) {
			sendToChipsLayout.setVisibility(View.GONE);
			targetChipsFlow.removeAllViews();
			sendToLabelTextView.setTextSize(16);
			updateSubmitState();
		} else {
			sendToLabelTextView.setTextSize(12);
			sendToChipsLayout.setVisibility(View.VISIBLE);
			int maxEscPolicies=5;
			int maxUsers=5;
			if(nTotal > 10) {
				maxUsers= (targetUsers.size() < 5) ? targetUsers.size() : 5;
				maxEscPolicies= (targetEscPolicies.size() < 5) ? targetEscPolicies.size() : 5;
			}
			ArrayList<View> chips = new ArrayList<>();
			int myCount = 0;

			for(Person user : targetUsers) {
				View chipView = ChipViewFactory.INSTANCE.inflateChip(getContext(), user.getName(),
						ChipViewFactory.ChipStyle.CS_CLOSABLE_USER);
				chipView.setClickable(true);
				chipView.setTag(R.id.TARGET_SLUG_TAG_KEY, user);
				chipView.setOnClickListener(userChipRemoveListener);
				chips.add(chipView);
				myCount++;
				// The check comes after the add, so the loop stops right after the chip that
				// reaches maxUsers.
				if(myCount > maxUsers-1) {
					break;
				}
			}
			myCount = 0;
			for(EscalationPolicy policy : targetEscPolicies) {
				View chipView = ChipViewFactory.INSTANCE.inflateChip(getContext(), policy.getName(),
						ChipViewFactory.ChipStyle.CS_CLOSABLE_USER);
				chipView.setClickable(true);
				chipView.setTag(R.id.TARGET_SLUG_TAG_KEY, policy);
				chipView.setOnClickListener(policyChipRemoveListener);
				chips.add(chipView);
				myCount++;
				if(myCount > maxEscPolicies-1) {
					break;
				}
			}
			// The count is worked out before the label itself is appended to chips, so it covers
			// only the targets left without a chip.
			if( nTotal > 10 || targetUsers.size() > 5 || targetEscPolicies.size() > 5) {
				View moreView = createTextView("+" + (nTotal - chips.size()) + " more");
				chips.add(moreView);
			}

			targetChipsFlow.removeAllViews();
			// -1 lets every chip row through.
			layoutChips(getContext(), targetChipsFlow, chips, -1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The timeout is cancelled on pause and nothing here posts it again on resume, so a send
		// still in flight during a pause shows no timeout snackbar later.
		handler.removeCallbacks(serviceErrorRunnable);
		boolean isDestroyed = getActivity().isDestroyed();
		if(getActivity() != null && progressDialog != null && progressDialog.isShowing() && !getActivity().isFinishing() && !isDestroyed) {
			progressDialog.dismiss();
		}
		if(getActivity() != null && progressDialog != null && progressDialog.isShowing() && !getActivity().isFinishing() && !isDestroyed) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports this class's simple name as the current screen.
		analytics.trackScreen(this.getClass().getSimpleName());

		String mmWarningText;
		int visibility;
		MaintenanceModeManager.Companion mmManager = MaintenanceModeManager.Companion;
		// The maintenance warning is refreshed on every resume. It is visible only while
		// maintenance is active, and the global-mode text is used when isMaintenanceModeEnabled is
		// true.
		boolean mmActive = mmManager.isMaintenanceActive();
		visibility = mmActive ? View.VISIBLE : View.GONE;
		boolean isMmGlobal = mmManager.isMaintenanceModeEnabled();
		mmWarningText = getString(isMmGlobal ? R.string.mm_warning_mic_global : R.string.mm_warning_mic);

		mmWarningTextView.setVisibility(visibility);
		mmWarningTextView.setText(mmWarningText);

		// In a recreated fragment, onViewStateRestored has already applied the Bundle targets; a
		// saved draft read here then replaces them.
		if(needsRestore) {
			restoreSavedDraft();
			needsRestore = false;
		}
	}

	/**
	 * These keys must match the ones read back in onCreate and onViewStateRestored. Copies are stored so later edits to
	 * the live lists do not change the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelableArrayList("com.quabero.androidclient.fragments.ManualIncidentCreationFragment.TARGET_USER_IDS_KEY", new ArrayList<Person>(targetUsers));
		outState.putParcelableArrayList("com.quabero.androidclient.fragments.ManualIncidentCreationFragment.TARGET_ESC_POLICY_NAMES_KEY", new ArrayList<EscalationPolicy>(targetEscPolicies));
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if(savedInstanceState !=null) {
			targetUsers = savedInstanceState.getParcelableArrayList("com.quabero.androidclient.fragments.ManualIncidentCreationFragment.TARGET_USER_IDS_KEY");
			targetEscPolicies = savedInstanceState.getParcelableArrayList("com.quabero.androidclient.fragments.ManualIncidentCreationFragment.TARGET_ESC_POLICY_NAMES_KEY");
		}
		if(savedInstanceState != null) {
			refreshChips();
			fragmentListener.onTargetsRestored(targetEscPolicies, targetUsers);
		}
		updateSubmitState();
	}

	/**
	 * Builds the Incident from the text fields, the chosen bridge and both target lists,
	 * broadcasts it, then starts the 45-second timer and shows the progress dialog.
	 * cancelIncidentSend is what stops the timer and dialog.
	 */
	@SuppressWarnings("WeakerAccess")
	public void sendIncident() {
		String userName = FilterPrefs.INSTANCE.getUsername();
		Incident incident = new Incident();
		incident.setSummary(descriptionEditText.getText().toString());
		incident.setDetails(bodyEditText.getText().toString());
		incident.setUserName(userName);
		// The spinner is null when the multiresponders flag is off, giving false; otherwise only
		// the second entry of spinner_ack_behavior (position 1) turns multi-responder on.
		incident.setMultiResponder(ackBehaviorSpinner != null && ackBehaviorSpinner.getSelectedItemPosition() == 1);
		BridgeStateCache cache = BridgeStateCache.INSTANCE;
		// Cached bridge entries are consumed here and cleared, so the next incident starts with no
		// bridge.
		if(cache.getConferenceBridgeInfo() != null) {
			incident.setConferenceBridge(new IncidentConferenceBridgeInfo(cache.getConferenceBridgeInfo().getUrl(),
					cache.getConferenceBridgeInfo().getPhone(), cache.getConferenceBridgeInfo().getNotes(), null));
			cache.setConferenceBridgeInfo(null);
		}
		// Checked after the custom bridge, so when both are cached the preset replaces it on the
		// incident.
		if(cache.getPresetBridgeInfo() != null) {
			incident.setConferenceBridge(new IncidentConferenceBridgeInfo(null, null, null,
					cache.getPresetBridgeInfo().getId()));
			cache.setPresetBridgeInfo(null);
		}
		ArrayList<IncidentTarget> targets = new ArrayList<IncidentTarget>();
		// Users are added before policies, and each target sends its key as the slug along with a
		// type value.
		for(Person user : targetUsers) {
			IncidentTarget target = new IncidentTarget();
			target.setType(IncidentTarget.TargetType.USER.getValue());
			target.setSlug(user.getKey());
			targets.add(target);
		}
		for(EscalationPolicy policy : targetEscPolicies) {
			IncidentTarget target = new IncidentTarget();
			target.setType(IncidentTarget.TargetType.ESCALATION_POLICY.getValue());
			target.setSlug(policy.getKey());
			targets.add(target);
		}
		incident.setTargets(targets);
		// Setting the receiver class makes this an explicit broadcast, delivered only to that
		// receiver.
		Intent intent = new Intent(getContext(), QuabeRoActionsBroadcastReceiver.class);
		intent.setAction("com.quabero.androidclient.service.notifications.ACTION_INCIDENT_CREATE");
		intent.putExtra(QuabeRoActionsBroadcastReceiver.Companion.getIncidentExtra(), incident);
		getContext().sendBroadcast(intent);
		// shows the service error if no result arrives within 45 seconds
		handler.postDelayed(serviceErrorRunnable, 45*1000);
		progressDialog.show(getFragmentManager(), "PROGRESS_DIALOG_MIC_FRAGMENT");
	}

	/**
	 * Adds one row for the cached custom bridge, showing the URL or, when the URL is null, the
	 * phone. It does nothing when the cache is empty. Hiding the add button keeps the UI to one
	 * bridge row.
	 */
	@SuppressWarnings("WeakerAccess")
	public void addUrlBridgeEntry() {
		BridgeStateCache cache = BridgeStateCache.INSTANCE;
		if(cache.getConferenceBridgeInfo() != null) {
			RelativeLayout bridgeEntry = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_add_responders_entry, confBridgeLayout, false);
			TextView bridgeTextView = (TextView) bridgeEntry.findViewById(R.id.name_tv);
			if(cache.getConferenceBridgeInfo().getUrl() != null) {
				bridgeTextView.setText(cache.getConferenceBridgeInfo().getUrl());
			} else {
				bridgeTextView.setText(cache.getConferenceBridgeInfo().getPhone());
			}

			bridgeEntry.setOnClickListener(this::removeUrlBridgeEntry);
			confBridgeLayout.addView(bridgeEntry);
			addConfBridgeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Same pattern for a preset bridge, with a fixed label when the preset has no name.
	 */
	@SuppressWarnings("WeakerAccess")
	public void addPresetBridgeEntry() {
		BridgeStateCache cache = BridgeStateCache.INSTANCE;
		if(cache.getPresetBridgeInfo() != null) {
			RelativeLayout bridgeEntry = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_add_responders_entry, confBridgeLayout, false);
			TextView bridgeTextView = (TextView) bridgeEntry.findViewById(R.id.name_tv);
			if(cache.getPresetBridgeInfo().getName() != null) {
				bridgeTextView.setText(cache.getPresetBridgeInfo().getName());
			} else {
				bridgeTextView.setText("Preset Conference Bridge");
			}

			bridgeEntry.setOnClickListener(this::removePresetBridgeEntry);
			confBridgeLayout.addView(bridgeEntry);
			addConfBridgeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the in-progress flag is reset; the stored text and JSON stay, but restoreSavedDraft
	 * ignores them while the flag is false, and the next saveDraft overwrites them.
	 */
	public void clearSavedDraft() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("PREF_KEY_MANUAL_INCIDENT_WAS_SAVED_IN_PROGRESS" + preferenceSuffix, false);
		editor.apply();
	}

	/**
	 * Any one of a non-empty summary, a non-empty body or a target counts. Example: a typed
	 * summary alone gives true here, while updateSubmitState still hides the create item.
	 */
	public boolean hasUnsavedContent() {
		return !TextUtils.isEmpty(descriptionEditText.getText().toString()) || !TextUtils.isEmpty(bodyEditText.getText().toString()) || (targetEscPolicies.size() + targetUsers.size()) > 0;
	}

	/**
	 * Each cast failure is rethrown with a message naming the interface the activity lacks.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			Activity activity = (Activity) context;
			try {
				userSelectionListener =
						(OnUserSelectionChangeListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnUserSelectionChangeListener");
			}
			try {
				fragmentListener =
						(ManualIncidentCreationFragmentListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement ManualIncidentCreationFragmentListener");
			}
		}
	}

	/**
	 * Stores the caller's lists themselves, not copies, so the host and the chip remove listeners
	 * work on the same list objects.
	 */
	public void setSelectedTargets(List<Person> selectedUsers, List<EscalationPolicy> selectedEscalationPolicies) {
		targetUsers = selectedUsers;
		targetEscPolicies = selectedEscalationPolicies;
		refreshChips();
	}

	/**
	 * Stops the timeout, closes the dialog and clears the draft flag so the next open does not
	 * restore this incident.
	 */
	public void cancelIncidentSend() {
		handler.removeCallbacks(serviceErrorRunnable);
		if(progressDialog.isShowing()) progressDialog.dismiss();
		clearSavedDraft();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = LoggerFactory.getLogger(this.getClass());
		progressDialog = new ProgressDialogFragment(getString(R.string.creating_incident));
		if(savedInstanceState !=null) {
			targetUsers = savedInstanceState.getParcelableArrayList("com.quabero.androidclient.fragments.ManualIncidentCreationFragment.TARGET_USER_IDS_KEY");
			targetEscPolicies = savedInstanceState.getParcelableArrayList("com.quabero.androidclient.fragments.ManualIncidentCreationFragment.TARGET_ESC_POLICY_NAMES_KEY");
		}
	}

	/**
	 * Writes the flag, both texts and the two target lists as Gson JSON under the current suffix.
	 * apply updates the in-memory preferences at once and writes to disk in the background.
	 */
	public void saveDraft() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("PREF_KEY_MANUAL_INCIDENT_WAS_SAVED_IN_PROGRESS" +preferenceSuffix, true);
		editor.putString("PREF_KEY_MANUAL_INCIDENT_SAVED_DESCRIPTION" +preferenceSuffix, descriptionEditText.getText().toString());
		editor.putString("PREF_KEY_MANUAL_INCIDENT_SAVED_BODY" +preferenceSuffix, bodyEditText.getText().toString());
		Gson gson = new Gson();
		String list = gson.toJson(targetUsers);
		editor.putString("PREF_KEY_MANUAL_INCIDENT_SAVED_TARGET_USER_IDS" + preferenceSuffix,list);
		list = gson.toJson(targetEscPolicies);
		editor.putString("PREF_KEY_MANUAL_INCIDENT_SAVED_TARGET_ESC_POLICY_NAMES" + preferenceSuffix,list);
		editor.apply();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						   Bundle savedInstanceState) {
		getActivity().setTitle(getString(R.string.manual_incident_creation_title));

		View rootView = inflater.inflate(R.layout.fragment_manual_incident_creation, container, false);
		// Set from the initial "-" each time this runs.
		preferenceSuffix = "-" + FilterPrefs.INSTANCE.getCompanyId()+"-"+
				FilterPrefs.INSTANCE.getUsername();
		sendToLabelTextView = (TextView) rootView.findViewById(R.id.manual_incident_send_to_label_tv);
		mmWarningTextView = (TextView)rootView.findViewById(R.id.mm_warning_tv);
		ackBehaviorLayout = (LinearLayout)rootView.findViewById(R.id.manual_incident_ack_behavior);
		confBridgeSectionLayout = (LinearLayout)rootView.findViewById(R.id.conf_bridge_section_ll);
		confBridgeLayout = (LinearLayout) confBridgeSectionLayout.findViewById(R.id.conf_bridge_ll);
		addConfBridgeButton = (Button) confBridgeSectionLayout.findViewById(R.id.add_conf_bridge_btn);
		setupConfBridgeButton();
		if(FilterPrefs.INSTANCE.isFeatureEnabled(Feature.FeatureFlag.multiresponders.name())) {
			ackBehaviorLayout.setVisibility(View.VISIBLE);
			ackBehaviorSpinner = (Spinner) ackBehaviorLayout.findViewById(R.id.ack_behavior_spinner);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>( getActivity(), R.layout.acknowledge_behavior_tv, android.R.id.text1, getResources().getStringArray(R.array.spinner_ack_behavior)) {
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					final View v = super.getDropDownView(position, convertView, parent);
					// Posted to the row's queue, so the text view is made multi-line after
					// getDropDownView has returned the bound row.
					v.post(() -> multiLine(v));

					return v;
				}

				private void multiLine(View v) {
					final TextView tv = (TextView) v.findViewById(android.R.id.text1);
					tv.setSingleLine(false);
				}
			};
			// The platform dropdown layout names its text view android.R.id.text1, which is the id
			// multiLine looks up.
			adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
			ackBehaviorSpinner.setAdapter (adapter);
		} else {
			ackBehaviorLayout.setVisibility(View.GONE);
		}

		descriptionEditText = (EditText)rootView.findViewById(R.id.manual_incident_description_et);

		boolean isDarkThemeActive = QuabeRoApplication.Companion.getInstance().isDarkThemeActive();
		int textColor = ContextCompat.getColor(getContext(), isDarkThemeActive ? R.color.grayLighter3 : R.color.quabero_black);
		descriptionEditText.setTextColor(textColor);
		descriptionEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() <= 0) {
					descriptionEditText.setError(getString(R.string.manual_incident_creation_description_txerr));
				}
				updateSubmitState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		bodyEditText = (EditText)rootView.findViewById(R.id.manual_incident_body_et);
		bodyEditText.setTextColor(textColor);
		bodyEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() <= 0) {
					bodyEditText.setError(getString(R.string.manual_incident_creation_body_txerr));
				}
				updateSubmitState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		typeEditText = (EditText)rootView.findViewById(R.id.manual_incident_type_et);
		typeEditText.setText("Manual");
		createdByEditText =(EditText)rootView.findViewById(R.id.manual_incident_created_by_et);
		String createdBy = FilterPrefs.INSTANCE.getUsername();
		createdByEditText.setText(createdBy);
		// Captured as final so the click handler can get the window token it needs to hide the
		// soft keyboard.
		final View myInnerView = rootView;
		((RelativeLayout) rootView.findViewById(R.id.manual_incident_send_to_header_rl)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				int flags = 0;
				imm.hideSoftInputFromWindow(myInnerView.getWindowToken(), flags);
				// Forwards a null slug to the host's OnUserSelectionChangeListener.
				onUserSelectionChanged(null);
			}
		});
		sendToChipsLayout = (LinearLayout)rootView.findViewById(R.id.manual_incident_send_to_chips_ll);
		// Kept hidden until refreshChips finds at least one target.
		sendToChipsLayout.setVisibility(View.GONE);
		targetChipsFlow = (FlexboxLayout) rootView.findViewById(R.id.manual_incident_target_user_chips_flow);
		coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.manual_incident_coordinator);
		return rootView;
	}

	/**
	 * The host must be a ManualIncidentCreationActivity. Before its menu item exists,
	 * getCreateMenuItem gives null and nothing changes.
	 */
	public void updateSubmitState() {
		MenuItem item = ((ManualIncidentCreationActivity) getActivity()).getCreateMenuItem();
		if (item!=null) {
			boolean hasDescription = !TextUtils.isEmpty(descriptionEditText.getText().toString());
			boolean hasBody = !TextUtils.isEmpty(bodyEditText.getText().toString());
			boolean hasTarget = (targetEscPolicies.size() + targetUsers.size()) > 0;
			item.setVisible(hasDescription && hasBody && hasTarget);
		}
	}

	/**
	 * Takes no arguments; all state comes from preferences, the Bundle or setSelectedTargets.
	 */
	public static ManualIncidentCreationFragment newInstance() {
		ManualIncidentCreationFragment fragment = new ManualIncidentCreationFragment();
		return fragment;
	}

	/**
	 * Passes the slug straight to the host activity's listener.
	 */
	@Override
	public void onUserSelectionChanged(String userSlug) {
		userSelectionListener.onUserSelectionChanged(userSlug);
	}
}
