/*
 * Adds the given permission to the Drive file whose id is stored in the provider's crcFileInfo, so
 * an earlier upload or lookup must have set that id.
 */
package com.norsatix.android.torvovia;

import com.google.api.services.drive.model.Permission;

import java.io.IOException;

public class PermissionAction extends GoogleDriveProvider.DriveAction {
    private final GoogleDriveProvider provider;
    private final Permission permission;

    PermissionAction(GoogleDriveProvider provider, Permission permission) {
        provider.super();
        this.provider = provider;
        this.permission = permission;
    }

    @Override
    public void doAction() throws IOException {
        provider.getDrive().permissions().create(provider.crcFileInfo.getStorageFileId(), permission)
                .execute();
    }
}
