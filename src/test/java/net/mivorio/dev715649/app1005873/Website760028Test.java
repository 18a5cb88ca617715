/*
 * Exercises the Website760028 activity, a WebView showing pages from the app's Website760028 asset
 * folder, through Robolectric's WebView shadow. launch builds the activity with an optional page
 * extra and idles the main looper. The tests then call the WebViewClient and WebChromeClient the
 * activity installed, and read the last loaded URL, started activities, toasts and dialogs.
 * install adds fake handler apps to the package manager, so the link test can tell schemes that
 * resolve from schemes with no handler.
 */
package net.mivorio.dev715649.app1005873;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website760028Test {
    private static final String PAGES = "file:///android_asset/Website760028";
    private static final String START = PAGES + "/index.html";

    /**
     * The page extra is a path under the asset folder: "/page2.html" gives PAGES + "/page2.html".
     * A null page leaves the extra out, so the start page is shown.
     */
    private static ActivityController<Website760028> launch(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website760028.class);
        if (page != null) {
            intent.putExtra("net.mivorio.dev715649.app1005873.NAVIGATION_PAGE", page);
        }
        ActivityController<Website760028> controller = Robolectric.buildActivity(Website760028.class, intent).setup();
        // Idling runs whatever the activity posted during setup, so the first page load has been
        // issued by the time launch returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String shownUrl(Website760028 activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private static WebViewClient client(Website760028 activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /** An app outside this one that takes the action for the scheme. */
    private static void install(String action, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName("org.example." + scheme, "Handler");
        // The activity must be known to the package manager before a filter can be added for it.
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // startActivity gives implicit intents the DEFAULT category, so a filter without it would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(app, filter);
    }

    @Test
    public void opensStartOrNamedAssetPageGoesBackAndRestoresThePage() {
        ActivityController<Website760028> controller = launch(null);
        Website760028 activity = controller.get();
        assertEquals(START, shownUrl(activity));
        assertEquals("Website", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The home screen named by activity_000_classes is not in this app: no Up arrow.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);

        // The engine's history: the start page, then a followed link.
        shadowOf(activity.webView).pushEntryToHistory(START);
        shadowOf(activity.webView).pushEntryToHistory(PAGES + "/page2.html");
        // recreate destroys the activity and builds a new one from its saved state. The new
        // instance is expected to come back on page2, the last history entry, rather than on the
        // start page.
        controller.recreate();
        activity = controller.get();
        assertEquals(PAGES + "/page2.html", activity.webView.getUrl());
        // Back steps one entry back in the restored history, so onKeyDown reports it handled and
        // the view returns to START.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(START, activity.webView.getUrl());

        assertEquals(PAGES + "/page2.html", shownUrl(launch("/page2.html").get()));
        // An encoded ".." that would climb out of the asset folder is refused, and the start page
        // is shown instead.
        assertEquals(START, shownUrl(launch("/%2E%2E/secret.html").get()));
    }

    @Test
    public void linksGoToTheirAppsOrShowWhyNot() {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, startActivity fails when no installed activity resolves the
        // intent, so schemes without a handler reach the activity's error path.
        shadowOf(app).checkActivities(true);
        install(Intent.ACTION_DIAL, "tel");
        install(Intent.ACTION_VIEW, "mailto");
        Website760028 activity = launch(null).get();
        WebView webView = activity.webView;

        // A tel: link is consumed (true) rather than loaded, and becomes an ACTION_DIAL intent
        // with the number in its URI.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());

        // No app was installed for geo:, so the activity shows the map toast but still consumes
        // the link.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "geo:0,0?q=harbour"));
        assertEquals(app.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());

        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "mivorio://Website760028"));
        assertEquals(Website760028.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "mivorio://activity_000"));
        assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://activity_000"), ShadowToast.getTextOfLatestToast());

        // An ordinary https link returns false and stays in the WebView, and no activity is
        // started.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedPageLoadIsBlankedAndRetriedAndLocationIsDenied() {
        Website760028 activity = launch(null).get();
        WebViewClient client = client(activity);
        // Calling onPageStarted first tells the client which URL is the page being loaded. An
        // error for a sub-resource, such as the logo, therefore leaves the page alone.
        client.onPageStarted(activity.webView, START, null);
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no network", PAGES + "/logo.png");
        assertEquals(START, shownUrl(activity));

        // An error for the page itself replaces it with about:blank and shows a dialog. The
        // dialog's positive button loads the failed URL again.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no network", START);
        assertEquals("about:blank", shownUrl(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, shownUrl(activity));

        // The flag starts as true, so the assertion proves the callback was actually called with
        // false.
        boolean[] allowed = { true };
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsTheLastPage() {
        Website760028 activity = launch(null).get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item is expected to show its action view from onPageStarted until
        // onPageFinished.
        client(activity).onPageStarted(activity.webView, PAGES + "/page2.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client(activity).onPageFinished(activity.webView, PAGES + "/page2.html");
        assertFalse(refresh.isActionViewExpanded());

        // about:blank is loaded directly, without the client's callbacks. Refresh therefore still
        // goes to page2, the last page reported through the client.
        activity.webView.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(PAGES + "/page2.html", shownUrl(activity));
    }
}
