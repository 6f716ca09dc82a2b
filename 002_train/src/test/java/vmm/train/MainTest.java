/*
 * Builds an xlsx workbook of goods movements, one good and five shops, then runs Main on it in a
 * separate JVM. Each test checks the printed total or error text and, in some tests, the row
 * counts in the H2 database Main leaves behind. Each test writes its own workbook into a fresh
 * temporary folder, so no database carries over between tests. Output is compared as text, so
 * Main's messages and H2's error texts are part of what these tests check.
 */
package vmm.train;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs Main as the program runs: in a folder of its own that holds file.xlsx, with the home folder
 * (where H2 keeps the database "~/test") pointed at that folder too.
 */
class MainTest {

    /**
     * JUnit gives each test a fresh folder, so the workbook and the database start anew every
     * time.
     */
    @TempDir
    Path dir;

    @Test
    void loadsTheSheetsAndPrintsTheTotalOfTheDistrictShopsInTheDateRange() throws Exception {
        // Expected total is 2×50 + 3×10 + 1×7 = 137; the other rows each test one exclusion.
        writeWorkbook(new Object[][]{
                {1, LocalDate.of(2022, 1, 10), "M3", 100, 2, "Продажа", 50},     // counted: 100
                {2, LocalDate.of(2021, 6, 6), "M9", 100, 3, "Продажа", 10},      // first day: 30
                {3, LocalDate.of(2023, 12, 31), "M14", 100, 1, "Продажа", 7},    // last day: 7
                {4, LocalDate.of(2021, 6, 5), "M3", 100, 5, "Продажа", 1000},    // before the range
                {5, LocalDate.of(2024, 1, 1), "M3", 100, 5, "Продажа", 1000},    // after the range
                {6, LocalDate.of(2022, 1, 10), "M1", 100, 5, "Продажа", 1000},   // shop not listed
                {7, LocalDate.of(2022, 1, 10), "M11", 100, 5, "Продажа", 1000},  // listed, other district
        });

        assertEquals("Общая стоимость: 137 рублей", run());
        // A second run replaces the tables instead of failing on the rows of the first.
        assertEquals("Общая стоимость: 137 рублей", run());
        // Counts match a single load: all 7 movements (including those left out of the total), 1
        // good and 5 shops.
        assertEquals(7, count("Движение_товаров"));
        assertEquals(1, count("Товар"));
        assertEquals(5, count("Магазин"));
    }

    @Test
    void anSqlErrorStopsTheLoadAndTheTotalOfWhatWasLoadedIsStillPrinted() throws Exception {
        // The repeated ID 1 fails on insert, so only the first row is stored and the rows after it
        // are never loaded.
        writeWorkbook(new Object[][]{
                {1, LocalDate.of(2022, 1, 10), "M3", 100, 2, "Продажа", 50},
                {1, LocalDate.of(2022, 1, 11), "M3", 100, 1, "Продажа", 20},     // repeated ID
                {2, LocalDate.of(2022, 1, 12), "M3", 100, 1, "Продажа", 30},
        });

        String output = run();
        // H2's error message comes first, then the total of the one loaded row, 2 × 50 = 100; run
        // also requires exit code 0.
        assertTrue(output.startsWith("Unique index or primary key violation"), output);
        assertTrue(output.endsWith("\nОбщая стоимость: 100 рублей"), output);
        assertEquals(1, count("Движение_товаров"));
    }

    @Test
    void anErrorInTheCalculationIsPrinted() throws Exception {
        writeWorkbook(new Object[][]{
                {1, LocalDate.of(2022, 1, 10), "M3", 100, 100000, "Продажа", 30000},  // 3 000 000 000
        });

        // 100000 × 30000 is past the int limit of 2 147 483 647, and the output must open with
        // H2's overflow message.
        String output = run();
        assertTrue(output.startsWith("Numeric value out of range"), output);
    }

    /** Sheet 0 holds the given movements, sheet 1 one good, sheet 2 the shops. */
    private void writeWorkbook(Object[][] movements) throws IOException {
        // Try-with-resources closes the workbook after the file is written.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            CellStyle dateStyle = workbook.createCellStyle();
            // The dd.mm.yyyy format makes date cells show as dates; POI stores them as numbers
            // either way.
            dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy"));
            addSheet(workbook, dateStyle, new String[]{"ID операции", "Дата", "ID магазина", "Артикул",
                    "Количество упаковок", "Тип операции", "Цена"}, movements);
            addSheet(workbook, dateStyle, new String[]{"Артикул", "Отдел", "Наименование", "Единица измерения",
                    "Количество в упаковке", "Производитель"}, new Object[][]{{100, "Бакалея", "Рис", "кг", 10, "Агро"}});
            addSheet(workbook, dateStyle, new String[]{"ID", "Район", "Адрес"}, new Object[][]{
                    {"M3", "Октябрьский", "ул. Ленина, 1"}, {"M9", "Октябрьский", "ул. Мира, 2"},
                    {"M14", "Октябрьский", "ул. Садовая, 3"}, {"M1", "Октябрьский", "ул. Лесная, 4"},
                    {"M11", "Заречный", "ул. Речная, 5"}});
            // Written as file.xlsx in the temporary folder, which is also Main's working folder.
            try (FileOutputStream out = new FileOutputStream(dir.resolve("file.xlsx").toFile())) {
                workbook.write(out);
            }
        }
    }

    private static void addSheet(XSSFWorkbook workbook, CellStyle dateStyle, String[] header, Object[][] rows) {
        Sheet sheet = workbook.createSheet();
        // Row 0 is the header, so data starts at row 1.
        Row headerRow = sheet.createRow(0);
        for (int c = 0; c < header.length; c++) {
            headerRow.createCell(c).setCellValue(header[c]);
        }
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r + 1);
            for (int c = 0; c < rows[r].length; c++) {
                Object value = rows[r][c];
                // Integers become numeric cells and dates become styled numeric cells; anything
                // else is cast to String, so other types throw ClassCastException.
                if (value instanceof Integer number) {
                    row.createCell(c).setCellValue(number);
                } else if (value instanceof LocalDate date) {
                    row.createCell(c).setCellValue(date);
                    row.getCell(c).setCellStyle(dateStyle);
                } else {
                    row.createCell(c).setCellValue((String) value);
                }
            }
        }
    }

    /** Starts Main in a new JVM in the test's folder and returns what it printed. */
    private String run() throws Exception {
        // Uses the same java binary and classpath as the test. user.home moves H2's ~/test into
        // the folder, the UTF-8 settings let Cyrillic output decode, and stderr is merged so error
        // texts are captured.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-Dsun.stdout.encoding=UTF-8", "-Dstdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                Main.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads all output before waitFor so a full pipe cannot stall the child process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // A non-zero exit fails the test and shows the output, so errors must be printed rather
        // than end the program.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private int count(String table) throws SQLException {
        // Opens the same database file Main created under the folder; the table name goes straight
        // into the SQL text.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + dir.resolve("test"), "sa", "");
             ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            // COUNT(*) returns exactly one row, so a single next() reaches it.
            rs.next();
            return rs.getInt(1);
        }
    }
}
