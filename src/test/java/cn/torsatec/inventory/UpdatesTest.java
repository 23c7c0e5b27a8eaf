package cn.torsatec.inventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.InventoryServer;

/** Job 21: the silent check's badge; 检查更新 downloads, verifies and opens the installer through UpdateProvider. */
@Config(shadows = UpdatesTest.Host.class)
public class UpdatesTest extends Phone {
    /**
     * The host's package manager. Robolectric parses an archive's manifest but returns null when
     * asked for its signers, so this reads the archive's JAR (v1) signers as Android would.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Host extends ShadowApplicationPackageManager {
        @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            var info = super.getPackageArchiveInfo(path, 0);
            if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
            var signers = new LinkedHashSet<Signature>();
            try (var jar = new JarFile(path, true)) {
                for (var entry : Collections.list(jar.entries())) {
                    try (var input = jar.getInputStream(entry)) { input.readAllBytes(); }
                    if (entry.getName().startsWith("META-INF/")) continue;
                    if (entry.getCodeSigners() == null) return null;
                    for (var signer : entry.getCodeSigners())
                        signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
            } catch (Exception error) { return null; }
            info.signingInfo = signing(signers.toArray(new Signature[0]));
            return info;
        }
    }

    static SigningInfo signing(Signature... signers) {
        var info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }

    @After public void unpublish() { System.clearProperty("inventory.release"); }

    static void run(String... command) throws Exception {
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Publishes a release of the app on the mirror: packaged by Debian's aapt and, when signed, signed
     * with the key of the server's certificate, which stands in for the release key here.
     */
    static Path release(int code, String name, boolean signed) throws Exception {
        var folder = Files.createTempDirectory(Files.createDirectories(Path.of("target/releases")), "release");
        var manifest = Files.writeString(folder.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"cn.torsatec.inventory\"/>");
        var apk = folder.resolve("Torsatec.apk");
        run("aapt", "package", "-f", "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--version-code", String.valueOf(code), "--version-name", name, "-F", apk.toString());
        if (signed) run(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", InventoryServer.keystore().getPath(),
                "-storepass", "changeit", apk.toString(), "localhost");
        System.setProperty("inventory.release", apk.toString());
        return apk;
    }

    /** Starts the app and, since Robolectric gives the installed app no signers, sets them as the host would: the release key's. */
    void startSigned() throws Exception {
        start();
        var keys = java.security.KeyStore.getInstance("PKCS12");
        try (var input = Files.newInputStream(InventoryServer.keystore().toPath())) { keys.load(input, "changeit".toCharArray()); }
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo =
                signing(new Signature(keys.getCertificate("localhost").getEncoded()));
        login(ADMIN, PASSWORD);
    }

    /** The next activity started with the action; others (the location permission request) are passed over. */
    Intent started(String action) {
        var shadow = shadowOf(activity);
        until(action, () -> {
            while (shadow.peekNextStartedActivity() != null && !action.equals(shadow.peekNextStartedActivity().getAction())) shadow.getNextStartedActivity();
            return shadow.peekNextStartedActivity() != null;
        });
        return shadow.getNextStartedActivity();
    }

    @Test public void badgeThenCheckDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        var apk = Files.readAllBytes(release(2, "1.0.1", true));
        startSigned();
        until("the silent check sets the badge", () -> shows("我的 · 新版"));
        tap("我的 · 新版");
        assertTrue(showsPart("发现新版 1.0.1"));
        tap("检查更新");
        started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        var installer = started(Intent.ACTION_VIEW);
        assertTrue(shows("安装包已通过校验，请在系统安装界面确认。"));
        assertEquals(UpdateProvider.MIME, activity.getContentResolver().getType(installer.getData()));
        // The installer reads the package through the provider. The stream stays open: closing a
        // ParcelFileDescriptor needs java.io opened to Robolectric, which this build does not do.
        assertArrayEquals(apk, activity.getContentResolver().openInputStream(installer.getData()).readAllBytes());
    }

    @Test public void sameVersionIsLatestAndAnUnsignedReleaseIsRefused() throws Exception {
        release(1, "1.0.0", true);
        startSigned();
        tap("我的");
        tap("检查更新");
        until("the check ends", () -> shows("当前已是最新版本。"));
        assertTrue(shows("我的"));
        release(2, "1.0.1", false);
        tap("检查更新");
        until("verification fails", () -> shows("未能下载或验证安装包，已停止安装。请重新检查更新。"));
    }
}
