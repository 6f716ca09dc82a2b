/*
 * A stored customer with only a name; toString shows that name, while id and version come from
 * AbstractEntity.
 */
package com.solvezo.monitor.data;

import jakarta.persistence.Entity;

@Entity
public class Customer extends AbstractEntity {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Customer{name='" + name + "'}";
    }
}
