/*
 * Gson model for a "messages" array whose entries become Content objects. Each Content holds the
 * version, message text and date as plain strings.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Messages data
 */
public class Messages {

    @Expose
    @SerializedName("messages")
    private List<Content> mContentList;


    public Messages() {
    }

    /**
     * Null when the response has no "messages" key; an empty array gives an empty list.
     */
    public List<Content> getContentList() {
        return mContentList;
    }

    public class Content {

        @Expose
        @SerializedName("version")
        private String mVersion;

        @Expose
        @SerializedName("message")
        private String mMessage;

        /**
         * Kept as a string; no date parsing happens here.
         */
        @Expose
        @SerializedName("date")
        private String mDate;

        public String getVersion() {
            return mVersion;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getDate() {
            return mDate;
        }
    }
}
