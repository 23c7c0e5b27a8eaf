package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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

    /** Taps the text, or the nearest of its containers that takes taps (a tab, a row, an item of a list or list dialog). */
    void tap(String text) {
        View view = find(text);
        assertNotNull("no " + text + " on screen", view);
        while (!view.isClickable() && !(view.getParent() instanceof ListView) && view.getParent() instanceof View parent) view = parent;
        if (view.getParent() instanceof ListView list) {
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else view.performClick();
        settle();
    }

    /** One exchange through the app's own transport, as the signed-in token; returns the reply's JSON. */
    static Wire.Reply call(String endpoint, Object body, String token) {
        try { return Wire.call(endpoint, body == null ? null : body.toString(), token); }
        catch (java.io.IOException error) { throw new AssertionError(error); }
    }

    /** The reply's JSON object. */
    static JSONObject json(Wire.Reply reply) {
        try { return new JSONObject(reply.body); } catch (JSONException error) { throw new AssertionError(error); }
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

    /** A new customer of the account's store; returns its id. */
    static String customer(String token, String name) {
        return json(call("customers", MainActivity.obj("name", name), token)).optString("id");
    }

    /** A receipt opened for a new customer of the account's store, as another phone of the account would, as fixture. */
    static JSONObject receipt(String token, String customer) {
        return json(call("receipts", MainActivity.obj("customerId", customer(token, customer), "receiptId", UUID.randomUUID().toString()), token));
    }

    /** Records 青川（软黄） · 小包 as the app's save does (requestId = scanId): in to the receipt, or out without one. */
    static Wire.Reply record(String token, JSONObject receipt, String raw, int quantity, String order, String requestId) throws JSONException {
        var body = MainActivity.obj("raw", raw, "name", "青川（软黄） · 小包", "direction", receipt == null ? "out" : "in", "quantity", quantity,
                "order", order, "requestId", requestId, "scanId", requestId, "remember", false);
        if (receipt != null) body.put("customerId", receipt.getString("customerId")).put("receiptId", receipt.getString("receiptId"));
        return call("record", body, token);
    }

    /** Stocks one of the code in through a new receipt, and sells it under the order when one is given. */
    static void stock(String token, String raw, String name, String order) {
        var customer = customer(token, "东街供货");
        call("receipts", MainActivity.obj("customerId", customer, "receiptId", "r-" + raw), token);
        call("record", MainActivity.obj("requestId", "in-" + raw, "raw", raw, "direction", "in", "quantity", 1, "name", name,
                "customerId", customer, "receiptId", "r-" + raw), token);
        if (order != null) call("record", MainActivity.obj("requestId", "out-" + raw, "raw", raw, "direction", "out", "quantity", 1, "order", order), token);
    }

    /** The account's blank label codes of a new batch of the count. */
    static JSONArray labels(String token, int count) throws JSONException {
        return json(call("labels", MainActivity.obj("requestId", "r" + count, "name", "", "count", count), token)).getJSONArray("codes");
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

    /** Plays the host: answers the next start-for-result, which asks for the action, with the data (none: cancelled). */
    ShadowActivity.IntentForResult answer(String action, Intent data) {
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        settle();
        return started;
    }

    /** Plays the picker: answers the open-document request with a content Uri that holds the bytes. */
    ShadowActivity.IntentForResult pick(String name, byte[] bytes) {
        var uri = Uri.parse("content://picker/" + name);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return answer(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(uri));
    }

    /** Plays the create-document picker for the request and format (csv, png…); returns the file once the app says 已… done. */
    byte[] saveAs(int request, String format) {
        var uri = Uri.parse("content://documents/saved");
        var bytes = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, bytes);
        ShadowToast.reset();
        var started = answer(Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(uri));
        assertEquals(request, started.requestCode);
        assertTrue(started.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith("." + format));
        until("the file is saved", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已"));
        return bytes.toByteArray();
    }

    /** Exports the shown list as csv or xlsx through 导出表格's format chooser and the picker; returns the file. */
    byte[] export(String format) {
        tap("导出表格");
        tap(format.equals("csv") ? "CSV 文件（.csv）" : "Excel 工作簿（.xlsx）");
        return saveAs(CsvExport.CREATE, format);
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
