package cn.torsatec.inventory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.AndroidKeyStore;
import stubs.InventoryServer;

/**
 * Plays the user and the host: runs the server's replacement on the port that the settings name
 * (fresh for each test, admin boss with password123 and two sub-accounts at most), trusts its certificate, installs the key store stand-in, starts
 * MainActivity and finds, taps and types into what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
    static final String ADMIN = "boss", PASSWORD = "password123";
    InventoryServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void startServer() throws Exception {
        AndroidKeyStore.install();
        var keystore = InventoryServer.keystore();
        HttpsURLConnection.setDefaultSSLSocketFactory(InventoryServer.context(keystore, true).getSocketFactory());
        // With inventory.external set, the tests use the server that the README's command started.
        if (!Boolean.getBoolean("inventory.external"))
            server = new InventoryServer(Integer.getInteger("inventory.port"), ADMIN, PASSWORD, 2, keystore);
    }

    @After public void stopServer() { if (server != null) server.stop(); }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Closes the app as Android would and starts it again. */
    MainActivity restart() {
        controller.pause().stop().destroy();
        return start();
    }

    /** Lets every queued request finish and its reply reach the screen. */
    void settle() {
        for (int round = 0; round < 6; round++) {
            try {
                if (!activity.net.isShutdown()) activity.net.submit(() -> {}).get();
                if (!activity.adviceNet.isShutdown()) activity.adviceNet.submit(() -> {}).get();
            } catch (Exception error) { throw new AssertionError(error); }
            ShadowLooper.idleMainLooper();
        }
    }

    void until(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle();
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
        if (!condition.getAsBoolean()) fail("never: " + what);
    }

    /** The shown views, the newest dialog's first. */
    List<View> views() {
        var found = new ArrayList<View>();
        var dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), found);
        }
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        found.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
    }

    TextView find(String text) {
        for (var view : views())
            if (view instanceof TextView label && !(view instanceof EditText) && text.contentEquals(label.getText())) return label;
        return null;
    }

    boolean shows(String text) {
        return find(text) != null;
    }

    /** Whether any shown text holds the part. */
    boolean showsPart(String part) {
        return views().stream().anyMatch(v -> v instanceof TextView t && t.getText().toString().contains(part));
    }

    /** Taps the text, or the nearest of its containers that takes taps (a tab, a row). */
    void tap(String text) {
        View view = find(text);
        assertNotNull("no " + text + " on screen", view);
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        settle();
    }

    /** One exchange through the app's own transport, as the signed-in token; returns the reply's JSON. */
    static Wire.Reply call(String endpoint, Object body, String token) {
        try { return Wire.call(endpoint, body == null ? null : body.toString(), token); }
        catch (java.io.IOException error) { throw new AssertionError(error); }
    }

    static String signIn(String account, String password) {
        return call("login", MainActivity.obj("account", account, "password", password), null).token;
    }

    /** A sub-account of the admin that has changed its initial password, as fixture. */
    static String subAccount(String sub, String password) {
        var admin = signIn(ADMIN, PASSWORD);
        call("accounts", MainActivity.obj("account", sub, "password", "initial-password"), admin);
        var first = signIn(ADMIN + "/" + sub, "initial-password");
        call("password", MainActivity.obj("currentPassword", "initial-password", "newPassword", password), first);
        return ADMIN + "/" + sub;
    }

    EditText field(String hint) {
        for (var view : views())
            if (view instanceof EditText field && field.getHint() != null && hint.contentEquals(field.getHint())) return field;
        throw new AssertionError("no field " + hint);
    }

    void type(String hint, String text) { field(hint).setText(text); }

    /** The scanner gun types the text, codes ended by line breaks, as a keyboard wedge would. */
    void gun(String typed) {
        var field = views().stream().filter(v -> v instanceof GunField).findFirst().orElseThrow();
        ((GunField) field).getText().append(typed);
        settle();
    }

    /** Signs in as the admin and opens the scan tab with the scanner-gun source, in the mode. */
    void scanDesk(String mode) {
        start();
        login(ADMIN, PASSWORD);
        tap("扫码枪");
        if (!mode.equals("入库")) tap(mode);
    }

    /** Opens a receipt for a new customer from the scan desk. */
    void openReceipt(String customer) {
        tap("新建入库单");
        type("搜索或输入新客户名称", customer);
        tap("新增客户并选用");
        until("the receipt opens", () -> activity.receipt != null && shows(customer));
    }

    String feedback() {
        var lines = new ArrayList<String>();
        for (var view : views())
            if (view instanceof TextView text && isInside(view, activity.desk.feedback)) lines.add(text.getText().toString());
        return String.join("\n", lines);
    }

    static boolean isInside(View view, View parent) {
        for (View at = view; at != null; at = at.getParent() instanceof View up ? up : null) if (at == parent) return true;
        return false;
    }

    /** Plays the picker: answers the latest start-for-result with a content Uri that holds the bytes. */
    void pick(String name, byte[] bytes) {
        var uri = Uri.parse("content://picker/" + name);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        var started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    static byte[] png(Bitmap bitmap) {
        var bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    void login(String account, String password) {
        type("请输入登录账号", account);
        type("请输入密码", password);
        tap("登录");
    }
}
