/*
 * Defines avatar upload: takes an image Uri and a user id, returns an Optional Uri, and declares
 * both search and maintenance exceptions.
 */
package com.nortazo.orange.service;

import android.net.Uri;

import com.nortazo.orange.exception.IMaintenanceException;
import com.nortazo.orange.exception.ISearchException;

import java.util.Optional;

public interface IFirebaseStorageService {
    Optional<Uri> uploadAvatar(Uri imageUri, String userId) throws ISearchException, IMaintenanceException;
}
