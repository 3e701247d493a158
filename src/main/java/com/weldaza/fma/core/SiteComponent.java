/*
 * Two string ids that together pick out a gym's studio site and location.
 */
package com.weldaza.fma.core;

/**
 * The studio site and location a gym stands for.
 */
public interface SiteComponent {
    String getSiteid();

    String getLocationid();
}
