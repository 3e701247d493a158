/*
 * Lists the screens the app can open first, named in lower case.
 */
package com.weldaza.fma.model.enums;

/**
 * The screen a gym opens the app on.
 */
public enum DefaultScreenEnum {
    schedule, contact, member_card, promos, buy_services
}
