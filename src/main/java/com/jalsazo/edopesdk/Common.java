/*
 * Static helpers for logging under the "AppLog" tag and for turning byte arrays into readable hex
 * text. Logging is switched by a compile-time flag, so with DEBUG_FLG false both log methods
 * return without writing anything.
 */
package com.jalsazo.edopesdk;

/**
 * Common Functions
 */
public class Common
{
    static private final String TAG = "AppLog";
    //--------------------------------------------------------------
    //  Debug Log Flag
    //--------------------------------------------------------------
    static private final boolean DEBUG_FLG = false;

    static public void addLogi( String logtxt )
    {
        if ( DEBUG_FLG )
        {
            // Do debug log output
            android.util.Log.i( TAG, logtxt );
        }
    }
    static public void addLoge( String logtxt )
    {
        if ( DEBUG_FLG )
        {
            // Do debug log output
            android.util.Log.e( TAG, logtxt );
        }
    }
    /**
     * Formats each byte as two uppercase hex digits separated by dashes, e.g. {0x0A, (byte)0xFF}
     * gives "0A-FF"; an empty array gives an empty string.
     */
    static public String makeHexText( byte[] data )
    {
        StringBuffer	sb = new StringBuffer();
        for ( int i = 0; i < data.length; i++ )
        {
            if ( i != 0 )
            {
                sb.append( "-" );
            }
            // %02X prints a negative byte as its unsigned value, so (byte)-1 becomes "FF", not
            // "-1".
            sb.append( String.format( "%02X", data[i] ) );
        }
        return sb.toString();
    }
    static public String makeHexTextD( byte[] data )
    {
        return "";
    }
}
