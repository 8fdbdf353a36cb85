/*
 * Converts incident entities from the server into content-provider rows and writes them to the
 * entities table. toContentValues turns each entity into one row. replaceIncidentState clears the
 * table and rebuilds it from a system incident state snapshot. insertEntities appends rows, and
 * replaceEntities appends after an optional clear. Each of the three then calls queryPagedUnacked,
 * except insertEntities when given an empty list. addEntities merges a full list with a digest
 * list, so an incident whose name is already in the full list gets no extra digest row.
 */
package app.incidents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quabero.androidclient.QuabeRoApplication;
import com.quabero.androidclient.common.VOAnalytics;
import com.quabero.androidclient.data.DataContract;
import com.quabero.androidclient.networking.vomessage.AckData;
import com.quabero.androidclient.networking.vomessage.PolicyPaged;
import com.quabero.androidclient.networking.vomessage.SystemIncidentState;
import com.quabero.androidclient.networking.vomessage.VOEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.session.AckState;
import app.settings.FilterPrefs;
import util.StringUtils;

/**
 * Holds only the Context used to reach the content resolver, and every method here works on
 * DataContract.EntitiesColumns.CONTENT_URI.
 */
public class IncidentSync {
  private static final Logger logger = LoggerFactory.getLogger(IncidentSync.class);

  private final Context context;

  IncidentSync(Context context) {
    this.context = context;
  }

  /**
   * Wraps each item in hashes so a LIKE search can match one whole entry, e.g. ["a","b"] gives
   * "#a#, #b#". A null or empty list gives "", which no "%#name#%" pattern can match.
   */
  private static String joinWithHashes(ArrayList<String> items) {
    if(items == null || items.isEmpty()) {
      return "";
    }
    return "#" + TextUtils.join("#, #", items) + "#";
  }

  /**
   * Builds one row per entity, with isDigest stored as 1 or 0. The paged-policy branch decides how
   * the team and policy columns are filled.
   */
  private static ContentValues toContentValues(VOEntity e, boolean isDigest) {
    ContentValues v = new ContentValues();
    v.put("is_digest", isDigest ? 1 : 0);
    v.put("entity_id", e.getENTITY_ID());
    // Every row written here starts with is_updating set to 0, whatever its earlier state was.
    v.put("is_updating", 0);
    v.put("host", e.getHOST());
    v.put("service", e.getSERVICE());
    v.put("last_uuid", e.getLAST_UUID());
    v.put("first_alert_uuid", e.getFIRST_ALERT_UUID());
    v.put("current_alert_phase", e.getCURRENT_ALERT_PHASE());
    v.put("ack_msg", e.getACK_MSG());
    v.put("ack_user", e.getACK_USER());
    v.put("current_state", e.getCURRENT_STATE());
    v.put("state_start_time", e.getSTATE_START_TIME());
    v.put("alert_count", e.getALERT_COUNT());
    v.put("last_timestamp", e.getLAST_TIMESTAMP());
    v.put("info_url", e.getINFO_URL());
    v.put("notification_type", e.getNOTIFICATIONTYPE());
    v.put("vo_alert_type", e.getVO_ALERT_TYPE());
    v.put("incident_name", e.getINCIDENT_NAME());
    v.put("incident_timestamp", e.getINCIDENT_TIMESTAMP());
    v.put("incident_annotation_count", e.getINCIDENT_ANNOTATION_COUNT());
    v.put("ack_timestamp", e.getACK_TIMESTAMP());
    v.put("resolved_at", e.getRESOLVED_AT());
    v.put("monitor_type", e.getMONITOR_TYPE());
    v.put("snoozed_until", e.getSNOOZED_UNTIL());
    v.put("monitor_name", e.getMONITOR_NAME());
    v.put("is_multi_responder", e.getIS_MULTI_RESPONDER());
    v.put("is_muted", e.getIS_MUTED());

    v.put("users_paged", joinWithHashes(e.getUSERS_PAGED()));
    // Tags and, below, multi-responder ack users are joined with a plain comma and no hashes,
    // unlike the paged columns.
    v.put("tags", TextUtils.join(",", e.getTAGS()));

    // With paged policies, the three lists are filled in the same order, so entry i of policies,
    // team names and team slugs all come from the same PolicyPaged item.
    if (e.getPOLICIES_PAGED() != null && e.getPOLICIES_PAGED().size() > 0) {
      ArrayList<String> policies = new ArrayList<String>();
      ArrayList<String> teams = new ArrayList<String>();
      ArrayList<String> slugs = new ArrayList<String>();
      for (PolicyPaged pagedItem : e.getPOLICIES_PAGED()) {
        // Missing names or slugs become "", so the entry keeps its place in the list, e.g. "#p1#,
        // ##".
        policies.add(StringUtils.orDefault(pagedItem.getPOLICY().getNAME(), ""));
        teams.add(StringUtils.orDefault(pagedItem.getTEAM().getNAME(), ""));
        slugs.add(StringUtils.orDefault(pagedItem.getTEAM().getSLUG(), ""));
      }
      v.put("policies_paged", joinWithHashes(policies));
      v.put("team_names_paged", joinWithHashes(teams));
      v.put("team_slugs_paged", joinWithHashes(slugs));

      final AckData ackData = e.getACK_DATA();
      v.put("multi_responder_acked_by", TextUtils.join(",", ackData.getACK_USERS()));
      v.put("multi_responder_acks_received", ackData.getACKS_RECEIVED());
      v.put("multi_responder_acks_expected", ackData.getACKS_EXPECTED());
    } else {
      // Without paged policies, the team names and team slugs columns both get the same
      // TEAMS_PAGED string, and policies_paged is empty.
      String teams = joinWithHashes(e.getTEAMS_PAGED());

      v.put("policies_paged", "");
      v.put("team_names_paged", teams);
      v.put("team_slugs_paged", teams);

      final AckData ackData = e.getACK_DATA();
      v.put("multi_responder_acked_by", TextUtils.join(",", ackData.getACK_USERS()));
      v.put("multi_responder_acks_received", ackData.getACKS_RECEIVED());
      v.put("multi_responder_acks_expected", ackData.getACKS_EXPECTED());
    }

    return v;
  }

  /**
   * Appends full rows first and remembers their incident names. Digest entries with the same name
   * are then skipped. If fullIncidents is null, nothing is remembered and every digest entry is
   * added. Duplicates inside one list are kept.
   */
  private void addEntities(ArrayList<ContentValues> batch, ArrayList<VOEntity> fullIncidents, ArrayList<VOEntity> digestIncidents) {
    Set<String> added = null;
    if (fullIncidents != null) {
      added = new HashSet<String>(fullIncidents.size());
      for (VOEntity e : fullIncidents) {
        ContentValues values = toContentValues(e, false);
        batch.add(values);
        added.add(e.getINCIDENT_NAME());
      }
    }
    if (digestIncidents != null) {
      for (VOEntity e : digestIncidents) {
        if (added != null && added.contains(e.getINCIDENT_NAME())) {
          continue;
        }
        ContentValues values = toContentValues(e, true);
        batch.add(values);
      }
    }
  }

  private void queryPagedUnacked() {
    Cursor cursor = null;
    try {
      final String selection = "current_alert_phase = ? AND users_paged LIKE ?";
      // The hash-wrapped username keeps a user "u1" from matching "#u10#". "%#u1#%" matches "#u1#,
      // #u2#" but not "#u10#".
      final String[] args = new String[] {
          AckState.UNACKED.name(),
          "%#" + FilterPrefs.INSTANCE.getUsername() + "#%",
      };
      // The result is not read; the cursor is only closed again.
      cursor = context.getContentResolver().query(DataContract.EntitiesColumns.CONTENT_URI, null, selection, args, null);
    }
    finally {
      if(cursor != null) {
        cursor.close();
      }
    }
  }

  public void replaceIncidentState(final SystemIncidentState state) {
    VOAnalytics.PerformanceTimer timer = new VOAnalytics.PerformanceTimer("general", "SYSTEM_INCIDENT_STATE:deleteall");
    // All rows are removed before the new batch is built, so the table ends up holding only this
    // snapshot.
    context.getContentResolver().delete(DataContract.EntitiesColumns.CONTENT_URI, null, null);
    timer.stopAndGetElapsed();
    timer.logElapsed("", "", "OK");

    // Pull together triggered, acked, and resolved incidents and insert
    final ArrayList<ContentValues> batch = new ArrayList<ContentValues>();

    timer = new VOAnalytics.PerformanceTimer("general", "SYSTEM_INCIDENT_STATE:triggered");
    // Triggered and acknowledged incidents each pass their full list plus a name list of digest
    // entities. An incident found in both is stored once, as a full row.
    addEntities(batch, state.getTRIGGERED_INCIDENTS(), state.getTRIGGERED_INCIDENT_NAMES());
    timer.stopAndGetElapsed();
    timer.logElapsed("", "", "OK");

    timer = new VOAnalytics.PerformanceTimer("general", "SYSTEM_INCIDENT_STATE:acked");
    addEntities(batch, state.getACKNOWLEDGED_INCIDENTS(), state.getACKNOWLEDGED_INCIDENT_NAMES());
    timer.stopAndGetElapsed();
    timer.logElapsed("", "", "OK");

    timer = new VOAnalytics.PerformanceTimer("general", "SYSTEM_INCIDENT_STATE:resolved");

    // Resolved incidents come only as digest rows. A page size of exactly 500 keeps them all. Any
    // other size keeps the first min(count, itemsPerPage), e.g. 30 resolved with 25 per page keeps
    // 25.
    int itemsPerPage = FilterPrefs.INSTANCE.getItemsPerPage(QuabeRoApplication.getAppContext());
    if (itemsPerPage == 500) {
      addEntities(batch, null, state.getRESOLVED_INCIDENT_NAMES());
    }
    else {
      addEntities(batch, null, new ArrayList<VOEntity>(state.getRESOLVED_INCIDENT_NAMES().subList(0, Math.min(state.getRESOLVED_INCIDENT_NAMES().size(), itemsPerPage))));
    }
    timer.stopAndGetElapsed();
    timer.logElapsed("", "", "OK");

    // An empty batch skips bulkInsert, leaving the table empty after the delete above.
    if (batch.size() > 0) {
      try {
        timer = new VOAnalytics.PerformanceTimer("general", "SYSTEM_INCIDENT_STATE:batch");
        ContentValues[] valueArray = new ContentValues[batch.size()];
        batch.toArray(valueArray);
        context.getContentResolver().bulkInsert(DataContract.EntitiesColumns.CONTENT_URI, valueArray);
        timer.stopAndGetElapsed();
        timer.logElapsed("", "", "OK");
      }
      catch (Exception ex) {
        logger.error("Failed to insert incidents", ex);
        throw new RuntimeException("Failed to insert incidents", ex);
      }
    }
    timer = new VOAnalytics.PerformanceTimer("general", "SYSTEM_INCIDENT_STATE:updateNotifications");
    // Runs after the insert, so the query sees the new rows.
    queryPagedUnacked();
    timer.stopAndGetElapsed();
    timer.logElapsed("", "", "OK");
  }

  /**
   * Appends rows without deleting any. An empty list returns at once and skips the query.
   */
  public void insertEntities(ArrayList<VOEntity> entities) {
    if (entities.size() > 0) {
      ContentValues[] batch = new ContentValues[entities.size()];

      int i = 0;
      for (VOEntity e : entities) {
        ContentValues v = toContentValues(e, false);
        batch[i++] = v;
      }

      context.getContentResolver().bulkInsert(DataContract.EntitiesColumns.CONTENT_URI, batch);
      queryPagedUnacked();
    }
  }

  /**
   * When independentOfCaller is false the table is cleared first. When it is true the rows are
   * added next to existing ones.
   */
  public void replaceEntities(ArrayList<VOEntity> entities, boolean independentOfCaller) {
    if (!independentOfCaller) {
      context.getContentResolver().delete(DataContract.EntitiesColumns.CONTENT_URI, null, null);
    }
    // With nothing to insert, observers of the URI are still notified, so a clear done above gets
    // seen without a bulkInsert.
    if (entities.size() < 1) {
      context.getContentResolver().notifyChange(DataContract.EntitiesColumns.CONTENT_URI, null);
    }
    else {
      ContentValues[] batch = new ContentValues[entities.size()];
      int i = 0;
      for (VOEntity e : entities) {
        ContentValues v = toContentValues(e, false);
        batch[i++] = v;
      }

     context.getContentResolver().bulkInsert(DataContract.EntitiesColumns.CONTENT_URI, batch);
    }
    // Unlike insertEntities, this runs even when the list was empty.
    queryPagedUnacked();
  }
}
