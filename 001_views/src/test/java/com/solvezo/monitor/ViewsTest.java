/*
 * setUp starts a mock Vaadin session bound to the Spring context and stores two monitors, and
 * tearDown ends that session after every test. Each test navigates by route, finds components by
 * label or text, types values and clicks buttons. It then checks grid rows, the current route,
 * open notifications and, through the services, what the database now holds. The private helpers
 * at the end wrap these lookups and the building of records. The tests expect manufacturers and
 * customers to be in the database already, found by position and by names such as Dell, LG, Ivan
 * Petrov and Anna Smirnova.
 */
package com.solvezo.monitor;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.spring.MockSpringServlet;
import com.solvezo.monitor.data.Monitor;
import com.solvezo.monitor.data.Sales;
import com.solvezo.monitor.services.CustomerService;
import com.solvezo.monitor.services.ManufacturerService;
import com.solvezo.monitor.services.MonitorService;
import com.solvezo.monitor.services.SalesService;
import com.solvezo.monitor.views.sales.SalesView;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.component.textfield.TextField;
import kotlin.jvm.functions.Function0;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import java.time.LocalDateTime;
import java.util.List;

import static com.github.mvysny.kaributesting.v10.BasicUtilsKt._focus;
import static com.github.mvysny.kaributesting.v10.ComboBoxKt.selectByLabel;
import static com.github.mvysny.kaributesting.v10.GridKt._findAll;
import static com.github.mvysny.kaributesting.v10.GridKt._getFormattedRow;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static com.github.mvysny.kaributesting.v10.NavigatorKt.expectView;
import static com.github.mvysny.kaributesting.v10.NavigatorKt.getCurrentPath;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.getNotifications;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job of the two views, driven through the real views, services and in-memory database. The
 * database is shared by all tests, so every test makes records of its own with unique names.
 */
@SpringBootTest
class ViewsTest {

    /**
     * Handed to the mock servlet so the views are created as Spring beans with the real services.
     */
    @Autowired
    private ApplicationContext applicationContext;
    /**
     * The same services the views use, here for storing records and reading back what the views
     * saved.
     */
    @Autowired
    private MonitorService monitorService;
    @Autowired
    private ManufacturerService manufacturerService;
    @Autowired
    private CustomerService customerService;
    @Autowired
    private SalesService salesService;

    /**
     * JUnit makes a new instance for each test method, so each test gets its own value to keep its
     * model names apart.
     */
    private final String unique = String.valueOf(System.nanoTime());
    /**
     * Saved in setUp: alpha comes from the first manufacturer and has price 111, beta from the
     * second with price 999, so every column differs between them.
     */
    private Monitor alpha;
    private Monitor beta;

    @BeforeEach
    void setUp() {
        // One factory goes to both MockVaadin and the servlet so both create UIs the same way.
        Function0<UI> uiFactory = UI::new;
        // Routes come from scanning the package, served through a servlet bound to the Spring
        // context; this must run before any test navigates.
        MockVaadin.setup(uiFactory, new MockSpringServlet(new Routes().autoDiscoverViews("com.solvezo.monitor"), applicationContext, uiFactory));
        alpha = saveMonitor("Alpha-" + unique, 0, 23, "1920x1080", 75, 111);
        beta = saveMonitor("Beta-" + unique, 1, 34, "3440x1440", 165, 999);
    }

    @AfterEach
    void tearDown() {
        // Ends the mock session so the next test's setup starts with no UI, routes or
        // notifications left over.
        MockVaadin.tearDown();
    }

    @Test
    void sideMenuListsBothViewsAndSwitchesBetweenThem() {
        UI.getCurrent().navigate("monitor");
        List<SideNavItem> items = _get(SideNav.class).getItems();
        // Labels and order come from the menu entries MainLayout reads: Monitor first, then Sales.
        assertEquals(List.of("Monitor", "Sales"), items.stream().map(SideNavItem::getLabel).toList());
        assertEquals(List.of("monitor", "sales"), items.stream().map(SideNavItem::getPath).toList());
        // Only the Sales item's icon is checked; its prefix component is the SvgIcon MainLayout
        // builds from the entry.
        assertEquals("line-awesome/svg/dollar-sign-solid.svg", ((SvgIcon) items.get(1).getPrefixComponent()).getSrc());
        // Navigating by the item's own path shows that the path leads to SalesView.
        UI.getCurrent().navigate(items.get(1).getPath());
        expectView(SalesView.class);
    }

    @Test
    void monitorGridListsMonitors() {
        UI.getCurrent().navigate("monitor");
        // Columns in order: model, manufacturer name, screen size, resolution, refreshrRate,
        // price; the first stored manufacturer is expected to be Dell.
        assertEquals(List.of(alpha.getModel(), "Dell", "23", "1920x1080", "75", "111"), _getFormattedRow(grid(), alpha));
    }

    @Test
    void eachMonitorFilterNarrowsRowsAndClearsTheOthers() {
        UI.getCurrent().navigate("monitor");
        // Each pair is a column key and text that matches alpha but not beta; the lowercase model
        // and the uppercase resolution expect matching that ignores case.
        expectFiltersNarrowRows(new String[][]{{"model", "alpha-" + unique}, {"manufacturer.name", "Dell"},
                {"screenSize", "23"}, {"resolution", "1920X1080"}, {"refreshrRate", "75"}, {"price", "111"}}, alpha, beta);
    }

    @Test
    void selectingMonitorOpensEditorAndUnknownIdReturnsToList() {
        UI.getCurrent().navigate("monitor");
        // Selecting a row moves to the route monitor/<id>/edit, and the form is filled from that
        // route.
        grid().select(alpha);
        assertEquals("monitor/" + alpha.getId() + "/edit", getCurrentPath());
        assertEquals(alpha.getModel(), field("Model").getValue());
        // The combo box value and alpha's manufacturer compare equal by id through
        // AbstractEntity.equals.
        assertEquals(alpha.getManufacturer(), _get(ComboBox.class, spec -> spec.withLabel("Manufacturer")).getValue());
        assertEquals("111", field("Price").getValue());

        // An id with no stored row must show a notification and fall back to the plain list route.
        UI.getCurrent().navigate("monitor/999999/edit");
        expectNotification("The requested monitor was not found, ID = 999999");
        assertEquals("monitor", getCurrentPath());
    }

    @Test
    void saveWithNothingSelectedAddsMonitor() {
        UI.getCurrent().navigate("monitor");
        // Nothing is selected, so Save creates a new monitor; the price is typed as the text 27.
        fillMonitorForm("Gamma-" + unique, "27");
        _click(button("Save"));
        expectNotification("Data updated");
        // The typed text 27 must come back as the Integer 27.
        assertTrue(monitorService.list().stream().anyMatch(m -> m.getModel().equals("Gamma-" + unique) && m.getPrice() == 27));
    }

    @Test
    void saveRefusesBlankFieldsAndLettersInNumberFields() {
        UI.getCurrent().navigate("monitor");
        // Counted first so the end can show that neither refused save stored a row.
        int count = monitorService.list().size();
        // With nothing filled in, the view answers with a notification instead of saving.
        _click(button("Save"));
        expectNotification("Please fill all required fields");

        // Every field is valid except price, which holds letters.
        fillMonitorForm("Delta-" + unique, "abc");
        _click(button("Save"));
        // This time the refusal is marked on the Price field itself.
        assertTrue(field("Price").isInvalid());
        assertEquals("Only numbers are allowed", field("Price").getErrorMessage());
        assertEquals(count, monitorService.list().size());
    }

    @Test
    void saveUpdatesSelectedMonitorAndRefusesStaleCopy() {
        UI.getCurrent().navigate("monitor");
        // First save: the editor's copy is current, so the new price reaches the database.
        grid().select(alpha);
        _setValue(field("Price"), "222");
        _click(button("Save"));
        assertEquals(222, monitorService.get(alpha.getId()).orElseThrow().getPrice());

        // Reselecting loads a copy into the editor; the separate save below then raises the stored
        // version above that copy's.
        grid().select(alpha);
        Monitor other = monitorService.get(alpha.getId()).orElseThrow();
        other.setPrice(5);
        monitorService.save(other);
        _setValue(field("Price"), "333");
        // Saving the older copy hits the optimistic lock from AbstractEntity, so the view reports
        // the conflict and the stored price of 5 stays.
        _click(button("Save"));
        expectNotification("Error updating the data. Somebody else has updated the record while you were making changes.");
        assertEquals(5, monitorService.get(alpha.getId()).orElseThrow().getPrice());
    }

    @Test
    void deleteRemovesSelectedMonitorAndCancelClearsForm() {
        UI.getCurrent().navigate("monitor");
        grid().select(alpha);
        _click(button("Delete"));
        expectNotification("Data deleted");
        assertTrue(monitorService.get(alpha.getId()).isEmpty());

        // Cancel after a selection must clear the form, leaving the Model field empty.
        grid().select(beta);
        _click(button("Cancel"));
        assertEquals("", field("Model").getValue());
    }

    @Test
    void salesGridListsSalesAndEachFilterNarrowsRows() {
        // Customer index 0 is expected to be Ivan Petrov; the totals here are given directly, not
        // computed.
        Sales first = saveSale(alpha, 0, "2024-01-02T10:00", 3, 333);
        Sales second = saveSale(beta, 1, "2025-05-06T11:00", 7, 4444);
        UI.getCurrent().navigate("sales");
        // Columns in order: monitor model, customer name, sale date, quantity, total price.
        assertEquals(List.of(alpha.getModel(), "Ivan Petrov", "2024-01-02T10:00", "3", "333"), _getFormattedRow(grid(), first));
        // 'Ivan' and the bare date '2024-01-02' expect partial text matches; the two sales differ
        // in every column.
        expectFiltersNarrowRows(new String[][]{{"monitor.model", "Alpha-" + unique}, {"customer.name", "Ivan"},
                {"saleDate", "2024-01-02"}, {"quantity", "3"}, {"totalPrice", "333"}}, first, second);
    }

    @Test
    void selectingSaleOpensEditorAndUnknownIdReturnsToList() {
        Sales sale = saveSale(alpha, 0, "2024-01-02T10:00", 3, 333);
        UI.getCurrent().navigate("sales");
        // Selecting a sale moves to the route sales/<id>/edit and fills quantity and total price
        // as text.
        grid().select(sale);
        assertEquals("sales/" + sale.getId() + "/edit", getCurrentPath());
        assertEquals("3", field("Quantity").getValue());
        assertEquals("333", field("Total Price").getValue());

        UI.getCurrent().navigate("sales/999999/edit");
        expectNotification("The requested sales was not found, ID = 999999");
        assertEquals("sales", getCurrentPath());
    }

    @Test
    void recordingSaleStoresMonitorPriceTimesQuantity() {
        UI.getCurrent().navigate("sales");
        // Saving an empty form is refused with the same message the monitor view gives.
        _click(button("Save"));
        expectNotification("Please fill all required fields");

        select("Monitor", alpha.getModel());
        select("Customer", "Anna Smirnova");
        _setValue(_get(DateTimePicker.class), LocalDateTime.parse("2024-03-04T05:06:07"));
        _setValue(field("Quantity"), "4");
        // Total Price fills in as soon as quantity changes, before any save: alpha's price 111 × 4
        // = 444.
        assertEquals("444", field("Total Price").getValue());
        _click(button("Save"));
        expectNotification("Data updated");
        // The stored monitor and alpha compare equal by id through AbstractEntity.equals.
        assertTrue(salesService.list().stream().anyMatch(s -> s.getMonitor().equals(alpha)
                && s.getCustomer().getName().equals("Anna Smirnova") && s.getQuantity() == 4 && s.getTotalPrice() == 444));
    }

    @Test
    void editingAndDeletingSale() {
        Sales sale = saveSale(alpha, 0, "2024-01-02T10:00", 3, 333);
        UI.getCurrent().navigate("sales");
        grid().select(sale);
        // The new quantity recomputes the total: 111 × 5 = 555 instead of the stored 333.
        _setValue(field("Quantity"), "5");
        _click(button("Save"));
        Sales saved = salesService.get(sale.getId()).orElseThrow();
        assertEquals(5, saved.getQuantity());
        assertEquals(555, saved.getTotalPrice());

        // Selects by the reloaded copy; equals by id finds the same grid row.
        grid().select(saved);
        _click(button("Delete"));
        assertTrue(salesService.get(sale.getId()).isEmpty());
    }

    /**
     * Types each filter in turn while the one before still holds text: only the row that matches
     * stays, and the filter typed before is emptied.
     */
    private <T> void expectFiltersNarrowRows(String[][] filters, T kept, T dropped) {
        Grid<T> grid = grid();
        TextField previous = null;
        for (String[] filter : filters) {
            // Header row 1 holds one filter field per column, found here by the column key.
            TextField field = (TextField) grid.getHeaderRows().get(1).getCell(grid.getColumnByKey(filter[0])).getComponent();
            _setValue(field, filter[1]);
            // The column key is passed as the failure message, so a failure names the filter.
            assertTrue(_findAll(grid).contains(kept), filter[0]);
            assertFalse(_findAll(grid).contains(dropped), filter[0]);
            // Typing a filter empties the one typed before, so only one filter holds text at a
            // time.
            if (previous != null) {
                assertEquals("", previous.getValue(), filter[0]);
            }
            previous = field;
        }
        // Clearing the last filter must bring the dropped row back, showing that no filter is left
        // active.
        _setValue(previous, "");
        assertTrue(_findAll(grid).contains(dropped));
    }

    private Monitor saveMonitor(String model, int manufacturer, int screenSize, String resolution, int refreshrRate, int price) {
        Monitor monitor = new Monitor();
        monitor.setModel(model);
        // The manufacturer is picked by its position in list(), so setUp needs at least two stored
        // manufacturers.
        monitor.setManufacturer(manufacturerService.list().get(manufacturer));
        monitor.setScreenSize(screenSize);
        monitor.setResolution(resolution);
        monitor.setRefreshrRate(refreshrRate);
        monitor.setPrice(price);
        return monitorService.save(monitor);
    }

    private Sales saveSale(Monitor monitor, int customer, String saleDate, int quantity, int totalPrice) {
        Sales sales = new Sales();
        sales.setMonitor(monitor);
        // The customer is picked by position; index 0 is expected to be Ivan Petrov, and index 1
        // is used too.
        sales.setCustomer(customerService.list().get(customer));
        sales.setSaleDate(LocalDateTime.parse(saleDate));
        sales.setQuantity(quantity);
        sales.setTotalPrice(totalPrice);
        return salesService.save(sales);
    }

    private void fillMonitorForm(String model, String price) {
        _setValue(field("Model"), model);
        // Chosen by visible label, so a manufacturer named LG must exist.
        select("Manufacturer", "LG");
        _setValue(field("Screen Size"), "27");
        _setValue(field("Resolution"), "2560x1440");
        // The label is matched exactly as the view shows it.
        _setValue(field("Refreshr Rate"), "144");
        _setValue(field("Price"), price);
    }

    @SuppressWarnings("unchecked")
    private void select(String label, String itemLabel) {
        // Unchecked because _get returns a raw ComboBox; the label picks out a single combo box.
        ComboBox<Object> comboBox = _get(ComboBox.class, spec -> spec.withLabel(label));
        _focus(comboBox);
        selectByLabel(comboBox, itemLabel);
    }

    @SuppressWarnings("unchecked")
    private <T> Grid<T> grid() {
        // _get expects exactly one match, so each view must show exactly one Grid.
        return _get(Grid.class);
    }

    private TextField field(String label) {
        return _get(TextField.class, spec -> spec.withLabel(label));
    }

    private Button button(String text) {
        return _get(Button.class, spec -> spec.withText(text));
    }

    private void expectNotification(String text) {
        // Open notifications are matched by their element's text property, which must equal the
        // whole message.
        assertTrue(getNotifications().stream().map(Notification::getElement)
                .anyMatch(element -> text.equals(element.getProperty("text"))), text);
    }
}
