package au.com.lorsaro.droidset;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import au.com.lorsaro.droidset.util.ApplicationUtil;

import tree.ActivityReloader;
import tree.AppState;
import tree.PrefAccessor;
import tree.SdkVersion;
import tree.StringChecks;
import tree.ThemeHelper;
import tree.ToolbarActivity;

public class CheckActivity extends ToolbarActivity {

    // States
    private final ActivityReloader themeManager = new ActivityReloader();

    // Fields
    private TextView statusView;
    private Button okButton;
    /**
     * OK is made visible only on the unsupported path; clicking it clears the unsupportedShown
     * flag that path set.
     */
    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            if (v == okButton) {
                AppState.unsupportedShown = false;
                finish();
            }
        }
    };

    // Handler for general screen configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.themeManager.reload(this);
    }

    // Used to perform application initialization
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, 2);
        super.onCreate(savedInstanceState);

        PrefAccessor.setAsc(this, -1);

        TextView titleView = (TextView) findViewById(R.id.tvAppTitle);
        if (titleView != null) {
            titleView.setText(ApplicationUtil.getAppTitle(this));
        }

        statusView = (TextView) findViewById(R.id.tvStatus);
        okButton = (Button) findViewById(R.id.btnOK);
        // The button stays hidden unless the version check fails.
        if (okButton != null) {
            okButton.setVisibility(View.INVISIBLE);
        }

        // Add button click handlers
        okButton.setOnClickListener(clickListener);

        // Unsupported when isSdkBelow7 or isSdkBelow15 is true or SDK_INT is above 27; for example
        // SDK_INT 28 shows the message.
        if (SdkVersion.isSdkBelow7() || Build.VERSION.SDK_INT > 27 || SdkVersion.isSdkBelow15()) {
            AppState.unsupportedShown = true;
            statusView.setText(getString(R.string.unsupport));
            okButton.setVisibility(View.VISIBLE);
        } else {
            // Set copyright
            String format = getString(R.string.copyright);
            if (StringChecks.hasFormatChars(format)) {
                String copyright = String.format(format, getString(R.string.copyright2));
                copyright += AppState.separator + getString(R.string.rights_reserved);
                statusView.setText(copyright);
            }

            // finish runs before InitActivity starts, so Back from InitActivity does not return to
            // this screen.
            finish();

            Intent intent = new Intent(this, InitActivity.class);
            startActivity(intent);
        }
    }

    // Clean up activity
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Add additional actions on stop
    @Override
    public void onStop() {
        super.onStop();
    }

    // Manages state when window focus changes
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.activity_check;
    }
}
