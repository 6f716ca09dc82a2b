/*
 * A stored sale linking one monitor and one customer, each many-to-one, with the sale's date and
 * time, quantity and total price. The total is its own stored column, and nothing here derives it
 * from the monitor's price, so setting quantity leaves totalPrice unchanged.
 */
package com.solvezo.monitor.data;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.time.LocalDateTime;

@Entity
public class Sales extends AbstractEntity {

    @ManyToOne
    private Monitor monitor;
    @ManyToOne
    private Customer customer;
    private LocalDateTime saleDate;
    private Integer quantity;
    /**
     * Stored as given; ViewsTest expects monitor price times quantity, e.g. 111 × 5 = 555.
     */
    private Integer totalPrice;

    public Monitor getMonitor() {
        return monitor;
    }

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public LocalDateTime getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(LocalDateTime saleDate) {
        this.saleDate = saleDate;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Integer totalPrice) {
        this.totalPrice = totalPrice;
    }
}
