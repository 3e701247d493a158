/*
 * Carries only a program's id, a primitive int, so an absent id reads as 0.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A studio program (a group of classes, workshops or appointments paid by the same services).
 */
public class Program implements Serializable {

    private int id;

    public int getId() {
        return id;
    }
}
