/*
 * A stored monitor: its model name, a many-to-one link to its manufacturer, and screen size,
 * resolution, refreshrRate and price as plain columns. Getters and setters only read and write the
 * fields. Every number is a boxed Integer, so any of them can be null until set. toString includes
 * the manufacturer's own toString, so printing a monitor also prints its manufacturer's name.
 */
package com.solvezo.monitor.data;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

@Entity
public class Monitor extends AbstractEntity {

    private String model;
    /**
     * Many monitors may share one manufacturer row, and ViewsTest expects the grid to show its
     * name.
     */
    @ManyToOne
    private Manufacturer manufacturer;
    private Integer screenSize;
    private String resolution;
    private Integer refreshrRate;
    /**
     * Whole units only; in ViewsTest a sale's total is this price times quantity, e.g. 111 × 4 =
     * 444.
     */
    private Integer price;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(Manufacturer manufacturer) {
        this.manufacturer = manufacturer;
    }

    public Integer getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(Integer screenSize) {
        this.screenSize = screenSize;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public Integer getRefreshrRate() {
        return refreshrRate;
    }

    public void setRefreshrRate(Integer refreshrRate) {
        this.refreshrRate = refreshrRate;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return "Monitor{model='" + model + "', manufacturer=" + manufacturer + ", screenSize=" + screenSize
                + ", resolution='" + resolution + "', refreshrRate=" + refreshrRate + ", price=" + price + "}";
    }
}
