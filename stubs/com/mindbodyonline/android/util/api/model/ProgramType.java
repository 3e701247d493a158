/*
 * Stand-in: the SDK's program (service category) types (outside SDK, not available).
 */
package com.mindbodyonline.android.util.api.model;

public enum ProgramType {
    CLASS, ENROLLMENT, APPOINTMENT, MEDIA, OTHER
}
