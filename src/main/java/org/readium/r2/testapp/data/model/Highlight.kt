/*
 * Stores a highlight as a Room row that belongs to a book and rebuilds a Readium Locator from that
 * row. The secondary constructor flattens a Locator into columns and stamps the creation time. The
 * locator property reverses this on every read by parsing the stored strings again. Deleting a
 * book removes its highlights through the cascading foreign key.
 */
package org.readium.r2.testapp.data.model

import androidx.annotation.ColorInt
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * A highlight or underline of a book's text, with its tint and annotation. The locator is kept
 * in columns: href, type, title, totalProgression, and locations and text as JSON.
 */
@Entity(
    tableName = Highlight.TABLE_NAME,
    foreignKeys = [
        ForeignKey(entity = Book::class, parentColumns = [Book.ID], childColumns = [Highlight.BOOK_ID], onDelete = ForeignKey.CASCADE)
    ]
)
/**
 * An id of 0 makes Room assign the key on insert. Locations and text default to an empty JSON
 * object so that the locator getter can always parse them.
 */
data class Highlight(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ID)
    val id: Long = 0,
    @ColumnInfo(name = CREATION_DATE)
    val creation: Long? = null,
    @ColumnInfo(name = BOOK_ID, index = true)
    val bookId: Long,
    @ColumnInfo(name = STYLE)
    val style: Style,
    @ColumnInfo(name = TINT)
    @ColorInt val tint: Int,
    @ColumnInfo(name = HREF)
    val href: String,
    @ColumnInfo(name = TYPE)
    val type: String,
    @ColumnInfo(name = TITLE)
    val title: String? = null,
    @ColumnInfo(name = TOTAL_PROGRESSION)
    val totalProgression: Double = 0.0,
    @ColumnInfo(name = LOCATIONS)
    val locations: String = "{}",
    @ColumnInfo(name = TEXT)
    val text: String = "{}",
    @ColumnInfo(name = ANNOTATION)
    val annotation: String = ""
) {

    /**
     * The href and media type are stored as strings. A missing totalProgression is stored as 0.0,
     * so those highlights sort first in HighlightsDao.getHighlightsForBook.
     */
    constructor(bookId: Long, style: Style, @ColorInt tint: Int, locator: Locator, annotation: String) : this(
        creation = System.currentTimeMillis(),
        bookId = bookId,
        style = style,
        tint = tint,
        href = locator.href.toString(),
        type = locator.mediaType.toString(),
        title = locator.title,
        totalProgression = locator.locations.totalProgression ?: 0.0,
        locations = locator.locations.toJSON().toString(),
        text = locator.text.toJSON().toString(),
        annotation = annotation
    )

    /**
     * A new Locator is built on each access. Url and MediaType are forced non-null, so a row whose
     * href or type does not parse throws here.
     */
    val locator: Locator get() = Locator(
        href = Url(href)!!,
        mediaType = MediaType(type)!!,
        title = title,
        locations = Locator.Locations.fromJSON(JSONObject(locations)),
        text = Locator.Text.fromJSON(JSONObject(text))
    )

    enum class Style { HIGHLIGHT, UNDERLINE }

    /**
     * HighlightsDao builds its SQL from these names, so the entity and its queries use the same
     * columns.
     */
    companion object {
        const val TABLE_NAME = "highlights"
        const val ID = "id"
        const val CREATION_DATE = "creation_date"
        /**
         * Refers to Book.ID through the foreign key and is indexed, which serves the per-book
         * query and the cascading delete.
         */
        const val BOOK_ID = "book_id"
        const val STYLE = "style"
        const val TINT = "tint"
        const val HREF = "href"
        const val TYPE = "type"
        const val TITLE = "title"
        const val TOTAL_PROGRESSION = "total_progression"
        const val LOCATIONS = "locations"
        const val TEXT = "text"
        const val ANNOTATION = "annotation"
    }
}
