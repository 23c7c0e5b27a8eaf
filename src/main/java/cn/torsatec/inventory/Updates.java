/*
 * Checks a release manifest from the mirror bases in Wire.DOWNLOADS and, when its version beats
 * the installed one, downloads the APK, checks its size, SHA-256, package name, version and
 * signers, and then opens the system installer on a content URI from UpdateProvider. Network and
 * file work run on one background thread, and every result is posted back to the UI thread. A
 * result is dropped there unless the captured session still matches and the activity is alive with
 * a session token. The Stage field carries the flow from a check, through download and
 * verification, to the permission screen or the installer, and paused/resumed move it on when the
 * user comes back.
 */
package cn.torsatec.inventory;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class Updates {

    /**
     * SILENT is a check nobody asked for, so a found release only sets the badge; CHECKING is a
     * user request, so a found release goes straight on to prepare.
     */
    private enum Stage {
        IDLE,
        SILENT,
        CHECKING,
        PREPARING,
        SETTINGS,
        INSTALLER
    }

    /**
     * Three dot-separated groups of one to nine digits, such as "1.12.3"; nine digits keep each
     * part inside int range for Integer.parseInt in newerThan.
     */
    private static final String VERSION = "[0-9]{1,9}(\\.[0-9]{1,9}){2}";
    /**
     * Byte limit for the manifest body, passed to fetch as its expected size.
     */
    private static final int MAX_MANIFEST = 32 * 1024;
    /**
     * Upper bound on the APK size a manifest may declare.
     */
    private static final int MAX_APK = 64 * 1024 * 1024;

    final String installedName;
    private final MainActivity activity;
    private final PackageInfo installed;
    /**
     * A single thread, so a lookup and a download never run at the same time; task holds the
     * latest submission so reset can cancel it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Future<?> task;
    /**
     * Incremented by reset; background work captures it at submit time and ignores its result once
     * it differs.
     */
    private int session;
    private Stage stage = Stage.IDLE;
    /**
     * The activity.epoch seen when the user pressed check, or -1 when no request is live; canOpen
     * needs it to still equal epoch, so leaving the page stops the installer from opening.
     */
    private int requestedEpoch = -1;
    private String message = "";
    private Release release;
    private TextView check;
    private TextView status;
    private TextView details;

    /**
     * Reading our own package info is expected to succeed, so a failure becomes an unchecked
     * IllegalStateException.
     */
    Updates(MainActivity activity) {
        this.activity = activity;
        try {
            installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
        installedName = installed.versionName;
    }

    /**
     * Starts a silent lookup only from IDLE, so a check already in flight is never doubled.
     */
    void automatic() {
        if (stage == Stage.IDLE && current(session)) lookUp(Stage.SILENT);
    }

    /**
     * Dropping the views makes render update only the badge, and clearing requestedEpoch stops a
     * pending check from opening the installer later.
     */
    void detach() {
        check = null;
        status = null;
        details = null;
        requestedEpoch = -1;
    }

    /**
     * The session bump comes first, so callbacks already queued on the UI thread return early;
     * cancel(true) interrupts the worker, whose loops check the interrupt flag.
     */
    void reset() {
        session++;
        if (task != null) task.cancel(true);
        release = null;
        stage = Stage.IDLE;
        requestedEpoch = -1;
        message = "";
        activity.updateBadge(false);
    }

    /**
     * After shutdownNow the executor takes no more tasks, so nothing may call automatic or
     * checkNow afterwards.
     */
    void close() {
        reset();
        worker.shutdownNow();
    }

    private boolean current(int value) {
        return value == session
                && activity.tab >= 0
                && !activity.isDestroyed()
                && !activity.isFinishing()
                && activity.sessionToken() != null;
    }

    /**
     * True only while the update page (tab 2) is shown on an active activity with the views
     * attached and no overlay showing; this gates both user checks and opening the installer.
     */
    private boolean profile() {
        return current(session)
                && activity.active
                && activity.tab == 2
                && details != null
                && (activity.overlay == null || !activity.overlay.isShowing());
    }

    void attach(LinearLayout body) {
        details = activity.add(
                body,
                activity.label("", 15, Screen.INK, true),
                12);
        activity.note(
                body,
                "点“检查更新”后，有新版会自动下载并校验。请在系统中确认安装。",
                7);
        status = activity.note(body, "", 7);
        check = activity.add(
                body,
                activity.button("检查更新", true, this::checkNow),
                10);
        // attach sets details, status and check together, so render's single null check on details
        // covers all three.
        render();
    }

    private void render() {
        // The badge is updated even when no views are attached.
        activity.updateBadge(release != null);
        if (details == null) return;
        details.setVisibility(release == null ? View.GONE : View.VISIBLE);
        if (release != null) {
            details.setText("发现新版 " + release.name
                    + "   ·   " + Formatter.formatFileSize(activity, release.size)
                    + (release.notes.isEmpty() ? "" : "\n" + release.notes));
        }
        status.setText(message);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        // Matches checkNow's guard: the button is live only when a press would do something.
        activity.enable(check, stage == Stage.IDLE || stage == Stage.SILENT);
    }

    private void checkNow() {
        if (!profile()) return;
        if (stage != Stage.IDLE && stage != Stage.SILENT) return;
        if (activity.exports.busy()) {
            activity.toast("请在表格导出完成后再检查更新。");
            return;
        }
        requestedEpoch = activity.epoch;
        // A silent lookup is already running, so it is promoted instead of starting a second one;
        // the running task reads stage when it finishes and then goes on to prepare.
        if (stage == Stage.SILENT) {
            stage = Stage.CHECKING;
            render();
        } else {
            lookUp(Stage.CHECKING);
        }
    }

    /**
     * The stage is set before submitting, so the button is disabled before any work starts.
     */
    private void lookUp(Stage next) {
        int wanted = session;
        stage = next;
        message = "正在检查更新…";
        render();
        task = worker.submit(() -> {
            try {
                Release latest = manifest();
                boolean available = latest.newerThan(installed);
                activity.runOnUiThread(() -> {
                    // Stale result: either reset ran since submit, or the activity or session is
                    // gone.
                    if (!current(wanted)) return;
                    release = available ? latest : null;
                    // Only a user-requested check that can still open the installer goes on to
                    // download; a silent check just records the release for the badge and the
                    // details line.
                    if (available && stage == Stage.CHECKING && canOpen()) {
                        prepare(latest, false);
                    } else {
                        // An empty message when a release exists, so only the details line shows
                        // it.
                        finish(available ? "" : "当前已是最新版本。");
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!current(wanted)) return;
                    release = null;
                    finish("检查更新失败，请检查网络后重试。");
                });
            }
        });
    }

    private void finish(String text) {
        stage = Stage.IDLE;
        requestedEpoch = -1;
        message = text;
        render();
    }

    private boolean canOpen() {
        return requestedEpoch == activity.epoch
                && profile()
                && !activity.exports.busy();
    }

    /**
     * SETTINGS keeps the request, because going to the permission screen pauses the activity; any
     * other pause lets the request lapse.
     */
    void paused() {
        if (stage != Stage.SETTINGS) requestedEpoch = -1;
    }

    /**
     * Coming back from the installer ends the flow. Coming back from settings re-verifies the
     * cached file with afterSettings set, which also keeps openSystem from sending the user to
     * settings a second time.
     */
    void resumed() {
        if (stage == Stage.INSTALLER) {
            finish("若未完成安装，可再次点“检查更新”。");
        } else if (stage == Stage.SETTINGS) {
            if (canOpen() && allowed()) {
                prepare(release, true);
            } else {
                finish("未获得系统安装授权，已停止安装。点“检查更新”可重试。");
            }
        }
    }

    private boolean allowed() {
        try {
            // A SecurityException counts as not allowed.
            return activity.getPackageManager().canRequestPackageInstalls();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * With afterSettings true the file must already be on disk from an earlier download; a missing
     * or changed file fails verify and ends the flow.
     */
    private void prepare(Release latest, boolean afterSettings) {
        int wanted = session;
        stage = Stage.PREPARING;
        message = afterSettings ? "正在复核安装包…" : "正在准备更新…";
        render();
        task = worker.submit(() -> {
            try {
                File directory = UpdateProvider.directory(activity);
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException();
                }
                // Named by the expected hash, so a file left by an earlier download of the same
                // release is verified and reused instead of downloaded again.
                File target = new File(directory, latest.hash + ".apk");
                if (afterSettings || target.exists()) {
                    try {
                        verify(target, latest);
                    } catch (Exception error) {
                        // When the failure came from an interrupt, it says nothing about the file,
                        // so the file is kept.
                        if (!Thread.currentThread().isInterrupted()) target.delete();
                        throw error;
                    }
                } else {
                    // Progress runs on the UI thread and is ignored once the stage has moved on;
                    // 100 means the bytes are in and verification comes next.
                    download(directory, target, latest, percent -> activity.runOnUiThread(() -> {
                        if (!current(wanted) || stage != Stage.PREPARING) return;
                        message = percent == 100
                                ? "正在校验安装包…"
                                : "正在下载更新  " + percent + "%";
                        if (status != null) status.setText(message);
                    }));
                }
                activity.runOnUiThread(() -> {
                    if (!current(wanted)) return;
                    // The package is verified but the user left the page, so the file stays on
                    // disk for the next check to reuse.
                    if (!canOpen()) {
                        finish("安装包已通过校验，点“检查更新”可继续。");
                        return;
                    }
                    openSystem(latest, afterSettings);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!current(wanted)) return;
                    finish("未能下载或验证安装包，已停止安装。请重新检查更新。");
                });
            }
        });
    }

    /**
     * With permission granted the installer opens. Without it, the first attempt sends the user to
     * the unknown-sources screen; an attempt coming back from that screen stops instead of looping
     * there.
     */
    private void openSystem(Release latest, boolean afterSettings) {
        try {
            if (allowed()) {
                stage = Stage.INSTALLER;
                message = "安装包已通过校验，请在系统安装界面确认。";
                render();
                activity.startActivity(installer(latest.hash));
            } else if (!afterSettings) {
                stage = Stage.SETTINGS;
                message = "请允许「" + activity.getString(R.string.app_name)
                        + "」安装应用，返回后自动继续。";
                render();
                activity.toast(message);
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } else {
                finish("系统安装授权已失效，已停止安装。");
            }
        } catch (ActivityNotFoundException | SecurityException error) {
            finish("无法打开系统安装界面，请检查安装权限后重试。");
        }
    }

    /**
     * The ClipData and the read-grant flag give the installer access to the content URI.
     */
    private Intent installer(String hash) {
        Uri uri = UpdateProvider.uri(hash);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, UpdateProvider.MIME);
        intent.setClipData(ClipData.newRawUri(
                activity.getString(R.string.app_name) + ".apk", uri));
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Tries each base in order and returns the first manifest that both downloads and parses into
     * a valid Release. Network and JSON errors move on to the next base. The winning base is
     * stored as mirror so the APK download tries it first.
     */
    static Release manifest() throws IOException {
        for (String base : Wire.DOWNLOADS) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                fetch(base, false, output, MAX_MANIFEST, null);
                Release found = new Release(
                        new JSONObject(output.toString("UTF-8")));
                found.mirror = base;
                return found;
            } catch (IOException | JSONException ignored) {
            }
        }
        throw new IOException("No update metadata");
    }

    private void download(
            File directory,
            File target,
            Release latest,
            IntConsumer progress)
            throws Exception {
        // The temporary file sits in the target directory so the later move stays on one
        // filesystem; finally removes it if it was not moved.
        File temporary = File.createTempFile("incoming-", ".apk", directory);
        try {
            // LinkedHashSet puts the manifest's mirror first and skips it when the full list
            // repeats it.
            Set<String> candidates = new LinkedHashSet<>();
            candidates.add(latest.mirror);
            candidates.addAll(Wire.DOWNLOADS);
            for (String base : candidates) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    fetch(base, true, output, latest.size, progress);
                } catch (IOException error) {
                    // Transfer failed on this mirror; try the next one.
                    continue;
                }
                // A verify failure is not caught here, so wrong bytes stop the whole download
                // instead of trying another mirror.
                verify(temporary, latest);
                // An interrupt after verification leaves the file unmoved.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException();
                }
                Files.move(
                        temporary.toPath(),
                        target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                // Removes other hash-named APKs, keeping only this release; temporary files named
                // "incoming-…" do not match the pattern.
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!target.equals(file)
                                && file.getName().matches("[a-f0-9]{64}\\.apk")) {
                            file.delete();
                        }
                    }
                }
                return;
            }
            throw new IOException("No package");
        } finally {
            temporary.delete();
        }
    }

    /**
     * Refuses any base outside Wire.DOWNLOADS and does not follow redirects. The size is checked
     * against expected three times: the declared length, a running count while reading, and for
     * the APK an exact match at the end.
     */
    private static void fetch(
            String base,
            boolean apk,
            OutputStream sink,
            long expected,
            IntConsumer progress)
            throws IOException {
        if (!Wire.DOWNLOADS.contains(base)) throw new IOException();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                base + (apk ? "/Torsatec.apk" : "/release.json"))
                .openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(4_500);
            connection.setReadTimeout(apk ? 18_000 : 6_000);
            // Identity encoding keeps the declared length equal to the bytes read.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException();
            }
            long declared = connection.getContentLengthLong();
            // The manifest may be shorter than its cap; the APK's declared length, when given,
            // must equal the release size exactly.
            if (declared > expected || apk && declared >= 0 && declared != expected) {
                throw new IOException();
            }
            long received = 0;
            // Starting at -5 makes the first chunk report even at 0%. With chunks reaching 3%, 7%
            // and 12%, it reports 3, skips 7 (below 8), then reports 12.
            int lastPercent = -5;
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException();
                    }
                    received += read;
                    if (received > expected) {
                        throw new IOException();
                    }
                    sink.write(buffer, 0, read);
                    if (progress != null) {
                        // The earlier check keeps received at or below expected, so percent stays
                        // in 0..100; progress is only passed for the APK, whose size is at least
                        // 1.
                        int percent = (int) (received * 100 / expected);
                        if (percent >= lastPercent + 5 || percent == 100) {
                            lastPercent = percent;
                            progress.accept(percent);
                        }
                    }
                }
            }
            // A body that ends early is rejected for the APK.
            if (apk && received != expected) throw new IOException();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Checks the file itself, then its SHA-256 against the manifest, then the archive's package
     * name, version name, version code and signer set against the installed app.
     */
    private void verify(File file, Release latest) throws Exception {
        if (!file.isFile()
                || file.length() != latest.size
                || Files.isSymbolicLink(file.toPath())) {
            throw new IOException();
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException();
                }
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder localHash = new StringBuilder();
        for (byte value : digest.digest()) {
            // Adding 0x100 forces three hex digits and substring drops the leading 1, giving two
            // lowercase digits; for example 0x0a becomes "10a", then "0a".
            localHash.append(Integer.toHexString((value & 0xff) + 0x100).substring(1));
        }
        if (!latest.hash.contentEquals(localHash)) throw new IOException();

        PackageManager manager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo downloaded = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        // newerThan is checked again against package info read now, not the copy kept from
        // construction.
        if (downloaded == null
                || !latest.newerThan(current)
                || !current.packageName.equals(downloaded.packageName)
                || !latest.name.equals(downloaded.versionName)
                || latest.code != code(downloaded)
                || !signers(current).equals(signers(downloaded))) {
            throw new IOException();
        }
    }

    /**
     * Only a non-empty set with no null or duplicate entries is returned; verify requires the
     * installed and downloaded sets to be equal.
     */
    private static Set<Signature> signers(PackageInfo value) throws IOException {
        Signature[] values;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (value.signingInfo == null) throw new IOException();
            values = value.signingInfo.getApkContentsSigners();
        } else {
            values = value.signatures;
        }
        if (values == null || values.length == 0) throw new IOException();
        Set<Signature> found = new HashSet<>(Arrays.asList(values));
        if (found.contains(null) || found.size() != values.length) {
            throw new IOException();
        }
        return found;
    }

    /**
     * Reads the long version code from P onward and the int versionCode before P.
     */
    private static long code(PackageInfo value) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? value.getLongVersionCode()
                : value.versionCode;
    }

    /**
     * One parsed manifest entry; the constructor throws IOException unless every field passes
     * validation.
     */
    static final class Release {
        final String name;
        final String hash;
        final long size;
        final long code;
        final String notes;
        /**
         * Defaults to the first base until manifest sets the base that served it.
         */
        private String mirror = Wire.DOWNLOADS.get(0);

        Release(JSONObject value) throws IOException {
            name = value.optString("versionName", "");
            // Lowercased so it can compare with the lowercase hex that verify builds.
            hash = value.optString("sha256", "").toLowerCase(Locale.ROOT);
            Object notice = value.opt("notes");
            size = integer(value.opt("size"));
            // A manifest with no versionCode and name "1.1.0" is given code 2; any other missing
            // code fails in integer.
            code = !value.has("versionCode") && "1.1.0".equals(name)
                    ? 2L
                    : integer(value.opt("versionCode"));
            // A string notes value longer than 2,000 characters is rejected; other notes values
            // are passed to Wire.notice.
            if (!name.matches(VERSION)
                    || !hash.matches("[a-f0-9]{64}")
                    || size < 1
                    || size > MAX_APK
                    || code < 1
                    || code > Integer.MAX_VALUE
                    || notice instanceof String
                    && ((String) notice).length() > 2_000) {
                throw new IOException();
            }
            notes = Wire.notice(notice, "");
        }

        /**
         * Only Integer or Long values are accepted, so a JSON string "5" or the number 5.0 is
         * rejected.
         */
        private static long integer(Object value) throws IOException {
            if (!(value instanceof Integer) && !(value instanceof Long)) {
                throw new IOException();
            }
            return ((Number) value).longValue();
        }

        /**
         * The version code must be higher and the version name must also be numerically higher.
         * For example, 1.10.0 beats 1.9.5 because 10 > 9. Equal names, or an installed name that
         * does not match VERSION, count as not newer.
         */
        boolean newerThan(PackageInfo current) {
            if (code <= code(current)
                    || current.versionName == null
                    || !current.versionName.matches(VERSION)) {
                return false;
            }
            String[] next = name.split("\\.");
            String[] installedPart = current.versionName.split("\\.");
            for (int index = 0; index < 3; index++) {
                int difference = Integer.compare(
                        Integer.parseInt(next[index]),
                        Integer.parseInt(installedPart[index]));
                if (difference != 0) return difference > 0;
            }
            return false;
        }
    }
}
