/*
 * Abstract ContentProvider base whose only member is a per-thread Boolean flag.
 */
package com.SoldeDex.andapps18;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> threadFlag
            = new ThreadLocal<Boolean>();
}
