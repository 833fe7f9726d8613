/*
 * Parcelable holder for a label, an optional level, a count and a description. The Parcel
 * constructor must read the fields in the same order that writeToParcel writes them: label, level,
 * count, description. Changing one side requires changing the other.
 */
package com.obrorio.well_message.im.utils

import android.os.Parcel
import android.os.Parcelable

class CPresence : Parcelable {

    val label: String?
    val level: Int?
    val count: Int
    val description: String?

    constructor(parcel: Parcel) {
        label = parcel.readString()
        val level = parcel.readInt()
        // Levels read below -1000 become 0, and other values pass through unchanged.
        this.level = if (level < -1000) 0 else level
        count = parcel.readInt()
        description = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(label)
        // null值转换为 -1000
        parcel.writeInt(level ?: -1000)
        parcel.writeInt(count)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR is the object that the Parcelable contract looks up.
     */
    companion object CREATOR : Parcelable.Creator<CPresence> {
        override fun createFromParcel(parcel: Parcel): CPresence {
            return CPresence(parcel)
        }

        override fun newArray(size: Int): Array<CPresence?> {
            return arrayOfNulls(size)
        }
    }
}
