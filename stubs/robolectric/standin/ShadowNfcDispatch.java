// Stand-in, not product code: the phone's NFC foreground dispatch as Android keeps it, a Robolectric
// shadow of NfcAdapter. Robolectric's own shadow only records the activity handed to
// disableForegroundDispatch; here turning dispatch off also takes it from the activity holding it,
// so a card tapped meanwhile reaches no app until dispatch is turned on again (EDopeCard.tap).
package standin;

import android.app.Activity;
import android.nfc.NfcAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

@Implements(NfcAdapter.class)
public class ShadowNfcDispatch extends ShadowNfcAdapter {
  @Implementation
  @Override
  protected synchronized void disableForegroundDispatch(Activity activity) {
    super.disableForegroundDispatch(activity);
    if (getEnabledActivity() == activity) {
      ReflectionHelpers.setField(ShadowNfcAdapter.class, this, "enabledActivity", null);
    }
  }
}
