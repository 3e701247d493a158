package com.weldaza.fma.model;

/**
 * The loyalty service's answer to subscribing a member.
 */
public class PKVAddClientResponse extends PKVGenericResponse {
}
