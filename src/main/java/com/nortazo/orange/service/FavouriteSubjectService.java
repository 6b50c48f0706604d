/*
 * Saves a favourite-subject marker: saveFavouriteSubject copies the event's getCategoryId value
 * into the id of a new RealmFavouriteSubject and saves it through a new
 * FavouriteSubjectRepository. Any exception is logged and swallowed, so callers cannot tell
 * whether the save worked.
 */
package com.nortazo.orange.service;

import android.util.Log;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.RealmFavouriteSubject;
import com.nortazo.orange.model.event.OnSaveFavouriteSubjectEvent;
import com.nortazo.orange.repository.FavouriteSubjectRepository;

public class FavouriteSubjectService {
    public void saveFavouriteSubject(OnSaveFavouriteSubjectEvent event) {
        try {
            FavouriteSubjectRepository favouriteSubjectRepository = new FavouriteSubjectRepository(MyApplication.getAppContext().getApplicationContext());
            RealmFavouriteSubject favouriteSubject = new RealmFavouriteSubject();
            favouriteSubject.setId(event.getCategoryId());
            favouriteSubjectRepository.save(favouriteSubject);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
