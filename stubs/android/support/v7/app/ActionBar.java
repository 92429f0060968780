package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar, in the shrunk names the app calls; each member
 * hands the work to the framework {@link android.app.ActionBar}.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the home (app icon) part of the bar. */
    public void a() {
        bar.setDisplayShowHomeEnabled(true);
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** The Up arrow, which selects android.R.id.home. */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled. */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayUseLogoEnabled. */
    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** setTitle(int). */
    public void a(int resId) {
        bar.setTitle(resId);
    }
}
