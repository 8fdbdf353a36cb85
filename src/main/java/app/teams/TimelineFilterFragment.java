/*
 * Shows the timeline message-type filter screen, backed by a TagFilters instance. The screen has
 * five groups (system actions, chat, third party, service alerts and delivery insights), each with
 * a switch and its own checkboxes. onCreateView inflates the layout, makes this fragment the click
 * listener of every control, and draws the starting state. Each click toggles one filter item and
 * then redraws every control from TagFilters through updateFilterViews. onPause saves the current
 * policy id through FilterPrefs, onResume records a page view, and the host activity must
 * implement TimelineFilterListener.
 */
package app.teams;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.content.Loader;

import app.list.ObservableListAdapter.ChangeObserver;
import app.settings.TagFilters;
import app.settings.TagFilters.FilterItemType;
import app.settings.Feature;
import app.settings.FilterPrefs;

import com.quabero.androidclient.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page that allows users to filter which of the different message types they want to see.
 */
public class TimelineFilterFragment
    extends BaseCursorFragment
    implements ChangeObserver, View.OnClickListener, View.OnTouchListener {

  private static final Logger LOG4 = LoggerFactory.getLogger(TimelineFilterFragment.class);
  /**
   * Set from the host activity in onAttach, and left null when the attached context is not an
   * Activity.
   */
  private TimelineFilterListener listener;
  private Context context;

  private SwitchCompat systemSwitch;
  private CheckBox alertInfoCheck;
  private CheckBox alertRecoveryCheck;
  private CheckBox alertWarningCheck;
  private CheckBox alertCriticalCheck;
  private SwitchCompat serviceAlertsSwitch;
  private CheckBox statusPageCheck;
  private SwitchCompat thirdPartySwitch;
  private CheckBox maintModeCheck;
  private CheckBox escalationsCheck;
  private CheckBox incidentActionsCheck;
  private CheckBox oncallChangesCheck;
  private SwitchCompat chatSwitch;
  private CheckBox chatRobotsCheck;
  private CheckBox chatAnyoneCheck;

  private SwitchCompat insightsSwitch;
  private CheckBox insightsBuildCheck;
  private CheckBox insightsBranchCheck;
  private CheckBox insightsMergeCheck;
  private CheckBox insightsDeployCheck;

  /**
   * Assigned in onCreateView, so updateFilterViews and onClick may only run after the view has
   * been created.
   */
  private TagFilters filterSettings;
  private LayoutInflater layoutInflater;
  private CheckBox insightsPrCheck;

  /**
   * Creates a new instance with empty arguments.
   */
  public static TimelineFilterFragment newInstance() {
    final TimelineFilterFragment fragment = new TimelineFilterFragment();
    final Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  public TimelineFilterFragment() {
    // Required empty public constructor
  }

  @Override
  public void onStarted() {
    // Required interface method for ChangeOberver
  }

  @Override
  public void onFinished() {
    // Required interface method for ChangeOberver
  }

  @Override
  public void onPause() {
    super.onPause();
    // Runs on every pause, so the policy id is written each time the screen leaves the foreground.
    FilterPrefs.INSTANCE.saveCurrentPolicyId();
  }

  /**
   * Tracks the page view when the fragment resumes.
   */
  @Override
  public void onResume() {
    super.onResume();
    // analytics is assigned only in BaseCursorFragment.onCreate and stays null until that has run.
    analytics.trackPageView(getClass().getSimpleName());
  }

  // Syncs the switches and checkboxes with the current filter settings. A switch that shows
  // all items of its group checks and disables the group's checkboxes.
  private void updateFilterViews() {
    // With the group shown in full, every system checkbox is checked and disabled whatever its own
    // item says. For example, a false FILTER_SHOW_ACTION_ONCALL_ITEMS still draws as checked.
    if (filterSettings.isAllActionItemsShown()) {
      systemSwitch.setChecked(true);
      oncallChangesCheck.setEnabled(false);
      incidentActionsCheck.setEnabled(false);
      escalationsCheck.setEnabled(false);
      maintModeCheck.setEnabled(false);
      oncallChangesCheck.setChecked(true);
      incidentActionsCheck.setChecked(true);
      escalationsCheck.setChecked(true);
      maintModeCheck.setChecked(true);
    } else {
      systemSwitch.setChecked(false);
      oncallChangesCheck.setEnabled(true);
      incidentActionsCheck.setEnabled(true);
      escalationsCheck.setEnabled(true);
      maintModeCheck.setEnabled(true);
      // Only when the group is not shown in full does each checkbox mirror its own item's isShown
      // value.
      oncallChangesCheck.setChecked(
          filterSettings.isShown(FilterItemType.FILTER_SHOW_ACTION_ONCALL_ITEMS));
      incidentActionsCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_ACTION_INCIDENT_ITEMS));
      escalationsCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_ACTION_ESCALATION_ITEMS));
      maintModeCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS));
    }

    // Uses the same switch-and-checkboxes rule as the system group, applied to the two chat
    // checkboxes.
    if (filterSettings.isAllChatItemsShown()) {
      chatSwitch.setChecked(true);
      chatAnyoneCheck.setEnabled(false);
      chatRobotsCheck.setEnabled(false);
      chatAnyoneCheck.setChecked(true);
      chatRobotsCheck.setChecked(true);
    } else {
      chatSwitch.setChecked(false);
      chatAnyoneCheck.setEnabled(true);
      chatRobotsCheck.setEnabled(true);
      chatAnyoneCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_CHAT_ANYONE_ITEMS));
      chatRobotsCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_CHAT_ROBOT_ITEMS));
    }

    // The statuspageio feature flag only controls visibility. The checked and enabled state below
    // is still set while the controls are hidden, so they are correct if the flag is later on.
    if (!FilterPrefs.INSTANCE.isFeatureEnabled(Feature.FeatureFlag.statuspageio.name())) {
      thirdPartySwitch.setVisibility(View.GONE);
      statusPageCheck.setVisibility(View.GONE);
    } else {
      thirdPartySwitch.setVisibility(View.VISIBLE);
      statusPageCheck.setVisibility(View.VISIBLE);
    }
    if (filterSettings.isAllThirdPartyMessagesShown()) {
      thirdPartySwitch.setChecked(true);
      statusPageCheck.setEnabled(false);
      statusPageCheck.setChecked(true);
    } else {
      thirdPartySwitch.setChecked(false);
      statusPageCheck.setEnabled(true);
      statusPageCheck.setChecked(
          filterSettings.isShown(FilterItemType.FILTER_SHOW_STATUSPAGEIO_MESSAGES));
    }

    // With all alerts shown, the four severity checkboxes are checked and disabled. Otherwise each
    // one follows its own severity item.
    if (filterSettings.isAllAlertItemsShown()) {
      serviceAlertsSwitch.setChecked(true);
      alertCriticalCheck.setEnabled(false);
      alertWarningCheck.setEnabled(false);
      alertRecoveryCheck.setEnabled(false);
      alertInfoCheck.setEnabled(false);
      alertCriticalCheck.setChecked(true);
      alertWarningCheck.setChecked(true);
      alertRecoveryCheck.setChecked(true);
      alertInfoCheck.setChecked(true);
    } else {
      serviceAlertsSwitch.setChecked(false);
      alertCriticalCheck.setEnabled(true);
      alertWarningCheck.setEnabled(true);
      alertRecoveryCheck.setEnabled(true);
      alertInfoCheck.setEnabled(true);
      alertCriticalCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_ALERT_CRITICAL_ITEMS));
      alertWarningCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_ALERT_WARNING_ITEMS));
      alertRecoveryCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_ALERT_RECOVERY_ITEMS));
      alertInfoCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_ALERT_INFO_ITEMS));
    }

    // With all insights shown, the five checkboxes are checked and disabled. Otherwise each one
    // follows its own item, and the order of these calls has no effect.
    if (filterSettings.isAllDeliveryInsightsShown()) {
      insightsSwitch.setChecked(true);
      insightsBranchCheck.setEnabled(false);
      insightsPrCheck.setEnabled(false);
      insightsBuildCheck.setEnabled(false);
      insightsDeployCheck.setEnabled(false);
      insightsMergeCheck.setEnabled(false);
      insightsBranchCheck.setChecked(true);
      insightsPrCheck.setChecked(true);
      insightsBuildCheck.setChecked(true);
      insightsDeployCheck.setChecked(true);
      insightsMergeCheck.setChecked(true);
    } else {
      insightsSwitch.setChecked(false);
      insightsBranchCheck.setEnabled(true);
      insightsPrCheck.setEnabled(true);
      insightsBuildCheck.setEnabled(true);
      insightsDeployCheck.setEnabled(true);
      insightsMergeCheck.setEnabled(true);
      insightsBranchCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_INSIGHTS_BRANCH_ITEMS));
      insightsPrCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_INSIGHTS_PR_ITEMS));
      insightsMergeCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_INSIGHTS_MERGE_ITEMS));
      insightsBuildCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_INSIGHTS_BUILD_ITEMS));
      insightsDeployCheck.setChecked(
          filterSettings.isShown(
              FilterItemType.FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS));
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    // Creates no loader, as in the base class.
    return null;
  }

  @Override
  public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
    // Handles only loader id 0. moveToFirst returns false for an empty cursor, so the row walk
    // runs only when there is at least one row, and it ends once isAfterLast is true.
    if (cursor != null && loader != null && loader.getId() == 0 && cursor
        .moveToFirst()) {
      while (!cursor.isAfterLast()) {
        cursor.getString(cursor.getColumnIndex("user_id"));
        cursor.moveToNext();
      }
    }
  }

  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
    // Dereferences the loader, so a null loader throws NullPointerException.
    loader.getId();
  }

  @Override
  public boolean onTouch(final View view, final MotionEvent event) {
    // Consume drag gestures so the switches only change on click.
    return event.getActionMasked() == MotionEvent.ACTION_MOVE;
  }

  @Override
  public void onClick(View view) {
    // Each checkbox id toggles exactly its own item. For example, tapping the critical checkbox
    // flips FILTER_SHOW_ALERT_CRITICAL_ITEMS, and the redraw then sets that checkbox from isShown
    // for the item.
    switch (view.getId()) {
      case R.id.filter_action_oncall_changes_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_ACTION_ONCALL_ITEMS);
        break;
      case R.id.filter_action_incident_actions_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_ACTION_INCIDENT_ITEMS);
        break;
      case R.id.filter_action_incident_escalations_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_ACTION_ESCALATION_ITEMS);
        break;
      case R.id.filter_action_mm_system_msgs_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS);
        break;
      case R.id.filter_chat_message_from_anyone_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_CHAT_ANYONE_ITEMS);
        break;
      case R.id.filter_chat_message_from_robots_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_CHAT_ROBOT_ITEMS);
        break;
      case R.id.filter_statuspageio_messages_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_STATUSPAGEIO_MESSAGES);
        break;
      case R.id.filter_insights_branch_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_INSIGHTS_BRANCH_ITEMS);
        break;
      case R.id.filter_insights_pr_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_INSIGHTS_PR_ITEMS);
        break;
      case R.id.filter_insights_build_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_INSIGHTS_BUILD_ITEMS);
        break;
      case R.id.filter_insights_merge_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_INSIGHTS_MERGE_ITEMS);
        break;
      case R.id.filter_insights_deploy_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS);
        break;
      case R.id.filter_service_alerts_critical_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_ALERT_CRITICAL_ITEMS);
        break;
      case R.id.filter_service_alerts_warning_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_ALERT_WARNING_ITEMS);
        break;
      case R.id.filter_service_alerts_info_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_ALERT_INFO_ITEMS);
        break;
      case R.id.filter_service_alerts_recovery_cb:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_ALERT_RECOVERY_ITEMS);
        break;
      // A switch toggles its group's ALL item instead of copying the switch's own checked state.
      // The redraw then sets the switch from isAll...Shown.
      case R.id.filter_by_message_types_system_sw:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS);
        break;
      case R.id.filter_by_message_types_svcalert_sw:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS);
        break;
      case R.id.filter_by_message_types_delivery_insights_sw:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS);
        break;
      case R.id.filter_by_message_types_chat_sw:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS);
        break;
      case R.id.filter_by_message_types_3rdparty_sw:
        filterSettings.toggle(
            FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS);
        break;
      default:
        //unsupported
        break;
    }
    // Runs for every id, including unknown ones, so what the widgets show always comes from
    // TagFilters and never from the widget's own toggled state.
    updateFilterViews();
  }

  /**
   * Declares no methods, so onAttach only checks that the host activity has this type.
   */
  public interface TimelineFilterListener {
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // The super call is what assigns analytics, which onResume relies on.
    super.onCreate(savedInstanceState);
  }

  /**
   * Attach the fragment to the context host activity.
   *
   * @param context the context the fragment is being attached to
   */
  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    this.context = context;
    // A context that is not an Activity is accepted without a listener check.
    if (context instanceof Activity) {
      final Activity activity = (Activity) context;
      try {
        this.listener = (TimelineFilterListener) activity;
      } catch (final ClassCastException e) {
        // The host activity does not implement the listener interface
        final String errorMessage = activity.toString()
                                    + " must implement TimelineFilterMessageTypesListener";
        // The failed cast is rethrown with the host activity's description in the message, so
        // attaching to such an activity fails at once.
        throw new ClassCastException(errorMessage);
      }
    }
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState
  ) {
    // Registers this fragment for options-menu callbacks from the host.
    setHasOptionsMenu(true);
    layoutInflater = inflater;
    final View view =
        inflater.inflate(
            R.layout.fragment_timeline_filter_message_types, container, false
        );
    // Fetched before the controls are bound, because the final updateFilterViews call reads it.
    filterSettings = TagFilters.Factory.getInstance(getContext());
    // When inflation yields no view, no control is bound or drawn, although filterSettings has
    // already been assigned.
    if (view != null) {
      // Set up system messages switch
      systemSwitch = view.findViewById(R.id.filter_by_message_types_system_sw);
      // Every switch gets the touch listener as well as the click listener, so a drag cannot flip
      // it, while checkboxes only get click listeners.
      systemSwitch.setOnTouchListener(this);
      systemSwitch.setOnClickListener(this);

      // Report filter (system)
      oncallChangesCheck = view.findViewById(R.id.filter_action_oncall_changes_cb);
      oncallChangesCheck.setOnClickListener(this);
      incidentActionsCheck =
          view.findViewById(R.id.filter_action_incident_actions_cb);
      incidentActionsCheck.setOnClickListener(this);
      escalationsCheck =
          view.findViewById(R.id.filter_action_incident_escalations_cb);
      escalationsCheck.setOnClickListener(this);
      maintModeCheck = view.findViewById(R.id.filter_action_mm_system_msgs_cb);
      maintModeCheck.setOnClickListener(this);

      // Report filter (chat messages)
      chatSwitch = view.findViewById(R.id.filter_by_message_types_chat_sw);
      chatSwitch.setOnTouchListener(this);
      chatSwitch.setOnClickListener(this);
      chatAnyoneCheck =
          view.findViewById(R.id.filter_chat_message_from_anyone_cb);
      chatAnyoneCheck.setOnClickListener(this);
      chatRobotsCheck =
          view.findViewById(R.id.filter_chat_message_from_robots_cb);
      chatRobotsCheck.setOnClickListener(this);

      // Report filter (third party)
      thirdPartySwitch =
          view.findViewById(R.id.filter_by_message_types_3rdparty_sw);
      thirdPartySwitch.setOnTouchListener(this);
      thirdPartySwitch.setOnClickListener(this);
      statusPageCheck = view.findViewById(R.id.filter_statuspageio_messages_cb);
      statusPageCheck.setOnClickListener(this);

      // Report filter (service alerts)
      serviceAlertsSwitch =
          view.findViewById(R.id.filter_by_message_types_svcalert_sw);
      serviceAlertsSwitch.setOnTouchListener(this);
      serviceAlertsSwitch.setOnClickListener(this);
      alertCriticalCheck =
          view.findViewById(R.id.filter_service_alerts_critical_cb);
      alertCriticalCheck.setOnClickListener(this);
      alertWarningCheck =
          view.findViewById(R.id.filter_service_alerts_warning_cb);
      alertWarningCheck.setOnClickListener(this);
      alertRecoveryCheck =
          view.findViewById(R.id.filter_service_alerts_recovery_cb);
      alertRecoveryCheck.setOnClickListener(this);
      alertInfoCheck =
          view.findViewById(R.id.filter_service_alerts_info_cb);
      alertInfoCheck.setOnClickListener(this);

      // Report filter (delivery insights)
      insightsSwitch =
          view.findViewById(R.id.filter_by_message_types_delivery_insights_sw);
      insightsSwitch.setOnTouchListener(this);
      insightsSwitch.setOnClickListener(this);
      insightsBranchCheck =
          view.findViewById(R.id.filter_insights_branch_cb);
      insightsBranchCheck.setOnClickListener(this);
      insightsPrCheck =
          view.findViewById(R.id.filter_insights_pr_cb);
      insightsPrCheck.setOnClickListener(this);
      insightsMergeCheck =
          view.findViewById(R.id.filter_insights_merge_cb);
      insightsMergeCheck.setOnClickListener(this);
      insightsBuildCheck =
          view.findViewById(R.id.filter_insights_build_cb);
      insightsBuildCheck.setOnClickListener(this);
      insightsDeployCheck =
          view.findViewById(R.id.filter_insights_deploy_cb);
      insightsDeployCheck.setOnClickListener(this);

      // Must come after every control is found, because updateFilterViews touches all of them and
      // would hit a null field if called earlier.
      updateFilterViews();
    }
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // Saves no state of its own, because the controls are redrawn from TagFilters whenever the
    // view is created.
    super.onSaveInstanceState(bundle);

  }

}
