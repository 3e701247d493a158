/*
 * Reply wrapping a single PKVEntity on top of PKVGenericResponse.
 */
package com.weldaza.fma.model;

/**
 * A member's loyalty account with its point balance.
 */
public class GetBalanceResponse extends PKVGenericResponse {
    private PKVEntity entity;

    public PKVEntity getEntity() {
        return entity;
    }
}
