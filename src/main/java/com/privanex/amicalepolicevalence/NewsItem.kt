/*
 * Holds one news entry that Gson decodes from JSON keys of the same names, and lets it be passed
 * between Android components as a Parcelable. The private Parcel constructor reads the fields back
 * in exactly the order writeToParcel writes them.
 */
package com.privanex.amicalepolicevalence

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsItem(
    @SerializedName("id")
    val id: Int?,

    @SerializedName("title")
    val title: String,

    @SerializedName("detail")
    val detail: String?,

    @SerializedName("thumbnail")
    val thumbnail: String,

    @SerializedName("actualPage")
    val actualPage: Int?,

    @SerializedName("nbPages")
    val nbPages: Int?
) : Parcelable {
    /**
     * Each nullable Int is stored as a flag followed by the value, and the value is present only
     * when the flag is 1. The flag must therefore be read first: for id = 5 the parcel holds 1
     * then 5, and for null just 0.
     */
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            id?.let { writeInt(1); writeInt(it) } ?: writeInt(0)
            writeString(title)
            writeString(detail)
            writeString(thumbnail)
            actualPage?.let { writeInt(1); writeInt(it) } ?: writeInt(0)
            nbPages?.let { writeInt(1); writeInt(it) } ?: writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<NewsItem> {
        override fun createFromParcel(parcel: Parcel): NewsItem = NewsItem(parcel)

        override fun newArray(size: Int): Array<NewsItem?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsItem> = Creator()
    }
}
