/*
 * Holds one SMS: a normalized cell number and its text, rejecting numbers shorter than nine
 * characters after normalization.
 */
package com.dorsatec.notification;

import com.dorsatec.utils.ValidationException;

import java.io.Serializable;

public class SmsMessage implements Serializable {

    private String cell;
    private String message;

    public SmsMessage(String cell, String message) {
        // Spaces and '+' are stripped, so "+27 82 123 4567" becomes "27821234567" (11 characters,
        // accepted). The message text is not checked.
        this.cell = cell.replaceAll(" ", "").replaceAll("\\+", "");
        if (this.cell.length() < 9) {
            throw new ValidationException("Invalid cell number");
        }
        this.message = message;
    }

    public String getCell() {
        return cell;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Sms(" + cell + ": " + message + ")";
    }
}
