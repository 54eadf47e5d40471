/*
 * Looks up the Drive metadata for the provider's current file and leaves it in returnValue. It
 * uses the stored Drive id when one is known, and otherwise searches the upload folder by
 * filename.
 */
package com.norsatix.android.torvovia;

import com.google.api.services.drive.model.FileList;

import java.io.IOException;

public class FetchFileAction extends GoogleDriveProvider.DriveAction {
    private final GoogleDriveProvider provider;

    FetchFileAction(GoogleDriveProvider provider) {
        provider.super();
        this.provider = provider;
    }

    // Escapes backslashes and single quotes for the Drive query syntax
    private static String escapeQueryValue(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void doAction() throws IOException {
        if (provider.crcFileInfo.getStorageFileId() != null) {
            returnValue = provider.getDrive().files().get(provider.crcFileInfo.getStorageFileId())
                    .setFields(provider.getFields()).execute();
        } else {
            // Builds a query such as name = 'a\'b' and 'root' in parents, and wraps the same field
            // list in files(...) because a list response nests each file under that key.
            FileList result = provider.getDrive().files().list()
                    .setQ("name = '" + escapeQueryValue(provider.crcFileInfo.getFilename()) + "' and '" + provider.getUploadFolderId() + "'  in parents")
                    .setFields("files(" + provider.getFields() + ")")
                    .execute();
            for (int i = 0; (result != null && i < result.getFiles().size()); i++) {
                // Only an exact name match is accepted and the first one wins; with no match,
                // returnValue is left unassigned.
                if (result.getFiles().get(i).getName().equals(provider.crcFileInfo.getFilename())) {
                    returnValue = result.getFiles().get(i);
                    return;
                }
            }
        }
    }
}
