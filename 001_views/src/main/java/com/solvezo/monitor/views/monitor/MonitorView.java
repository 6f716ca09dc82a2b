/*
 * Shows a split screen with a filterable grid of monitors on one side and an editing form on the
 * other. MonitorService supplies the monitors and ManufacturerService supplies the manufacturer
 * choices. Selecting a row changes the URL to that monitor's edit route, and beforeEnter then
 * loads the monitor by ID and fills the form through populateForm. The monitor field holds the
 * record being edited, and Save, Delete and Cancel each end by clearing the form and reloading the
 * grid with refreshGrid. The header filters share one ListDataProvider, and refreshGrid carries
 * the active filter over when it replaces that provider.
 */
package com.solvezo.monitor.views.monitor;

import com.solvezo.monitor.data.Manufacturer;
import com.solvezo.monitor.data.Monitor;
import com.solvezo.monitor.services.ManufacturerService;
import com.solvezo.monitor.services.MonitorService;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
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

import java.util.List;
import java.util.Optional;

import org.springframework.orm.ObjectOptimisticLockingFailureException;

/**
 * The route matches "monitor", "monitor/12" and "monitor/12/edit"; the ID segment accepts only
 * digits and the action segment only the word edit.
 */
@PageTitle("Monitor")
@Route(value = "monitor/:monitorID?([0-9]+)/:action?(edit)")
@Menu(order = 3, icon = "line-awesome/svg/tv-solid.svg")
public class MonitorView extends Div implements BeforeEnterObserver {

    /**
     * Must match the ":monitorID" parameter name in the route so beforeEnter can read the ID.
     */
    private final String MONITOR_ID = "monitorID";
    /**
     * Filled with a monitor ID, so ID 12 gives monitor/12/edit, which the route template accepts.
     */
    private final String MONITOR_EDIT_ROUTE_TEMPLATE ="monitor/%s/edit";

    /**
     * Passing false stops automatic column creation, so only the columns added in the constructor
     * appear, and their property names become the keys the filter row looks up.
     */
    private final Grid<Monitor> grid = new Grid<>(Monitor.class, false);
    private TextField model;
    private ComboBox<Manufacturer> manufacturer;
    private TextField screenSize;
    private TextField resolution;
    private TextField refreshrRate;
    private TextField price;

    private final Button cancel = new Button("Cancel");
    private final Button save = new Button("Save");
    private final Button delete = new Button("Delete");

    /**
     * Assigned in the constructor after the form fields exist; when validating, it also checks any
     * bean validation constraints declared on Monitor.
     */
    private final BeanValidationBinder<Monitor> binder;

    /**
     * The monitor shown in the form, or null when the form is empty; Save creates a new one when
     * it is null, and Delete does nothing when it is null.
     */
    private Monitor monitor;
    private List<Monitor> monitors;
    private final MonitorService monitorService;
    private final ManufacturerService manufacturerService;
    /**
     * Replaced by refreshGrid on each reload; the filter listeners read this field when they run,
     * so they act on the current provider.
     */
    private ListDataProvider<Monitor> dataProvider;
    private TextField modelFilter;
    private TextField manufacturerIdFilter;
    private TextField screenSizeFilter;
    private TextField resolutionFilter;
    private TextField refreshrRateFilter;
    private TextField priceFilter;

    public MonitorView(MonitorService monitorService, ManufacturerService manufacturerService) {
        this.monitorService = monitorService;
        this.manufacturerService = manufacturerService;
        addClassNames("monitor-view");

        // Create UI
        SplitLayout splitLayout = new SplitLayout();

        // The editor layout must be built before the binder section below, because it creates the
        // form fields that forField binds; binding earlier would pass null fields.
        createGridLayout(splitLayout);
        createEditorLayout(splitLayout);

        add(splitLayout);

        // Configure Grid
        grid.addColumn("model").setAutoWidth(true);
        // The nested property reads each row's manufacturer name and gives the column the key
        // "manufacturer.name", which the filter row uses to place its text field.
        grid.addColumn("manufacturer.name").setAutoWidth(true).setHeader("Manufacturer");
        grid.addColumn("screenSize").setAutoWidth(true);
        grid.addColumn("resolution").setAutoWidth(true);
        grid.addColumn("refreshrRate").setAutoWidth(true);
        grid.addColumn("price").setAutoWidth(true);
        grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);

        // The whole list is loaded into memory, and the data provider filters it there rather than
        // in the service.
        monitors = monitorService.list();
        dataProvider = new ListDataProvider<>(monitors);
        grid.setDataProvider(dataProvider);

        // Selecting a row opens the edit route, so ID 12 goes to monitor/12/edit and beforeEnter
        // fills the form; a deselection empties the form and returns to the plain route.
        grid.asSingleSelect().addValueChangeListener(event -> {
            if (event.getValue() != null) {
                UI.getCurrent().navigate(String.format(MONITOR_EDIT_ROUTE_TEMPLATE, event.getValue().getId()));
            } else {
                clearForm();
                UI.getCurrent().navigate(MonitorView.class);
            }
        });

        // Configure Form
        binder = new BeanValidationBinder<>(Monitor.class);

        // Text fields bind directly to String properties, while the numeric fields below need a
        // converter.
        binder.forField(model).bind("model");
        binder.forField(manufacturer).bind("manufacturer");
        binder.forField(resolution).bind("resolution");
        // Text such as "27" becomes the integer 27; text such as "27in" fails conversion with the
        // given message and blocks writeBean.
        binder.forField(screenSize).withConverter(
                new StringToIntegerConverter("Only numbers are allowed")
        ).bind("screenSize");
        binder.forField(refreshrRate).withConverter(
                new StringToIntegerConverter("Only numbers are allowed")
        ).bind("refreshrRate");
        binder.forField(price).withConverter(
                new StringToIntegerConverter("Only numbers are allowed")
        ).bind("price");

        // Add filter row
        addFilterRow();

        // Empties the form and reloads the grid while keeping the active filter.
        cancel.addClickListener(clickEvent -> {
            clearForm();
            refreshGrid();
        });

        save.addClickListener(clickEvent -> {
            try {
                // A null monitor means nothing was selected, so Save inserts a new record instead
                // of updating one.
                if (this.monitor == null) {
                    this.monitor = new Monitor();
                }

                // Every field must hold a value before validation runs; if any is empty, the
                // handler stops here with a message and writes nothing.
                if (model.isEmpty() || manufacturer.isEmpty() ||
                        screenSize.isEmpty() || resolution.isEmpty() ||
                        refreshrRate.isEmpty() || price.isEmpty()) {
                    Notification.show("Please fill all required fields");
                    return;
                }

                // validate runs the converters and bean constraints and marks errors on the
                // fields; the values are copied into the monitor only when all of them pass.
                if (binder.validate().isOk()) {
                    binder.writeBean(this.monitor);

                    // After saving, the form is cleared and the grid reloaded so the new or
                    // changed row shows under the current filter.
                    monitorService.save(this.monitor);
                    clearForm();
                    refreshGrid();
                    Notification.show("Data updated");
                    UI.getCurrent().navigate(MonitorView.class);
                } else {
                    Notification.show("Please fill all required fields");
                }
            } catch (ObjectOptimisticLockingFailureException exception) {
                // Spring throws this when the stored record changed after it was loaded; the
                // message appears in the middle of the screen in the error style.
                Notification n = Notification.show(
                        "Error updating the data. Somebody else has updated the record while you were making changes.");
                n.setPosition(Notification.Position.MIDDLE);
                n.addThemeVariants(NotificationVariant.LUMO_ERROR);
            } catch (ValidationException validationException) {
                Notification.show("Failed to update the data. Check again that all values are valid");
            }
        });

        delete.addClickListener(clickEvent -> {
            try {
                // Without a loaded monitor there is no ID to delete, so the click is ignored.
                if(monitor == null) {
                    return;
                }

                // The form values are written into the monitor first; if any of them fails
                // conversion or validation, ValidationException is thrown and the delete call is
                // never reached.
                binder.writeBean(this.monitor);

                // Only the ID is passed to the service for deletion.
                monitorService.delete(this.monitor.getId());
                clearForm();
                refreshGrid();
                Notification.show("Data deleted");
                UI.getCurrent().navigate(MonitorView.class);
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

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Empty when the URL is just "monitor"; the route pattern lets only digits through, so
        // parseLong receives digit text.
        Optional<Long> monitorId = event.getRouteParameters().get(MONITOR_ID).map(Long::parseLong);
        if (monitorId.isPresent()) {
            // The lookup runs on every navigation with an ID, so a typed or bookmarked edit URL
            // also opens the form, not only a grid click.
            Optional<Monitor> monitorFromBackend = monitorService.get(monitorId.get());
            if (monitorFromBackend.isPresent()) {
                populateForm(monitorFromBackend.get());
            } else {
                // The notice stays for 3000 milliseconds in the bottom start corner.
                Notification.show(
                        String.format("The requested monitor was not found, ID = %s", monitorId.get()), 3000,
                        Notification.Position.BOTTOM_START);
                refreshGrid();
                // Sends the user to the plain route so the unknown ID no longer appears in the
                // URL.
                event.forwardTo(MonitorView.class);
            }
        }
    }

    private void addFilterRow() {
        // Adds a second header row under the column titles; each cell gets a text field for the
        // column with the matching key.
        HeaderRow headerRow = grid.appendHeaderRow();

        // Model filter
        modelFilter = new TextField();
        modelFilter.addValueChangeListener(event -> {
            // Only the user's own typing filters. clearOtherFilters empties the other fields from
            // the server, and their listeners must not clear the filter just set.
            if (!event.isFromClient()) return;
            String filterValue = event.getSource().getValue();
            // Emptying a filter field removes every filter, and clearOtherFilters keeps at most
            // one filter field filled.
            if (filterValue.isEmpty()) {
                dataProvider.clearFilters();
            } else {
                // A case-insensitive substring match, so "pro" matches a model named "ProView".
                dataProvider.setFilter(item -> item.getModel().toLowerCase()
                        .contains(filterValue.toLowerCase()));
            }
            clearOtherFilters(modelFilter);
            clearForm();
            refreshGrid();
        });
        modelFilter.setPlaceholder("Filter");
        modelFilter.setWidthFull();

        headerRow.getCell(grid.getColumnByKey("model")).setComponent(modelFilter);

        // Manufacturer filter
        manufacturerIdFilter = new TextField();
        manufacturerIdFilter.addValueChangeListener(event -> {
            if (!event.isFromClient()) return;
            String filterValue = event.getSource().getValue();
            if (filterValue.isEmpty()) {
                dataProvider.clearFilters();
            } else {
                // Compares against String.valueOf of the whole Manufacturer object, and the match
                // is case-sensitive.
                dataProvider.setFilter(item -> String.valueOf(item.getManufacturer())
                        .contains(filterValue));
            }
            clearOtherFilters(manufacturerIdFilter);
            clearForm();
            refreshGrid();
        });
        manufacturerIdFilter.setPlaceholder("Filter");
        manufacturerIdFilter.setWidthFull();

        headerRow.getCell(grid.getColumnByKey("manufacturer.name")).setComponent(manufacturerIdFilter);


        // Screen size filter
        screenSizeFilter = new TextField();
        screenSizeFilter.addValueChangeListener(event -> {
            if (!event.isFromClient()) return;
            String filterValue = event.getSource().getValue();
            if (filterValue.isEmpty()) {
                dataProvider.clearFilters();
            } else {
                // Numbers are matched as text, so "7" matches a screen size of 27 as well as 17;
                // the refresh rate and price filters work the same way.
                dataProvider.setFilter(item -> String.valueOf(item.getScreenSize())
                        .contains(filterValue));
            }
            clearOtherFilters(screenSizeFilter);
            clearForm();
            refreshGrid();
        });
        screenSizeFilter.setPlaceholder("Filter");
        screenSizeFilter.setWidthFull();

        headerRow.getCell(grid.getColumnByKey("screenSize")).setComponent(screenSizeFilter);

        // Resolution filter
        resolutionFilter = new TextField();
        resolutionFilter.addValueChangeListener(event -> {
            if (!event.isFromClient()) return;
            String filterValue = event.getSource().getValue();
            if (filterValue.isEmpty()) {
                dataProvider.clearFilters();
            } else {
                dataProvider.setFilter(item -> item.getResolution().toLowerCase()
                        .contains(filterValue.toLowerCase()));
            }
            clearOtherFilters(resolutionFilter);
            clearForm();
            refreshGrid();
        });
        resolutionFilter.setPlaceholder("Filter");
        resolutionFilter.setWidthFull();

        headerRow.getCell(grid.getColumnByKey("resolution")).setComponent(resolutionFilter);

        // Refresh rate filter
        refreshrRateFilter = new TextField();
        refreshrRateFilter.addValueChangeListener(event -> {
            if (!event.isFromClient()) return;
            String filterValue = event.getSource().getValue();
            if (filterValue.isEmpty()) {
                dataProvider.clearFilters();
            } else {
                dataProvider.setFilter(item -> String.valueOf(item.getRefreshrRate())
                        .contains(filterValue));
            }
            clearOtherFilters(refreshrRateFilter);
            clearForm();
            refreshGrid();
        });
        refreshrRateFilter.setPlaceholder("Filter");
        refreshrRateFilter.setWidthFull();

        headerRow.getCell(grid.getColumnByKey("refreshrRate")).setComponent(refreshrRateFilter);

        // Price filter
        priceFilter = new TextField();
        priceFilter.addValueChangeListener(event -> {
            if (!event.isFromClient()) return;
            String filterValue = event.getSource().getValue();
            if (filterValue.isEmpty()) {
                dataProvider.clearFilters();
            } else {
                dataProvider.setFilter(item -> String.valueOf(item.getPrice())
                        .contains(filterValue));
            }
            clearOtherFilters(priceFilter);
            clearForm();
            refreshGrid();
        });
        priceFilter.setPlaceholder("Filter");
        priceFilter.setWidthFull();

        headerRow.getCell(grid.getColumnByKey("price")).setComponent(priceFilter);

    }

    /**
     * Compares fields by reference, so every field except the one just typed into is emptied;
     * these clears come from the server, so the listeners skip them.
     */
    private void clearOtherFilters(TextField currentFilter) {
        if (currentFilter != modelFilter) {
            modelFilter.clear();
        }
        if (currentFilter != manufacturerIdFilter) {
            manufacturerIdFilter.clear();
        }
        if (currentFilter != screenSizeFilter) {
            screenSizeFilter.clear();
        }
        if (currentFilter != resolutionFilter) {
            resolutionFilter.clear();
        }
        if (currentFilter != refreshrRateFilter) {
            refreshrRateFilter.clear();
        }
        if (currentFilter != priceFilter) {
            priceFilter.clear();
        }
    }

    private void createEditorLayout(SplitLayout splitLayout) {
        Div editorLayoutDiv = new Div();
        editorLayoutDiv.setClassName("editor-layout");

        Div editorDiv = new Div();
        editorDiv.setClassName("editor");
        editorLayoutDiv.add(editorDiv);

        FormLayout formLayout = new FormLayout();
        model = new TextField("Model");
        model.setRequired(true);

        manufacturer = new ComboBox<>("Manufacturer");
        manufacturer.setItemLabelGenerator(item -> String.valueOf(item.getId()));
        manufacturer.setAllowCustomValue(false);
        manufacturer.setRequired(true);
        // Reloads the manufacturer list on each focus so manufacturers added elsewhere appear
        // without reopening the view.
        manufacturer.addFocusListener(focusEvent -> manufacturer.setItems(manufacturerService.list()));
        // The combo box shows each manufacturer by name, and a null item gets an empty label.
        manufacturer.setItemLabelGenerator(item -> item != null ? item.getName() : "");

        screenSize = new TextField("Screen Size");
        screenSize.setRequired(true);
        resolution = new TextField("Resolution");
        resolution.setRequired(true);
        refreshrRate = new TextField("Refreshr Rate");
        refreshrRate.setRequired(true);
        price = new TextField("Price");
        price.setRequired(true);

        formLayout.add(model, manufacturer, screenSize, resolution, refreshrRate, price);

        editorDiv.add(formLayout);
        createButtonLayout(editorLayoutDiv);

        splitLayout.addToSecondary(editorLayoutDiv);
    }

    private void createButtonLayout(Div editorLayoutDiv) {
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setClassName("button-layout");
        cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        save.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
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

    private void refreshGrid() {
        // The filter is saved before the provider is replaced, because a new ListDataProvider
        // starts without a filter.
        SerializablePredicate<Monitor> currentFilter = dataProvider.getFilter();
        monitors = monitorService.list();
        dataProvider = new ListDataProvider<>(monitors);
        grid.setDataProvider(dataProvider);
        // Reapplies the saved filter, so a price filter of "99" still applies after a save.
        dataProvider.setFilter(currentFilter);
        dataProvider.refreshAll();
    }

    private void clearForm() {
        populateForm(null);
    }

    private void populateForm(Monitor value) {
        // The Save and Delete handlers act on this object.
        this.monitor = value;

        // Loaded before readBean so the combo box holds the current manufacturers when the
        // monitor's manufacturer is set into it.
        List<Manufacturer> manufacturerList = manufacturerService.list();
        manufacturer.setItems(manufacturerList);
        // readBean copies values into the fields without linking them to the bean, so edits reach
        // the monitor only through writeBean; given null, it clears every bound field.
        binder.readBean(this.monitor);
    }
}
