/*
 * A Link subtype that adds one integer bitrate to the inherited fields.
 */
package com.nortazo.orange.model.webpub;

public class AlternateLink extends Link{

    private int bitrate;

}
