/*
 * Turns HTML into plain text by parsing it with jsoup and walking the body tree, keeping non-blank
 * text and adding line breaks after br and p elements.
 */
package com.nortazo.orange.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class HtmlUtils {
    /**
     * Returns the input unchanged if conversion throws.
     */
    public static String htmlToTextSafe(String html) {
        try {
            html = htmlToText(html);
        } catch (Exception e) {
            // do nothing
        }
        return html;
    }
    public static String htmlToText(String html) throws IOException {
        InputStream in = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));

        // A null charset lets jsoup detect the encoding from the document, falling back to UTF-8,
        // which matches the bytes built above.
        Document doc = Jsoup.parse(in, null, "");

        return buildStringFromNode(doc.body()).toString();
    }

    /**
     * Depth-first: own text, then children, then a newline for br or p, so <p>a<br>b</p> gives a,
     * newline, b, newline.
     */
    private static StringBuffer buildStringFromNode(Node node) {
        StringBuffer b = new StringBuffer();
        if (node instanceof TextNode) {
            TextNode t = (TextNode) node;
            if (StringUtils.isNotBlank(t.text())) {
                b.append(t.text());
            }
        }

        for (Node child : node.childNodes()) {
            b.append(buildStringFromNode(child));
        }

        if (node instanceof Element) {
            Element e = (Element) node;
            if ("br".equals(e.tagName())) {
                b.append("\n");
            }
            if ("p".equals(e.tagName())) {
                b.append("\n");
            }
        }
        return b;
    }
}
