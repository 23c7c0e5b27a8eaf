/*
 * Writes one report table as a one-sheet Excel workbook through fastexcel. Row 0 is the header
 * and stays text; in later rows a NUMBER cell that parses as a number and a DATE cell in the
 * "yyyy-MM-dd HH:mm:ss" form of Codes.time are written as real numbers and dates, and anything
 * else as text. The stream is flushed and left open for the caller to close.
 */
package cn.torsatec.inventory;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.dhatim.fastexcel.Workbook;

final class XlsxWriter {
    enum Kind { TEXT, NUMBER, DATE }

    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void write(OutputStream output, String title, Kind[] kinds, List<String[]> rows) throws IOException {
        var workbook = new Workbook(output, "Torsatec", null);
        var sheet = workbook.newWorksheet(title);
        for (int row = 0; row < rows.size(); row++) {
            for (int column = 0; column < kinds.length; column++) {
                String cell = rows.get(row)[column];
                Kind kind = row == 0 ? Kind.TEXT : kinds[column];
                try {
                    if (kind == Kind.NUMBER) sheet.value(row, column, new BigDecimal(cell));
                    else if (kind == Kind.DATE) {
                        sheet.value(row, column, LocalDateTime.parse(cell, WHEN));
                        sheet.style(row, column).format("yyyy-mm-dd hh:mm:ss").set();
                    } else sheet.value(row, column, cell);
                } catch (RuntimeException notThatKind) {
                    sheet.value(row, column, cell);
                }
            }
        }
        workbook.finish();
        output.flush();
    }
}
