/*
 * Base activity for toolbar screens: it attaches a context carrying the stored locale, then in
 * onCreate sets pan mode for the soft keyboard, limits the font scale, inflates the subclass's
 * layout and installs its toolbar as the action bar. The layout id also decides whether the up
 * arrow shows, and the home item navigates up to the parent activity.
 */
package tree;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import au.com.lorsaro.droidset.R;

public abstract class ToolbarActivity extends AppCompatActivity {

    /**
     * Applies the stored locale to the base context.
     *
     * @param newBase context
     */
    @Override
    @TargetApi(17)
    protected void attachBaseContext(Context newBase) {
        String localeToSwitchTo = LocaleHelper.getLocaleName(newBase);
        if (SdkVersion.isSdkAbove25()) {
            newBase = LocaleHelper.wrapContextWithLocale(newBase, localeToSwitchTo);
        }
        LocaleHelper.setLocaleByName(newBase, localeToSwitchTo);
        super.attachBaseContext(newBase);
        if (SdkVersion.isSdkAbove16()) {
            applyOverrideConfiguration(new Configuration());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoftInputUtils.setAdjustPan(this);
        LocaleHelper.applyFontScaleLimit(this, this.getResources().getConfiguration());

        // getLayoutId is called here and twice more below, so it should return the same id each
        // time.
        setContentView(getLayoutId());
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Layouts without a view with id toolbar skip all action bar setup.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            boolean showUpFromToolbar = false;

            // Only the two main layouts hide the up arrow; every other layout shows it.
            if (getLayoutId() != R.layout.activity_main && getLayoutId() != R.layout.activity_main_tab) {
                showUpFromToolbar = true;
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(showUpFromToolbar);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                // Use a black back arrow when theme 1 is active.
                if (showUpFromToolbar && SdkVersion.isSdkEquals7() && PrefAccessor.getTheme(this) == 1) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_back);

                    Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_nav_back);
                    if (drawable != null) {
                        drawable.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // The home item goes to the parent activity declared for this one and reports the event
        // handled; other items return the result of the super call.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected final void setToolbarTitle(String text) {
        // A null title or a missing action bar leaves the current title unchanged.
        if (text != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(text);
        }
    }

    /**
     * Supplies the layout that onCreate inflates; the two main layouts also turn off the up arrow.
     */
    protected abstract int getLayoutId();
}
