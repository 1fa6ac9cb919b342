/*
 * One prediction with a description and a place_id, matched to JSON by field name.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;

public class Prediction {


    @Expose
    String description;
    @Expose
    public String place_id;

}
