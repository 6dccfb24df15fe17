// Stand-in helper, not product code: a Robolectric shadow for the phone's NFC tag technologies
// (android.nfc.tech.BasicTagTechnology, which NfcF extends). It replaces Robolectric's own shadow,
// whose connect and close only flip a flag and never reach the tag, so NfcF.transceive's
// "connected" check can never pass. With no @Implementation here, connect, close, isConnected and
// transceive run Android's own code, which talks to the Tag's tag service: for a card held to the
// phone, the EDopeCard stand-in.
package standin;

import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology {
}
