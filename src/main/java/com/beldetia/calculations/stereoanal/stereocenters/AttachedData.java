package com.beldetia.calculations.stereoanal.stereocenters;

import java.util.Objects;

/**
 * Data attached to a stereocenter: the field name and value of a data S-group placed on one of
 * the center's atoms (e.g. a "CIP" or "config" label of the input).
 */
public final class AttachedData {

    private final String name;
    private final String data;

    /**
     * @param name the field name of the data S-group
     * @param data its value
     */
    public AttachedData(String name, String data) {
        this.name = name;
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        // Either field may be null, and Objects.equals compares them null-safely. hashCode uses
        // the same two fields, so equal instances hash alike.
        return o instanceof AttachedData && Objects.equals(name, ((AttachedData) o).name)
                && Objects.equals(data, ((AttachedData) o).data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, data);
    }

    /** "name=data". */
    @Override
    public String toString() {
        return name + "=" + data;
    }
}
