/*
 * Six lowercase path names; name() returns each exactly as written, such as books or invite.
 */
package com.nortazo.orange.model.dynamiclinks;

public enum PathEnum {
    books,
    authors,
    collections,
    comments,
    users,
    invite
}
