/*
 * Reply wrapping the program list; the list itself may be null.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The studio's programs.
 */
public class GetProgramsResponse extends BaseMindBodyResponse {

    private List<Program> programs;

    public List<Program> getPrograms() {
        return programs;
    }
}
