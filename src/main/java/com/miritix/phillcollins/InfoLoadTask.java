package com.miritix.phillcollins;

import android.os.AsyncTask;

/**
 * The base of the track info loaders. A screen keeps the running loader in one field, so it can
 * cancel it; a cancelled loader reports nothing.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
