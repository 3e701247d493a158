/*
 * Stand-in: the sales SDK's kind of service category a pricing option pays for.
 */
package com.mindbodyonline.android.api.sales.model.enums;

public enum CServiceCategoryType {
    Class, Enrollment, Appointment
}
