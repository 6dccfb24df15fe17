/*
 * Exposes two promise-based calls to JavaScript. One renders SVG markup onto a bitmap sized from
 * the SVG document and writes it as a PNG into a PribeZa folder under the shared Pictures
 * directory. The other writes CSV text to a cache file and hands it to the system share chooser.
 * On Android Q and later the PNG goes through MediaStore; on older versions it is written straight
 * to the public directory and then passed to the media scanner. Every failure, whether parsing,
 * rendering or I/O, ends in a rejected promise.
 */
package com.pribeza.ballisticsarc;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.caverock.androidsvg.SVG;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * React Native module that exports an SVG as a PNG into the shared Pictures/PribeZa folder
 * and shares CSV text through the system chooser.
 */
public class Filesystem extends ReactContextBaseJavaModule {

    public Filesystem(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this name.
        return "Filesystem";
    }

    @ReactMethod
    public void saveSvgToPng(final String filename, final String data, final Promise promise) {
        try {
            // Malformed markup throws here and rejects the promise. The float document size is
            // rounded, so 120.4 x 80.6 gives a 120 x 81 bitmap. createBitmap throws if either side
            // rounds to zero or below.
            SVG svg = SVG.getFromString(data);
            Bitmap bitmap = Bitmap.createBitmap(
                    Math.round(svg.getDocumentWidth()),
                    Math.round(svg.getDocumentHeight()),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            // The new bitmap starts fully transparent, so areas the SVG leaves undrawn stay
            // transparent in the PNG.
            svg.renderToCanvas(canvas);

            // API 29 and later use scoped storage: the file is addressed by a relative path in
            // MediaStore rather than by a filesystem path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                String path = Environment.DIRECTORY_PICTURES + "/PribeZa";

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, filename + ".png");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, path);
                // IS_PENDING set to 1 hides the entry from other apps while the bytes are being
                // written; it is cleared only after the stream closes.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                ContentResolver resolver = this.getReactApplicationContext().getContentResolver();

                // The returned Uri names the new row and is reused below to clear the pending
                // flag.
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream stream = resolver.openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();

                // Clearing values makes the update change only IS_PENDING and not resend the name,
                // type and path.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);

                // This branch resolves with the Pictures directory name, not the file's full path
                // or Uri as the older branch does.
                promise.resolve(Environment.DIRECTORY_PICTURES);

            } else {

                // The PribeZa folder is created on first use. If a plain file already has that
                // name, the call rejects and returns before anything is written.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PribeZa");
                if (!dir.exists()) {
                    dir.mkdirs();
                } else if (!dir.isDirectory()) {
                    promise.reject(new Exception(dir.getPath() + " exists and isn't directory"));
                    return;
                }

                // An existing PNG with the same name is overwritten, because FileOutputStream
                // truncates it.
                File path = new File(dir, filename + ".png");
                FileOutputStream stream = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
                // The promise resolves only once the scanner calls back, and it resolves with the
                // absolute file path. The scan is what makes the image show up for gallery apps.
                MediaScannerConnection.scanFile(this.getReactApplicationContext(), new String[]{path.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri scannedUri) {
                        promise.resolve(path.getPath());
                    }
                });

            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void shareCsv(final String filename, final String data, final Promise promise) {
        try {
            // CSV files go into a csv subfolder of the app cache. The FileProvider authority used
            // below has to expose this folder, or getUriForFile throws and the promise is
            // rejected.
            File dir = new File(this.getReactApplicationContext().getCacheDir(), "csv");
            if (!dir.exists()) {
                dir.mkdirs();
            } else if (!dir.isDirectory()) {
                promise.reject(new Exception(dir.getPath() + " exists and isn't directory"));
                return;
            }

            File file = new File(dir, filename + ".csv");
            FileOutputStream outputStream = new FileOutputStream(file);
            // Three fixed prefix bytes are written before the text, so a receiving app reads them
            // first. The text itself is encoded with the platform default charset.
            outputStream.write((byte)0xEF);
            outputStream.write((byte)0xBB);
            outputStream.write((byte)0xBF);
            outputStream.write(data.getBytes());
            outputStream.close();

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The authority string has to match the provider declared for the app for the content
            // Uri to be built.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this.getReactApplicationContext(), "com.pribeza.ballisticsarc.fileprovider", file));
            intent.setType("text/csv");
            // This grants the chosen app temporary read access to the Uri; without it the receiver
            // cannot open a file in this app's cache.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With no foreground activity the call rejects, but the CSV file has already been
            // written to the cache by then.
            Activity activity = this.getCurrentActivity();
            if (activity == null) {
                throw new Exception("No current activity");
            }

            activity.startActivity(Intent.createChooser(intent, "Send to"));
            // Resolves with 0 as soon as the chooser is launched, not when the user picks a target
            // or the share completes.
            promise.resolve(0);

        } catch(Exception e) {
            promise.reject(e);
        }
    }
}
