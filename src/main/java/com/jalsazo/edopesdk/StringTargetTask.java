/*
 * Runs an EDopeDisplay string-target session off the UI thread and reports the outcome to an
 * optional listener. onPreExecute calls onInit, doInBackground passes the stored title, notes,
 * targets and flags to startStringTargetSession, and onPostExecute reads getLastError to call
 * either onError with its message or onSuccess.
 */
package com.jalsazo.edopesdk;

import android.os.AsyncTask;

import java.util.ArrayList;

public class StringTargetTask extends AsyncTask<Void, Void, Void> {
    private EDopeDisplay mEdope; 
    private EDopeListener mListener = null;

    private String mTitle; 
    private String mNotes;  
    private ArrayList<StringTarget> mTargets;
    private Boolean bIsLandscape;
    private Boolean bTwoWindHolds;


    public StringTargetTask(EDopeDisplay eDopeDisplay, String title, String notes,
                             ArrayList<StringTarget> targets, boolean isLandscape, boolean twoWindHolds)
    {
        mEdope = eDopeDisplay;
        mTitle = title;
        mNotes = notes;
        // The list reference is kept as passed and read later on the background thread.
        mTargets = targets; 
        bIsLandscape = isLandscape;
        bTwoWindHolds = twoWindHolds;
    }
    
    @Override
    protected void onPreExecute() 
    {
        if (null != mListener) {
            mListener.onInit();
        }     
    }

    /**
     * Set this before execute, since onPreExecute fires onInit when execute is called.
     */
    public void setListener(EDopeListener listener) {
        mListener = listener;
    }
    
    @Override
    protected Void doInBackground(Void... params) {     
        // Nothing is returned from the session call; its outcome is read through getLastError in
        // onPostExecute.
        mEdope.startStringTargetSession(mTitle, mNotes, mTargets, bIsLandscape, bTwoWindHolds);                            
        return null;
    }

    @Override
    protected void onPostExecute(Void result) 
    { 
        // A non-null error means failure; with no listener both outcomes are dropped.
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
