/*
 * Tests BillingModule on a ReactHost without a store connection. The module is found by type in
 * host.modules, and ReactHost.idle() runs pending work before it is used. call() gives each step
 * its own ReactHost.Call and returns its printed settlement, which is "pending" when the method
 * leaves it unsettled.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingModuleTest {
  // The module's name is one of its hidden strings, left as it is.
  private static BillingModule billing(ReactHost host) {
    for (Object module : host.modules) {
      if (module instanceof BillingModule) {
        return (BillingModule) module;
      }
    }
    // Fails the test when the host registered no BillingModule.
    throw new AssertionError("no BillingModule");
  }

  @Test
  public void withoutAStoreNothingIsForSale() {
    ReactHost host = new ReactHost();
    ReactHost.idle();
    BillingModule billing = billing(host);
    ReactHost.Call purchase = new ReactHost.Call();
    billing.purchasePremium(purchase);
    ReactHost.Call price = new ReactHost.Call();
    billing.getPremiumPrice(price);
    // With no store, a purchase resolves 0 and the price resolves an empty string.
    assertEquals("resolved 0", purchase.toString());
    assertEquals("resolved ", price.toString());
  }

  @Test
  public void premiumStatusFollowsUnlockAndLock() {
    ReactHost host = new ReactHost();
    ReactHost.idle();
    BillingModule billing = billing(host);
    // Either unlock makes status queries resolve 51; after lockPremiumB2B they give 42 once past
    // the pending one.
    assertEquals("resolved 51", call(billing::unlockPremiumB2B));
    assertEquals("resolved 51", call(billing::queryPremiumStatus));
    assertEquals("resolved 51", call(billing::lockPremiumB2B));
    // No billing client: the first query waits for a connection that never comes, the next gets 42.
    assertEquals("pending", call(billing::queryPremiumStatus));
    assertEquals("resolved 42", call(billing::queryPremiumStatus));
    assertEquals("resolved 51", call(billing::unlockPremium));
    assertEquals("resolved 51", call(billing::queryPremiumStatus));
  }

  private static String call(java.util.function.Consumer<ReactHost.Call> method) {
    ReactHost.Call call = new ReactHost.Call();
    method.accept(call);
    return call.toString();
  }
}
