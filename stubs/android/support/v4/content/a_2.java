package android.support.v4.content;

/** Stand-in for the support library's ContextCompat under its shrunk name a_2. */
public class a_2 extends ContextCompat {
}
