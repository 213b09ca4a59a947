/*
 * Pulls a document's XML text out of an Intent by trying four extras in a fixed order and
 * returning the first non-empty result. The URI and path routes read bytes through
 * readUtf8FromStream. Before reading, they check that the source is not this app's own data
 * directory or one of its own content providers. Each step is wrapped so that any failure moves on
 * to the next source, and when none yields text the result is an empty string rather than an
 * exception.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads Hiopos document as a UTF-8 XML string from an Intent.
 *
 * Supported inputs (first found wins):
 * 1) Uri (string or Uri): EXTRA_DOCUMENT_URI
 * 2) Absolute file path: EXTRA_DOCUMENT_PATH
 * 3) Inline XML: EXTRA_DOCUMENT_XML
 * 4) Inline EFT XML: EXTRA_EFT_DOCUMENT_XML
 */
public final class HioposDocumentReader {

    /**
     * Extra keys read by readDocumentXml; the URI extra may hold either a Uri object or its string
     * form.
     */
    public static final String EXTRA_DOCUMENT_URI = "DocumentUri";
    public static final String EXTRA_DOCUMENT_PATH = "DocumentPath";
    public static final String EXTRA_DOCUMENT_XML = "Document";
    public static final String EXTRA_EFT_DOCUMENT_XML = "DocumentData";

    private HioposDocumentReader() {
    }

    @NonNull
    public static String readDocumentXml(@NonNull Context context, @Nullable Intent intent) throws IOException {
        // The only exception this method lets out; every later failure is caught and becomes a
        // fall-through to the next source.
        if (intent == null) {
            throw new IOException("Intent is null");
        }

        try {

            // 1) URI
            Uri documentUri = getUriExtra(intent, EXTRA_DOCUMENT_URI);
            // A missing or empty URI extra gives null here, so the path extra is tried next.
            if (documentUri != null) {
                return readUtf8FromUri(context, documentUri);
            }
        } catch (Exception e) {
            // Any failure of the URI route lands here, including the access checks in
            // readUtf8FromUri, and control continues to the path extra.
            Log.e("E", "test");
        }


        // 2) Absolute path
        try {
            String documentPath = intent.getStringExtra(EXTRA_DOCUMENT_PATH);
            if (documentPath != null && !documentPath.isEmpty()) {
                // Throws if the canonical path lies inside the app data directory; the catch below
                // then skips on to the inline XML.
                ensureOutsideAppDataDir(context, new File(documentPath));
                return readUtf8FromFilePath(documentPath);
            }
        } catch (Exception e) {

        }

        // 3) Inline XML
        try {
            String xml = intent.getStringExtra(EXTRA_DOCUMENT_XML);
            // Empty strings are treated like absent extras, so a blank value never hides a later
            // source.
            if (xml != null && !xml.isEmpty()) {
                return xml;
            }
        } catch (Exception e) {

        }

        // 4) Inline EFT XML
        try{
            String xml = intent.getStringExtra(EXTRA_EFT_DOCUMENT_XML);
            if (xml != null && !xml.isEmpty()) {
                return xml;
            }
        } catch (Exception e) {

        }

        // An empty string signals that no source produced a document.
        return "";
    }

    @Nullable
    private static Uri getUriExtra(@NonNull Intent intent, @NonNull String key) {
        // Reads the raw extra so that either a parcelled Uri or a plain string works; any other
        // type yields null.
        Object raw = intent.getExtras() != null ? intent.getExtras().get(key) : null;
        if (raw instanceof Uri) {
            return (Uri) raw;
        }
        if (raw instanceof String) {
            String s = (String) raw;
            if (!s.isEmpty()) {
                return Uri.parse(s);
            }
        }
        return null;
    }

    @NonNull
    private static String readUtf8FromUri(@NonNull Context context, @NonNull Uri uri) throws IOException {
        String scheme = uri.getScheme();
        // For file URIs the path is checked against the app data directory before opening, the
        // same rule the path extra follows.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                throw new FileNotFoundException("Cannot open stream for uri=" + uri);
            }
            ensureOutsideAppDataDir(context, new File(path));
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            String authority = uri.getAuthority();
            ProviderInfo info = authority != null
                    ? context.getPackageManager().resolveContentProvider(authority, 0)
                    : null;
            // Content URIs served by a provider of this same package are refused. A missing
            // authority or an unresolved provider skips this check, and other schemes are opened
            // without any check.
            if (info != null && context.getPackageName().equals(info.packageName)) {
                throw new IOException("Access denied to uri=" + uri);
            }
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException("Cannot open stream for uri=" + uri);
            }
            return readUtf8FromStream(in);
        } catch (SecurityException se) {
            // A missing read grant surfaces as SecurityException and is rewrapped as IOException,
            // with the cause kept.
            throw new IOException("No permission to read uri=" + uri, se);
        }
    }

    private static void ensureOutsideAppDataDir(@NonNull Context context, @NonNull File file) throws IOException {
        String dataPath = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        // Canonical paths resolve ".." and symlinks before the comparison. The added separator
        // stops a sibling such as /data/x/pkg2 from matching a data directory of /data/x/pkg,
        // while /data/x/pkg/files/a.xml is refused.
        if (path.equals(dataPath) || path.startsWith(dataPath + File.separator)) {
            throw new IOException("Access denied to " + file);
        }
    }

    @NonNull
    private static String readUtf8FromFilePath(@NonNull String absolutePath) throws IOException {
        try (InputStream in = new FileInputStream(absolutePath)) {
            return readUtf8FromStream(in);
        }
    }

    @NonNull
    private static String readUtf8FromStream(@NonNull InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole stream is buffered in memory in 16 KiB chunks and decoded only once at the
        // end, so a multibyte UTF-8 character split across two chunks still decodes correctly.
        byte[] buffer = new byte[16 * 1024];
        int read;
        // read returns -1 only at end of stream; a zero-length read simply loops again.
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
