/*
 * Provides initializeFlipper as a method that does nothing with its arguments.
 */
package com.pribeza.ballisticsarc;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context ctx, ReactInstanceManager rim){}
}
