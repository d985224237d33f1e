package com.ixranix.oumkaltoum;

import android.os.AsyncTask;

/**
 * A background fetch for the track-info dialog. The screens keep the running one to cancel it;
 * results reach the callback on the UI thread, never after cancel(true).
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {
}
