/*
 * Stand-in: an enrollment (workshop) as the SDK presents it (outside SDK, not available).
 */
package com.mindbodyonline.domain;

public class Enrollment extends ClassTypeObject {
}
