/*
 * Robolectric tests of the AppUpdate module's two fetches against S3Server, a local server that
 * serves the temporary folder's files and checks each request's signature against the secret key
 * it was started with. setUp writes one file into each of two bucket folders and starts the server
 * before every test, and tearDown stops it. Each test takes the module from a fresh ReactHost,
 * passes an access key, a secret and a ReactHost.Call, then reads how the call was settled.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.S3Server;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  @Rule public TemporaryFolder mFolder = new TemporaryFolder();

  @Before
  public void setUp() throws Exception {
    // Written with CRLF endings but expected back with a bare "\n" after each of its three lines,
    // the last included, so the result shows the body was rejoined line by line.
    write("app-update-bucket/gb_latest.json", "{\r\n  \"version\": \"3.2.0\"\r\n}");
    write("popup-images-bucket/marketing_prompt.json", "{\"title\": \"Spring\"}\n");
    S3Server.start(mFolder.getRoot().getPath(), "s3cret");
  }

  @After
  public void tearDown() {
    S3Server.stop();
  }

  /**
   * Creates missing parent folders first, so a path may name a bucket folder that does not exist
   * yet.
   */
  private void write(String path, String text) throws Exception {
    File file = new File(mFolder.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }

  @Test
  public void getAppUpdateReturnsTheFileLineByLine() throws Exception {
    AppUpdate appUpdate = new ReactHost().module("AppUpdate");
    ReactHost.Call call = new ReactHost.Call();
    appUpdate.getAppUpdate("AKIDEXAMPLE", "s3cret", call);
    assertEquals("resolved {\n  \"version\": \"3.2.0\"\n}\n", call.toString());
  }

  @Test
  public void getMarketingPromptReturnsTheFile() throws Exception {
    AppUpdate appUpdate = new ReactHost().module("AppUpdate");
    ReactHost.Call call = new ReactHost.Call();
    appUpdate.getMarketingPrompt("AKIDEXAMPLE", "s3cret", call);
    assertEquals("resolved {\"title\": \"Spring\"}\n", call.toString());
  }

  @Test
  public void secretKeysWithSlashesAndPlusesSignAsGiven() throws Exception {
    // Restarted with a secret holding '/' and '+', characters that URL or Base64 handling would
    // alter; both fetches must still be accepted.
    S3Server.start(mFolder.getRoot().getPath(), "wJalrXUt/K7MDENG+bPxRfiCY");
    AppUpdate appUpdate = new ReactHost().module("AppUpdate");
    ReactHost.Call update = new ReactHost.Call();
    appUpdate.getAppUpdate("AKIDEXAMPLE", "wJalrXUt/K7MDENG+bPxRfiCY", update);
    ReactHost.Call prompt = new ReactHost.Call();
    appUpdate.getMarketingPrompt("AKIDEXAMPLE", "wJalrXUt/K7MDENG+bPxRfiCY", prompt);
    assertTrue(update.resolved);
    assertEquals("resolved {\"title\": \"Spring\"}\n", prompt.toString());
  }

  @Test
  public void theDateIsInEnglishWhateverTheDeviceLocale() throws Exception {
    Locale locale = Locale.getDefault();
    // Switched for this test only and restored in finally, because the default locale is shared by
    // later tests in the same JVM.
    Locale.setDefault(Locale.GERMANY);
    try {
      AppUpdate appUpdate = new ReactHost().module("AppUpdate");
      ReactHost.Call call = new ReactHost.Call();
      appUpdate.getAppUpdate("AKIDEXAMPLE", "s3cret", call);
      assertEquals("resolved {\n  \"version\": \"3.2.0\"\n}\n", call.toString());
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  public void badSignaturesAndMissingPromptsReject() throws Exception {
    AppUpdate appUpdate = new ReactHost().module("AppUpdate");
    ReactHost.Call update = new ReactHost.Call();
    appUpdate.getAppUpdate("AKIDEXAMPLE", "wrong", update);
    ReactHost.Call prompt = new ReactHost.Call();
    appUpdate.getMarketingPrompt("AKIDEXAMPLE", "wrong", prompt);
    // Deleted only after the two bad-signature calls, so the third call, correctly signed, reaches
    // a missing key and rejects with the message "404" rather than a connection code.
    new File(mFolder.getRoot(), "popup-images-bucket/marketing_prompt.json").delete();
    ReactHost.Call missing = new ReactHost.Call();
    appUpdate.getMarketingPrompt("AKIDEXAMPLE", "s3cret", missing);

    assertFalse(update.resolved);
    assertEquals("ERR_CONNECTION", update.code);
    assertFalse(prompt.resolved);
    assertEquals("ERR_CONNECTION", prompt.code);
    assertFalse(missing.resolved);
    assertEquals("404", missing.message);
  }
}
