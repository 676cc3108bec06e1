package com.priderex.bupeng.voicechat;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups: the screens hold the running one in one field, so that
 * cancelling the progress dialog can stop it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
