/*
 * Hosts the password login fragment and starts browser-based sign-in: SSO and GitHub open in a
 * Custom Tab through openSsoUrl, and Apple opens in WebViewActivity. The sign-in result comes back
 * as a new intent, and handleSsoLoginIntent checks its scheme, token and company before passing
 * them to SocketManager.loginSso. The login callback either finishes the activity with a result or
 * shows an error, a dialog or another sign-in attempt. The fields browserStarted, ssoLoggedIn,
 * lastSsoUrl and progressDialog are shared with onResume, which uses them to tell a finished login
 * from a browser the user left. onCreate must create progressDialog before any call to
 * showProgressDialog or onResume.
 */
package com.quabero.androidclient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.quabero.androidclient.common.VOAnalytics;
import com.quabero.androidclient.networking.rest.RestUtil;
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties;

import app.session.SocketManager;

import app.settings.ServerConfig;

import decorations.HomeSnackbar;

import java.util.EnumSet;
import java.util.HashMap;

import app.common.IncidentTags;
import app.common.IncidentTags.LoginMethod;
import app.common.IncidentUiHelper;
import app.common.KeyboardVisibility;
import app.common.TimelineRenderer;

import app.dialogs.ProgressDialogFragment;
import app.dialogs.KillSwitchDialogFragment;
import app.dialogs.ThemedAlertBuilder;
import app.dialogs.ToastHelper;
import app.dialogs.BaseDialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.teams.PasswordLoginFragment;

import app.activation.ActivationManager;

public class UserLoginActivity
  extends VOBaseActivity {
  private static final Logger log = LoggerFactory.getLogger(UserLoginActivity.class);
  /**
   * Login-failure alert built in onResume from the entry-error extra and dismissed in onPause.
   */
  androidx.appcompat.app.AlertDialog dialog;
  Button noAccountButton;
  ImageView logoImage;
  protected VOAnalytics analytics;
  private HomeSnackbar statusBarManager;
  private PasswordLoginFragment loginFragment = null;
  /**
   * The first back press shows a toast and raises this to 1, and the next press opens the home
   * screen. Each onResume resets it to 0, so the two presses must come within one resumed period.
   */
  private int backPressCount = 0;
  /**
   * Set only by openSsoUrl and never cleared, so once a browser has opened it stays true for this
   * instance. After that, onResume skips the redirect-URL check and enables the activation
   * back-out.
   */
  private boolean browserStarted = false;
  /**
   * One-shot marker: set just before loginSso, and the next onResume clears it instead of hiding
   * the progress dialog.
   */
  private boolean ssoLoggedIn = false;
  
  /**
   * Kept only so onResume can report which URL the user left when logging a browser cancel.
   */
  private String lastSsoUrl = "";
  /**
   * Created in onCreate; showProgressDialog dereferences it without a null check.
   */
  private ProgressDialogFragment progressDialog;

  /**
   * Reuses the same fragment instance across calls and replaces the container under the tag
   * "login_fragment". executePendingTransactions runs the commit at once instead of later, so the
   * fragment is attached before this method returns.
   */
  private void showLoginFragment()
  {
    FragmentManager localFragmentMgr = getSupportFragmentManager();

    FragmentTransaction loginFragmentTrans = localFragmentMgr.beginTransaction();

    if (this.loginFragment == null) {
      this.loginFragment = PasswordLoginFragment.Companion.newInstance();
    }
    loginFragmentTrans.replace(R.id.login_fragment_ll, this.loginFragment, "login_fragment");

    loginFragmentTrans.commit();
    localFragmentMgr.executePendingTransactions();
  }

  /**
   * Dismisses only when the dialog exists, is showing, and the activity is neither finishing nor
   * destroyed. Otherwise it does nothing, so it may be called repeatedly.
   */
  private void hideProgressDialog()
  {
    boolean isDestroyed = isDestroyed();
    if ((this.progressDialog != null) && (this.progressDialog.isShowing()) && (!isFinishing()) && (!isDestroyed)) {
      this.progressDialog.dismiss();
    }
  }

  /**
   * A null URL means the default SSO endpoint. The Custom Tab gets the app's toolbar and
   * navigation bar colours plus slide animations for opening and closing.
   */
  private void openSsoUrl(String paramString) {
    if (paramString == null) {
      paramString = RestUtil.INSTANCE.getSsoEndPoint();
    }
    Uri localUri = Uri.parse(paramString);
    CustomTabsIntent.Builder localBuilder = new CustomTabsIntent.Builder();
    localBuilder.setToolbarColor(ContextCompat.getColor(this, R.color.quabero_chip_color));
    localBuilder.setNavigationBarColor(ContextCompat.getColor(this, R.color.quabero_black));
    localBuilder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
    localBuilder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    final CustomTabsIntent customTabsIntent = localBuilder.build();

    // Both fields are set before the launch, so they stay set even when the launch below fails and
    // the error dialog is shown instead.
    this.browserStarted = true;
    this.lastSsoUrl = paramString;
    final String ssoUrl = paramString;
    // The URL is cut in the middle to 80 characters for the event data, so long query strings
    // don't fill the analytics record.
    analytics.trackEvent("SSO", "browserStart", "OK", new HashMap<String, Object>() {{ put("data", "Url: " + IncidentUiHelper.INSTANCE.ellipsizeMiddle(ssoUrl, 80)); }});

    try
    {
      customTabsIntent.launchUrl(this, localUri); } catch (ActivityNotFoundException localActivityNotFoundException) { IncidentUiHelper.INSTANCE.showOkDialog(this, getString(R.string.chrome_error), getString(R.string.chrome_missing), null);
    }
  }

  /**
   * Returns early when the dialog is showing or already added, so the same fragment is never added
   * twice. Any exception from show is logged at debug level and dropped.
   */
  private void showProgressDialog() {
    if ((this.progressDialog.isShowing()) || (this.progressDialog.isAdded())) { return;
    }

    try {
      this.progressDialog.show(getSupportFragmentManager(), "PROGRESS_DIALOG_USER_LOGIN_ACTIVITY");
    } catch (Exception localException) {
      log.debug("Error adding progress dialog " + localException.getMessage());
    }
  }

  /**
   * Acts only when the logged-in flag is present. The scheme must be one of the five listed names
   * (case-insensitive), and the token and company must be non-empty. When any check fails, no
   * login starts and ssoLoggedIn stays false, so the onResume that follows hides the dialog shown
   * here.
   */
  void handleSsoLoginIntent(final Intent paramIntent) {
    boolean bool = paramIntent.getBooleanExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN", false);
    if (bool) {
      showProgressDialog();

      paramIntent.getStringExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_HOST");
      String sCompany = paramIntent.getStringExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_COMPANY");
      String sTok = paramIntent.getStringExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_KEY");
      String sOrg = paramIntent.getStringExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_SCHEME");
      final LoginMethod loginMethod = (LoginMethod)paramIntent.getSerializableExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_TYPE");

      // Only logins returned through one of the app's own schemes are accepted
      if ((sOrg != null && !sOrg.isEmpty()) && 
              ((sOrg.equalsIgnoreCase("quabero")) || (sOrg.equalsIgnoreCase("proto-quabero")) || (sOrg.equalsIgnoreCase("stg-quabero")) || (sOrg.equalsIgnoreCase("exper-quabero")) || (sOrg.equalsIgnoreCase("prev-quabero")))) {
        if ((sTok != null && !sTok.isEmpty()) && (sCompany != null && !sCompany.isEmpty())) {
          // Set before the call so the onResume that follows onNewIntent keeps the progress dialog
          // up instead of hiding it and logging a browser cancel.
          this.ssoLoggedIn = true;
          SocketManager.getInstance().loginSso(sTok, sCompany, loginMethod, new SocketManager.LoginCallback() {

            // Clears the activation flag and hides the dialog, then branches on the error type.
            // MOBILE_VALIDATION shows the kill-switch dialog and, because it matches neither later
            // branch, also gets the generic error toast. SELECT_COMPANY asks the fragment to show
            // the company list. TOKEN_EXPIRATION restarts the GitHub or Apple flow, or shows a
            // toast.
            @Override
            public void onLoginError(VOLoginErrorProperties paramVOLoginErrorProperties) {
              ActivationManager.INSTANCE.setActivationInProgress(false);
              UserLoginActivity.this.hideProgressDialog();
              if (SocketManager.LoginErrorType.MOBILE_VALIDATION.equals(paramVOLoginErrorProperties.getLoginError())) {
                BaseDialogFragment dialog = KillSwitchDialogFragment.Factory.create(paramVOLoginErrorProperties.getTitle(),
                        paramVOLoginErrorProperties.getMessage(),
                        paramVOLoginErrorProperties.getShowOK(),
                        paramVOLoginErrorProperties.getShowUpdate());
                // The tag lookup keeps a second kill-switch dialog from stacking on one already
                // shown; the factory may also return null.
                if ((UserLoginActivity.this.getSupportFragmentManager().findFragmentByTag("KILL_SWITCH_DIALOG_FRAGMENT_TAG") == null) && (dialog != null)) {
                  dialog.show(UserLoginActivity.this.getSupportFragmentManager(), "KILL_SWITCH_DIALOG_FRAGMENT_TAG");
                }
              }
              if (SocketManager.LoginErrorType.SELECT_COMPANY.equals(paramVOLoginErrorProperties.getLoginError())) {
                UserLoginActivity.this.loginFragment.showCompanyDialog(SocketManager.getInstance().getCompanies());
              } else if (SocketManager.LoginErrorType.TOKEN_EXPIRATION.equals(paramVOLoginErrorProperties.getLoginError())) {
                // Reads the intent that delivered this login, captured when the callback was made,
                // not whatever getIntent() returns when the error arrives.
                boolean bool = paramIntent.getBooleanExtra("com.quabero.androidclient.UserLoginActivity.IS_GITHUB_REDIRECT", false);
                if (bool) {
                  UserLoginActivity.this.startGithubSignIn();
                } else {
                  boolean isAppleSigninRedirect = paramIntent.getBooleanExtra("com.quabero.androidclient.UserLoginActivity.IS_APPLE_SIGNIN_REDIRECT", false);
                  if (isAppleSigninRedirect) {
                    UserLoginActivity.this.startAppleSignIn();
                  }
                  else {
                    // Picks the SSO wording when the request's login method is SSO, and the
                    // password wording for any other method.
                    int i = SocketManager.getInstance().newLogoutRequest().loginMethod == LoginMethod.SSO ? R.string.sso_bad_token_error : R.string.password_bad_token_error;
                    ToastHelper.ToastFactory.makeToast(UserLoginActivity.this, UserLoginActivity.this.getString(i), 1).show();
                  }
                }
              } else {
                ToastHelper.ToastFactory.makeToast(UserLoginActivity.this, UserLoginActivity.this.getString(R.string.login_error_problem), 1).show();
              }
            }

            @Override
            public void onLoginSuccess() {
              Intent localIntent = new Intent();
              UserLoginActivity.this.setResult(-1, localIntent);
              UserLoginActivity.this.finish();
              UserLoginActivity.this.hideProgressDialog();
            }
          });
        }

      }

    }
    else
    {
      // An intent without the logged-in flag only clears the activation-in-progress state.
      ActivationManager.INSTANCE.setActivationInProgress(false);
    }
  }

  /**
   * Unlike the SSO and GitHub flows, this opens WebViewActivity and never calls openSsoUrl, so
   * browserStarted and lastSsoUrl are left unchanged. The provider is set on WebViewActivity
   * before it starts.
   */
  public void startAppleSignIn() {
    KeyboardVisibility.INSTANCE.hideKeyboard(this);
    showProgressDialog();

    String url = ServerConfig.INSTANCE.getAppleSignInUrl();
    Intent intent = new Intent(this, WebViewActivity.class);
    WebViewActivity.Companion.setProvider(LoginMethod.APPLE);
    intent.putExtra("com.quabero.androidclient.URI_TO_SHOW", url);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * Marks GitHub as the provider, but the URL opens in a Custom Tab through openSsoUrl.
   */
  public void startGithubSignIn() {
    KeyboardVisibility.INSTANCE.hideKeyboard(this);
    showProgressDialog();

    WebViewActivity.Companion.setProvider(LoginMethod.GITHUB);
    openSsoUrl(ServerConfig.INSTANCE.getGithubSignInUrl());
  }

  public void startDefaultSso() {
    KeyboardVisibility.INSTANCE.hideKeyboard(this);
    showProgressDialog();
    openDefaultSsoUrl();
  }

  protected void initViews()
  {
  }

  private void onNoAccountClicked(View paramView) {
    openHelpPage();
  }

  /**
   * Opens the product URL in any app that handles VIEW. A missing handler or a bad URL only prints
   * a stack trace.
   */
  void openHelpPage() {
    try {
      startActivity(new Intent("android.intent.action.VIEW", Uri.parse(IncidentTags.INSTANCE.getProductUrl())));
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  private void openDefaultSsoUrl() {
    openSsoUrl(null);
  }

  /**
   * When opened from activation, the activity clears the three activation extras and closes
   * without an animation. Otherwise the double-press rule applies: the first press gives a toast
   * with the count at 0, the second goes home. The activity itself is not finished in that case.
   */
  @Override
  public void onBackPressed() {
    if ((getIntent() != null) && ((getIntent().getBooleanExtra("KEY_SHOWN_FROM_ACTIVATION", false)) || (getIntent().getBooleanExtra("KEY_SSO_FROM_ACTIVATION", false)))) {
      getIntent().removeExtra("KEY_SHOWN_FROM_ACTIVATION");
      getIntent().removeExtra("KEY_SSO_FROM_ACTIVATION");
      getIntent().removeExtra("com.quabero.androidclient.UserLoginActivity.ON_RESUME_TO_SSO_FROM_ACTIVATION");
      finish();
      overridePendingTransition(0, 0);
      return;
    }

    if (this.backPressCount >= 1)
    {

      Intent localIntent = new Intent("android.intent.action.MAIN");
      localIntent.addCategory("android.intent.category.HOME");
      localIntent.addFlags(268435456);
      startActivity(localIntent);
    } else {
      ToastHelper.ToastFactory.makeToast(this, "Press the back button again to close Alertline.", 0).show();
      this.backPressCount += 1;
    }
  }

  /**
   * Builds the views and fragment first, then the progress dialog, then acts on the launch intent.
   * That order lets startDefaultSso, which shows the dialog, be called from the end of this
   * method.
   */
  @Override
  protected void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    log.debug("onCreate(): intent = " + getIntent());

    this.analytics = ((QuabeRoApplication)getApplication()).getAnalytics();

    setContentView(R.layout.activity_login_user);

    initViews();

    this.noAccountButton = ((Button)findViewById(R.id.no_account_btn));
    this.noAccountButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        UserLoginActivity.this.onNoAccountClicked(v);
      }
    });
    this.logoImage = ((ImageView)findViewById(R.id.logo_iv));
    // With the night-mode override, the logo gets an 80dp top margin converted to pixels.
    if (QuabeRoApplication.getInstance().isNightModeOverride()) {
      RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)this.logoImage.getLayoutParams();
      localLayoutParams.setMargins(0, TimelineRenderer.INSTANCE.dpToPx(80), 0, 0);
      this.logoImage.setLayoutParams(localLayoutParams);
    }
    showLoginFragment();
    progressDialog = new ProgressDialogFragment(getString(R.string.logging_you_in_message_text), true);
    progressDialog.setCancelable(false);
    hideProgressDialog();

    final Toolbar toolbar = (Toolbar) findViewById(com.quabero.androidclient.R.id.back_tool_bar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    final LinearLayout homeFrame = (LinearLayout) findViewById(R.id.snackbarplaceholder);
    // The bar manager shows only the debug bar and the limited-connectivity bar, placed in the
    // snackbar placeholder.
    this.statusBarManager = HomeSnackbar.FACTORY.create(homeFrame, EnumSet.of(HomeSnackbar.BarType.DEBUG_BAR, HomeSnackbar.BarType.CONNECTIVITY_LIMITED_BAR), this);
    this.statusBarManager.show();

    Intent intent = getIntent();
    if (intent != null) {
      boolean bool = intent.getBooleanExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN", false);
      LoginMethod loginMethod = (LoginMethod)intent.getSerializableExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_TYPE");

      // A login intent of type SSO closes the activity right away at creation. Only onNewIntent
      // passes intents to handleSsoLoginIntent.
      if ((bool) && (loginMethod == LoginMethod.SSO)) {
        finish();
      } else if (intent.getBooleanExtra("KEY_SSO_FROM_ACTIVATION", false)) {
        String slug = intent.getStringExtra("KEY_ORG_SLUG_FOR_SSO_FORWARD");
        if (slug != null) {
          // Opens the SSO endpoint followed by a slash and the organisation slug; without a slug,
          // the default endpoint is used.
          openSsoUrl(RestUtil.INSTANCE.getSsoEndPoint() + "/" + slug);
        } else {
          startDefaultSso();
        }
      }
    }
  }

  @Override
  protected void onNewIntent(Intent paramIntent)
  {
    // The new intent is handled before setIntent, while onResume, which runs next, sees the new one.
    super.onNewIntent(paramIntent);
    log.debug("onNewIntent(): intent = " + paramIntent);
    handleSsoLoginIntent(paramIntent);
    setIntent(paramIntent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Handles this one item id by closing without an animation; every other item goes to the
    // superclass.
    if (id == 16908332) {
      finish();
      overridePendingTransition(0, 0);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    log.debug("onPause()");

    // Hides the progress dialog and the error alert while paused; onResume decides again what to
    // show.
    hideProgressDialog();
    if (this.dialog != null)
      this.dialog.dismiss();
  }

  @Override
  public void onResume()
  {
    // Resumes happen both on return from the browser and right after onNewIntent, so the first
    // block uses ssoLoggedIn to tell those cases apart.
    super.onResume();

    log.debug("onResume()_0: intent = " + getIntent());

    this.backPressCount = 0;

    Intent currentIntent = getIntent();
    if (this.ssoLoggedIn)
      this.ssoLoggedIn = false;
    else {
      // A dialog still showing on a resume with no login under way means the user came back from
      // the browser without finishing, which is recorded as a cancel.
      if (this.progressDialog.isShowing()) {
        final String lastSsoUrl = this.lastSsoUrl;
        this.analytics.trackEvent("SSO", "browserCancel", "OK", new HashMap<String, Object>() {{ put("data", "Url: " + IncidentUiHelper.INSTANCE.ellipsizeMiddle(lastSsoUrl, 80)); }});
      }

      hideProgressDialog();
    }

    // The redirect URL is only followed before any browser has opened in this instance.
    if (!this.browserStarted) {
      if (currentIntent.getExtras() != null) {
        String redir = currentIntent.getExtras().getString("com.quabero.androidclient.UserLoginActivity.LOGIN_SSO_REDIR_URL_KEY");
        if (!TextUtils.isEmpty(redir)) {
          // Replaces every "/sso/" segment with the configured prefix. With prefix p, "a/sso/b"
          // becomes "a/p/b".
          redir = redir.replace("/sso/", new StringBuilder().append("/").append(ServerConfig.INSTANCE.getSsoPrefix()).append("/").toString());
          hideProgressDialog();
          openSsoUrl(redir);
        }
      }

    }

    if (currentIntent.getExtras() != null) {
      String ErrorMessage = currentIntent.getExtras().getString("com.quabero.androidclient.UserLoginActivity.LOGIN_ENTRYERROR_KEY");
      if (ErrorMessage != null) {
        // Up navigation is hidden while the entry error is shown.
        if (getSupportActionBar() != null) {
          getSupportActionBar().setDisplayHomeAsUpEnabled(false);
          getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        int styleId = QuabeRoApplication.getInstance().isDarkThemeActive() ? R.style.MainDialogThemeDark : R.style.MainDialogTheme;
        ThemedAlertBuilder localThemedAlertBuilder = new ThemedAlertBuilder(this, styleId);
        localThemedAlertBuilder.setMessage(ErrorMessage);
        localThemedAlertBuilder.setTitle(R.string.login_failed);
        localThemedAlertBuilder.setCancelable(true);
        localThemedAlertBuilder.setNegativeButton("OK", null);
        localThemedAlertBuilder.setCancelable(false);
        this.dialog = localThemedAlertBuilder.createWithCallback(null);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
      }
    }

    // For activation SSO, the resume right after onCreate opened the browser only sets the marker.
    // The next resume, after returning from the browser, calls onBackPressed, which finishes
    // because KEY_SSO_FROM_ACTIVATION is still set.
    if ((this.browserStarted) && (currentIntent.getBooleanExtra("KEY_SSO_FROM_ACTIVATION", false))) {
      if (currentIntent.getBooleanExtra("com.quabero.androidclient.UserLoginActivity.ON_RESUME_TO_SSO_FROM_ACTIVATION", false)) {
        onBackPressed();
      } else {
        currentIntent.putExtra("com.quabero.androidclient.UserLoginActivity.ON_RESUME_TO_SSO_FROM_ACTIVATION", true);
      }

    }

    // The GitHub redirect extra is used once: a copy without it replaces the intent, so a login
    // callback still holding the original intent sees it. The Apple extras are not removed, so each
    // resume with them set starts that flow again.
    if (currentIntent.getBooleanExtra("com.quabero.androidclient.UserLoginActivity.IS_GITHUB_REDIRECT", false)) {
      Intent consumedIntent = new Intent(currentIntent);
      consumedIntent.removeExtra("com.quabero.androidclient.UserLoginActivity.IS_GITHUB_REDIRECT");
      setIntent(consumedIntent);
      startGithubSignIn();
    }
    if (currentIntent.getBooleanExtra("com.quabero.androidclient.UserLoginActivity.IS_APPLE_SIGNIN_REDIRECT", false)) {
      String token = currentIntent.getStringExtra("com.quabero.androidclient.UserLoginActivity.APPLE_SIGNIN_TOKEN");
      // Without a token the Apple redirect does nothing. With one, the sign-in URL carrying the
      // token opens in a Custom Tab, not in WebViewActivity.
      if (token != null) {
        KeyboardVisibility.INSTANCE.hideKeyboard(this);
        showProgressDialog();

        openSsoUrl(ServerConfig.INSTANCE.getAppleSignInUrlWithToken(token));
      }
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Only logs; no state is released here.
    log.debug("onStop()");
  }

}
