/*
 * Shows sales records in a filterable grid beside an editor form that creates, updates and deletes
 * them through SalesService. Picking a row navigates to the sales/{id}/edit route, and beforeEnter
 * loads that record and fills the form through populateForm. Clearing the selection, or finishing
 * a save or delete, navigates back to the plain route. The monitor and quantity fields drive a
 * read-only total price, computed as quantity times the chosen monitor's price. Each header filter
 * replaces the single predicate on the shared ListDataProvider and empties the other filters, and
 * refreshGrid reloads the list while keeping that predicate.
 */
package com.solvezo.monitor.views.sales;

import com.solvezo.monitor.data.Customer;
import com.solvezo.monitor.data.Monitor;
import com.solvezo.monitor.data.Sales;
import com.solvezo.monitor.services.CustomerService;
import com.solvezo.monitor.services.MonitorService;
import com.solvezo.monitor.services.SalesService;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.splitlayout.SplitLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.springframework.orm.ObjectOptimisticLockingFailureException;

@PageTitle("Sales")
@Route(value = "sales/:salesID?([0-9]+)/:action?(edit)")
@Menu(order = 4, icon = "line-awesome/svg/dollar-sign-solid.svg")
public class SalesView extends Div implements BeforeEnterObserver {

    /**
     * Must match the parameter name declared in the route, because beforeEnter looks the id up by
     * this key.
     */
    private final String SALES_ID = "salesID";
    /**
     * Formatted with a record id, so id 42 gives "sales/42/edit", which the route accepts and
     * beforeEnter then resolves.
     */
    private final String SALES_EDIT_ROUTE_TEMPLATE = "sales/%s/edit";

    /**
     * Passing false stops the grid from creating columns itself. Only the columns added in the
     * constructor exist, and their keys are the property paths used by addFilterRow.
     */
    private final Grid<Sales> grid = new Grid<>(Sales.class, false);

    private ComboBox<Monitor> monitor;
    private ComboBox<Customer> customer;
    private DateTimePicker saleDate;
    private TextField quantity;
    private TextField totalPrice;

    private final Button cancel = new Button("Cancel");
    private final Button save = new Button("Save");
    private final Button delete = new Button("Delete");

    private final BeanValidationBinder<Sales> binder;

    /**
     * The record being edited, or null when the form is empty. Save creates a new Sales when this
     * is null, and delete does nothing in that case.
     */
    private Sales sales;
    private List<Sales> salesList;

    /**
     * Replaced by every refreshGrid call. Filter listeners always act on whichever provider is
     * current at the time they run.
     */
    private ListDataProvider<Sales> dataProvider;

    private final SalesService salesService;

    private final MonitorService monitorService;

    private final CustomerService customerService;


    private TextField monitorIdFilter;
    private TextField customerIdFilter;
    private TextField saleDateFilter;
    private TextField quantityFilter;
    private TextField totalPriceFilter;

    public SalesView(SalesService salesService, MonitorService monitorService, CustomerService customerService)
    {
        this.salesService = salesService;
        this.monitorService = monitorService;
        this.customerService = customerService;

        addClassNames("sales-view");

        SplitLayout splitLayout = new SplitLayout();

        // The editor layout must be built before the binder is configured below, because the form
        // fields stay null until createEditorLayout assigns them.
        createGridLayout(splitLayout);
        createEditorLayout(splitLayout);

        add(splitLayout);

        // Configure Grid
        grid.addColumn("monitor.model").setAutoWidth(true).setHeader("Monitor");
        grid.addColumn("customer.name").setAutoWidth(true).setHeader("Customer");
        grid.addColumn("saleDate").setAutoWidth(true);
        grid.addColumn("quantity").setAutoWidth(true);
        grid.addColumn("totalPrice").setAutoWidth(true);
        grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);

        // Loads the full list once here. Later reloads happen only through refreshGrid.
        salesList = salesService.list();
        dataProvider = new ListDataProvider<>(salesList);
        grid.setDataProvider(dataProvider);

        // Selecting a row only changes the URL. The form is then filled by beforeEnter, which runs
        // on that navigation.
        grid.asSingleSelect().addValueChangeListener(event -> {
            if (event.getValue() != null) {
                UI.getCurrent().navigate(String.format(SALES_EDIT_ROUTE_TEMPLATE, event.getValue().getId()));
            } else {
                clearForm();
                UI.getCurrent().navigate(SalesView.class);
            }
        });

        // Configure Validation
        binder = new BeanValidationBinder<>(Sales.class);

        binder.forField(monitor).bind("monitor");
        binder.forField(customer).bind("customer");
        binder.forField(saleDate).bind("saleDate");
        // The converter turns text such as "12" into an Integer. Text like "12a" fails validation
        // with the given message, so the bean is never written.
        binder.forField(quantity).withConverter(new StringToIntegerConverter("Only numbers are allowed")).bind("quantity");
        binder.forField(totalPrice).withConverter(new StringToIntegerConverter("Only numbers are allowed")).bind("totalPrice");

        // Runs after the columns are added, because addFilterRow finds each header cell through
        // getColumnByKey.
        addFilterRow();

        cancel.addClickListener(event -> {
            clearForm();
            refreshGrid();
        });

        save.addClickListener(event -> {
            try {
                if (this.sales == null) {
                    this.sales = new Sales();
                }

                // Total price is left out of this check because it is read-only and filled by
                // calculateTotalPrice.
                if(monitor.isEmpty() || customer.isEmpty() || saleDate.isEmpty() || quantity.isEmpty()) {
                    Notification.show("Please fill all required fields");
                    return;
                }

                if(binder.validate().isOk()) {
                    // Copies the form values into the record, either the selected one or the new
                    // Sales created above, before it is persisted.
                    binder.writeBean(this.sales);

                    salesService.save(this.sales);
                    clearForm();
                    refreshGrid();
                    Notification.show("Data updated");
                    UI.getCurrent().navigate(SalesView.class);
                }
                else {
                    Notification.show("Please fill all required fields");
                }
            } catch (ObjectOptimisticLockingFailureException exception) {
                Notification n = Notification.show(
                        "Error updating the data. Somebody else has updated the record while you were making changes.");
                n.setPosition(Notification.Position.MIDDLE);
                n.addThemeVariants(NotificationVariant.LUMO_ERROR);
            } catch (ValidationException validationException) {
                Notification.show("Failed to update the data. Check again that all values are valid");
            }
        });

        delete.addClickListener(event -> {
            try {
                if(sales == null) {
                    return;
                }

                // Writes the current form values into the record before deleting. A
                // ValidationException here stops the delete and shows the message below.
                binder.writeBean(sales);

                // Deletion is by id only, so the values just written do not affect which record is
                // removed.
                salesService.delete(sales.getId());
                clearForm();
                refreshGrid();
                Notification.show("Data deleted");
                UI.getCurrent().navigate(SalesView.class);
            } catch (ObjectOptimisticLockingFailureException exception) {
                Notification n = Notification.show(
                        "Error updating the data. Somebody else has updated the record while you were making changes.");
                n.setPosition(Notification.Position.MIDDLE);
                n.addThemeVariants(NotificationVariant.LUMO_ERROR);
            } catch (ValidationException validationException) {
                Notification.show("Failed to update the data. Check again that all values are valid");
            }
        });
    }

    /**
     * When the URL has no salesID, nothing happens and the form keeps its state. An id that is not
     * found shows a 3-second notice and forwards to the plain route.
     */
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // The route restricts salesID to digits, so a non-numeric value never reaches this point.
        Optional<Long> salesId = event.getRouteParameters().get(SALES_ID).map(Long::parseLong);
        if(salesId.isPresent()) {
            Optional<Sales> salesFromBackend = salesService.get(salesId.get());
            if(salesFromBackend.isPresent()) {
                populateForm(salesFromBackend.get());
            }
            else {
                Notification.show(String.format("The requested sales was not found, ID = %s", salesId.get()),
                        3000, Notification.Position.BOTTOM_START
                );
                refreshGrid();
                event.forwardTo(SalesView.class);
            }
        }
    }

    private void addFilterRow() {
        // Adds a second header row under the column titles. Each cell holds a text filter for its
        // column.
        HeaderRow headerRow = grid.appendHeaderRow();

        monitorIdFilter = new TextField();
        monitorIdFilter.addValueChangeListener(event -> {
            // Fields that clearOtherFilters empties from the server leave the new filter alone.
            if (!event.isFromClient()) return;
            String filterValue = event.getSource().getValue();
            // An empty filter removes every predicate, including one set by another column. Only
            // one filter is ever active at a time.
            if (filterValue.isEmpty())
                dataProvider.clearFilters();
            else
                dataProvider.setFilter(item -> String.valueOf(item.getMonitor()).contains(filterValue));
            // setFilter replaces any earlier predicate, so the other fields are emptied to keep
            // the visible inputs in line with the single active filter.
            clearOtherFilters(monitorIdFilter);

            // Clears the selection state in the form, because the edited row may no longer be
            // visible once the filter changes.
            clearForm();
            refreshGrid();
        });
        monitorIdFilter.setPlaceholder("Filter");
        monitorIdFilter.setWidthFull();
        headerRow.getCell(grid.getColumnByKey("monitor.model")).setComponent(monitorIdFilter);

        customerIdFilter = new TextField();
        customerIdFilter.addValueChangeListener(event -> {
            if (!event.isFromClient()) return;
            String filterValue = event.getSource().getValue();
            if (filterValue.isEmpty())
                dataProvider.clearFilters();
            else
                dataProvider.setFilter(item -> String.valueOf(item.getCustomer()).contains(filterValue));
            clearOtherFilters(customerIdFilter);

            clearForm();
            refreshGrid();
        });
        customerIdFilter.setPlaceholder("Filter");
        customerIdFilter.setWidthFull();
        headerRow.getCell(grid.getColumnByKey("customer.name")).setComponent(customerIdFilter);

        saleDateFilter = new TextField();
        saleDateFilter.addValueChangeListener(event -> {
            if (!event.isFromClient()) return;
            String filterValue = event.getSource().getValue();
            if (filterValue.isEmpty())
                dataProvider.clearFilters();
            else
                dataProvider.setFilter(item -> String.valueOf(item.getSaleDate()).contains(filterValue));
            clearOtherFilters(saleDateFilter);

            clearForm();
            refreshGrid();
        });
        saleDateFilter.setPlaceholder("Filter");
        saleDateFilter.setWidthFull();
        headerRow.getCell(grid.getColumnByKey("saleDate")).setComponent(saleDateFilter);

        quantityFilter = new TextField();
        quantityFilter.addValueChangeListener(event -> {
            if (!event.isFromClient()) return;
            String filterValue = event.getSource().getValue();
            if (filterValue.isEmpty())
                dataProvider.clearFilters();
            else
                dataProvider.setFilter(item -> String.valueOf(item.getQuantity()).contains(filterValue));
            clearOtherFilters(quantityFilter);

            clearForm();
            refreshGrid();
        });
        quantityFilter.setPlaceholder("Filter");
        quantityFilter.setWidthFull();
        headerRow.getCell(grid.getColumnByKey("quantity")).setComponent(quantityFilter);

        totalPriceFilter = new TextField();
        totalPriceFilter.addValueChangeListener(event -> {
            if (!event.isFromClient()) return;
            String filterValue = event.getSource().getValue();
            if (filterValue.isEmpty())
                dataProvider.clearFilters();
            else
                dataProvider.setFilter(item -> String.valueOf(item.getTotalPrice()).contains(filterValue));
            clearOtherFilters(totalPriceFilter);

            clearForm();
            refreshGrid();
        });

        totalPriceFilter.setPlaceholder("Filter");
        totalPriceFilter.setWidthFull();
        headerRow.getCell(grid.getColumnByKey("totalPrice")).setComponent(totalPriceFilter);
    }

    /**
     * Compares by reference to skip the field the user is typing in. Each clear() fires a
     * server-side change event, which the listeners ignore through their isFromClient check.
     */
    private void clearOtherFilters(TextField currentFilter) {
        if(currentFilter != monitorIdFilter)
            monitorIdFilter.clear();
        if(currentFilter != customerIdFilter)
            customerIdFilter.clear();
        if(currentFilter != saleDateFilter)
            saleDateFilter.clear();
        if(currentFilter != quantityFilter)
            quantityFilter.clear();
        if(currentFilter != totalPriceFilter)
            totalPriceFilter.clear();
    }

    private void createEditorLayout(SplitLayout splitLayout) {
        Div editorLayoutDiv = new Div();
        editorLayoutDiv.setClassName("editor-layout");

        Div editorDiv = new Div();
        editorDiv.setClassName("editor");
        editorLayoutDiv.add(editorDiv);

        FormLayout formLayout = new FormLayout();
        monitor = new ComboBox<>("Monitor");
        // A later setItemLabelGenerator call on this box replaces this id-based label.
        monitor.setItemLabelGenerator(item -> String.valueOf(item.getId()));
        monitor.setAllowCustomValue(false);
        monitor.setRequired(true);
        // Changing the monitor changes the unit price, so the total is recomputed. Clearing it
        // empties the total.
        monitor.addValueChangeListener(event -> {
            if(event.getValue() != null)
                calculateTotalPrice();
            else
                totalPrice.clear();
        });

        // Reloads the monitor list on every focus, so monitors added elsewhere appear without
        // reopening the view.
        monitor.addFocusListener(event -> monitor.setItems(monitorService.list()));

        monitor.setItemLabelGenerator(item -> item != null ? item.getModel() : "");

        customer = new ComboBox<>("Customer");
        customer.setItemLabelGenerator(item -> String.valueOf(item.getId()));
        customer.setAllowCustomValue(false);
        customer.setRequired(true);

        customer.addFocusListener(event -> customer.setItems(customerService.list()));

        customer.setItemLabelGenerator(item -> item != null ? item.getName() : "");

        saleDate = new DateTimePicker("Sale Date");
        // A one-second step lets the picker show and store seconds, not only minutes.
        saleDate.setStep(Duration.ofSeconds(1));
        saleDate.setRequiredIndicatorVisible(true);

        quantity = new TextField("Quantity");
        quantity.setRequired(true);
        // Recomputes the total on each quantity change, even when the text is not yet a number.
        quantity.addValueChangeListener(event -> calculateTotalPrice());

        totalPrice = new TextField("Total Price");
        // Never bound for input by the user. Its value comes only from calculateTotalPrice and is
        // written to the bean through the binder on save.
        totalPrice.setReadOnly(true);

        formLayout.add(monitor, customer, saleDate, quantity, totalPrice);

        editorDiv.add(formLayout);
        createButtonLayout(editorLayoutDiv);

        splitLayout.addToSecondary(editorLayoutDiv);
    }

    /**
     * Fills the total only when a monitor is chosen and quantity parses as an integer. For
     * example, quantity "3" with a monitor price of 250 gives "750", and in every other case the
     * field is emptied.
     */
    private void calculateTotalPrice() {
        if (monitor.getValue() != null && !quantity.isEmpty()) {
            Integer quantityValue;
            try {
                quantityValue = Integer.parseInt(quantity.getValue());
            } catch (NumberFormatException e) {
                // Non-numeric quantity is reported by the binder's converter
                totalPrice.clear();
                return;
            }
            Integer monitorPrice = monitor.getValue().getPrice();
            Integer totalPriceValue = quantityValue * monitorPrice;
            totalPrice.setValue(String.valueOf(totalPriceValue));
        } else {
            totalPrice.clear();
        }
    }

    private void createButtonLayout(Div editorLayoutDiv) {
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setClassName("button-layout");
        cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        save.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Delete uses the same primary styling as Save.
        delete.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        buttonLayout.add(save, cancel, delete);
        editorLayoutDiv.add(buttonLayout);
    }

    private void createGridLayout(SplitLayout splitLayout) {
        Div wrapper = new Div();
        wrapper.setClassName("grid-wrapper");
        splitLayout.addToPrimary(wrapper);
        wrapper.add(grid);
    }

    /**
     * Saves the active predicate first, because the new provider starts with no filter. Without
     * this step, a save or cancel would show every row while a filter field still holds text.
     */
    private void refreshGrid() {
        SerializablePredicate<Sales> currentFilter = dataProvider.getFilter();
        // Reloads from the service so saved or deleted records show up, then swaps in a new
        // provider built on that list.
        salesList = salesService.list();
        dataProvider = new ListDataProvider<>(salesList);
        grid.setDataProvider(dataProvider);
        dataProvider.setFilter(currentFilter);
        dataProvider.refreshAll();
    }

    private void clearForm() {
        populateForm(null);
    }

    /**
     * Reloads both combo box item lists before reading the bean, so the record's monitor and
     * customer exist among the items when their values are set.
     */
    private void populateForm(Sales value) {
        this.sales = value;
        List<Monitor> monitorList = monitorService.list();
        monitor.setItems(monitorList);

        List<Customer> customerList = customerService.list();
        customer.setItems(customerList);
        // With a null record this clears all bound fields, which is how clearForm empties the
        // form.
        binder.readBean(this.sales);

        // Sets the combo box values explicitly after readBean. Each null reference is cleared
        // instead of set.
        if (value != null && value.getMonitor() != null) {
            monitor.setValue(value.getMonitor());
        } else {
            monitor.clear();
        }

        if (value != null && value.getCustomer() != null) {
            customer.setValue(value.getCustomer());
        } else {
            customer.clear();
        }

        if (value != null && value.getSaleDate() != null) {
            saleDate.setValue(value.getSaleDate());
        } else {
            saleDate.clear();
        }

        // The total is derived rather than stored in the form, so it is recomputed from the
        // monitor and quantity that were just filled in.
        calculateTotalPrice();
    }
}
