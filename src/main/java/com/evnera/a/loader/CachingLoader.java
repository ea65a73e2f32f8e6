/*
 * Keeps the last delivered result so that restarting the loader redelivers it instead of loading
 * again. deliverResult stores the data and onForceLoad records that a load has begun.
 * onStartLoading uses both to decide whether to call forceLoad.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

public class CachingLoader<D> extends AsyncTaskLoader<D> {

    private D data;
    private boolean forceLoaded = false;

    public CachingLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        this.data = data;

        super.deliverResult(data);
    }

    @Override
    public D loadInBackground() {
        // Returns null here; the subclasses shown override it to do the actual work.
        return null;
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();

        forceLoaded = true;
    }

    @Override
    protected void onStartLoading() {
        // Reuse the cached result; load only the first time or after a content change
        if (data != null) {
            deliverResult(data);
            if (takeContentChanged()) {
                forceLoad();
            }
        } else {
            // While no data exists yet, a load already started is not repeated unless the content
            // changed.
            if (!forceLoaded || takeContentChanged()) {
                forceLoad();
            }
        }
    }
}
