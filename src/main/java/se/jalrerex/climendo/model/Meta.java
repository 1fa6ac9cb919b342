/*
 * Paging details from a list response. Limit, offset and total count are Integers, while next and
 * previous are typed as Object, so Gson keeps whatever JSON value appears there. All fields are
 * read-only after parsing.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Meta {

    @Expose
    @SerializedName("limit")
    private Integer mLimit;

    @Expose
    @SerializedName("next")
    private Object mNext;

    @Expose
    @SerializedName("offset")
    private Integer mOffset;

    @Expose
    @SerializedName("previous")
    private Object mPrevious;

    @Expose
    @SerializedName("total_count")
    private Integer mTotalCount;

    public Integer getLimit() {
        return mLimit;
    }

    public Object getNext() {
        return mNext;
    }

    public Integer getOffset() {
        return mOffset;
    }

    public Object getPrevious() {
        return mPrevious;
    }

    public Integer getTotalCount() {
        return mTotalCount;
    }
}
