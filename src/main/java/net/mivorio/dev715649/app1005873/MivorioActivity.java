/*
 * Gives every screen the same creation sequence: a subclass supplies its layout through
 * setContentView() and overrides the boolean hooks, and onCreate and onPostCreate read those hooks
 * to set up the toolbar. Up navigation needs three pieces to agree: isParentReachable() turns the
 * arrow on, getParentClassNamesArray() lists the candidate screens, and ParentChecker.findParent
 * picks the first one the package manager knows. onOptionsItemSelected then starts that screen.
 * The other hooks only return defaults for subclasses to override.
 */
package net.mivorio.dev715649.app1005873;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout and, when the screen asks for it,
 * puts the layout's toolbar (id toolbar) up as the action bar, with the Up arrow when a parent
 * screen of this app can be reached. Once the screen is created its toolbar colours are handed to
 * onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent is part of this app.
     */
    public static class ParentChecker {
        /**
         * True when one of the classes named by the activity's getParentClassNamesArray() is an
         * activity this app declares. The style names the kind of Up navigation asked for
         * ("material": the toolbar's Up arrow); the parent is the same for every style.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * The first parent class name that this app declares as an activity, or null.
         */
        static String findParent(Activity activity) {
            // Only MivorioActivity screens carry a parent list, so any other activity gets null.
            if (activity instanceof MivorioActivity) {
                String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
                for (String name : names) {
                    try {
                        // getActivityInfo throws NameNotFoundException when the class is not an
                        // activity declared by this package, and the catch moves on to the next
                        // name. The first name that resolves wins: names {A, B} with only B
                        // declared return B.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException notInThisApp) {
                    }
                }
            }
            // Reached with the default empty array or when no name resolves.
            return null;
        }
    }

    /**
     * Sets the screen's layout; called by onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    /**
     * True when the layout's toolbar is to be the action bar.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * True when the toolbar shows the Up arrow to the parent screen.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the screens Up leads to, the first one this app declares is taken.
     */
    public String[] getParentClassNamesArray() {
        // The default empty array makes findParent return null, so Up has nowhere to go.
        return new String[0];
    }

    /**
     * The kind of screen, as analytics names it.
     */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * The screen's title, as analytics names it.
     */
    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    /**
     * True when the screen colours its window itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True for a screen that shows the details of an item of another screen.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the layout, then the toolbar as the action bar and its Up arrow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below, which otherwise finds no toolbar.
        setContentView();
        // The toolbar is looked up only when the subclass opts in, and a null from findViewById
        // (no view with that id) also skips the setup.
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Calling setSupportActionBar first is what makes getSupportActionBar() return this
            // toolbar here. The Up arrow follows isParentReachable(), which onOptionsItemSelected
            // checks again.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Once the screen is created, hands it the toolbar's background colour and text colour (-1
     * for a background that is not a plain colour).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Looked up again because onPostCreate runs only after the whole onCreate chain,
        // subclasses included, has finished.
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            int backgroundColor = -1;
            // Only a plain colour background yields a colour; gradients, images or no background
            // leave -1.
            if (toolbar.getBackground() instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) toolbar.getBackground()).getColor();
            }
            // textColorPrimary is resolved through the toolbar's own context, so a theme set on
            // the toolbar is the one consulted rather than the screen's.
            TypedArray attrs = toolbar.getContext().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
            int textColor = attrs.getColor(0, -1);
            // An obtained TypedArray must be recycled once it has been read, as the framework
            // requires.
            attrs.recycle();
            onToolbarSwatchReady(backgroundColor, textColor);
        }
    }

    /**
     * Called once the toolbar's colours are known; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Shows the string as the screen's title, in the toolbar when it is the action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when ads may be loaded after the screen was created; the screens load their ad slot
     * again. The ad network is not rebuilt (see stubs/), so nothing calls it here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own items. The flag asks for
     * the items all screens share; those belong to the app's home screen, which is not part of this
     * code, so the menu keeps the screen's own items. Returns true: the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes to the parent screen, which comes to the front in place of this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the Up arrow. Without a reachable
        // parent the click falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // With FLAG_ACTIVITY_CLEAR_TOP, a parent already in the task has the screens above it
            // closed so that it comes to the front. finish() then removes this screen in case the
            // parent was started fresh.
            startActivity(new Intent().setClassName(this, ParentChecker.findParent(this))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
