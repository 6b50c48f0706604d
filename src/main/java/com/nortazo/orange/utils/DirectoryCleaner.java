package com.nortazo.orange.utils;

import android.util.Log;

import com.nortazo.orange.model.event.OnDeleteFileEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.util.List;

/**
 * Removes the contents of a directory but never the directory itself.
 */
public class DirectoryCleaner {
    private final File mFile;

    public DirectoryCleaner(File file){
        mFile = file;
    }

    public void clean() {
        clean(null);
    }

    /**
     * Skips exact absolute-path matches in ignoreFiles. A failure on one child is swallowed so the
     * remaining children are still processed.
     */
    public void clean(List<String> ignoreFiles) {
        if (mFile == null || !mFile.exists() || !mFile.isDirectory())
            return;
        for (File child : this.mFile.listFiles()) {
            try{
                String fileAbsolutePath = child.getAbsolutePath();
                if (!CollectionUtils.isEmpty(ignoreFiles)
                        && ignoreFiles.stream()
                        .anyMatch(ignoreFileAbsPath -> fileAbsolutePath.equals(ignoreFileAbsPath))
                ) {
                    Log.d("DirectoryCleaner", String.format("ignore file [%s]", fileAbsolutePath));
                }else if(!fileAbsolutePath.contains("local_")) {
                    delete(child);
                }
            }catch (Exception e){
                // ignore
            }
        }
    }

    /**
     * Subdirectories are emptied but not deleted. The ignore and "local_" rules apply only to
     * top-level children; nested entries are all processed.
     */
    private void delete(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                delete(child);

                try{
                    EventBusUtils.post(new OnDeleteFileEvent(child.getName()));
                }catch (Exception ignore){
                }
            }
        } else {
            file.delete();
            EventBusUtils.post(new OnDeleteFileEvent(file.getName()));
        }
    }
}
