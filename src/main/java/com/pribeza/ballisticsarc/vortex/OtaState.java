/*
 * Steps of OtaManager's command sequence; each handler checks it before acting.
 */
package com.pribeza.ballisticsarc.vortex;

enum OtaState {
    none,
    start,
    eraseRange,
    writePage,
    verifyPage,
    reset,
    readPage
}
