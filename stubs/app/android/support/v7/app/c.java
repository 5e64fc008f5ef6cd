package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated {@code android.support.v7.app.c} of the library the screens were built
 * with: its nested {@code a_2} is the AlertDialog builder they call. It hands on to the framework's
 * {@link AlertDialog.Builder}, with the framework's ok and cancel texts on the buttons.
 */
public final class c {

    private c() {
    }

    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Keeps the dialog cancelable. */
        public a_2 a() {
            builder.setCancelable(true);
            return this;
        }

        /** The message. */
        public a_2 b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive (ok) button. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative (cancel) button. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** The dialog's content view. */
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
