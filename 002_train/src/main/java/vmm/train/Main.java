/*
 * Rebuilds a three-table store schema in a file-based H2 database, fills it from an Excel
 * workbook, then runs one aggregate query and prints the total. The main method works in two
 * phases with separate connections. The first phase drops and recreates the tables, reads each
 * sheet row by row and inserts each row through a reused prepared statement. The second phase
 * reconnects to the same URL and sums package count times price over movements filtered by
 * district, four shop IDs and a date range, so it sees only what the first phase wrote.
 */
package vmm.train;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Main {
    public static void main(String[] args) {
        // The URL points H2 at a database file in the user's home directory, so the second
        // connection reads the data written through the first one.
        String jdbcURL = "jdbc:h2:~/test";
        String dbUser = "sa";
        String dbPassword = "";

        String excelFilePath = "file.xlsx";

        // Tables are dropped child first and created parent first, because the movement table's
        // foreign keys point at the shop and goods tables. Reversing either order would make the
        // DDL fail. The whole string goes to a single execute call as one script.
        String createTablesSQL = " DROP TABLE IF EXISTS Движение_товаров;\n" +
                " DROP TABLE IF EXISTS Товар;\n" +
                " DROP TABLE IF EXISTS Магазин;\n" +
                "\n" +
                " CREATE TABLE Магазин (\n" +
                "     ID VARCHAR(255) PRIMARY KEY,\n" +
                "     Район VARCHAR(255),\n" +
                "     Адрес VARCHAR(255)\n" +
                " );\n" +
                "                 \n" +
                " CREATE TABLE Товар (\n" +
                "     Артикул INT PRIMARY KEY,\n" +
                "     Отдел VARCHAR(255),\n" +
                "     Наименование VARCHAR(255),\n" +
                "     Единица_измерения VARCHAR(255),\n" +
                "     Количество_в_упаковке INT,\n" +
                "     Производитель VARCHAR(255)\n" +
                " );\n" +
                "                 \n" +
                " CREATE TABLE Движение_товаров (\n" +
                "     ID_операции INT PRIMARY KEY,\n" +
                "     Дата DATE,\n" +
                "     ID_магазина VARCHAR(255),\n" +
                "     Артикул INT,\n" +
                "     Количество_упаковок INT,\n" +
                "     Тип_операции VARCHAR(255),\n" +
                "     Цена INT,\n" +
                "     FOREIGN KEY (ID_магазина) REFERENCES Магазин(ID),\n" +
                "     FOREIGN KEY (Артикул) REFERENCES Товар(Артикул)\n" +
                " );\n ";

        // An SQLException from connecting or running the DDL, or an IOException from opening the
        // workbook, is rethrown unchecked here, which ends the program before the query phase.
        try (Connection connection = DriverManager.getConnection(jdbcURL, dbUser, dbPassword);
             Statement statement = connection.createStatement()) {
            statement.execute(createTablesSQL);

            // Загрузочная функция
            try (FileInputStream fis = new FileInputStream(excelFilePath);
                 Workbook workbook = new XSSFWorkbook(fis)) {

                // Sheets are chosen by position, not by name: movements are sheet 0, goods sheet 1
                // and shops sheet 2. A workbook with fewer than three sheets makes getSheetAt
                // throw.
                Sheet goods = workbook.getSheetAt(1);
                Sheet shops = workbook.getSheetAt(2);
                Sheet goodsMovements = workbook.getSheetAt(0);

                // Загрузка БД товаров
                String insertGoodsSQL = "INSERT INTO Товар (Артикул, Отдел, Наименование, Единица_измерения, Количество_в_упаковке, Производитель) VALUES (?, ?, ?, ?, ?, ?)";
                // Each statement is prepared once and reused for every row, with all of its
                // parameters overwritten before each executeUpdate.
                PreparedStatement preparedStatementGoods = connection.prepareStatement(insertGoodsSQL);

                // Загрузка БД магазинов
                String insertShopsSQL = "INSERT INTO Магазин (ID, Район, Адрес) VALUES (?, ?, ?)";
                PreparedStatement preparedStatementShops = connection.prepareStatement(insertShopsSQL);

                // Загрузка БД поставок
                String insertMovementsSQL = "INSERT INTO Движение_товаров (ID_операции, Дата, ID_магазина, Артикул, Количество_упаковок, Тип_операции, Цена) VALUES (?, ?, ?, ?, ?, ?, ?)";
                PreparedStatement preparedStatementMovements = connection.prepareStatement(insertMovementsSQL);

                // Загрузка БД товаров
                for (int i = 1; i <= goods.getLastRowNum(); i++) {
                    // Loops start at row 1 to skip a header row. They run to getLastRowNum
                    // inclusive because that index is zero-based. Rows never written come back
                    // null and are skipped.
                    Row row = goods.getRow(i);
                    if (row != null) {
                        // Numeric cells are cast to int, which truncates toward zero, so 12.9
                        // becomes 12. A text cell in a numeric column makes POI throw.
                        int артикул = (int) row.getCell(0).getNumericCellValue();
                        String отдел = row.getCell(1).getStringCellValue();
                        String наименование = row.getCell(2).getStringCellValue();
                        String единицаИзмерения = row.getCell(3).getStringCellValue();
                        int количествоВУпаковке = (int) row.getCell(4).getNumericCellValue();
                        String производитель = row.getCell(5).getStringCellValue();

                        preparedStatementGoods.setInt(1, артикул);
                        preparedStatementGoods.setString(2, отдел);
                        preparedStatementGoods.setString(3, наименование);
                        preparedStatementGoods.setString(4, единицаИзмерения);
                        preparedStatementGoods.setInt(5, количествоВУпаковке);
                        preparedStatementGoods.setString(6, производитель);

                        // Each row is its own insert. A duplicate article breaks the primary key,
                        // the SQLException jumps to the inner catch, and all later rows and sheets
                        // are skipped. Rows already inserted are kept under the default
                        // auto-commit.
                        preparedStatementGoods.executeUpdate();
                    }
                }

                // Загрузка БД магазинов
                for (int i = 1; i <= shops.getLastRowNum(); i++) {
                    // Shops are loaded before movements so that every shop ID a movement refers to
                    // already exists when its foreign key is checked.
                    Row row = shops.getRow(i);
                    if (row != null) {
                        // The shop ID is read as a string, so the ID cells in this sheet must hold
                        // text rather than numbers.
                        String id = row.getCell(0).getStringCellValue();
                        String район = row.getCell(1).getStringCellValue();
                        String адрес = row.getCell(2).getStringCellValue();

                        preparedStatementShops.setString(1, id);
                        preparedStatementShops.setString(2, район);
                        preparedStatementShops.setString(3, адрес);

                        preparedStatementShops.executeUpdate();
                    }
                }

                // Загрузка БД поставок
                for (int i = 1; i <= goodsMovements.getLastRowNum(); i++) {
                    Row row = goodsMovements.getRow(i);
                    if (row != null) {
                        // Columns follow the sheet order: operation ID, date, shop ID, article,
                        // package count, operation type, price.
                        int id_операции = (int) row.getCell(0).getNumericCellValue();
                        Date utilDate = row.getCell(1).getDateCellValue(); // преобразование даты
                        java.sql.Date sqlDate = new java.sql.Date(utilDate.getTime()); // преобразование даты для SQL
                        String id_магазина = row.getCell(2).getStringCellValue();
                        int артикул = (int) row.getCell(3).getNumericCellValue();
                        int количество = (int) row.getCell(4).getNumericCellValue();
                        String тип_операции = row.getCell(5).getStringCellValue();
                        int цена = (int) row.getCell(6).getNumericCellValue();

                        preparedStatementMovements.setInt(1, id_операции);
                        preparedStatementMovements.setDate(2, sqlDate);
                        preparedStatementMovements.setString(3, id_магазина);
                        preparedStatementMovements.setInt(4, артикул);
                        preparedStatementMovements.setInt(5, количество);
                        preparedStatementMovements.setString(6, тип_операции);
                        preparedStatementMovements.setInt(7, цена);

                        // A movement whose shop ID or article is absent from the loaded tables
                        // fails the foreign key check. That stops the load the same way a
                        // duplicate key does.
                        preparedStatementMovements.executeUpdate();
                    }
                }

                statement.close();
                connection.close();
            } catch (SQLException e) {
                // Only the message is printed, so execution goes on into the query phase with
                // whatever rows were inserted so far.
                System.out.println(e.getMessage());
            }
        } catch (SQLException | IOException e) {
            throw new RuntimeException(e);
        }

        //Функция расчета
        String query = "SELECT SUM(Количество_упаковок * Цена) AS общая_стоимость " +
                "FROM Магазин, Движение_товаров " +
                "WHERE Магазин.ID = Движение_товаров.ID_магазина" +
                " AND Магазин.район = ?" +
                " AND Движение_товаров.id_магазина IN (?, ?, ?, ?)" +
                " AND Движение_товаров.дата BETWEEN ? AND ?";

        // Phase two opens a fresh connection to the same database file and runs even if phase one
        // stopped early on a printed SQL error.
        try (Connection conn = DriverManager.getConnection(jdbcURL, dbUser, dbPassword);
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {

            // Parameters bind in placeholder order: the district, then four shop IDs for the IN
            // list, then the lower and upper date bounds, both inclusive under BETWEEN.
            preparedStatement.setString(1, "Октябрьский");
            preparedStatement.setString(2, "M3");
            preparedStatement.setString(3, "M9");
            preparedStatement.setString(4, "M11");
            preparedStatement.setString(5, "M14");
            preparedStatement.setDate(6, java.sql.Date.valueOf("2021-06-06"));
            preparedStatement.setDate(7, java.sql.Date.valueOf("2023-12-31"));

            ResultSet rs = preparedStatement.executeQuery();

            // An aggregate without GROUP BY returns exactly one row, so next() is true. If no
            // movement matches, SUM is NULL and getInt returns 0. For example, rows of 3 packages
            // at 100 and 2 packages at 50 give 3*100 + 2*50 = 400.
            if (rs.next()) {
                int общаяСтоимость = rs.getInt("общая_стоимость");
                System.out.println("Общая стоимость: " + общаяСтоимость + " рублей");
            }
        } catch (Exception e) {
            // Any failure in the query phase is reported only by its message, and main then
            // returns normally.
            System.out.println(e.getMessage());
        }
    }
}
