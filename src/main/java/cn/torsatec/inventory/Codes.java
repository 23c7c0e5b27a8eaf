/*
 * Recognises one family of scanned code URLs and gives it a product label, and formats server
 * timestamps in Beijing time.
 */
package cn.torsatec.inventory;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Pattern;

final class Codes {
  private static final Pattern BRAND = Pattern.compile(
      "^(?i:https://y2wm\\.cn)/99\\.1000\\.1/(AC1017933|AC2017934)[A-Za-z0-9]{24}$");
  /**
   * A fixed zone keeps displayed times the same whatever the device's time zone.
   */
  private static final DateTimeFormatter WHEN =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
          .withZone(ZoneId.of("Asia/Shanghai"));

  /**
   * Returns a label only on a full match; the captured prefix picks between the two pack labels,
   * and any other input gives "".
   */
  static String name(String value) {
    var result = BRAND.matcher(value);
    if (!result.matches()) return "";
    var pack = result.group(1).equals("AC1017933") ? "小包" : "整条";
    return "黄鹤楼（软红） · " + pack;
  }

  // Formats an ISO instant in Beijing time; unparsable input is returned unchanged.
  static String time(String value) {
    try {
      return WHEN.format(Instant.parse(value));
    } catch (Exception ignored) {
      return value;
    }
  }
}
