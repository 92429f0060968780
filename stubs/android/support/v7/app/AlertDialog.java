package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for the support library's AlertDialog, used only for its Builder: the dialog itself is
 * {@link c} (its shrunk name) and the Builder is the same builder as {@link c.a_2}.
 */
public class AlertDialog {

    private AlertDialog() {
    }

    public static class Builder extends c.a_2 {
        public Builder(Context context) {
            super(context);
        }
    }
}
