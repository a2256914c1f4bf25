// Stand-in for Google Play services (com.google.android.gms.common.api), as Tag Manager uses it.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
