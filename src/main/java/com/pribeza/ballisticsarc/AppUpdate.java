/*
 * Fetches two JSON files from S3 buckets for the JavaScript side. Each GET is signed with the
 * legacy S3 HMAC-SHA1 Authorization header, built from the keys the caller passes in. Both React
 * methods follow the same path: they take one GMT timestamp, sign a string that contains it and
 * the object path, and send it with matching Authorization and Date headers. They then read the
 * body line by line and resolve the promise with it. Each successful body is also passed to log,
 * which appends it to mLogs and echoes it to Logcat only when mDebugging is set.
 */
package com.pribeza.ballisticsarc;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppUpdate extends ReactContextBaseJavaModule {
	private static final String TAG = "AppUpdate";
	/**
	 * Gets one comma-joined entry for each call to log.
	 */
	private ArrayList<String> mLogs = new ArrayList<String>();
	private boolean mDebugging = false;
	private boolean mInitialized;

	public AppUpdate(ReactApplicationContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "AppUpdate";
	}
	/**
	 * Builds timestamp,tag,function,"message", removing every double quote from the message first
	 * so the surrounding quotes stay paired; for example, the message say "ok" is stored as "say
	 * ok". The line always goes into mLogs, and the Logcat copy is written only when mDebugging is
	 * true.
	 */
	public void log (String tag, String function, String message) {
		String timestamp = getFormattedTimestamp();
		String s = timestamp +
				"," + tag + "," + function + "," + "\"" + message.replace("\"", "")+ "\"";
		mLogs.add(s);
		if (mDebugging) {
			Log.d(tag, "Debug: " + timestamp + ": " + tag + ": " + function + ": " + message);
		}
	}
	/**
	 * Returns the Base64 text of the HMAC-SHA1 of value under key, with NO_WRAP so no line breaks
	 * end up in the HTTP header that receives it. Both strings are turned into bytes with the
	 * platform default charset.
	 */
	private static String hmacSha1(String value, String key)
			throws java.io.UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException
	{
		String type = "HmacSHA1";
		SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), type);
		Mac mac = Mac.getInstance(type);
		mac.init(signingKey);
		byte[] bytes = mac.doFinal(value.getBytes());
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
	/**
	 * Formats the current instant in the GMT zone as weekday, day, month, year, time and a +0000
	 * offset. API 26 and later use java.time, and older devices use SimpleDateFormat with the same
	 * pattern. The US locale keeps weekday and month names in English whatever the device language
	 * is.
	 */
	private String getFormattedTimestamp() {
		String dateString = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ZonedDateTime utc = ZonedDateTime.now()
					.withZoneSameInstant(ZoneId.of("Etc/GMT"));
			dateString = DateTimeFormatter.ofPattern("E, d MMM yyyy HH:mm:ss Z", Locale.US).format(utc);
		} else {
			DateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/GMT"));
			dateString = dateFormat.format(new Date());
		}
		return dateString;
	}
	@ReactMethod
	public void getAppUpdate(String accessKey, String secretKey, final Promise promise) throws IOException {
		InputStream inputStream = null;
		try {
			accessKey = java.net.URLEncoder.encode(accessKey, "UTF-8");
			String dateString = getFormattedTimestamp();
			String bucketName = "app-update-bucket";
			String fullPath = "/" + bucketName + "/gb_latest.json";
			// The legacy S3 string to sign is the verb, an empty Content-MD5 line, an empty
			// Content-Type line, the date and the bucket-qualified path. The same dateString must
			// also go into the Date header below, because the server recomputes the signature from
			// that header.
			String stringToSign = String.format("GET\n\n\n%s\n%s", dateString, fullPath);
			String signature = hmacSha1(stringToSign, secretKey);
			String authHeaderString = String.format("AWS %s:%s",
					accessKey, signature);
			String url = String.format("https://%s.s3.amazonaws.com/gb_latest.json", bucketName);
			HttpURLConnection urlConnection =
					(HttpURLConnection)new URL(url).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization",
					authHeaderString);
			urlConnection.setRequestProperty("Date",
					dateString);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			// Any status other than 200 rejects with ERR_CONNECTION before the body is read, so an
			// error body is never returned to JavaScript.
			int status = urlConnection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Exception exception = new Exception("Error getting update file.");
				promise.reject("ERR_CONNECTION", exception);
				return;
			}

			inputStream = urlConnection.getInputStream();
			InputStreamReader isr = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(isr);
			String inputLine;
			StringBuffer stringBuffer = new StringBuffer();
			try {
				// Lines are rejoined with \n, so a non-empty body always resolves with a trailing
				// newline, and CRLF line endings come back as plain \n.
				while ((inputLine = bufferedReader.readLine()) != null) {
					stringBuffer.append(inputLine);
					stringBuffer.append("\n");
				}
			} finally {
				bufferedReader.close();
			}
			log(TAG, "getAppUpdate", stringBuffer.toString());

			promise.resolve(stringBuffer.toString());
		} catch (IOException e) {
			promise.reject("ERR_CONNECTION", e);
		}
		catch(Exception e)
		{
			promise.reject("ERR_SUBSCRIBE", e);
		}
		finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	@ReactMethod
	public void getMarketingPrompt(String accessKey, String secretKey, final Promise promise) throws IOException {
		InputStream inputStream = null;
		try {
			accessKey = java.net.URLEncoder.encode(accessKey, "UTF-8");
			String dateString = getFormattedTimestamp();
			String bucketName = "popup-images-bucket";
			String fullPath = "/" + bucketName + "/marketing_prompt.json";
			String stringToSign = String.format("GET\n\n\n%s\n%s", dateString, fullPath);
			String signature = hmacSha1(stringToSign, secretKey);
			String authHeaderString = String.format("AWS %s:%s",
					accessKey, signature);
			String url = String.format("https://%s.s3.amazonaws.com/marketing_prompt.json", bucketName);
			HttpURLConnection urlConnection =
					(HttpURLConnection)new URL(url).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization",
					authHeaderString);
			urlConnection.setRequestProperty("Date",
					dateString);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			int status = urlConnection.getResponseCode();
			// A missing object rejects with the bare code 404 and no exception, so the caller can
			// tell an absent prompt apart from other failures.
			if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				promise.reject("404");
				return;
			}
			if (status != HttpURLConnection.HTTP_OK) {
				Exception exception = new Exception("Error getting prompt file.");
				promise.reject("ERR_CONNECTION", exception);
				return;
			}

			inputStream = urlConnection.getInputStream();
			InputStreamReader isr = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(isr);
			String inputLine;
			StringBuffer stringBuffer = new StringBuffer();
			try {
				while ((inputLine = bufferedReader.readLine()) != null) {
					stringBuffer.append(inputLine);
					stringBuffer.append("\n");
				}
			} finally {
				bufferedReader.close();
			}
			log(TAG, "getMarketingPrompt", stringBuffer.toString());

			promise.resolve(stringBuffer.toString());
		} catch (IOException e) {
			promise.reject("ERR_CONNECTION", e);
		}
		catch(Exception e)
		{
			promise.reject("ERR_SUBSCRIBE", e);
		}
		finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
}
