/*
 * Runs one double-target session off the UI thread and reports its result to an optional listener.
 * Before the work starts, onInit is called on the UI thread. The session then runs in the
 * background on the EDopeDisplay. Afterwards, the display's last error decides whether onError or
 * onSuccess is called.
 */
package com.jalsazo.edopesdk;

import android.os.AsyncTask;

import java.util.ArrayList;

public class DoubleTargetTask extends AsyncTask<Void, Void, Void>
{
    private EDopeDisplay 	        mEdope;
    private EDopeListener           mListener = null;
    private String                  mTitle;
    private ArrayList<DoubleTarget> mTargets;
    private Boolean                 bIsLandscape;
    private Boolean                 bTwoWindHolds;

    public DoubleTargetTask( EDopeDisplay edope, String title, ArrayList<DoubleTarget> targets,
                             boolean isLandscape, boolean twoWindHolds )
    {
        mEdope = edope;
        mTitle = title;
        mTargets = targets;
        bIsLandscape = isLandscape;
        bTwoWindHolds = twoWindHolds;
    }

    protected void onPreExecute()
    {
        // onPreExecute runs when execute is called, so setListener must be called before execute
        // for onInit to fire.
        if ( null != mListener )
        {
            mListener.onInit();
        }
    }

    public void setListener( EDopeListener listener )
    {
        mListener = listener;
    }

    protected Void doInBackground( Void... params )
    {
        // Returns nothing, so success or failure is read back through getLastError in
        // onPostExecute.
        mEdope.startDoubleTargetSession( mTitle, mTargets, bIsLandscape, bTwoWindHolds );
        return null;
    }

    protected void onPostExecute( Void result )
    {
        // A non-null error is reported as its localized message; with no listener set, the result
        // is silently dropped.
        Throwable ex = mEdope.getLastError();
        if ( null != ex )
        {
            if ( null != mListener )
            {
                mListener.onError( ex.getLocalizedMessage() );
            }
        }
        else
        {
            if ( null != mListener )
            {
                mListener.onSuccess();
            }
        }
    }
}
