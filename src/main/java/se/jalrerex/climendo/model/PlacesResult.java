/*
 * A status string plus a list of Prediction; the JSON keys must match the field names exactly.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class PlacesResult {


    @Expose
    String status;
    @Expose
    public List<Prediction> predictions;

}
