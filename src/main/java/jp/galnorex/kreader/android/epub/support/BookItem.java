/*
 * Gson-mapped record of one book entry: each @Expose field is read and written under the JSON key
 * named in its @SerializedName, and only the id and add date have setters.
 */
package jp.galnorex.kreader.android.epub.support;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BookItem implements Serializable {

    @Expose
    @SerializedName("bookId")
    String bookId;

    @Expose
    @SerializedName("addBookDate")
    String addBookDate;

    @Expose
    @SerializedName("rating")
    String rating;

    @Expose
    @SerializedName("instructionType")
    String instructionType;

    public void setAddBookDate(String addBookDate) {
        this.addBookDate = addBookDate;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }


}
