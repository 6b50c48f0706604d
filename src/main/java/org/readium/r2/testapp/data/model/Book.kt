package org.readium.r2.testapp.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * A book that the reader has opened. The id is the reader id that the app computes for the file
 * (ReadiumIdCalculatorFactory); progression is the last Locator as JSON.
 */
@Entity(tableName = Book.TABLE_NAME)
data class Book(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ID)
    val id: Long? = null,
    @ColumnInfo(name = CREATION_DATE)
    val creation: Long? = null,
    @ColumnInfo(name = HREF)
    val href: String,
    @ColumnInfo(name = TITLE)
    val title: String?,
    @ColumnInfo(name = AUTHOR)
    val author: String? = null,
    @ColumnInfo(name = IDENTIFIER)
    val identifier: String,
    @ColumnInfo(name = PROGRESSION)
    val progression: String? = null,
    @ColumnInfo(name = TYPE)
    val type: String
) {

    val mediaType: MediaType? get() = MediaType(type)

    companion object {
        const val TABLE_NAME = "books"
        const val ID = "id"
        const val CREATION_DATE = "creation_date"
        const val HREF = "href"
        const val TITLE = "title"
        const val AUTHOR = "author"
        const val IDENTIFIER = "identifier"
        const val PROGRESSION = "progression"
        const val TYPE = "type"
    }
}
