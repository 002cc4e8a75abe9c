package com.zebra.sdk.printer;

/**
 * A variable field ({@code ^FN}) of a format: its number and, if the format gives one, its name.
 */
public class FieldDescriptionData {

    public int fieldNumber;
    /**
     * null when the field has no name.
     */
    public String fieldName;

    public FieldDescriptionData(int fieldNumber, String fieldName) {
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
    }
}
