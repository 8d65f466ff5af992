// Stand-in for Google Play services: the fallback view's button, which starts the resolution.
package com.google.android.gms.dynamic;

import android.content.Context;
import android.content.Intent;
import android.view.View;

final class j implements View.OnClickListener {

    private final Context context;
    private final Intent resolution;

    j(Context context, Intent resolution) {
        this.context = context;
        this.resolution = resolution;
    }

    @Override
    public void onClick(View view) {
        context.startActivity(resolution);
    }
}
