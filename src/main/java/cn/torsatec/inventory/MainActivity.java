/*
 * Runs the app's single activity, which restores a saved session, checks it with the server, and
 * then shows either the login form or one of three tabs: scan desk, book or profile. Every server
 * call goes through request. It serialises the body, runs Wire.call on a single background thread,
 * parses the reply into a Result and hands it back on the UI thread. An epoch counter is bumped by
 * clearView and onDestroy, so replies meant for a screen that has since been torn down are
 * dropped. Permission and activity results are routed by request code to the scan desk, exports,
 * labels or the product-photo flow.
 */
package cn.torsatec.inventory;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import java.text.Normalizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Screen {
   /**
    * token is the session cookie from login or the vault, and is null once signed out.
    * pickingPhoto is the product awaiting a photo result; it is cleared on every result and on
    * every failure to start a picker.
    */
   private String token, pickingPhoto;
   int source;
   boolean active;
   boolean manager;
   Vault vault;
   /**
    * Each request snapshots this value and compares it in its callback, so bumping it cancels
    * delivery of every reply still in flight.
    */
   int epoch;
   boolean admin;
   String account = "", storeName = "";
   /**
    * -1 means no tab is shown (the login or forced-password screen). Otherwise it indexes the
    * header titles in navigate, so it must stay within 0 to 2.
    */
   int tab = -1;
   Receipt receipt; ScanLocation location; ScanDesk desk; Updates updates;
   /**
    * With one thread, tasks run one at a time in submission order. That includes the vault load,
    * ordinary requests and logout.
    */
   final ExecutorService net = Executors.newSingleThreadExecutor();
   /** Separate executor for advice requests. */
   final ExecutorService adviceNet = Executors.newSingleThreadExecutor();
   final CsvExport exports = new CsvExport(this);
   final LabelDesk labels = new LabelDesk(this);
   /**
    * The most recently shown dialog, kept so clearView and onDestroy can dismiss it.
    */
   android.app.AlertDialog overlay;

   protected void onCreate(Bundle state) {
      super.onCreate(state);
      vault = new Vault(this); updates = new Updates(this); location = new ScanLocation(this);
      // The stored "source" preference wins. Without it, a model name containing "M9" defaults to
      // 1 and anything else to 0.
      source = getPreferences(MODE_PRIVATE).getInt("source",
         android.os.Build.MODEL.toUpperCase(java.util.Locale.ROOT).contains("M9") ? 1 : 0);
      screen(); var loading = scrolling();
      loading.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      loading.addView(new android.widget.ProgressBar(this));
      var note = note(loading, "正在连接库存服务器…", 15);
      note.setGravity(Gravity.CENTER);
      // The vault is read off the UI thread. The activity may have finished by the time the result
      // arrives, hence the check before touching the UI.
      net.execute(() -> { var saved = vault.load(); runOnUiThread(() -> {
         if (isDestroyed() || isFinishing()) return; token = saved;
         if (saved == null) { login(""); return; }
         // A saved token is only trusted after "session" confirms it. A status of 0, 5xx or 408
         // gets the network message; any other failure gets the expired message.
         request("session", null, r -> {
            if (r.ok() && r.json.optBoolean("authenticated")) enter(r.json);
            else login(r.offline() ? "未连上服务器，请检查网络后重新登录。" : "登录已过期，请重新登录。");
         });
      }); });
   }

   /**
    * Takes alternating key and value arguments, e.g. obj("account", "a", "mustChange", true) gives
    * {"account":"a","mustChange":true}. An odd count overruns the array and a non-String key fails
    * the cast. A JSONException from put is rethrown unchecked.
    */
   static JSONObject obj(Object... kv) {
      var object = new JSONObject();
      try { for (var i = 0; i < kv.length; i += 2) object.put((String) kv[i], kv[i + 1]); }
      catch (org.json.JSONException error) { throw new IllegalArgumentException(error); }
      return object;
   }

   String sessionToken() { return token; }

   /**
    * json and rows start empty, so callers can read fields without null checks whichever shape the
    * reply had. A status of 0 means no usable reply arrived.
    */
   static final class Result {
      JSONObject json = new JSONObject(); JSONArray rows = new JSONArray();
      String cookie; int status;
      /**
       * Example: 503 gives ok false and offline true; 404 gives ok false and offline false, so
       * error() falls back to the retry text rather than the network text.
       */
      boolean ok() { return status >= 200 && status < 300; } boolean offline() { return status == 0 || status >= 500 || status == 408; }
      String error() { return Wire.notice(json.opt("error"), offline() ? "连接中断，请检查网络和设备时间。" : "操作未完成，请重试。"); }
   }

   // ── Auth + global lifecycle ──

   void request(String path, JSONObject body, java.util.function.Consumer<Result> then) {
      // Captured before queueing so the callback can tell whether the view was rebuilt in the
      // meantime.
      var requestEpoch = epoch;
      // Advice requests run on their own executor and skip the session checks below.
      var advice = path.equals("aistatus") || path.equals("aireview");
      var invites = path.equals("register") || path.equals("invites");
      // Strict calls pass strict to Wire.call. On Wire.Unavailable they become a 409 with an
      // explanatory message instead of a silent offline status.
      var strict = invites || path.equals("accounts") || path.equals("revision") || path.equals("correct")
         || (path.equals("overview") && !account.equals(body.optString("account")));
      // Token and body are read here on the UI thread, so a later login or logout does not change
      // what this call sends.
      var sentToken = token; var payload = body == null ? null : body.toString();
      (advice ? adviceNet : net).execute(() -> {
         var result = new Result();
         // Top-level arrays fill rows and objects fill json. Any other value, or unparseable text,
         // throws and ends with status 0.
         try { var reply = Wire.call(path, payload, sentToken, strict); var value = new JSONTokener(reply.body).nextValue();
            if (value instanceof JSONArray array) result.rows = array;
            else if (value instanceof JSONObject object) result.json = object;
            else throw new JSONException("Response");
            // Status is set only after a successful parse, so a server that answered with garbage
            // still looks offline to the caller.
            result.status = reply.status; result.cookie = reply.token; }
         catch (Wire.Unavailable error) { if (strict) { result.status = 409; result.json = obj("error", invites ? "未能确认邀请注册，请检查网络或升级服务器后再试。" : "未能确认门店隔离，请检查网络或升级服务器后再试。"); } else result.status = 0; }
         catch (Exception error) { result.status = 0; }
         runOnUiThread(() -> {
            if (requestEpoch != epoch || isDestroyed() || isFinishing()) return;
            if (advice) { then.accept(result); return; }
            // A must_change 403 sends the user to the forced-password screen unless the failing
            // call is the password change itself, which would otherwise loop.
            if (result.status == 403 && "must_change".equals(result.json.optString("code")) && !path.equals("password"))
               enter(obj("account", account, "mustChange", true));
            else if (result.status == 401 && !path.equals("login") && !path.equals("password"))
               login("会话已过期，请重新登录后核对流水。");
            else then.accept(result);
         });
      });
   }

   /**
    * Bumping epoch first makes pending callbacks for the old screen no-ops before the desk, dialog
    * and helpers are torn down.
    */
   void clearView() {
      epoch++; exports.clear(); labels.clear(); updates.detach();
      if (desk != null) { desk.destroy(); desk = null; }
      if (overlay != null) { overlay.dismiss(); overlay = null; }
      screen();
   }

   /** Clears the session and shows the login form. */
   void login(String reason) {
      // Clears the vault too, so the next launch starts at the login form instead of retrying the
      // old token.
      receipt = null; updates.reset(); clearView();
      tab = -1; account = ""; storeName = ""; admin = false; manager = false;
      token = null; pickingPhoto = null; vault.clear();
      ProductView.clear();
      // Heights under 645dp use the compact layout, e.g. 640dp gives a 154dp banner, 14dp card
      // padding and no version line.
      var compact = getResources().getConfiguration().screenHeightDp < 645;
      var page = scrolling(); pad(page, 0, 0);
      photograph(page, compact ? 154 : 196,
         getString(R.string.brand_name), getString(R.string.app_tagline), true);

      var panel = card(); pad(panel, 18, compact ? 14 : 20);
      var tabs = add(panel, row(), 0);
      across(tabs, label("登录账本", 21, INK, true), 0, 1);
      addRegistrationButton(tabs);
      note(panel, "管理员直接输入账号", 5);
      add(panel, label("子账号格式    管理员账号/子账号", 13, ACCENT, true), 2);
      var username = add(panel, input("请输入登录账号", false), 9); symbol(username, R.drawable.ic_user); username.setContentDescription("登录账号");
      var password = field(panel, "密码", "请输入密码", true);
      username.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
      password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
      username.setImeOptions(EditorInfo.IME_ACTION_NEXT);
      password.setImeOptions(EditorInfo.IME_ACTION_DONE);
      var status = add(panel, label(reason, 13, RED, false), 7);
      status.setMinHeight(dp(16));
      // Created with an empty action and wired below, because the listener needs a reference to
      // the button itself.
      var button = add(panel, button("登录", true, () -> {}), 8);
      button.setOnClickListener(view -> {
         var owner = username.getText().toString().trim(); var secret = password.getText().toString();
         if (owner.isEmpty() || secret.isEmpty()) { status.setText("请输入账号和密码。"); return; }
         // The limit counts code points, so a character outside the BMP counts once, not twice.
         if (owner.codePointCount(0, owner.length()) > 81) { status.setText("登录账号最多 81 个字符。"); return; }
         hideKeyboard(); status.setText(""); button.setText("正在登录…"); enable(button, false);
         request("login", obj("account", owner, "password", secret), reply -> {
            enable(button, true); button.setText("登录");
            // Success needs a 2xx status, a returned cookie and authenticated true. Anything short
            // of that shows the server's error.
            if (reply.ok() && reply.cookie != null && reply.json.optBoolean("authenticated")) {
               token = reply.cookie;
               // When saving fails, the token still works for this run but is not restored on the
               // next launch.
               if (!vault.save(token)) toast("本机暂不支持保存登录状态，退出应用后需重新登录。");
               password.setText(""); enter(reply.json);
            } else status.setText(reply.error());
         });
      });
      // The Done key only clicks while the button is enabled, which blocks a second submit during
      // a pending login. The action is consumed either way.
      password.setOnEditorActionListener((view, action, event) -> { if (action == EditorInfo.IME_ACTION_DONE) { if (button.isEnabled()) button.performClick(); return true; } return false; });
      var width = getResources().getDisplayMetrics().widthPixels;
      // The card is 420dp wide at most and never wider than the screen minus a margin on each
      // side.
      var cardWidth = Math.min(dp(420), width - dp(margin()) * 2);
      var lp = new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = dp(compact ? 12 : 18);
      page.addView(panel, lp);
      pad(note(page, "授权后记录扫码位置。管理员可查看本店子账号的扫码记录和库存。",
         compact ? 12 : 18), margin() + 6, 0);
      if (!compact) {
         var version = note(page, getString(R.string.app_name) + "   " + updates.installedName, 12);
         version.setGravity(Gravity.CENTER); pad(version, 0, 8);
      }
   }


   void addRegistrationButton(LinearLayout row) {
      // Weight 0 after the title's weight 1 pushes the button to the row's right edge.
      var register = across(row, button("邀请码注册", false, () -> accountForm("register")), 6, 0);
      tappable(register, Color.WHITE, 8, 0);
      register.setTextColor(ACCENT);
      register.setTextSize(14); pad(register, 2, 5);
      register.setMinHeight(dp(40));
   }

   void enter(JSONObject profile) {
      receipt = null;
      account = profile.optString("account");
      admin = profile.optBoolean("admin");
      manager = profile.optBoolean("manager");
      // Admins and managers are their own store. Sub-accounts take the profile's "store" field, or
      // an empty string if it is absent.
      storeName = admin || manager ? account : profile.optString("store", "");
      // A forced password change shows a locked screen and opens the form at once. It returns
      // before navigate, so no tabs are offered.
      if (profile.optBoolean("mustChange")) {
         updates.reset(); clearView(); tab = -1;
         header("首次登录", account);
         var p = add(scrolling(), card(), 15);
         title(p, "请先更换初始密码");
         note(p, "设置新密码后重新登录，即可进入本店账本。", 8);
         add(p, button("设置新密码", true, () -> accountForm("password")), 16);
         add(p, button("退出登录", false, this::signOut), 9);
         accountForm("password");
         return;
      }
      navigate(0); updates.automatic();
   }

   void signOut() {
      // Logout is sent with the captured token and its errors are ignored. The local sign-out does
      // not wait for it.
      var closing = token; net.execute(() -> { try { Wire.call("logout", "{}", closing); } catch (Exception ignored) {} });
      login("");
   }

   /**
    * Refuses while the scan desk has unregistered scans. navigate and the back key both obey it.
    */
   boolean leave() {
      if (desk != null && desk.busy()) { toast("请先处理待登记的扫码。"); return false; }
      return true;
   }

   // ── Screen frame ──

   void navigate(int next) { navigate(next, null); }

   void navigate(int next, Receipt focus) {
      if (!leave()) return;
      clearView(); tab = next;
      header(new String[] {getString(R.string.app_name), "库存与流水", "我的账本"}[tab], account);
      if (tab == 0) {
         desk = new ScanDesk(this); desk.draw();
         // Location tracking runs only on the scan tab. The prompt is skipped once the
         // "askedLocation" preference is true.
         location.start();
         if (!location.allowed()
               && !getPreferences(MODE_PRIVATE).getBoolean("askedLocation", false)) location.prompt();
      }
      if (tab == 1) new Book(this, focus).show();
      if (tab == 2) profile();
      tabs(tab, this::navigate);
   }

   void profile() {
      var page = scrolling(); pad(page, margin(), 4);
      var hero = add(page, row(), 0); hero.setBackground(shape(PINE, 16, 0));
      pad(hero, 16, 19);
      var image = new android.widget.ImageView(this); image.setImageResource(R.drawable.ichnaia_icon);
      hero.addView(image, dp(48), dp(48));
      var who = across(hero, column(), 14, 1);
      add(who, label(account, 21, Color.WHITE, true), 0);
      // The role line reads: admin or manager first, then an empty store as an independent
      // account, otherwise a sub-account under storeName.
      add(who, label(admin || manager ? "管理员 · 管理本店成员"
            : storeName.isEmpty() ? "独立账号 · 独立库存" : "子账号 · 所属管理员 " + storeName,
            13, ICE, false), 4);
      var links = add(page, card(), 12); pad(links, 16, 4);
      var team = new Team(this);
      link(links, "我的扫码记录", R.drawable.ic_log, team::ownScans);
      divider(links); link(links, "打印标签", R.drawable.ic_print, labels::open);
      if (!admin) { divider(links); link(links, "修改登录密码", R.drawable.ic_key, () -> accountForm("password")); }
      if (admin || manager) team.addTo(page);
      var locationCard = add(page, card(), 12); title(locationCard, "扫码设置");
      link(locationCard, this.location.allowed() ? "管理定位权限" : "允许扫码定位", R.drawable.ic_pin, () -> {
         // Prompts in-app only when not yet allowed and Android still offers a rationale.
         // Otherwise it opens the app's system settings, which covers both granted and permanently
         // denied.
         if (!this.location.allowed() && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) this.location.prompt();
         else try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); }
         catch (ActivityNotFoundException error) { toast("请在系统设置中管理位置权限。"); }
      });
      note(locationCard, "只在扫码时记录可用位置。点上次扫码地点可在地图中查看。", 0);
      var returns = add(page, card(), 12);
      title(returns, "一码一件 · 退货核验");
      note(returns, "入库时逐件扫包装上的唯一二维码。整条和小包分开计件。出库时填写销售单号，再扫同一个码。", 9);
      note(returns, "退货时填原单号，扫实物核对本账号的出库记录。遇到同码多件、贴标或包装异常，请人工复核。", 9);
      note(returns, "M9 按机身扫码键连扫。蓝牙扫码枪使用键盘模式，结束符选回车。", 9);
      var about = add(page, card(), 12);
      title(about, getString(R.string.brand_name) + "  " + updates.installedName);
      note(about, "库存保存在服务器，时间按北京时间显示。", 7);
      updates.attach(about);
      var logout = add(page, button("退出登录", false, () -> {}), 16);
      logout.setTextColor(RED);
      // Stored in overlay so leaving the screen dismisses the confirmation.
      logout.setOnClickListener(v -> overlay = new AlertDialog.Builder(this).setTitle("退出当前账号？")
         .setMessage("本机会清除登录状态，账户库存保留在服务器。")
         .setNegativeButton("取消", null).setPositiveButton("退出", (dialog, option) -> signOut()).show());
   }

   void accountForm(String mode) { accountForm(mode, () -> {}); }

   void accountForm(String mode, Runnable done) {
      // "password" changes the password and "register" creates an admin. Any other mode creates a
      // sub-account. The mode string is also sent as the request path.
      var changing = mode.equals("password"); var creating = !changing;
      var registering = mode.equals("register");
      var form = column(); var heading = title(form, registering ? "注册管理员账号" : creating ? "创建子账号" : "修改登录密码");
      symbol(heading, creating ? R.drawable.ic_person_add : R.drawable.ic_shield);
      note(form, registering ? "注册后独立管理自己的店。店内子账号请联系管理员创建。"
         : creating ? "直接开通本店子账号，库存独立。" : "修改后需要用新密码重新登录。", 7);
      var inviteField = registering ? field(form, "邀请码", "请输入或粘贴邀请码", false) : null;
      if (inviteField != null) { symbol(inviteField, R.drawable.ic_key); inviteField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); }
      var currentField = field(form, registering ? "管理员账号（2 至 40 个字符）"
         : creating ? "子账号名（2 至 40 个字符）" : "当前密码",
         creating ? "请输入账号" : "当前密码", changing);
      if (creating) { symbol(currentField, R.drawable.ic_user); currentField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); }
      var newField = field(form, "新密码", "10 至 128 个字符", true);
      var confirmField = field(form, "确认新密码", "再输入一次", true);
      var status = add(form, label("", 13, RED, false), 8);
      var save = add(form, button(registering ? "注册账号" : creating ? "创建账号" : "确认修改", true, () -> {}), 5);
      // The form is the current overlay, so clearView closes it if the screen is rebuilt.
      var panel = overlay = dialog(form);
      save.setOnClickListener(v -> {
         // Ignores taps while a request is pending or after the dialog has gone.
         if (!save.isEnabled() || !panel.isShowing()) return;
         var current = currentField.getText().toString(); var fresh = newField.getText().toString();
         // An empty normalised code is treated as missing or malformed.
         var invite = registering ? Invites.normalize(inviteField.getText().toString()) : "";
         // NFKC folds full-width forms, e.g. "ＡＢ" becomes "AB" before the length check. The
         // full-width slash is still rejected in case it survives.
         var target = Normalizer.normalize(current.trim(), Normalizer.Form.NFKC);
         if (registering && invite.isEmpty())
            status.setText("请输入 20 位字母和数字组成的邀请码。");
         else if (creating && (target.contains("/") || target.contains("／")
               || target.codePointCount(0, target.length()) < 2
               || target.codePointCount(0, target.length()) > 40))
            status.setText("账号长度为 2 至 40 个字符，不含斜线。");
         else if (!confirmField.getText().toString().equals(fresh) || fresh.length() < 10 || fresh.length() > 128)
            status.setText("密码需要 10 至 128 个字符，且两次输入相同。");
         else {
            // The dialog cannot be cancelled while the request runs, so the reply always lands on
            // a visible form.
            panel.setCancelable(false); enable(save, false);
            request(mode, registering ? obj("inviteCode", invite, "account", target, "password", fresh)
                  : creating ? obj("account", target, "password", fresh)
               : obj("currentPassword", current, "newPassword", fresh), reply -> {
               enable(save, true); panel.setCancelable(true);
               if (!reply.ok()) { status.setText(reply.error()); return; }
               // A registration counts only if the server echoes ok true and the same account,
               // compared case-insensitively.
               if (registering && (!Boolean.TRUE.equals(reply.json.opt("ok"))
                     || !target.equalsIgnoreCase(reply.json.optString("account")))) {
                  status.setText("注册结果未确认，请先尝试登录。");
                  return;
               }
               newField.setText(""); confirmField.setText(""); panel.dismiss();
               if (registering) {
                  inviteField.setText("");
                  new android.app.AlertDialog.Builder(this).setTitle("注册成功")
                     .setMessage("请用管理员账号 " + target + " 和刚才设置的密码登录。")
                     .setPositiveButton("知道了", null).show();
               }
               else if (creating) {
                  // Runs the caller's follow-up before showing the new login name, written as the
                  // current account, a slash and the sub-account.
                  done.run();
                  new android.app.AlertDialog.Builder(this).setTitle("已创建子账号")
                     .setMessage("请使用以下账号和刚才设置的密码登录。\n" + account + "/" + target)
                     .setPositiveButton("知道了", null).show();
               }
               else login("密码已修改，请重新登录。");
            });
         }
      });
   }

   // ── Device lifecycle ──

   @Override protected void onPause() { active = false; updates.paused(); if (desk != null) desk.pause(); super.onPause(); }
   @Override protected void onResume() { super.onResume(); active = true; updates.resumed(); if (desk != null) desk.resume(); }
   @Override protected void onDestroy() {
      // Bumping epoch drops any reply still queued for the UI. shutdownNow interrupts advice
      // calls, while shutdown lets queued net tasks such as logout finish.
      epoch++; if (desk != null) desk.destroy(); if (overlay != null) overlay.dismiss();
      updates.close(); adviceNet.shutdownNow(); net.shutdown(); super.onDestroy();
   }

   @Override public void onRequestPermissionsResult(int code, String[] names, int[] grants) {
      super.onRequestPermissionsResult(code, names, grants);
      if (code == 45 && desk != null) desk.permission(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
      if (code == PRODUCT_CAMERA && pickingPhoto != null && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) takeProductPhoto();
      if (code == PackageChoices.CAMERA && desk != null && desk.choices != null) desk.choices.permission(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
      if (code == 46) {
         if (location.allowed()) location.start(); else toast("未授权定位，扫码地点将显示未获取。");
         // Redraws the profile so its location link reflects the new permission.
         if (tab == 2) navigate(2);
      }
   }

   private static final int PRODUCT_PHOTO = 71, PRODUCT_CAMERA = 72;

   void pickPhoto(String product) {
      // Set before the chooser so the result handler knows which product the image belongs to.
      pickingPhoto = product;
      new android.app.AlertDialog.Builder(this).setTitle("更新本账号的商品图")
         .setItems(new String[] {"从相册选择", "拍一张包装图"}, (dialog, option) -> {
            if (option == 1) {
               // Without camera permission, the request continues in onRequestPermissionsResult
               // under PRODUCT_CAMERA.
               if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) takeProductPhoto();
               else requestPermissions(new String[] {Manifest.permission.CAMERA}, PRODUCT_CAMERA);
               return;
            }
            var photo = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            try { startActivityForResult(photo, PRODUCT_PHOTO); }
            catch (ActivityNotFoundException error) { pickingPhoto = null; toast("设备没有可用的相册。"); }
         }).show();
   }

   private void takeProductPhoto() {
      // Without an output URI, the camera returns only a thumbnail bitmap in the "data" extra.
      try { startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), PRODUCT_CAMERA); }
      catch (ActivityNotFoundException | SecurityException error) {
         pickingPhoto = null; toast("未找到相机，请使用相册。");
      }
   }

   @SuppressWarnings("deprecation")
   @Override
   protected void onActivityResult(int code, int result, Intent data) {
      super.onActivityResult(code, result, data);
      // A cancelled picker or missing data is passed on as a null URI.
      if (code == CsvExport.CREATE) exports.receive(result == RESULT_OK && data != null ? data.getData() : null);
      else if (code == LabelDesk.CREATE) labels.receive(result == RESULT_OK && data != null ? data.getData() : null);
      else if (code == PackageChoices.CAMERA && desk != null && desk.choices != null) desk.choices.result(code, result, data);
      else if (code == PackageChoices.ALBUM && desk != null && desk.choices != null) desk.choices.result(code, result, data);
      else if (code == BatchDesk.PHOTO && desk != null && desk.group != null)
         desk.group.receive(result == RESULT_OK && data != null ? data.getData() : null);
      else if (code == PRODUCT_PHOTO || code == PRODUCT_CAMERA) {
         // Cleared before any check, so an aborted pick cannot attach a later image to this
         // product.
         var product = pickingPhoto;
         pickingPhoto = null;
         // A null token means the user signed out while the picker was open.
         if (product == null || token == null || result != RESULT_OK || data == null) return;
         // Camera results carry a bitmap. Gallery results carry only a URI, so photo stays null.
         var photo = code == PRODUCT_CAMERA ? (Bitmap) data.getParcelableExtra("data") : null;
         if (photo == null && data.getData() == null) {
            toast("没有收到照片，请从相册选择。");
            return;
         }
         new android.app.AlertDialog.Builder(this).setTitle("确认使用这张图片？")
            .setMessage("只更新本账号的「" + ProductView.title(product) + "」商品图。"
               + "同品种的小包和整条共用此图。")
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", (dialog, option) ->
               ProductView.upload(this, product, data.getData(), photo)).show();
      }
   }

   /**
    * Back from any other tab returns to the scan tab; from the scan tab it leaves the activity,
    * unless leave refuses.
    */
   @Override public void onBackPressed() { if (!leave()) return; if (tab > 0) navigate(0); else super.onBackPressed(); }
}
