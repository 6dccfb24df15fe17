// Stand-in, not product code: replaces the device's media store (the "media" content provider).
// Under Robolectric no media provider exists, so a MediaStore insert goes nowhere and the bytes
// written to it are dropped. This provider keeps each inserted row, stores the file it is written
// as under a folder (<folder>/<relative_path>/<display_name>, its path in the row's _data) and
// applies updates to the row, e.g. IS_PENDING cleared.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
  private static final List<ContentValues> sRows = Collections.synchronizedList(new ArrayList<>());
  private static File sFolder;

  /** Registers the media store for authority "media", storing files under folder. */
  public static void install(String folder) {
    sRows.clear();
    sFolder = new File(folder);
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
  }

  /** The rows inserted since install, oldest first. */
  public static List<ContentValues> rows() {
    return new ArrayList<>(sRows);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues(values);
    String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
    File file = new File(new File(sFolder, relativePath == null ? "" : relativePath),
        values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    row.put(MediaStore.MediaColumns.DATA, file.getPath());
    sRows.add(row);
    return ContentUris.withAppendedId(uri, sRows.size());
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    ContentValues row = row(uri);
    if (row == null) {
      return 0;
    }
    row.putAll(values);
    return 1;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    ContentValues row = row(uri);
    if (row == null) {
      throw new FileNotFoundException(uri.toString());
    }
    File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
    file.getParentFile().mkdirs();
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  private static ContentValues row(Uri uri) {
    long id = ContentUris.parseId(uri);
    return id >= 1 && id <= sRows.size() ? sRows.get((int) id - 1) : null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException("the project does not query the media store");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("the project does not delete from the media store");
  }

  @Override
  public String getType(Uri uri) {
    ContentValues row = row(uri);
    return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
  }
}
