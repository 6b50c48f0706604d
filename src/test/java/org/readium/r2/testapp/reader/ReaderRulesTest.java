/*
 * Checks, under Robolectric, that a fully filled Locator comes back equal after conversion to JSON
 * text and back, that a Highlight keeps the text and locations of its locator, and that fromJSON
 * gives null for two rejected inputs.
 */
package org.readium.r2.testapp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.shared.publication.Locator;
import org.readium.r2.shared.util.Url;
import org.readium.r2.shared.util.mediatype.MediaType;
import org.readium.r2.testapp.data.model.Highlight;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The rules that the reader's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReaderRulesTest {

    /**
     * Every part of the locator is filled (title, fragments, progression, position, total
     * progression and text), so the equality checks cover them all.
     */
    private static final Locator LOCATOR = new Locator(Url.Companion.invoke("OEBPS/ch1.xhtml"),
            MediaType.Companion.invoke("application/xhtml+xml"), "One",
            new Locator.Locations(List.of("s1"), 0.25, 3, 0.5), new Locator.Text("Chapter ", "one", " with"));

    @Test
    public void locatorsRoundTripThroughJsonAndHighlights() throws Exception {
        assertEquals(LOCATOR, Locator.Companion.fromJSON(new JSONObject(LOCATOR.toJSON().toString())));
        assertEquals(LOCATOR.getText(), new Highlight(1L, Highlight.Style.HIGHLIGHT, Color.RED, LOCATOR, "").getLocator().getText());
        assertEquals(LOCATOR.getLocations(), new Highlight(1L, Highlight.Style.HIGHLIGHT, Color.RED, LOCATOR, "").getLocator().getLocations());
        // The first JSON has no href, and the second gives "html" as its type with no subtype;
        // fromJSON must give null for both.
        assertNull(Locator.Companion.fromJSON(new JSONObject("{\"type\": \"text/html\"}")));
        assertNull(Locator.Companion.fromJSON(new JSONObject("{\"href\": \"a.html\", \"type\": \"html\"}")));
    }
}
