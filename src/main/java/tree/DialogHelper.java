/*
 * Builds and immediately shows themed AlertDialogs: a yes/no confirmation, a yes/no prompt with a
 * checkbox, a short text input, OK-only, OK/cancel, and a progress dialog, plus a timed dismissal.
 * Every builder turns off cancel-on-back, so these dialogs close through their buttons or through
 * code. Button handlers run the caller's Runnable, if one is given, before dismissing or
 * cancelling. Each show method returns the shown dialog so callers can close it later. The text
 * dialog exchanges its value with callers through AppState.pendingProfileName.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import au.com.lorsaro.droidset.R;

public final class DialogHelper {

    /**
     * Every dialog is built here, so all share the style from ThemeHelper.getDialogStyle.
     */
    private static AlertDialog.Builder themedBuilder(Context context) {
        return new AlertDialog.Builder(context, ThemeHelper.getDialogStyle(context));
    }

    /**
     * The no button is given a null task, so only yes runs task.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, Spanned span, Runnable task) {
        AlertDialog.Builder builder = themedBuilder(context);
        builder.setTitle(title);
        builder.setMessage(span);
        builder.setCancelable(false);

        builder.setPositiveButton(context.getString(R.string.yes),
                (dialog, id) -> runAndDismiss(task, dialog, id));

        builder.setNegativeButton(context.getString(R.string.no),
                (dialog, id) -> runAndCancel(null, dialog, id));

        AlertDialog alert = builder.create();

        alert.show();

        return alert;
    }

    /**
     * task runs before the dialog closes. A null task just dismisses.
     */
    private static void runAndDismiss(Runnable task, DialogInterface dialog, int id) {
        if(task != null) {
            task.run();
        }

        dialog.dismiss();
    }

    /**
     * Uses cancel rather than dismiss, so any cancel listener on the dialog also fires.
     */
    private static void runAndCancel(Runnable task, DialogInterface dialog, int id) {
        if(task != null) {
            task.run();
        }

        dialog.cancel();
    }

    /**
     * The checkbox comes from an inflated layout and is placed in a new vertical LinearLayout with
     * pixel margins. Its state is saved by onCheckboxChanged on every change, whichever button is
     * later pressed. Only yes runs task.
     */
    public static AlertDialog showCheckboxDialog(Context context, String title, String label, String code, Runnable task) {
        AlertDialog.Builder builder = themedBuilder(context);

        @SuppressLint("InflateParams")
        final View checkProvider = View.inflate(context, R.layout.custom_checkbox_left, null);
        final CheckBox cb = checkProvider.findViewById(R.id.cbCustom);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        params.setMargins(90, 15, 40, 5);

        cb.setLayoutParams(params);
        cb.requestFocus();

        cb.setClickable(true);
        cb.setFocusable(true);
        cb.setFocusableInTouchMode(false);

        cb.setText(label);

        cb.setOnCheckedChangeListener((checkBox, isChecked) ->
                onCheckboxChanged(code, context, cb, checkBox, isChecked));

        layout.addView(cb);

        builder.setView(layout);

        if(title != null) {
            builder.setTitle(title);
        }

        builder.setCancelable(false);

        builder.setPositiveButton(context.getString(R.string.yes),
                (dialog, id) -> runCheckedAndDismiss(task, dialog, id));

        builder.setNegativeButton(context.getString(R.string.no),
                (dialog, id) -> runCheckedAndCancel(null, dialog, id));

        AlertDialog alert = builder.create();

        alert.show();

        return alert;
    }

    /**
     * Only a code of "gps", matched ignoring case, persists the box's state under code_gps_choice;
     * other codes change nothing. A null code throws.
     */
    private static void onCheckboxChanged(String code, Context context,
                                          CheckBox cb, CompoundButton checkBox, boolean isChecked) {
        if(code.equalsIgnoreCase("gps")) {

            Preferences.putBoolean2(
                    context,
                    context.getString(R.string.code_gps_choice),
                    cb.isChecked());
        }
    }

    private static void runCheckedAndDismiss(Runnable task, DialogInterface dialog, int id) {
        if(task != null) {
            task.run();
        }

        dialog.dismiss();
    }

    private static void runCheckedAndCancel(Runnable task, DialogInterface dialog, int id) {
        if(task != null) {
            task.run();
        }

        dialog.cancel();
    }

    /**
     * Toggles the soft keyboard before building. Input is limited to 30 characters by a filter and
     * to two visible lines by the watcher. OK starts disabled and is enabled only for non-blank
     * text that differs from AppState.pendingProfileName.
     */
    @SuppressLint("RestrictedApi")
    public static AlertDialog showTextInputDialog(Context context, String title, Spanned span, Runnable task) {

        SoftInputUtils.toggleSoftInput2(context);

        AlertDialog.Builder builder = themedBuilder(context);

        final EditText input = new EditText(new ContextThemeWrapper(
                context, ThemeHelper.getDialogStyle(context)));

        // Input past 30 characters is cut to fit; for example, pasting 40 characters into an empty
        // field keeps the first 30.
        InputFilter filter = new InputFilter.LengthFilter(30);

        input.setFilters(new InputFilter[] { filter });

        // Set up the layout with specific dimensions so we can control size
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // Set the margins in pixels
        params.setMargins(30, 3, 30, 3);

        input.setLayoutParams(params);
        input.requestFocus();

        input.setCursorVisible(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);

        layout.addView(input);

        builder.setView(layout);

        builder.setTitle(title);

        builder.setMessage(span);

        builder.setCancelable(false);

        builder.setPositiveButton(context.getString(R.string.btn_ok),
                (dialog, id) -> onTextInputOk(task, input, context, dialog, id));

        builder.setNegativeButton(context.getString(R.string.btn_cancel),
                (dialog, id) -> onTextInputCancel(null, context, input, dialog, id));

        AlertDialog alert = builder.create();

        // Prefill with the current name on rename (New clears it), to use as-is or edit
        if(AppState.pendingProfileName != null && AppState.pendingProfileName.length() > 0) {
            input.setText(AppState.pendingProfileName);
            // Selecting everything lets the first keystroke replace the whole prefilled name.
            input.selectAll();
        }

        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // When the text wraps to a third line, its last character is removed, and that
                // deletion re-enters this watcher. getLayout is null before the first layout pass,
                // and then nothing is trimmed.
                if (input.getLayout() != null && input.getLayout().getLineCount() > 2) {
                    input.getText().delete(
                            input.getText().length()-1,
                            input.getText().length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();

                // Can be OK button, as not empty and not the same as last text
                boolean enabled =
                        newText.trim().length() > 0 &&
                                !newText.equals(AppState.pendingProfileName);

                // The watcher is attached after the prefill and before show, so the prefill never
                // reaches this line, and the positive button already exists whenever it runs.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
            }
        });

        // Must come before disabling OK, because getButton returns the button only once the dialog
        // is shown.
        alert.show();

        // Default to disabled
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        return alert;
    }

    /**
     * The text is saved only when a task is given, and before the task runs, so the task can read
     * it from AppState.pendingProfileName. The saved text is trimmed.
     */
    private static void onTextInputOk(Runnable task, EditText input, Context context,
                                      DialogInterface dialog, int id) {
        if(task != null) {

            if(input.getText() != null) {
                AppState.pendingProfileName = input.getText().toString().trim();
            }

            task.run();
        }

        // The keyboard is hidden whether or not a task ran.
        SoftInputUtils.hideSoftInput(context, input);
        dialog.dismiss();
    }

    /**
     * The cancel button passes a null task, so this only hides the keyboard and cancels.
     */
    private static void onTextInputCancel(Runnable task, Context context, EditText input,
                                          DialogInterface dialog, int id) {
        if(task != null) {
            task.run();
        }

        SoftInputUtils.hideSoftInput(context, input);
        dialog.cancel();
    }

    public static AlertDialog showOkDialog(Context context, String title, Spanned span, Runnable task) {
        AlertDialog.Builder builder = themedBuilder(context);

        builder.setTitle(title);
        builder.setMessage(span);
        builder.setCancelable(false);

        // User clicked OK button
        builder.setPositiveButton(context.getString(R.string.btn_ok),
                (dialog, id) -> runOkAndDismiss(task, dialog, id));

        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }

    private static void runOkAndDismiss(Runnable task, DialogInterface dialog, int id) {

        if(task != null) {
            task.run();
        }

        dialog.dismiss();
    }

    /**
     * Unlike the other dialogs, both buttons take a task. After show, the message view gets
     * LinkOpener as its movement method so links in span respond to taps. The view exists only
     * once the dialog is shown, and a missing view is skipped.
     */
    public static AlertDialog showOkCancelDialog(Context context, String title, Spanned span, Runnable taskOk, Runnable taskCancel) {
        AlertDialog.Builder builder = themedBuilder(context);

        builder.setTitle(title);
        builder.setMessage(span);
        builder.setCancelable(false);

        // User clicked OK button
        builder.setPositiveButton(context.getString(R.string.btn_ok),
                (dialog, id) -> runPositiveAndDismiss(taskOk, dialog, id));

        // User cancelled the dialog
        builder.setNegativeButton(context.getString(R.string.btn_cancel),
                (dialog, id) -> runNegativeAndCancel(taskCancel, dialog, id));

        AlertDialog alert = builder.create();
        alert.show();

        TextView message = alert.findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(new LinkOpener());
        }

        return alert;
    }

    private static void runPositiveAndDismiss(Runnable task, DialogInterface dialog, int id) {
        if(task != null) {
            task.run();
        }

        dialog.dismiss();
    }

    private static void runNegativeAndCancel(Runnable task, DialogInterface dialog, int id) {
        if(task != null) {
            task.run();
        }

        dialog.cancel();
    }

    /**
     * Has no buttons and cannot be cancelled, so the caller must close it, for example through
     * dismissAfterDelay.
     */
    public static AlertDialog showProgressDialog(Context context) {
        AlertDialog.Builder builder = themedBuilder(context);

        // Set the layout for Progress Bar
        @SuppressLint("InflateParams")
        View parent = View.inflate(context, R.layout.custom_progressbar, null);

        String title = context.getString(R.string.system_execute_msg);
        String progressText = context.getString(R.string.wait) + context.getString(R.string.symbol_ellipsis_horizontal);

        Spanned span = LinkOpener.parseHtml(progressText);

        builder.setView(parent);
        builder.setTitle(title);
        builder.setMessage(span);
        builder.setCancelable(false);

        AlertDialog alert = builder.create();

        alert.show();

        return alert;
    }

    /**
     * One tick spans the whole countdown, and onFinish closes the dialog only if it is non-null
     * and still showing, so an already closed dialog is left alone.
     */
    public static void dismissAfterDelay(final AlertDialog dialog) {
        // Dismiss the dialog after one second
        CountDownTimer cdt = new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };

        cdt.start();
    }
}
