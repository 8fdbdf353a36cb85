/*
 * Provides a base fragment that reads the application's analytics object when the fragment is
 * created, and empty cursor-loader callbacks for subclasses to override. onCreate casts the host
 * activity's application to QuabeRoApplication, so the fragment must be hosted by an activity
 * whose application is of that class.
 */
package app.teams;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.quabero.androidclient.QuabeRoApplication;
import com.quabero.androidclient.common.VOAnalytics;

import app.common.IncidentUiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base fragment that provides analytics and empty cursor loader callbacks.
 */
public abstract class BaseCursorFragment
    extends Fragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final Logger LOG = LoggerFactory.getLogger(BaseCursorFragment.class);
  private String label;
  /**
   * Stays null until onCreate has run, so subclasses must not read it earlier in the lifecycle.
   */
  protected VOAnalytics analytics;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getActivity() must be non-null here, and the cast throws ClassCastException if the
    // application is of another class.
    QuabeRoApplication application = (QuabeRoApplication) getActivity().getApplication();
    this.analytics = application.getAnalytics();
  }

  public String getStringOr(int stringResId, String defaultValue) {
    return IncidentUiHelper.INSTANCE.getStringOrDefault(getContext(), stringResId, defaultValue);
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    // Creates no loader, so a subclass that starts a loader must override this.
    return null;
  }

  @Override
  public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
  }

  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
  }

  void setLabel(final String label) {
    this.label = label;
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
  }
}
