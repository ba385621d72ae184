/*
 * Writes one text entry to the log with its hash on a background thread through
 * LogFileManager.writeLogWithHash. The text is dropped after writing; if the context was
 * collected, nothing is written.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public final class StringSaveTask extends AsyncTask {
    protected final WeakReference<Context> contextRef;
    private String text;

    public StringSaveTask(Context context, String text) {
        this.contextRef = new WeakReference<>(context);
        this.text = text;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        Context context = this.contextRef.get();
        if (context != null) {
            LogFileManager.writeLogWithHash(context, this.text);
            this.text = null;
        }

        return null;
    }
}
