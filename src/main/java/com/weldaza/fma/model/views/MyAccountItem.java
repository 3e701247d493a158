/*
 * Wraps any value with a section type so rows of different data can share one My Account list.
 */
package com.weldaza.fma.model.views;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of My Account. The type's ordinal is the adapter's section view type.
 */
public class MyAccountItem<T> {

    public enum MyAccountType {
        ClientInfo,
        BalanceInfo,
        AccountService
    }

    private MyAccountType type;
    private T data;

    /**
     * Builds one wrapper per element, all of the same type and in the list's order; a null list
     * gives an empty list. The wildcard element type lets rows of other data types join the list
     * afterward.
     */
    public static <T> List<MyAccountItem<?>> createList(List<T> items, MyAccountType type) {
        List<MyAccountItem<?>> list = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                MyAccountItem<T> accountItem = new MyAccountItem<>();
                accountItem.setType(type);
                accountItem.setData(item);
                list.add(accountItem);
            }
        }
        return list;
    }

    public MyAccountType getType() {
        return type;
    }

    public void setType(MyAccountType type) {
        this.type = type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
