/*
 * Gson model for a place detail reply. With no @SerializedName, each JSON key must match its field
 * name exactly, which is why the names are in snake_case.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class PlacesDetail {

    @Expose
    public Result result;

    public class Result {
        @Expose
        public String name;
        @Expose
        List<Photo> photos;
        @Expose
        public String formatted_address;

        public class Photo {
            @Expose
            String photo_reference;
        }
    }

}
