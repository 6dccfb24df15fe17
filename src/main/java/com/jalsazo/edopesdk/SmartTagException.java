/*
 * Checked exception carrying a one-byte tag status, set by constructor or setter.
 */
package com.jalsazo.edopesdk;

public class SmartTagException extends Exception {

    private byte mTagStatus;

    public byte getTagStatus() {
        return mTagStatus;
    }
    public void setTagStatus(byte tagStatus) {
        mTagStatus = tagStatus;
    }

    /**
     * Leaves the status at its default of zero.
     */
    public SmartTagException() {}

    public SmartTagException(byte tagStatus) {
        setTagStatus(tagStatus);
    }
}
