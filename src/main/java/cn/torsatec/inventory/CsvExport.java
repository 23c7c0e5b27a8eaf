/*
 * Builds report tables from JSON inventory rows, masks sensitive cell text, and writes a table as
 * an Excel workbook or CSV through the system create-document picker. save() shows a format
 * chooser, pick() stores the table and format and launches the picker, and receive() takes the
 * returned Uri and writes on a background thread. The chooser, the pending table and the writing
 * flag are shared state that busy() reads together, so only one export can be choosing, waiting
 * for a location or writing at a time. Callbacks compare the activity's epoch so that late results
 * from an older state do nothing.
 */
package cn.torsatec.inventory;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Report tables and Excel/CSV export through a single pending create-document request.
final class CsvExport {
    /**
     * Matches http or https links, the scan.example/ prefix, sk- tokens of at least 16 characters,
     * and a comma-joined pair of decimals such as 31.23,121.47. It runs on compacted text, so an
     * entry that is spaced out or written in full-width forms is still caught.
     */
    private static final Pattern SENSITIVE = Pattern.compile(
            "https?://|scan\\.example/|sk-[a-z0-9_-]{16,}|[+-]?[0-9]{1,3}\\.[0-9]+,[+-]?[0-9]{1,3}\\.[0-9]+");
    /**
     * Unicode separators, control characters and format characters, which compact() removes
     * entirely before any matching.
     */
    private static final Pattern SPACING = Pattern.compile("[\\p{Z}\\p{Cc}\\p{Cf}]+");

    /**
     * Request code passed to startActivityForResult in pick().
     */
    static final int CREATE = 78;

    private final MainActivity activity;
    /**
     * Table waiting for the picker to return a location. It is set in pick() and taken back to
     * null in receive() or clear().
     */
    private Table pending;
    /**
     * Format chosen for pending; it is only read together with pending.
     */
    private boolean pendingExcel;
    /**
     * True from the start of a write in receive() until the UI thread runs that write's
     * completion.
     */
    private boolean writing;
    /**
     * The format dialog currently open; its own dismiss listener clears this field.
     */
    private AlertDialog chooser;

    CsvExport(MainActivity activity) {
        this.activity = activity;
    }

    private static String compact(String text) {
        return SPACING.matcher(Normalizer.normalize(text, Normalizer.Form.NFKC))
                .replaceAll("").toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the hidden marker when the compacted text matches SENSITIVE or repeats the compacted
     * secret; null or empty text gives an empty string. The secret matches by equality at any
     * length, by containment once it has 4 or more characters, and by its last 10 characters once
     * it has more than 10. For example, secret "abcd-1234-5678-90" has 17 characters and the tail
     * "34-5678-90", so the value "No. 34-5678-90" is hidden. A null or empty secret skips all
     * secret checks.
     */
    static String safe(String text, String secret) {
        if (text == null || text.isEmpty()) return "";
        String value = compact(text);
        String token = secret == null ? "" : compact(secret);
        if (SENSITIVE.matcher(value).find()
                || !token.isEmpty() && (value.equals(token)
                || token.length() >= 4 && value.contains(token)
                || token.length() > 10
                && value.contains(token.substring(token.length() - 10)))) {
            return "已隐藏";
        }
        // Returns the original text rather than the compacted form, so the report keeps its
        // spacing and case.
        return text;
    }

    TextView button(Runnable action) {
        TextView button = activity.button("导出表格", false, action);
        activity.pad(button, 9, 6);
        button.setTextSize(13);
        button.setTextColor(Screen.ACCENT);
        button.setMinHeight(activity.dp(44));
        activity.tappable(button, Screen.SURFACE, 10, Screen.LINE);
        return button;
    }

    /**
     * Returns the value only when it is a JSON string; a number, boolean, object, JSON null or
     * missing key gives an empty string.
     */
    private static String field(JSONObject object, String name) {
        Object value = object.opt(name);
        return value instanceof String ? object.optString(name) : "";
    }

    /**
     * A missing key or JSON null gives an empty cell. Any other value is read with optLong, so
     * 12.7 becomes 12 and a non-numeric value falls back to 0.
     */
    static String number(JSONObject row, String name) {
        return row.isNull(name) ? "" : Long.toString(row.optLong(name));
    }

    /**
     * Tab 0 builds the stock list, tab 1 the movement ledger, and any other tab the scan records.
     * numbers() and dates() take 1-based column positions, so numbers(4, 5) marks the quantity and
     * balance columns. Each row passed to Table.row must have exactly as many cells as its header,
     * or the call throws.
     */
    static Table ledger(int tab, List<JSONObject> rows) {
        Table table;
        if (tab == 0) {
            table = new Table("当前库存", "序号", "商品品规", "库存数量（件）")
                    .numbers(1, 3);
        } else if (tab == 1) {
            table = new Table("出入库流水", "时间（北京时间）", "操作", "商品品规", "数量（件）",
                    "结存（件）", "订单号", "是否更正", "入库客户", "开单时间（北京时间）")
                    .numbers(4, 5).dates(1, 9);
        } else {
            table = new Table("扫码记录", "时间（北京时间）", "操作", "商品品规", "数量（件）",
                    "状态", "订单号", "地点", "是否更正", "入库客户", "开单时间（北京时间）")
                    .numbers(4).dates(1, 10);
        }
        int index = 0;
        for (JSONObject row : rows) {
            // The row's raw string is the secret for every cell in that row, so any cell that
            // repeats it is masked.
            String secret = field(row, "raw");
            String name = safe(field(row, "name"), secret);
            // Only a missing, non-string or empty name gets the placeholder; a masked name keeps
            // the hidden marker.
            if (name.isEmpty()) name = "未确认品规";
            if (tab == 0) {
                // Serial numbers count from 1 in list order.
                table.row(Integer.toString(++index), name, number(row, "stock"));
            } else {
                String time = safe(Codes.time(field(row, "time")), secret);
                String quantity = number(row, "quantity");
                String order = safe(field(row, "order"), secret);
                String edited = row.optBoolean("edited") ? "是" : "否";
                String customer = safe(field(row, "customerName"), secret);
                String receipt = safe(Codes.time(field(row, "receiptTime")), secret);
                if (tab == 1) {
                    // Any direction other than out, including a missing one, is written as
                    // inbound.
                    String direction = "out".equals(field(row, "direction")) ? "出库" : "入库";
                    table.row(time, direction, name, quantity, number(row, "stockAfter"),
                            order, edited, customer, receipt);
                } else {
                    String mode = field(row, "mode");
                    boolean check = "check".equals(mode);
                    // Check mode takes priority; otherwise out means outbound, and any other mode,
                    // including none, means inbound.
                    String scanMode = check ? "退货核验" : "out".equals(mode) ? "出库" : "入库";
                    // Check rows get the verify-only status. Other rows count as registered only
                    // when moveId is present and not JSON null.
                    table.row(time, scanMode, name, quantity, check ? "只核验"
                            : row.isNull("moveId") ? "未登记" : "已登记", order,
                            safe(ScanLocation.placeName(row), secret), edited, customer, receipt);
                }
            }
        }
        return table;
    }

    /**
     * True while a chooser is showing, a location is pending, or a write is running.
     */
    boolean busy() {
        return pending != null || writing || chooser != null && chooser.isShowing();
    }

    void save(Table table) {
        // Row 0 is always the header, so a size of 1 means there are no data rows.
        if (table.rows.size() == 1) {
            activity.toast("当前没有可导出的记录。");
            return;
        }
        // Refuse a second chooser while an export is still choosing, pending or writing.
        if (busy()) {
            activity.toast("请等待上一次导出完成。");
            return;
        }
        // Captured so the item handler can ignore a choice made after the activity's epoch
        // changed.
        int epoch = activity.epoch;
        // Remembers the overlay dialog that was showing, if any. The choice is dropped if that
        // overlay is replaced or closed before the user picks.
        AlertDialog owner = activity.overlay == null || !activity.overlay.isShowing()
                ? null : activity.overlay;
        chooser = new AlertDialog.Builder(activity)
                .setTitle("导出" + table.title + " · " + (table.rows.size() - 1) + " 条")
                .setItems(new String[] {"Excel 工作簿（.xlsx）", "CSV 文件（.csv）"}, (dialog, which) -> {
                    // Ignores taps from a stale chooser, from a changed or inactive activity, or
                    // while another export is pending or writing.
                    if (dialog != chooser || activity.epoch != epoch || !activity.active
                            || pending != null || writing
                            || owner != null && (owner != activity.overlay || !owner.isShowing())) return;
                    // Item 0 is the Excel entry and item 1 is CSV.
                    pick(table, which == 0);
                })
                .setNegativeButton("取消", null)
                .setOnDismissListener(dialog -> {
                    // Only the current chooser clears the field, so dismissing an older dialog
                    // cannot wipe a newer one.
                    if (dialog == chooser) chooser = null;
                })
                .show();
    }

    private void pick(Table table, boolean excel) {
        // Makes the timestamp usable in a file name by removing colons and turning spaces into
        // hyphens.
        String when = Codes.time(Instant.now().toString()).replace(":", "").replace(" ", "-");
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(excel ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                        : "text/csv")
                .putExtra(Intent.EXTRA_TITLE, "ICHNAIA-" + table.title + "-"
                        + when + (excel ? ".xlsx" : ".csv"));
        // pending is set before the launch so the result handler finds it. If the launch throws,
        // for example because no activity handles the intent, pending is reset so busy() does not
        // stay true.
        pending = table;
        pendingExcel = excel;
        try {
            activity.startActivityForResult(intent, CREATE);
        } catch (RuntimeException ignored) {
            pending = null;
            activity.toast("无法打开文件选择器，请检查设备的文件管理功能。");
        }
    }

    /**
     * Drops any pending export and closes the chooser. A write that is already running is left to
     * finish and clears writing itself.
     */
    void clear() {
        pending = null;
        if (chooser != null) chooser.dismiss();
        chooser = null;
    }

    /**
     * Takes and clears pending first, so a repeated or late result cannot write the same table
     * twice.
     */
    void receive(Uri uri) {
        Table table = pending;
        pending = null;
        boolean excel = pendingExcel;
        if (table == null || uri == null) return;
        // Only content URIs are opened through the ContentResolver; any other scheme is refused
        // with a message.
        if (!"content".equals(uri.getScheme())) {
            activity.toast("无法写入所选位置，请改选本机文件夹。");
            return;
        }
        int epoch = activity.epoch;
        // Set on the UI thread before the worker starts, so busy() is true for the whole write.
        writing = true;
        new Thread(() -> {
            String failed = "导出未完成，请检查可用空间或更换保存位置。";
            String message = failed;
            // Mode "wt" truncates, so writing over a longer existing file leaves none of its old
            // bytes at the end. The try-with-resources closes the stream, which the table writers
            // only flush.
            try (OutputStream output = activity.getContentResolver()
                    .openOutputStream(uri, "wt")) {
                if (output == null) throw new IOException("No output stream");
                if (excel) table.writeExcel(output);
                else table.write(output);
                // The count excludes the header row.
                message = "已导出" + table.title + " " + (excel ? "Excel" : "CSV")
                        + "，共 " + (table.rows.size() - 1) + " 条。";
            } catch (IOException | RuntimeException ignored) {
                // A failed write or close reports only the fixed failure message.
                message = failed;
            }
            String done = message;
            activity.runOnUiThread(() -> {
                // writing is cleared even when the screen has moved on, so later exports are not
                // blocked; only the toast is skipped.
                writing = false;
                if (epoch != activity.epoch || activity.isDestroyed() || activity.isFinishing()) return;
                activity.toast(done);
            });
        }, "report-writer").start();
    }

    static final class Table {
        /**
         * Flags cells that start, after any invisible or space characters, with a formula sign (=,
         * +, @, - or their full-width forms), a tab or line break, a zero followed by more digits,
         * or 15 or more digits. For example, "=1+1", "0123" and "1234567890123456" all match,
         * while "0" and "123" do not.
         */
        private static final Pattern LITERAL = Pattern.compile(
                "^[\\p{Z}\\p{Cc}\\p{Cf}]*(?:[=+@\\-＝＋＠－\\t\\r\\n]|0[0-9]+|[0-9]{15,})");

        private final String title;
        /**
         * Row 0 is the header; every later row has exactly formats.length cells.
         */
        private final List<String[]> rows = new ArrayList<>();
        /**
         * One kind per column; every column is text unless numbers() or dates() changes it.
         */
        private final XlsxWriter.Kind[] formats;

        Table(String title, String... columns) {
            this.title = title;
            rows.add(columns);
            formats = new XlsxWriter.Kind[columns.length];
            Arrays.fill(formats, XlsxWriter.Kind.TEXT);
        }

        /**
         * Column numbers are 1-based, so 0 or a number past the header count throws
         * ArrayIndexOutOfBoundsException.
         */
        Table numbers(int... columns) {
            for (int column : columns) formats[column - 1] = XlsxWriter.Kind.NUMBER;
            return this;
        }

        Table dates(int... columns) {
            for (int column : columns) formats[column - 1] = XlsxWriter.Kind.DATE;
            return this;
        }

        void row(String... cells) {
            // Rejects a row whose width differs from the header, which keeps every row aligned
            // with formats.
            if (cells.length != formats.length) throw new IllegalArgumentException("Wrong report columns");
            rows.add(cells);
        }

        void writeExcel(OutputStream output) throws IOException {
            // rows still includes the header at index 0 when it is handed to XlsxWriter.
            XlsxWriter.write(output, title, formats, rows);
        }

        void write(OutputStream output) throws IOException {
            // The writer is flushed but never closed, which leaves the stream for the caller to
            // close.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
            // A UTF-8 byte-order mark lets spreadsheet programs detect the encoding of the text.
            writer.write('\ufeff');
            for (String[] row : rows) {
                for (int column = 0; column < row.length; column++) {
                    if (column != 0) writer.write(',');
                    // NUL characters are removed before quoting.
                    String cell = row[column].replace("\0", "");
                    writer.write('"');
                    // Prefix cells a spreadsheet would read as a formula or reformat as a number.
                    if (LITERAL.matcher(cell).find()) writer.write('\'');
                    // Every cell is quoted and inner quotes are doubled, so commas and line breaks
                    // stay inside the cell. For example, say "hi" becomes "say ""hi""", and -5
                    // becomes "'-5".
                    writer.write(cell.replace("\"", "\"\""));
                    writer.write('"');
                }
                // Rows end with CRLF, as RFC 4180 specifies.
                writer.write("\r\n");
            }
            writer.flush();
        }
    }
}
