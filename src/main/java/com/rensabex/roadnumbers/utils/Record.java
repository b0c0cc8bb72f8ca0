package com.rensabex.roadnumbers.utils;

/**
 * One row of the history list. Values are kept as the database gives them back, coordinates
 * included, so a row can be matched again by DBManager.deleteRow.
 */
public class Record {

    private String userInput;
    private String latitude;
    private String longitude;
    private String street;

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}
