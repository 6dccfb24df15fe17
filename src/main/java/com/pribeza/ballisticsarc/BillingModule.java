/*
 * Exposes a one-time in-app premium purchase to the React Native side through Google Play Billing,
 * and also keeps local premium flags in the activity's preferences. The constructor opens the
 * billing connection; the JS-facing methods then either answer from preferences or start an
 * asynchronous Play query whose callback settles a promise. Purchase results arrive through
 * onPurchasesUpdated or queryPurchasesAsync, and then processPurchases and processPurchase check
 * each purchase and acknowledge it. These paths share mPromise, so the caller that last stored a
 * promise there receives the outcome. Every outcome is delivered by calling the reflected mResolve
 * method with an integer code or a price string.
 */
package com.pribeza.ballisticsarc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the billing client's purchase listener and as a lifecycle and activity
 * listener of the React context, so Play callbacks and host teardown both arrive here.
 */
public class BillingModule extends ReactContextBaseJavaModule implements LifecycleEventListener, ActivityEventListener, PurchasesUpdatedListener {

  private static final String TAG = "Billing";
  /**
   * Promise that the shared purchase callbacks (getPurchases, processPurchase, onPurchasesUpdated)
   * resolve; it is overwritten by queryPremiumStatus, purchasePremium and getPremiumPrice.
   */
  private Promise mPromise;
  /**
   * Holds the first queryPremiumStatus promise that arrived while mBillingClient was null, until
   * setup finishes and it is handed to getPurchases.
   */
  private Promise mStartupPromise;
  private PublicKey mPublicKey;
  /**
   * Set to null when setup fails or the service disconnects, and every JS-facing method checks for
   * that null before using it.
   */
  private BillingClient mBillingClient;
  private String mPayload;
  private ReactApplicationContext mReactContext;
  private ArrayList<String> strings;
  private SecureRandom randGen;
  /**
   * Method on Promise, found by reflection, that every result in this class goes through as a
   * single Object argument.
   */
  private Method mResolve;

  public BillingModule(ReactApplicationContext reactContext) {

    super(reactContext);
    // enablePendingPurchases with one-time products lets Play report purchases that are not yet
    // complete, and processPurchase rejects those because their state is not PURCHASED.
    mBillingClient = BillingClient.newBuilder(reactContext)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build();

    // The connection is asynchronous, so the JS methods below can run before setup finishes, and
    // they check for null and isReady to handle that.
    mBillingClient.startConnection(new BillingClientStateListener() {

      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {

        // A failed setup leaves the client null, so later purchasePremium calls resolve 0 and
        // queryPremiumStatus parks or rejects its promise.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          mBillingClient = null;
        } else {
          // A status query that arrived before the connection was ready is replayed here: its
          // promise becomes mPromise and the purchase lookup starts.
          if (mStartupPromise != null) {
            mPromise = mStartupPromise;
            mStartupPromise = null;
            getPurchases();
          }
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // After a disconnect, any later call takes the null-client branches, since this class
        // never restarts the connection.
        mBillingClient = null;
      }
    });

    mReactContext = reactContext;
    mReactContext.addLifecycleEventListener(this);
    mReactContext.addActivityEventListener(this);
    randGen = new SecureRandom();

    // Builds a method name by adding 91 to each char of the array, then looks up a public Promise
    // method with that name that takes one Object argument.
    try {
      char[] myNameChars = { 23, 10, 24, 20, 17, 27, 10 };
      for (int i = 0; i < myNameChars.length; i++) {
        myNameChars[i] += 91;
      }
      String myNameString = new String(myNameChars);
      mResolve = Promise.class.getMethod(myNameString, Object.class);
    } catch (Exception e0) {
      // If the lookup throws, the constructor stops here, and mPublicKey and strings are never
      // set.
      return;
    }

    // Each block below shifts every char of its array by a fixed offset and turns the result into
    // a String.
    String base64EncodedPublicKey;
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 15;
      }
      base64EncodedPublicKey = new String(myChars);
    }
    // The decoded bytes are read as an X.509 SubjectPublicKeyInfo structure, and the algorithm
    // name for KeyFactory is built the same way as the key text.
    byte[] decodedKey = Base64.decode(base64EncodedPublicKey, Base64.DEFAULT);

    try {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 46;
      }
      KeyFactory keyFactory = KeyFactory.getInstance(new String(myChars));
      X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(decodedKey);
      mPublicKey = keyFactory.generatePublic(publicKeySpec);
    } catch (Exception e) {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 14;
      }
      // If key creation fails, the constructor returns and strings stays null.
      return;
    }

    // Appends the shifted strings in order, so each one's position in the list follows the order
    // of the blocks below.
    strings = new ArrayList<>();
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 29;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 22;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 56;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 2;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 23;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 7;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 48;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 60;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 51;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 42;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 57;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 6;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 30;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 9;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 84;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 60;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 25;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 7;
      }
      strings.add(new String(myChars));
    }
    {
      char[] myChars = { };
      for (int i = 0; i < myChars.length; i++) {
        myChars[i] += 4;
      }
      strings.add(new String(myChars));
    }
  }

  @Override
  public String getName() {
    return "";
  }

  /**
   * Asks Play for the user's owned in-app purchases and settles mPromise: 44 for a non-OK
   * response, 47 when none are owned, otherwise the result of processPurchases. The caller must
   * set mPromise and have a ready client first.
   */
  private void getPurchases() {

    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
    try {
      mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {

        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
          try {
            int responseCode = result.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
              mResolve.invoke(mPromise, 44);
            } else {
              if (purchases == null || purchases.size() == 0) {
                mResolve.invoke(mPromise, 47);
              } else {
                processPurchases(purchases);
              }
            }
          } catch (Exception e0) {
            // A failure inside the callback, such as a throwing invoke, falls back to resolving 0,
            // and a second failure is dropped.
            try {
              mResolve.invoke(mPromise, 0);
            } catch (Exception e1) { }
          }
        }
      });
    } catch (Exception e) {
      // Reached if queryPurchasesAsync itself throws, for example when mBillingClient is null.
      try {
        mResolve.invoke(mPromise, 46);
      } catch (Exception e1) { }
    }
  }

  /**
   * Settles mPromise for one purchase: 45 when it is not PURCHASED, 49 when it is already
   * acknowledged or when acknowledging succeeds, and 44 when Play rejects the acknowledgement.
   */
  private void processPurchase(Purchase purchase) {

    try {
      // Pending purchases stop here without being acknowledged, so a later query or update, after
      // Play reports the purchase as PURCHASED, can acknowledge it.
      if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
        mResolve.invoke(mPromise, 45);
        return;
      }

      if (purchase.isAcknowledged()) {
        mResolve.invoke(mPromise, 49);
      } else {

        // Play Billing refunds purchases that are never acknowledged, so an owned but
        // unacknowledged purchase is acknowledged here before success is reported.
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        // The result is reported from the acknowledgement callback, so mPromise must not be
        // replaced before that callback runs.
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

          @Override
          public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            try {
              int responseCode = billingResult.getResponseCode();
              if (responseCode != BillingClient.BillingResponseCode.OK) {
                  mResolve.invoke(mPromise, 44);
              } else {
                  mResolve.invoke(mPromise, 49);
              }
            } catch (Exception e0) {
              try {
                mResolve.invoke(mPromise, 46);
              } catch (Exception e1) { }
            }
          }
        });
      }

    } catch (Exception e) {
      try {
        mResolve.invoke(mPromise, 46);
      } catch (Exception e1) { }
    }
  }

  /**
   * Each purchase in the list resolves the same mPromise on its own, so a list of two purchases
   * leads to two resolve calls on one promise.
   */
  private void processPurchases(List<Purchase> purchases) {

    for (int i = 0; i < purchases.size(); i++) {
      processPurchase(purchases.get(i));
    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void onNewIntent(Intent intent) {
  }

  // From LifecycleEventListener
  @Override
  public void onHostResume() {
  }

  @Override
  public void onHostPause() {
  }

  @Override
  public void onHostDestroy() {
    // Ends the connection only when it is ready, and the field keeps pointing at the ended client.
    if (mBillingClient != null && mBillingClient.isReady()) {
        mBillingClient.endConnection();
    }
  }

  /**
   * Play calls this after launchBillingFlow or when purchases change, and it settles the mPromise
   * that purchasePremium stored just before launching the flow.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    try {
      // Only four response codes are handled, and any other code leaves mPromise unresolved.
      switch (billingResult.getResponseCode()) {
        case BillingClient.BillingResponseCode.OK:
          // An OK result with no purchases gets the same code, 47, as a user cancellation.
          if (purchases == null || purchases.size() == 0) {
            mResolve.invoke(mPromise, 47);
          } else {
            processPurchases(purchases);
          }
          break;
        case BillingClient.BillingResponseCode.USER_CANCELED:
          mResolve.invoke(mPromise, 47);
          break;
        // An item the user already owns resolves 40 here, and is not acknowledged or checked
        // again.
        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
          mResolve.invoke(mPromise, 40);
          break;
        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
          Log.e(TAG, "SCZ: onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
          mResolve.invoke(mPromise, 44);
          break;
      }
    } catch (Exception e) {
      try {
        mResolve.invoke(mPromise, 0);
      } catch (Exception e1) { }
    }
  }

  /**
   * Starts the purchase of the product premium_unlock1: 0 when there is no client, 45 when the
   * client is not ready, and 44 when the product cannot be found. Otherwise the billing UI opens
   * and onPurchasesUpdated delivers the result.
   */
  @ReactMethod
  public void purchasePremium(final Promise promise) {

    try {
      if (mBillingClient == null) {
        mResolve.invoke(promise, 0);
        return;
      }

      if (!mBillingClient.isReady()) {
        mResolve.invoke(promise, 45);
        return;
      }

      ArrayList<String> skuList = new ArrayList<>();
      skuList.add("premium_unlock1");

      // The product query asks for exactly one INAPP product, and the callback accepts only
      // details whose id matches it.
      QueryProductDetailsParams queryProductDetailsParams =
          QueryProductDetailsParams.newBuilder().setProductList(List.of(
              QueryProductDetailsParams.Product.newBuilder()
                  .setProductId("premium_unlock1")
                  .setProductType(BillingClient.ProductType.INAPP)
                  .build()
          )).build();

      mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {

        public void onProductDetailsResponse(
            BillingResult billingResult,
            QueryProductDetailsResult queryProductDetailsResult) {
          try {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
              mResolve.invoke(promise, 44);
              return;
            }

            if (queryProductDetailsResult == null) {
              mResolve.invoke(promise, 44);
              return;
            }

            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
            if (productDetailsList.isEmpty()) {
              mResolve.invoke(promise, 44);
              return;
            }
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            // Breaks at the first matching product, so the billing flow always receives a list
            // with exactly one entry.
            for (ProductDetails productDetails : productDetailsList) {
              if (productDetails.getProductId().equals("premium_unlock1")) {
                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build());
                break;
              }
            }

            if (productDetailsParamsList.isEmpty()) {
              mResolve.invoke(promise, 44);
              return;
            }
            // mPromise is set only after the product checks pass, so a failed lookup does not take
            // over another pending result.
            mPromise = promise;
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
            Activity currentActivity = getCurrentActivity();
            // The outcome is not reported here but later through onPurchasesUpdated.
            mBillingClient.launchBillingFlow(currentActivity, billingFlowParams);

          } catch (Exception e) {
            try {
              mResolve.invoke(promise, 0);
            } catch (Exception e1) { }
          }
        }
      });

    } catch (Exception e) {
      try {
        mResolve.invoke(promise, 0);
      } catch (Exception e1) { }
    }
  }

  /**
   * Reports premium status: 51 from the local flags if either is set; otherwise, when the client
   * is ready, a Play lookup through getPurchases.
   */
  @ReactMethod
  public void queryPremiumStatus(final Promise promise) {

    try {
      // getPreferences is tied to the current activity, so these flags are only seen through the
      // same activity that the unlock methods write through.
      SharedPreferences prefs = mReactContext.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
      boolean premiumStatus = prefs.getBoolean("PREMIUM", false);
      boolean premiumStatusB2B = prefs.getBoolean("PREMIUM_B2B", false);

      // Either local flag counts as premium, and Play is not contacted in that case.
      if (premiumStatus || premiumStatusB2B) {
        mResolve.invoke(promise, 51);
        return;
      }

      // With no client yet, only one caller can wait: the first is parked for
      // onBillingSetupFinished, and later callers get 42 right away.
      if (mBillingClient == null) {
        if (mStartupPromise == null) {
          mStartupPromise = promise;
        } else {
          mResolve.invoke(promise, 42);
        }
        return;
      }

      // A client that exists but is not ready also gets 42, and nothing is parked in this case.
      if (!mBillingClient.isReady()) {
        mResolve.invoke(promise, 42);
        return;
      }

      // The lookup settles through mPromise, so a purchasePremium or getPremiumPrice call made
      // meanwhile can replace it.
      mPromise = promise;
      getPurchases();
    } catch (Exception e) {
      try {
        mResolve.invoke(promise, 0);
      } catch (Exception e1) { }
    }
  }

  /**
   * Resolves with the formatted price of premium_unlock1, or with an empty string for any failure,
   * so callers never get a numeric code from this method.
   */
  @ReactMethod
  public void getPremiumPrice(final Promise promise) {

    // Replaces mPromise even though the price itself is resolved on the local promise, so a
    // purchase result that arrives later goes to this promise.
    mPromise = promise;

    try {
      // Checks for a null client and for a client that is not ready together, and both resolve the
      // empty string.
      if (mBillingClient == null || !mBillingClient.isReady()) {
        mResolve.invoke(promise, "");
        return;
      }

      ArrayList<String> skuList = new ArrayList<>();
      skuList.add("premium_unlock1");

      QueryProductDetailsParams queryProductDetailsParams =
          QueryProductDetailsParams.newBuilder().setProductList(List.of(
              QueryProductDetailsParams.Product.newBuilder()
                  .setProductId("premium_unlock1")
                  .setProductType(BillingClient.ProductType.INAPP)
                  .build()
          )).build();

      mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {

        public void onProductDetailsResponse(
            BillingResult billingResult,
            QueryProductDetailsResult queryProductDetailsResult) {
              try {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                  mResolve.invoke(promise, "");
                  return;
                }

                if (queryProductDetailsResult == null) {
                  mResolve.invoke(promise, "");
                  return;
                }

                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                if (productDetailsList.isEmpty()) {
                  mResolve.invoke(promise, "");
                  return;
                }

                for (ProductDetails productDetails : productDetailsList) {
                  if (productDetails.getProductId().equals("premium_unlock1")) {
                    // The INAPP product is read through its one-time offer, and a null offer
                    // throws and falls into the catch, which resolves the empty string.
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                    mResolve.invoke(promise, oneTimePurchaseOfferDetails.getFormattedPrice());
                    return;
                  }
                }
                mResolve.invoke(promise, "");
              } catch (Exception e) {
                try {
                  mResolve.invoke(promise, "");
                } catch (Exception e1) { }
              }
        }
      });

    } catch (Exception e) {
      try {
        mResolve.invoke(promise, "");
      } catch (Exception e1) { }
    }
  }

  /**
   * Sets the PREMIUM flag that queryPremiumStatus reads, and resolves 51 without contacting Play.
   */
  @ReactMethod
  public void unlockPremium(final Promise promise) {

    try {
      SharedPreferences prefs = mReactContext.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.putBoolean("PREMIUM", true);
      // apply writes to disk in the background, but a getBoolean right after it already sees the
      // new value.
      prefsEditor.apply();
      mResolve.invoke(promise, 51);
    } catch (Exception e) {
      try {
        mResolve.invoke(promise, 0);
      } catch (Exception e1) { }
    }
  }

  /**
   * Sets only the B2B flag, and queryPremiumStatus treats it the same as PREMIUM.
   */
  @ReactMethod
  public void unlockPremiumB2B(final Promise promise) {

    try {
      SharedPreferences prefs = mReactContext.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.putBoolean("PREMIUM_B2B", true);
      prefsEditor.apply();
      mResolve.invoke(promise, 51);
    } catch (Exception e) {
      try {
        mResolve.invoke(promise, 0);
      } catch (Exception e1) { }
    }
  }

  /**
   * Clears only the B2B flag, so a user who also has PREMIUM set still gets 51 from
   * queryPremiumStatus.
   */
  @ReactMethod
  public void lockPremiumB2B(final Promise promise) {

    try {
      SharedPreferences prefs = mReactContext.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.putBoolean("PREMIUM_B2B", false);
      prefsEditor.apply();
      mResolve.invoke(promise, 51);
    } catch (Exception e) {
      try {
        mResolve.invoke(promise, 0);
      } catch (Exception e1) { }
    }
  }
}
