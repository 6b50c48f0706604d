package com.nortazo.orange.service;

import com.nortazo.orange.exception.IMaintenanceException;

import java.util.Map;

/**
 * Reads remote configuration. Every call may throw IMaintenanceException, which callers must
 * handle.
 */
public interface IFirebaseConfigService {
    Map<String, Object> getCommonConfig() throws IMaintenanceException;

    String getMaxAdContentRating() throws IMaintenanceException;

    Map<String, Boolean> getFilterCopyrightCondition() throws IMaintenanceException;
}
