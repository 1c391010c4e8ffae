package com.obrarex.goodyess;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.obrarex.goodyess.bridge.JSArray;
import com.obrarex.goodyess.bridge.JSObject;
import com.obrarex.goodyess.bridge.PluginCall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.Locale;

import org.json.JSONObject;

public class GoodYessNativePlugin {

    private Context context;
    private Activity activity;

    public Context getContext() { return context; }
    public Activity getActivity() { return activity; }
    public void attach(Context ctx, Activity act) {
        context = ctx.getApplicationContext();
        activity = act;
    }

    private static final String ROOT_DIR = "GoodYess";
    private static final String SHARED_DIR = "shared";

    // --- Chunk sizes for base64 streaming ---
    //   ENCODE_BLOCK — chunk size when streaming a file out to base64 (readLocal).
    //   DECODE_BLOCK — chunk size when decoding a base64 string back to bytes (writeGys).
    private static final int ENCODE_BLOCK = 3 * 1024 * 1024;      // must be a multiple of 3
    private static final int DECODE_BLOCK = 4 * 1024 * 1024;      // must be a multiple of 4 (base64)

    // Upper bound for the StringBuilder's initial capacity in readLocal(); the
    // builder still grows to fit any file size.
    private static final int MAX_PREALLOC_CHARS = 8 * 1024 * 1024;

    /**
     * External root = public Documents/GoodYess. Used only on API ≤ 29, with
     * WRITE_EXTERNAL_STORAGE granted and a successful write probe; returns
     * null otherwise so the caller falls back to the private files folder.
     */
    private static File externalRoot(Context context) {
        if (Build.VERSION.SDK_INT > 29) return null; // scoped storage: not used
        if (context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return null;
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), ROOT_DIR);
        if (!dir.exists() && !dir.mkdirs()) return null;
        File probe = new File(dir, ".write-test"); // the grant alone does not prove writability
        try {
            if (probe.createNewFile() || probe.exists()) { probe.delete(); return dir; }
        } catch (IOException ignored) {}
        return null;
    }

    private File rootDir() { return rootDir(getContext()); }

    /**
     * Library root: the external root when usable (after migrating the private
     * library into it), else the private files/GoodYess folder.
     */
    static File rootDir(Context context) {
        File ext = externalRoot(context);
        if (ext != null) { migratePrivateLibrary(context, ext); return ext; }
        File primary = new File(context.getFilesDir(), ROOT_DIR);
        if (!primary.exists()) primary.mkdirs();
        return primary;
    }

    static File libraryDir(Context context) { return rootDir(context); } // alias of rootDir(Context)

    private void migratePrivateLibrary(File extRoot) { migratePrivateLibrary(getContext(), extRoot); }

    /**
     * Copies the private files/GoodYess library, subfolders included, into the
     * external root once; files already present there are not overwritten.
     */
    private static void migratePrivateLibrary(Context context, File extRoot) {
        File priv = new File(context.getFilesDir(), ROOT_DIR);
        if (!priv.isDirectory() || priv.getAbsolutePath().equals(extRoot.getAbsolutePath())) return;
        File flag = new File(extRoot, ".migrated-from-private"); // one-shot marker
        if (flag.exists()) return;
        try {
            copyTree(priv, extRoot);
            flag.createNewFile();
        } catch (IOException ignored) {}
    }

    private static void copyTree(File from, File to) throws IOException {
        if (!to.exists() && !to.mkdirs()) throw new IOException("mkdirs failed: " + to);
        File[] kids = from.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            File target = new File(to, k.getName());
            if (k.isDirectory()) {
                copyTree(k, target);
            } else if (!target.exists()) {
                try (FileInputStream in = new FileInputStream(k);
                     FileOutputStream out = new FileOutputStream(target)) {
                    byte[] b = new byte[64 * 1024]; // 64 KB I/O chunk
                    int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                }
            }
        }
    }

    public void goodyessRoot(PluginCall call) {
        JSObject r = new JSObject();
        r.put("root", rootDir().getAbsolutePath());
        call.resolve(r);
    }

    public void inboxPath(PluginCall call) {
        JSObject r = new JSObject();
        r.put("path", rootDir().getAbsolutePath());
        call.resolve(r);
    }

    /**
     * True when the given path canonically resolves to the library root or
     * somewhere inside it; false otherwise, including for null and "".
     */
    public void isUnderGoodyess(PluginCall call) {
        String path = call.getString("path");
        boolean under = false;
        if (path != null && !path.isEmpty()) {
            try {
                String root = rootDir().getCanonicalPath() + File.separator;
                String canon = new File(path).getCanonicalPath();
                // Compare against root + separator so a sibling folder that merely
                // shares the root's name as a prefix is not treated as inside it.
                under = canon.equals(rootDir().getCanonicalPath()) || canon.startsWith(root);
            } catch (IOException ignored) {}
        }
        JSObject r = new JSObject();
        r.put("result", under);
        call.resolve(r);
    }

    // ---- Remote download (http/https source) ------------------------------
    // A remote source is downloaded into the library root and then read by
    // its local path.

    private static boolean isRemote(String p) {
        return p != null && (p.startsWith("http://") || p.startsWith("https://"));
    }

    /**
     * Turns a path arriving from JS into a local path, or null. file:// URIs
     * become plain paths, content:// URIs are copied into the private library
     * folder, and http(s) URLs are returned unchanged for download.
     */
    private String resolveIncoming(String raw) {
        if (raw == null || raw.isEmpty()) return null;

        String resolved = raw;
        if (!isRemote(raw) && raw.contains("://")) {
            Uri u = Uri.parse(raw);
            String scheme = u.getScheme();
            if ("file".equals(scheme)) {
                // getPath() is already percent-decoded once; a '%' still left in
                // it means the path was encoded twice, so decode once more.
                String p = u.getPath();
                try { if (p != null && p.indexOf('%') >= 0) p = Uri.decode(p); }
                catch (Exception ignored) {} // keep the once-decoded path
                // Map a /sdcard-style prefix onto this device's external storage.
                resolved = (p != null) ? canonicalize(p) : null;
            } else if ("content".equals(scheme)) {
                // The "title" query parameter, when present, names the copy.
                String seg = lastSegment(u.getLastPathSegment());
                String title = queryParam(u, "title");
                String name = (title != null && !title.isEmpty()) ? title : seg;
                File imported = importContentIfNeeded(u, name);
                resolved = (imported != null) ? imported.getAbsolutePath() : null;
            }
        }
        if (resolved != null && !resolved.contains("://")) {
            resolved = recoverNearMatch(resolved);
        }
        return resolved;
    }

    /**
     * When the path is not a file, looks in its parent folder for a file whose
     * name is equal after folding typographic quotes and primes to ASCII ones.
     */
    private static String recoverNearMatch(String resolved) {
        File asked = new File(resolved);
        if (asked.isFile()) return resolved;
        File dir = asked.getParentFile();
        if (dir == null) return resolved;
        String name = asked.getName();
        if (!dir.isDirectory()) return resolved;
        String folded = foldQuotes(name);
        File[] kids = dir.listFiles();
        if (kids == null) return resolved;
        for (File k : kids) {
            if (foldQuotes(k.getName()).equals(folded))
                return k.getAbsolutePath();
        }
        return resolved;
    }

    private static String foldQuotes(String s) {
        return s.replace('‘', '\'').replace('’', '\'')
                .replace('“', '"').replace('”', '"')
                .replace('′', '\'').replace('″', '"');
    }

    /**
     * Rebuilds a path starting with /sdcard/, /mnt/sdcard/ or /storage/sdcard0/
     * under this device's external storage directory; other paths are returned
     * unchanged.
     */
    private static String canonicalize(String p) {
        final String[] PREFIXES = {"/sdcard/", "/mnt/sdcard/", "/storage/sdcard0/"};
        for (String pref : PREFIXES) {
            if (p.startsWith(pref)) {
                File ext = Environment.getExternalStorageDirectory(); // e.g. /storage/emulated/0
                return new File(ext, p.substring(pref.length())).getAbsolutePath();
            }
        }
        return p;
    }

    private static String queryParam(Uri u, String key) {
        try { return u.getQueryParameter(key); } catch (Exception e) { return null; }
    }

    /**
     * Copies a content:// source into the private files/GoodYess folder under a
     * sanitized .gys name and returns the copy, or null on failure.
     */
    private File importContentIfNeeded(Uri uri, String displayName) {
        File dir = new File(getContext().getFilesDir(), ROOT_DIR);
        if (!dir.exists() && !dir.mkdirs()) return null;
        String base = (displayName != null && !displayName.isEmpty()) ? displayName : "imported.gys";
        base = base.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (!base.toLowerCase().endsWith(".gys")) base += ".gys";
        File out = new File(dir, base);
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            try (FileOutputStream fos = new FileOutputStream(out)) {
                byte[] b = new byte[64 * 1024];
                int n;
                while ((n = in.read(b)) > 0) fos.write(b, 0, n);
            }
            return out;
        } catch (Exception e) {
            Log.e("GoodYess", "content import failed: " + e);
            return null;
        }
    }

    /**
     * HEAD-probe a remote URL for its Content-Length. Returns 0 when the length
     * is unknown or the probe fails.
     */
    private static long remoteLength(URL url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.connect();
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return 0;
            return Math.max(0, conn.getContentLength());
        } catch (IOException e) {
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Resumable GET into the library root. The body is written to
     * "<name>.part"; when a stream dies early the download reconnects with
     * "Range: bytes=<have>-" and appends. Every attempt counts toward
     * MAX_ATTEMPTS; an attempt that makes no progress spends two more units and
     * pauses before retrying, failing once MAX_STALL_UNITS is exceeded. The part
     * file is renamed over the target only when its size matches the expected
     * length.
     */
    private static final int MAX_ATTEMPTS = 16;
    private static final int MAX_STALL_UNITS = 8;
    private static final long RECOVER_PAUSE_MS = 400L;

    private File downloadToLibrary(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        String name = new File(url.getPath()).getName();
        if (name.isEmpty()) name = "remote.gys";
        name = URLDecoder.decode(name, "UTF-8");
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (!name.toLowerCase().endsWith(".gys")) name += ".gys";
        File out = new File(rootDir(), name);

        // Expected size; 0 when unknown, then taken from the first 200 response.
        long total = remoteLength(url);

        // A library copy whose size already equals the remote length is reused.
        if (total > 0 && out.length() == total) {
            return out;
        }

        File part = new File(out.getAbsolutePath() + ".part");
        if (part.exists() && !part.delete()) throw new IOException("无法删除临时文件：" + part.getName());

        long have = 0;
        int attempt = 0;
        while (total <= 0 || have < total) {
            int next = attempt + 1;
            if (next > MAX_ATTEMPTS) {
                throw new IOException("下载多次中断：已收 " + have + " / " + total + " 字节");
            }
            HttpURLConnection conn = null;
            IOException failure = null;
            long before = have;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setUseCaches(false);
                // Ask intermediaries for a fresh body rather than a cached one.
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Pragma", "no-cache");
                if (have > 0) {
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                }
                conn.connect();
                int code = conn.getResponseCode();
                // 206 = resuming from an existing partial; append. 200 = whole
                // file (server ignored Range); restart from zero.
                if (code != 200 && code != 206) {
                    throw new IOException("HTTP " + code);
                }
                if (code == 200) {
                    if (have > 0) {
                        try (FileOutputStream w = new FileOutputStream(part)) { w.getFD().sync(); }
                        have = 0;
                    }
                    before = have;
                    if (total <= 0) total = conn.getContentLength();
                }
                byte[] buf = new byte[64 * 1024]; // pure I/O chunk
                int n;
                try (InputStream in = conn.getInputStream();
                     FileOutputStream w = new FileOutputStream(part, true)) {
                    while ((n = in.read(buf)) > 0) {
                        w.write(buf, 0, n);
                        have += n;
                        if (total > 0 && have >= total) break;
                    }
                    w.flush();
                    w.getFD().sync();
                }
            } catch (IOException e) {
                failure = e;
            } finally {
                if (conn != null) conn.disconnect();
            }

            if (failure != null) {
                if (total > 0 && have >= total) break;       // all bytes arrived despite the error
                // Without an expected length there is nothing to resume toward.
                if (total <= 0 || next >= MAX_ATTEMPTS) {
                    part.delete();
                    throw failure;
                }
                // A real HTTP error will not heal on a resume.
                String msg = failure.getMessage();
                if (msg != null && msg.startsWith("HTTP ")) {
                    part.delete();
                    throw failure;
                }
            }
            if (total <= 0) break;                           // no expected length to resume toward
            if (have == before) {
                attempt += 2;
                if (attempt > MAX_STALL_UNITS) {
                    part.delete();
                    throw new IOException("下载无进展：已收 " + have + " / " + total + " 字节");
                }
                try { Thread.sleep(RECOVER_PAUSE_MS); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt(); break;
                }
            } else {
                attempt = next;
            }
        }

        // Only promote the part file when the byte count matches.
        if (total > 0 && have != total) {
            part.delete();
            throw new IOException("下载不完整：已收 " + have + " / " + total + " 字节");
        }
        if (out.exists() && !out.delete()) { part.delete(); throw new IOException("无法替换已有文件：" + out.getName()); }
        if (!part.renameTo(out)) { part.delete(); throw new IOException("改名失败：" + out.getName()); }
        return out;
    }

    // Reports heap figures, system memory, the large-heap flag and the app's
    // versionName.
    public void diag(PluginCall call) {
        JSObject r = new JSObject();
        Runtime rt = Runtime.getRuntime();
        r.put("maxHeap", rt.maxMemory());
        r.put("totalHeap", rt.totalMemory());
        r.put("freeHeap", rt.freeMemory());
        // System-level memory, as opposed to this process's own heap above.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(mi);
            r.put("lowMemory", mi.lowMemory);
            r.put("availMem", mi.availMem);
        }
        r.put("largeHeap", (getContext().getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_LARGE_HEAP) != 0);
        try {
            String name = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
            r.put("versionName", name);
        } catch (Exception e) { r.put("versionName", "?"); } // never throw out of diag()
        call.resolve(r);
    }

    /** Write a line to logcat ('GoodYess' tag). */
    public void log(PluginCall call) {
        String tag = call.getString("tag", "js");
        String msg = call.getString("message", "");
        Log.i("GoodYess", "[" + tag + "] " + msg);
        call.resolve();
    }

    /**
     * Reads a .gys file and resolves it as base64 {data}. kind "name" looks the
     * file up by base name; an http/https source is downloaded into the library
     * root first and also reports {path, name}; a plain local path is read
     * directly. When a download fails, or a local path is not a file, a file
     * with the same base name in the library is used instead if one exists.
     */
    public void readGys(PluginCall call) {
        String path = call.getString("path");
        if (path == null) { call.reject("缺少 path"); return; }
        path = resolveIncoming(path);             // content:// / file:// → local path, or null
        if (path == null) { call.reject("无法识别的文件地址"); return; }
        if ("name".equals(call.getString("kind"))) {
            File f = findByBaseName(lastSegment(path));
            if (f == null) { call.reject("找不到文件：" + path); return; }
            readLocal(f.getAbsolutePath(), call, null);
            return;
        }
        if (isRemote(path)) {
            try {
                long startMs = System.currentTimeMillis();
                File local = downloadToLibrary(path);
                long endMs = System.currentTimeMillis();
                JSObject meta = new JSObject();
                meta.put("path", local.getAbsolutePath());
                meta.put("name", local.getName());
                path = local.getAbsolutePath();
                // Log download timing
                Log.i("GoodYess", "downloadToLibrary done in " + (endMs - startMs) + "ms bytes=" + local.length());
                readLocal(path, call, meta);
                return;
            } catch (IOException | OutOfMemoryError e) {
                File byName = findByBaseName(lastSegment(path));
                if (byName != null) {
                    Log.i("GoodYess", "download failed (" + e + "), falling back to " + byName.getAbsolutePath());
                    readLocal(byName.getAbsolutePath(), call, null);
                    return;
                }
                call.reject("下载失败：" + e);
                return;
            }
        }
        // A local path that is not a file falls back to a same-named file, if any.
        if (!new File(path).isFile()) {
            File byName = findByBaseName(lastSegment(path));
            if (byName != null) {
                Log.i("GoodYess", "unreadable path " + path + ", falling back to " + byName.getAbsolutePath());
                path = byName.getAbsolutePath();
            }
        }
        readLocal(path, call, null);
    }

    /**
     * Case-insensitive base-name lookup through the whole library tree.
     * Returns the first match in listing order, or null.
     */
    File findByBaseName(String baseName) {
        if (baseName == null || baseName.isEmpty()) return null;
        return findByBaseName(rootDir(), baseName);
    }

    private static File findByBaseName(File dir, String baseName) {
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        for (File k : kids) {
            if (k.isDirectory()) {
                File found = findByBaseName(k, baseName);
                if (found != null) return found;
            } else if (baseName.equalsIgnoreCase(k.getName())) {
                return k;
            }
        }
        return null;
    }

    private void readLocal(String path, PluginCall call, JSObject meta) {
        File f = new File(path);
        // Chunk size is a multiple of 3 bytes so each encoded chunk carries no
        // '=' padding and the chunks concatenate into one valid base64 string.
        byte[] buf = new byte[ENCODE_BLOCK];
        long cap = f.length() / 3 * 4 + 16; // upper bound for encoded chars, for initial allocation only
        StringBuilder sb = new StringBuilder((int) Math.min(cap, MAX_PREALLOC_CHARS));
        try (FileInputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                sb.append(Base64.encodeToString(buf, 0, n, Base64.NO_WRAP));
            }
            JSObject r = new JSObject();
            r.put("data", sb.toString());
            if (meta != null) {
                if (meta.has("path")) r.put("path", meta.getString("path", path));
                if (meta.has("name")) r.put("name", meta.getString("name", f.getName()));
            }
            call.resolve(r);
        } catch (IOException | OutOfMemoryError e) {
            // The rejection carries file size and heap figures for diagnosis.
            call.reject(path + ": " + e
                + " [file=" + (f.length() / 1048576) + "MB"
                + " max=" + (Runtime.getRuntime().maxMemory() / 1048576) + "MB"
                + " free=" + (Runtime.getRuntime().freeMemory() / 1048576) + "MB"
                + "]");
        }
    }

    /** Write a .gys file to a local path (base64 text → binary). Chunk boundaries are a multiple of 4 base64 chars, so each chunk decodes on its own and the decoded chunks concatenate into the original bytes.
     */
    public void writeGys(PluginCall call) {
        String path = call.getString("path");
        String data = call.getString("data");
        if (path == null || data == null) { call.reject("缺少 path 或 data"); return; }
        File out = new File(path);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // Write to ".part" first and promote by rename, so a failed write never
        // leaves a half-written .gys at the target path.
        File part = new File(out.getAbsolutePath() + ".part");
        try (FileOutputStream os = new FileOutputStream(part)) {
            for (int i = 0; i < data.length(); i += DECODE_BLOCK) {
                String chunk = data.substring(i, Math.min(i + DECODE_BLOCK, data.length()));
                os.write(Base64.decode(chunk, Base64.NO_WRAP));
            }
            os.flush(); os.getFD().sync();
        } catch (IOException | OutOfMemoryError e) {
            part.delete();
            call.reject("写入失败：" + e);
            return;
        }
        if (out.exists() && !out.delete()) {
            part.delete();
            call.reject("无法替换已有文件：" + out.getName());
            return;
        }
        if (!part.renameTo(out)) {
            part.delete();
            call.reject("改名失败：" + out.getName());
            return;
        }
        call.resolve();
    }

    /**
     * Names of the immediate subfolders of the library root, excluding the
     * "shared" folder. Empty folders are included.
     */
    public void listFolders(PluginCall call) {
        JSArray folders = new JSArray();
        File[] kids = rootDir().listFiles();
        if (kids != null) {
            for (File d : kids) {
                if (!d.isDirectory()) continue;
                String name = d.getName();
                if (SHARED_DIR.equals(name)) continue;
                folders.put(name);
            }
        }
        JSObject r = new JSObject();
        r.put("folders", folders);
        call.resolve(r);
    }

    /**
     * Lists ONE directory: its subfolders (except "shared") and its `.gys`
     * files, folders first, each group sorted by name ignoring case. A path
     * outside the library root, missing, or not a directory lists the root
     * instead. "parent" is set only while the parent is still inside the root.
     */
    public void listDir(PluginCall call) {
        File root = rootDir();
        String req = call.getString("path");
        File dir = (req == null || req.isEmpty()) ? root : new File(req);
        // Confine navigation to the GoodYess root; checked again after both
        // sides are canonicalized.
        if (!isUnderRoot(root, dir) || !dir.isDirectory()) dir = root;
        try { root = root.getCanonicalFile(); } catch (IOException ignored) {}
        try { dir = dir.getCanonicalFile(); } catch (IOException ignored) {}
        if (!isUnderRoot(root, dir) || !dir.isDirectory()) dir = root;

        JSArray folders = new JSArray();
        JSArray files = new JSArray();
        File[] kids = dir.listFiles();
        if (kids != null) {
            Arrays.sort(kids, new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    boolean da = a.isDirectory(), db = b.isDirectory();
                    if (da != db) return da ? -1 : 1; // folders before files
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File k : kids) {
                String n = k.getName();
                if (k.isDirectory()) {
                    if (SHARED_DIR.equals(n)) continue; // hide the "shared" folder
                    JSObject f = new JSObject();
                    f.put("name", n); f.put("path", canonicalPathOf(k));
                    folders.put(f);
                } else if (n.toLowerCase(Locale.US).endsWith(".gys")) {
                    JSObject f = new JSObject();
                    f.put("name", n);
                    f.put("path", canonicalPathOf(k));
                    f.put("size", k.length());
                    f.put("mtime", k.lastModified());
                    files.put(f);
                }
            }
        }
        JSObject r = new JSObject();
        r.put("path", canonicalPathOf(dir));
        r.put("folders", folders);
        r.put("files", files);
        // Up is offered only when the parent is still inside the root.
        File parent = dir.getParentFile();
        r.put("parent", (dir.equals(root) || parent == null || !isUnderRoot(root, parent))
                ? null : canonicalPathOf(parent));
        call.resolve(r);
    }

    private static String canonicalPathOf(File f) {
        try { return f.getCanonicalPath(); } catch (IOException e) { return f.getAbsolutePath(); }
    }

    private static File canonicalFileOf(File f) {
        try { return f.getCanonicalFile(); } catch (IOException e) { return f.getAbsoluteFile(); }
    }

    private static boolean isUnderRoot(File root, File target) {
        try {
            String r = root.getCanonicalPath();
            String t = target.getCanonicalPath();
            return t.equals(r) || t.startsWith(r + File.separator);
        } catch (IOException e) { return false; }
    }

    /**
     * Move a `.gys` file into a folder of the library root (or the root itself
     * when no folder is given), creating the folder if needed. A name
     * collision in the target is made unique.
     */
    public void moveGys(PluginCall call) {
        String from = call.getString("from");
        String folder = call.getString("folder"); // folder name under the root, or null → root
        if (from == null) { call.reject("缺少 from"); return; }
        File src = new File(from);
        File dstDir = rootDir();
        if (folder != null && !folder.isEmpty()) {
            dstDir = new File(dstDir, folder);
            if (!dstDir.exists()) dstDir.mkdirs();
        }
        File dst = new File(dstDir, src.getName());
        if (dst.exists() && !dst.equals(src)) dst = uniqueChild(dst);
        if (!src.renameTo(dst)) { call.reject("移动失败：" + src.getName()); return; }
        JSObject r = new JSObject();
        r.put("path", dst.getAbsolutePath());
        call.resolve(r);
    }

    /** Rename a `.gys` file in its current folder and resolve {path} with its new absolute path. A `.gys` suffix is applied if omitted; a collision is made unique rather than overwriting.
     */
    public void renameGys(PluginCall call) {
        String path = call.getString("path");
        String newName = call.getString("newName");
        if (path == null || newName == null || newName.isEmpty()) { call.reject("缺少 path 或 newName"); return; }
        File src = new File(path);
        File parent = src.getParentFile();
        String base = newName.toLowerCase().endsWith(".gys") ? newName : newName + ".gys";
        File dst = new File(parent != null ? parent : rootDir(), base);
        if (dst.exists() && !dst.equals(src)) dst = uniqueChild(dst);
        if (!src.renameTo(dst)) { call.reject("重命名失败：" + src.getName()); return; }
        JSObject r = new JSObject();
        r.put("path", dst.getAbsolutePath());
        call.resolve(r);
    }

    /** Create a folder in the library root, or in `parent` when that is an
     *  existing directory inside the root. Names that are empty, "." or "..",
     *  or contain a path separator are refused.
     */
    public void makeFolder(PluginCall call) {
        String name = call.getString("name");
        if (name == null) { call.reject("缺少 name"); return; }
        name = name.trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            call.reject("文件夹名无效");
            return;
        }
        String parent = call.getString("parent");
        File root = rootDir();
        if (parent != null && !parent.trim().isEmpty()) {
            File given = new File(parent.trim());
            if (isUnderRoot(canonicalFileOf(root), given)
                    && given.isDirectory()) {
                root = canonicalFileOf(given);
            }
        }
        File target = new File(root, name);
        if (!target.exists() && !target.mkdirs()) {
            call.reject("新建失败：" + name);
            return;
        }
        JSObject r = new JSObject();
        r.put("path", canonicalPathOf(target));
        call.resolve(r);
    }

    /** Copy a `.gys` as-is to the public Downloads folder (API ≤ 29, when it exists) or else to cache/shared, and resolve {path} with the copy's path. The copy is streamed, never held as base64.
     */
    public void exportGys(PluginCall call) {
        String path = call.getString("path");
        if (path == null || path.isEmpty()) { call.reject("缺少 path"); return; }
        File src = new File(path);
        if (!src.isFile()) { call.reject("文件不存在"); return; }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (Build.VERSION.SDK_INT > 29 || !dir.isDirectory()) {
            dir = new File(getContext().getCacheDir(), SHARED_DIR);
        }
        if (!dir.exists() && !dir.mkdirs()) { call.reject("导出目录不可用"); return; }
        File dest = new File(dir, src.getName());
        if (dest.exists()) dest = uniqueChild(dest);
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush(); out.getFD().sync();
        } catch (IOException e) {
            dest.delete();
            call.reject("导出失败：" + e.getMessage());
            return;
        }
        JSObject r = new JSObject();
        r.put("path", dest.getAbsolutePath());
        call.resolve(r);
    }

    /** Return a free sibling like "name (2).gys" for `dest`; if none is free up to 9999, `dest` itself is returned. */
    private File uniqueChild(File dest) {
        String base = dest.getName();
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String ext = dot > 0 ? base.substring(dot) : "";
        File parent = dest.getParentFile();
        for (int i = 2; i < 10000; i++) {
            File cand = new File(parent, stem + " (" + i + ")" + ext);
            if (!cand.exists()) return cand;
        }
        return dest;
    }

    // --- Word audio cache ---------------------------------------------------
    // Each cached word audio is one file under <root>/wav/<accent>/<word>.mp3,
    // where <accent> is "uk" or "us" and <word> keeps only the lower-cased
    // ASCII letters and digits of the word (at most 64).

    /** <root>/wav/<accent>/<word>.mp3, or null when the word has no usable
     *  characters.
     */
    private File wordAudioPath(String accent, String word) {
        String dir = "uk".equals(accent) ? "uk" : "us";
        StringBuilder sb = new StringBuilder();
        for (char c : word.toLowerCase().toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
            if (sb.length() >= 64) break; // cap pathological input
        }
        if (sb.length() == 0) return null;
        File wav = new File(rootDir(), "wav");
        File d = new File(wav, dir);
        if (!d.exists()) d.mkdirs();
        return new File(d, sb + ".mp3");
    }

    /** Read ONE cached word audio as base64 {data}; data is "" when the file is absent or unreadable.
     */
    public void readWordAudio(PluginCall call) {
        File f = wordAudioPath(call.getString("accent", "us"), call.getString("word", ""));
        JSObject r = new JSObject();
        if (f == null || !f.exists()) { r.put("data", ""); call.resolve(r); return; }
        try (FileInputStream fin = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int n = fin.read(b);
            r.put("data", Base64.encodeToString(b, 0, n < 0 ? 0 : n, Base64.NO_WRAP));
            call.resolve(r);
        } catch (IOException e) { r.put("data", ""); call.resolve(r); } // unreadable reads as a miss
    }

    /** Write ONE word's audio bytes into the cache, replacing any existing copy.
     *  Empty data is a no-op. Rejects on an invalid word or a write failure.
     */
    public void writeWordAudio(PluginCall call) {
        String data = call.getString("data");
        if (data == null || data.isEmpty()) { call.resolve(); return; } // nothing to cache
        File f = wordAudioPath(call.getString("accent", "us"), call.getString("word", ""));
        if (f == null) { call.reject("无效单词"); return; }
        File tmp = new File(f.getAbsolutePath() + ".part");
        try (FileOutputStream fout = new FileOutputStream(tmp)) {
            fout.write(Base64.decode(data, Base64.NO_WRAP));
            fout.flush();
        } catch (IOException e) {
            tmp.delete();
            call.reject("写入失败：" + e.getMessage());
            return;
        }
        if (f.exists() && !f.delete()) {
            tmp.delete();
            call.reject("无法替换已有文件：" + f.getName());
            return;
        }
        if (!tmp.renameTo(f)) {
            tmp.delete();
            call.reject("改名失败：" + f.getName());
            return;
        }
        call.resolve();
    }

    /** File count and total bytes across both accent folders of the cache.
     */
    public void wordAudioCacheInfo(PluginCall call) {
        long count = 0, bytes = 0;
        String[] dirs = {"us", "uk"};
        for (String d : dirs) {
            File dir = new File(new File(rootDir(), "wav"), d);
            File[] kids = dir.listFiles();
            if (kids == null) continue;
            for (File k : kids) { if (k.isFile()) { count++; bytes += k.length(); } }
        }
        JSObject r = new JSObject();
        r.put("count", count);
        r.put("bytes", bytes);
        call.resolve(r);
    }

    // ---- Clipboard --------------------------------------------------------
    // Native access to the OS clipboard, run on the UI thread.

    public void clipboardWrite(PluginCall call) {
        final String text = call.getString("text");
        final String t = text == null ? "" : text;
        getActivity().runOnUiThread(() -> {
            try {
                ClipboardManager cm = (ClipboardManager)
                        getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("GoodYess", t));
                JSObject r = new JSObject(); r.put("ok", true);
                call.resolve(r);
            } catch (Throwable e) {
                call.reject("clipboard write failed: " + e.getMessage());
            }
        });
    }

    public void clipboardRead(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                ClipboardManager cm = (ClipboardManager)
                        getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                String s = null;
                // coerceToText also turns HTML, URI and Intent items into text.
                if (cm.hasPrimaryClip()) {
                    ClipData clip = cm.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        CharSequence cs = clip.getItemAt(0).coerceToText(getContext());
                        if (cs != null) s = cs.toString();
                    }
                }
                JSObject r = new JSObject();
                r.put("text", s);
                call.resolve(r);
            } catch (Throwable e) {
                call.reject("clipboard read failed: " + e.getMessage());
            }
        });
    }

    // ---- Pending open requests --------------------------------------------
    // Open requests from incoming intents are queued here and drained in
    // arrival order by takePendingOpen().

    private static final Deque<JSObject> PENDING = new ArrayDeque<>();

    // "action|data" of the last queued intent, so a redelivered intent is not
    // queued twice.
    private static volatile String LAST_QUEUED = null;

    /** Queue a `goodyess://` link (kind "file") or a VIEW intent's data URI
     * (kind "content") as a pending open request; the intent that was queued
     * last is ignored when it arrives again.
     */
    static void queueFromIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        String key = (intent.getAction() == null ? "" : intent.getAction())
                + "|" + (data == null ? "" : data.toString());
        if (key.equals(LAST_QUEUED)) return;
        LAST_QUEUED = key;
        if (data != null && "goodyess".equals(data.getScheme())) {
            String p = data.getQueryParameter("path");
            if (p == null) p = data.getQueryParameter("url");
            String name = data.getQueryParameter("name");
            String title = data.getQueryParameter("title");
            if (p == null) p = name != null ? name : "";
            JSObject obj = new JSObject();
            obj.put("kind", "file");
            obj.put("value", p);
            if (title != null && !title.isEmpty()) {
                name = title;
            } else if (name == null || name.isEmpty()) {
                name = lastSegment(p);
            }
            obj.put("name", name);
            synchronized (PENDING) { PENDING.add(obj); }
            return;
        }
        // "Open with": a VIEW intent carrying a data URI.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            String name = (title != null && !title.isEmpty()) ? title : lastSegment(data.getLastPathSegment());
            JSObject obj = new JSObject();
            obj.put("kind", "content");
            obj.put("value", data.toString());
            obj.put("name", name);
            synchronized (PENDING) { PENDING.add(obj); }
        }
    }

    /** Take (and clear) every pending open request, in arrival order. */
    public void takePendingOpen(PluginCall call) {
        JSArray requests = new JSArray();
        synchronized (PENDING) {
            while (!PENDING.isEmpty()) requests.put(PENDING.poll());
            LAST_QUEUED = null; // drained — the same intent may queue again
        }
        JSObject r = new JSObject();
        r.put("requests", requests);
        call.resolve(r);
    }

    /** True for a `goodyess://` link or a VIEW intent that carries data. */
    static boolean hasOpenable(Intent intent) {
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data != null && "goodyess".equals(data.getScheme())) return true;
        return Intent.ACTION_VIEW.equals(intent.getAction()) && data != null;
    }

    private static String lastSegment(String p) {
        if (p == null) return "";
        int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        return i >= 0 ? p.substring(i + 1) : p;
    }

    // ---- Auth token -------------------------------------------------------
    // The auth token is kept in app-private SharedPreferences.

    private static final String AUTH_PREFS = "goodyess_auth";
    private static final String ME_URL = "https://www.appsite.example/app_api/auth/me.php";

    public void getAuthToken(PluginCall call) {
        JSObject r = new JSObject();
        try {
            SharedPreferences sp = getContext().getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE);
            r.put("token", sp.getString("token", null));
        } catch (Throwable t) {
            r.put("token", null);   // unreadable prefs behave like "no token"
        }
        call.resolve(r);
    }

    public void setAuthToken(PluginCall call) {
        String token = call.getString("token");
        try {
            SharedPreferences.Editor ed = getContext()
                    .getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE).edit();
            if (token != null && !token.isEmpty()) ed.putString("token", token);
            else ed.remove("token");                 // null/empty token == clear
            ed.apply();
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (Throwable t) {
            call.reject("token store failed: " + t.getMessage());
        }
    }

    public void clearAuthToken(PluginCall call) {
        try {
            getContext().getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE)
                    .edit().remove("token").apply();
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (Throwable t) {
            call.reject("token clear failed: " + t.getMessage());
        }
    }

    /**
     * Opens LoginActivity and resolves {token} once it reports a token.
     */
    public void login(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                Intent i = new Intent(getContext(), LoginActivity.class);
                LoginActivity.pending = new LoginActivity.Result() {
                    @Override public void onToken(String token) {
                        JSObject r = new JSObject();
                        r.put("token", token);
                        call.resolve(r);
                    }
                };
                getActivity().startActivity(i);
            } catch (Throwable t) {
                call.reject("login failed to open: " + t.getMessage());
            }
        });
    }

    /**
     * Calls the /me endpoint with the token on a background thread and resolves
     * {httpStatus, ok, user?}. A missing token or a network failure also
     * resolves (ok:false), never rejects.
     */
    public void verifyMembership(final PluginCall call) {
        final String token = call.getString("token");
        if (token == null || token.isEmpty()) {
            JSObject r = new JSObject();
            r.put("ok", false); r.put("httpStatus", 0); r.put("error", "no_token");
            call.resolve(r);
            return;
        }
        new Thread(() -> {
            JSObject r = new JSObject();
            HttpURLConnection conn = null;
            try {
                URL url = new URL(ME_URL + "?token=" + URLEncoder.encode(token, "UTF-8"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");

                int code = conn.getResponseCode();
                InputStream stream = (code >= 200 && code < 300)
                        ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder body = new StringBuilder();
                if (stream != null) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = br.readLine()) != null) body.append(line);
                    }
                }
                r.put("httpStatus", code);
                r.put("ok", code >= 200 && code < 300);
                // A body that is not valid JSON still resolves, just without `user`.
                try {
                    JSONObject json = new JSONObject(body.toString());
                    JSONObject user = json.optJSONObject("user");
                    if (user != null) r.put("user", JSObject.fromJSONObject(user));
                } catch (Throwable ignore) { /* malformed/absent body -> resolve without user */ }
                call.resolve(r);
            } catch (Throwable t) {
                // Network/timeout/TLS failure: resolve as not ok, never reject.
                r.put("ok", false); r.put("httpStatus", 0); r.put("networkError", true);
                r.put("error", String.valueOf(t.getMessage()));
                call.resolve(r);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Open an https URL on the site's host (or a subdomain) in the system
     * browser. Resolves {ok:true} on success, {ok:false,error} otherwise; any
     * other URL is not launched.
     */
    public void openAuthPage(final PluginCall call) {
        String url = call.getString("url");
        JSObject r = new JSObject();
        if (!isObrarexUrl(url)) { r.put("ok", false); r.put("error", "not_obrarex_url"); call.resolve(r); return; }
        try {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(browser);
            r.put("ok", true);
        } catch (Throwable t) {
            r.put("ok", false); r.put("error", String.valueOf(t.getMessage()));
        }
        call.resolve(r);
    }

    /** True only for https on the site's host (apex or a subdomain). */
    private static boolean isObrarexUrl(String url) {
        if (url == null) return false;
        try {
            Uri u = Uri.parse(url);
            if (!"https".equalsIgnoreCase(u.getScheme())) return false;
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.US);
            return host.equals("appsite.example") || host.endsWith(".appsite.example");
        } catch (Throwable t) { return false; }
    }

    private static byte[] utf8(String s) {
        if (s == null) return new byte[0];
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Copies a content:// source into the private files/GoodYess folder under
     * the given name ("imported.gys" when empty) and returns the copy's path,
     * or null on failure.
     */
    static String importContentUri(Context context, Uri uri, String name) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            File dir = new File(context.getFilesDir(), ROOT_DIR);
            if (!dir.exists()) dir.mkdirs();
            String base = (name == null) ? "" : name.replaceAll("[\\\\/]", "_");
            if (base.isEmpty() || base.equals(".") || base.equals("..")) base = "imported.gys";
            File out = new File(dir, base);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                byte[] b = new byte[64 * 1024];
                int n;
                while ((n = in.read(b)) > 0) fos.write(b, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    static JSONObject safe(JSONObject object) {
        return object == null ? new JSONObject() : object;
    }

}
