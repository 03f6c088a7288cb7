/*
 * Closes ErrorActivity once connectivity returns. Any status other than NoConnection sets
 * RESULT_CONNECTION_BACK, removes the activity's network listener from the application and
 * finishes the activity.
 */
package com.renbetro.android.activity;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.util.NetworkUtil;

class ErrorNetworkListener implements NetworkUtil.OnNetworkStatusChangeListener {
    final ErrorActivity activity;
    final RenbeTroApplication application;
    ErrorNetworkListener(ErrorActivity owner, RenbeTroApplication app) {
        activity = owner;
        application = app;
    }

    @Override
    public void onNetworkStatusChanged(NetworkUtil.NetworkStatus status) {
        if(status != NetworkUtil.NetworkStatus.NoConnection){
            activity.setResult(ErrorActivity.RESULT_CONNECTION_BACK);
            // Unregisters before finishing, so the application stops sending status changes to an
            // activity that is closing.
            application.unregisterForNetworkChanges(activity.mListener);
            activity.finish();
        }
    }

}
