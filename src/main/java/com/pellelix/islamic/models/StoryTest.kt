/*
 * Holds a story's quiz question and its answer choices, and implements Parcelable so it can pass
 * through an Android Parcel.
 */
package com.pellelix.islamic.models

import android.os.Parcel
import android.os.Parcelable

class StoryTest() : Parcelable {
    /**
     * Reads the fields in the same order writeToParcel writes them, which is id, question, then
     * story id, so changing one order without the other misreads the parcel.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        question = parcel.readString()
        quranStoryId = parcel.readInt()
    }

    var id: Int = 0
    var question: String? = null
    var quranStoryId: Int =0
    var questionChoises: ArrayList<questionChoisesItem>? = null

    /**
     * Because the class is inner, each choice item holds a reference to its enclosing StoryTest.
     */
    inner class questionChoisesItem  {
        var choiseId: Int = 0 ; private set
        var storyQuestionId: Int = 0 ; private set
        var title: String? = null ; private set
        var answer: Boolean = false ; private set
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(question)
        parcel.writeInt(quranStoryId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StoryTest> {
        override fun createFromParcel(parcel: Parcel): StoryTest {
            return StoryTest(parcel)
        }

        override fun newArray(size: Int): Array<StoryTest?> {
            return arrayOfNulls(size)
        }
    }

}
