/*
 * Kinds of device decoded from advertised type codes, with unknown for any other code.
 */
package com.pribeza.ballisticsarc.vortex;

enum VortexDeviceType {
    mobileApp,
    wlrf,
    remoteKeypad,
    razor,
    talon,
    ace,
    fury,
    unknown
}
