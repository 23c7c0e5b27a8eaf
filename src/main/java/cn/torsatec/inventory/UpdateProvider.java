/*
 * Serves verified APK files from a cache subdirectory to other apps through read-only content
 * URIs. uri() builds the only accepted form, a single "<digest>.apk" segment under AUTHORITY, and
 * resolve() rejects anything else before any file is touched. openFile() hands out read-only
 * descriptors, query() reports display name and size, and every write operation throws.
 */
package cn.torsatec.inventory;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

public final class UpdateProvider extends ContentProvider {
    static final String AUTHORITY = "cn.torsatec.inventory.updates";
    static final String MIME = "application/vnd.android.package-archive";

    /**
     * All served files live directly in this cache subfolder.
     */
    static File directory(Context context) {
        return new File(context.getCacheDir(), "verified-updates");
    }

    /**
     * The digest is inserted as given; resolve() only accepts 64 lowercase hex digits.
     */
    static Uri uri(String digest) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY).appendPath(digest + ".apk").build();
    }

    // Accepts only canonical URIs naming a single 64-hex-digit .apk file.
    private File resolve(Uri uri) {
        // One segment matching the pattern cannot contain a slash or "..", so the file always
        // resolves directly inside directory().
        List<String> segments = uri.getPathSegments();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !AUTHORITY.equals(uri.getAuthority()) || segments.size() != 1
                || !segments.get(0).matches("[a-f0-9]{64}\\.apk")) {
            throw new IllegalArgumentException("Invalid update URI");
        }
        String digest = segments.get(0).substring(0, 64);
        // Rebuilding the URI from the digest and comparing rejects extra query, fragment or other
        // parts the pattern check does not see.
        if (!uri.equals(uri(digest))) {
            throw new IllegalArgumentException("Invalid update URI");
        }
        return new File(directory(getContext()), segments.get(0));
    }

    @Override
    public String getType(Uri uri) {
        // Invalid URIs throw IllegalArgumentException instead of returning null.
        resolve(uri);
        return MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw" or "w" fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        File file = resolve(uri);
        // Missing files and symbolic links are refused.
        if (!file.isFile() || Files.isSymbolicLink(file.toPath())) {
            throw new FileNotFoundException("Invalid update file");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
                        String order) {
        File file = resolve(uri);
        // A null projection yields both openable columns.
        String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        // When the file is absent the cursor has no rows.
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        if (file.isFile()) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                    // The name comes from the app name, not the digest.
                    row.add(getContext().getString(R.string.app_name) + ".apk");
                } else if (OpenableColumns.SIZE.equals(column)) {
                    row.add(file.length());
                } else {
                    // Unknown requested columns are null.
                    row.add(null);
                }
            }
        }
        return cursor;
    }

    /**
     * Writes of any kind are unsupported.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    /**
     * Nothing to initialize; paths are computed per call.
     */
    @Override public boolean onCreate() {
        return true;
    }
}
