/*
 * Base activity that reads the stored locale name from the incoming context, wraps that context
 * with it only when isSdkAbove25 holds, and sets the locale on the resulting context before
 * attaching it; when isSdkAbove16 holds, an empty override configuration is applied afterwards.
 */
package tree;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

public abstract class LocaleActivity extends Activity {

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
