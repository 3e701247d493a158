/*
 * Holds a priced product as read, with setters for the grouping fields, the description and the
 * chosen quantity. equals and hashCode use productID alone, so a Set or a Map key treats services
 * of one product as the same entry whatever else differs.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A pricing option on sale (a studio "service"), grouped by its type group (its program). Two
 * services are equal when they sell the same product. Quantity is what the user picked to buy.
 */
public class Service implements Serializable {

    private Long productID;
    private String name;
    private String description;
    private Integer categoryID;
    private String typeGroup;
    private Integer typeGroupID;
    private String locationID;
    private BigDecimal onlinePrice;
    private BigDecimal taxRate;
    private String appliedPromo;
    private BigDecimal priceWithPromo;
    /**
     * Not part of equals or hashCode, so changing it while the service sits in a HashSet or serves
     * as a HashMap key leaves it findable.
     */
    private int quantity;

    public Long getProductID() {
        return productID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(Integer categoryID) {
        this.categoryID = categoryID;
    }

    public String getTypeGroup() {
        return typeGroup;
    }

    public void setTypeGroup(String typeGroup) {
        this.typeGroup = typeGroup;
    }

    public Integer getTypeGroupID() {
        return typeGroupID;
    }

    public void setTypeGroupID(Integer typeGroupID) {
        this.typeGroupID = typeGroupID;
    }

    public String getLocationID() {
        return locationID;
    }

    public BigDecimal getOnlinePrice() {
        return onlinePrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public String getAppliedPromo() {
        return appliedPromo;
    }

    public BigDecimal getPriceWithPromo() {
        return priceWithPromo;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both ids are set and match. Quantity, prices and names are ignored, so
        // one product picked at two quantities still counts as one service.
        return o instanceof Service && productID != null && productID.equals(((Service) o).productID);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps hashCode defined for every instance. Two services
        // with the same id always hash alike, as equals requires.
        return productID != null ? productID.hashCode() : 0;
    }
}
