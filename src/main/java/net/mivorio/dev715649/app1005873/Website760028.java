/*
 * Hosts a WebView in an activity. onCreate configures the view, cookie syncing and downloads, then
 * loads a bundled asset page named by an intent extra, restored saved state or a configured URL.
 * PageClient routes each navigation by scheme: it hands special schemes to other apps, and it
 * records lastUrl so an about:blank can be redirected. It also tracks pendingUrl and loading,
 * which drive the refresh item and the connection-error dialog. ChromeClient answers geolocation
 * prompts through the runtime permission flow, and its stored callback is completed in
 * onRequestPermissionsResult. Pause and resume are forwarded to the WebView and to the cookie
 * sync.
 */
package net.mivorio.dev715649.app1005873;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website760028 extends MivorioActivity {

  WebView webView;
  MenuItem refreshItem;
  /**
   * -1 means not yet set; onCreate fills it from AdState only in that case.
   */
  int adState = -1;
  private int savedState = -1;
  /**
   * True between onResume and onPause; the error dialog is shown only while it is true.
   */
  private boolean resumed;
  /**
   * When false, sms links go through launchExternalUri; when true, any non-web URI not matched
   * earlier is converted and opened by an external app.
   */
  private boolean handleExternalSchemes = false;
  /**
   * Kept because the options menu may be created after a page has already started loading.
   */
  private boolean loading = false;
  private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
  /**
   * Last non-blank URL whose load started; refresh reloads it, the error handler compares against
   * it, and Retry reloads it.
   */
  private String pendingUrl;
  private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  /**
   * While false, geolocation is never enabled in settings and every prompt is denied.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Prompt state held across the asynchronous permission request; onRequestPermissionsResult
   * answers the callback and clears both fields.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Calls a public no-argument WebView method by name through reflection. A missing method or a
   * failed call is ignored, and nothing happens once webView is null, as after the renderer
   * process is gone.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
      }
    }
  }

  /**
   * Decodes the path first, so an encoded "%2E%2E/x" becomes "../x" and is rejected. Backslashes
   * are normalized, so "..\x" is rejected too; "/help/a.html" passes. This keeps the page inside
   * the asset folder.
   */
  private static boolean isAssetPagePath(String page) {
    String path = Uri.decode(page).replace('\\', '/');
    for (String segment : path.split("/")) {
      if ("..".equals(segment)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
   */
  protected final void refreshMenuItem() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website760028_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (adState == -1) adState = AdState.get(this);

    setToolbarTitle(R.string.Website760028_activity_title);

    // Set up cookie syncing
    CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    webView.getSettings().setDatabaseEnabled(true);
    // The database path is built from this app's package name.
    String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(databasePath);
    webView.getSettings().setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    // Enable plugins
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // Enable zoom control
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // handle downloads
    webView.setDownloadListener(new DownloadListener() {
      // Passes the URL and mimetype to any activity that can view them; if none exists, the bare
      // URL goes to IntentHelper.openUrl.
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                  long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String page = "";
    Intent intent = getIntent();
    if (intent != null) {
      page = intent.getStringExtra("net.mivorio.dev715649.app1005873.NAVIGATION_PAGE");
    }
    if (page == null || page.equals("") || !isAssetPagePath(page)) {
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Website760028_webview_content));
      }
    } else {
      webView.loadUrl("file:///android_asset/Website760028" + page);
    }

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Kept so page callbacks can expand and collapse the refresh item.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      refreshMenuItem();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    switch (id) {
      case R.id.refresh:
        if (webView != null) {
          // Loads pendingUrl instead of reloading, because after a connection error the view shows
          // about:blank, and a reload would only reload that blank page.
          if (pendingUrl != null) {
            webView.loadUrl(pendingUrl);
          } else {
            webView.reload();
          }
        }
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    // Stop syncing cookies
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    // Start syncing cookies
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Pairs with the restoreState in onCreate, which is used only when no asset page is requested.
    if (webView != null) {
      webView.saveState(savedInstanceState);
    }

  }


  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks the web history first; the activity's default back handling runs only when the
    // history is empty.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return navigationChecker.isReachable(this, "material");
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request code 1 matches both requestPermissions calls in ChromeClient; other codes go to the
    // superclass. An empty result array counts as a denial.
    if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
      boolean permissionGranted = false;
      if (grantResults.length > 0) {
        // Granted only if every requested permission was granted
        permissionGranted = true;
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            break;
          }
        }
      }
      // The last argument false asks the WebView not to retain the decision, so the next prompt
      // asks again.
      pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  final class ChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Each time a quota is exceeded it is raised to twice the estimated size, so a 5 MB estimate
      // yields 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Location is allowed at once only when both fine and coarse permissions are already held.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Website760028.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            android.support.v4.content.ContextCompat.checkSelfPermission(Website760028.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // Remember which call was active.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // When the system advises a rationale, a dialog explains the request first; OK requests
          // the permissions, while Cancel or dismissing the dialog denies the origin.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Website760028.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Website760028.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            final String message = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Website760028.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  default:
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Website760028.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(dialogCancelListener).create().show();
          } else {
            ActivityCompat.requestPermissions(Website760028.this, locationPermissions, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  final class PageClient extends WebViewClient {

    String lastUrl = "";

    /**
     * Records the URI in lastUrl before starting the intent, so an about:blank that follows can
     * re-dispatch it. Any exception shows the given message unless the message id is 0.
     */
    private boolean launchIntent(String action, Uri uri, int noAppErrorMessage) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (noAppErrorMessage != 0) {
          Toast.makeText(getApplicationContext(), noAppErrorMessage, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Like launchIntent, but IntentHelper.buildIntent builds the intent from the scheme, and
     * failures always show the generic no-app message.
     */
    private boolean launchExternalUri(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.buildIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Returns true when the navigation is dealt with here and the WebView must not load it, and
     * false to let the WebView load it. Checks run in order: app links, fixed special schemes,
     * external-scheme mode, the webkit asset URL, about:blank, then a default load.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String urlString = uri.toString();

      if (UrlSchemes.isAppLink(uri)) {
        if (!IntentHelper.openUri(Website760028.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemes.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }

      // tel:
      if ("tel".equals(scheme)) {
        launchIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UrlSchemes.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
        // sms:
      } else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchExternalUri(IntentFactory.prepare(uri, 5432), scheme);
        return true;
        // mailto:
      } else if ("mailto".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
        return true;
        // geo:
      } else if ("geo".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
        // market:
      } else if ("market".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
        // vnd.youtube:
      } else if ("vnd.youtube".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }

      // In this mode web URLs still load in the WebView, and everything else is converted by
      // IntentFactory.toExternal and opened. If a step throws, the toast after the catch names the
      // furthest form reached, the converted URI when conversion succeeded, and the navigation is
      // still consumed.
      if (handleExternalSchemes) {
        Uri extUri = null;
        String extUrl = null;

        try {
          if (UrlSchemes.isWebUrl(uri)) {
            lastUrl = urlString;
            return false;
          }

          extUri = IntentFactory.toExternal(uri);
          extUrl = extUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), extUrl);
          } catch (ActivityNotFoundException ignore) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = extUrl;
          return true;
        } catch (Exception ignored) {
        }

        if (UrlSchemes.isWebUrl(uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemes.formatForDisplay(UrlSchemes.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
        } else if (extUri != null) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemes.toDisplayString(extUri)), Toast.LENGTH_SHORT).show();
          lastUrl = extUrl;
          return true;
        } else {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemes.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = urlString;
        return true;
      }

      if ("file:///android_asset/webkit/".equals(urlString)) {
        return false;
      }

      if ("about:blank".equalsIgnoreCase(urlString)) {
        // Go back to the last URL instead of the blank page
        Uri lastUri = Uri.parse(lastUrl);
        boolean redirect = false;
        if (lastUri != null) {
          String lastUrlScheme = lastUri.getScheme();
          redirect = "mivorio".equals(lastUrlScheme)
              || "tel".equals(lastUrlScheme)
              || "mailto".equals(lastUrlScheme)
              || "geo".equals(lastUrlScheme)
              || "market".equals(lastUrlScheme)
              || "vnd.youtube".equals(lastUrlScheme)
              || "sms".equals(lastUrlScheme)
              || "smsto".equals(lastUrlScheme);
        }
        if (redirect) {
          // Special schemes are handed to their handler again
          handleUrl(view, lastUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      }

      lastUrl = urlString;
      return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is blocked and recorded as the last URL.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      return handleUrl(view, Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // The request-based variant on newer platforms uses the same routing as the string variant.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // After the renderer process is lost the WebView is destroyed and the field nulled, and
      // later null checks then skip it. Returning true tells the system the app handled the loss.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      // Cookies are flushed after every finished page. Clearing the history on a blank page keeps
      // Back from returning to it.
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Blank pages are not recorded, so refresh and Retry still target the real page after an
      // error.
      if (!url.equals("about:blank")) {
        pendingUrl = url;
      }
      loading = true;
      refreshMenuItem();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      showConnectionError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
      showConnectionError(view, request.getUrl().toString());
    }

    private void showConnectionError(final WebView view, String url) {
      // Only a failure of the URL being loaded counts; for example, a failing image whose URL
      // differs from pendingUrl returns here. The blank page is loaded even when the dialog is
      // then skipped because the activity is paused or finishing.
      if (pendingUrl == null || !pendingUrl.equals(url)) return;
      view.loadUrl("about:blank");
      if (!resumed || isFinishing()) return;
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website760028.this);
      builder.setTitle("No Internet connection");
      builder.setMessage("Please check your connection and try again.");
      builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (pendingUrl != null) {
            // Retry reloads the page that failed, because pendingUrl was not overwritten by the
            // blank page.
            view.loadUrl(pendingUrl);
          }
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      builder.create().show();
    }

  }
}
