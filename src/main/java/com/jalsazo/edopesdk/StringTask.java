/*
 * Runs an EDopeDisplay string session off the UI thread with a title, a list of plain string
 * targets and a landscape flag. The listener, if set, gets onInit before the work, then onError
 * with the last error's message or onSuccess once getLastError is checked.
 */
package com.jalsazo.edopesdk;

import android.os.AsyncTask;

import java.util.ArrayList;

public class StringTask extends AsyncTask<Void, Void, Void> {
    private EDopeDisplay mEdope;
    private EDopeListener mListener = null;

    private String  mTitle;
    private ArrayList<String> mTargets;
    private Boolean bIsLandscape;


    public StringTask(EDopeDisplay eDopeDisplay, String title, ArrayList<String> targets, boolean isLandscape)
    {
        mEdope = eDopeDisplay;
        mTitle = title;
        mTargets = targets;  
        bIsLandscape = isLandscape;
    }
    
    @Override
    protected void onPreExecute() 
    {
        if (null != mListener) {
            mListener.onInit();
        }
    }

    /**
     * Must be called before execute to receive onInit.
     */
    public void setListener(EDopeListener listener) {
        mListener = listener;
    }
    
    @Override
    protected Void doInBackground(Void... params) {     
        // Failures surface only through getLastError, checked after this returns.
        mEdope.startStringSession(mTitle, mTargets, bIsLandscape);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) 
    {  
        // Null error means success; no listener means neither callback fires.
        Throwable error = mEdope.getLastError();
        if (null != error) {
            if (null != mListener) {
                mListener.onError(error.getLocalizedMessage());
            }
        } else {  
            if (null != mListener) {
                mListener.onSuccess();
            }
        }
    }
}
