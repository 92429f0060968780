package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog under its shrunk name c: the framework
 * {@link android.app.AlertDialog}. Its builder is {@link a_2} (also called c.a and
 * AlertDialog.Builder), which sets up a c through the framework dialog's own setters.
 */
public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The support library's AlertDialog.Builder, in its shrunk names. */
    public static class a_2 {
        private final c dialog;

        public a_2(Context context) {
            dialog = new c(context);
        }

        /** The dialog may be cancelled (back key), which calls its OnCancelListener. */
        public a_2 a() {
            dialog.setCancelable(true);
            return this;
        }

        /** setMessage. */
        public a_2 b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** setView: the dialog's content. */
        public a_2 a(View view) {
            dialog.setView(view);
            return this;
        }

        /** setPositiveButton with the text OK; the listener gets BUTTON_POSITIVE. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** setNegativeButton with the text Cancel; the listener gets BUTTON_NEGATIVE. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** setOnCancelListener. */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** create: the dialog set up so far. */
        public c b() {
            return dialog;
        }
    }

    /** The same builder under its other shrunk name. */
    public static class a extends a_2 {
        public a(Context context) {
            super(context);
        }
    }
}
