/*
 * Drives the Dropbox link screen under Robolectric. A bare host activity asks DropboxHelper
 * whether linking is needed, and the intent it starts builds the link screen. A click on the link
 * button then links the account. The test polls until the account manager and the button both
 * report the link, then checks the status line. It unlinks at the end.
 */
package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Dropbox link screen, as DropboxHelper.launchDropboxLinkIfNeeded opens it for a service
 * with a Dropbox question, links the account (on the Sync API stand-in) and shows it linked.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxLinkTest {

    @Test
    public void linkScreenLinksTheAccount() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A true result means the helper started the link screen. Its intent is the next one in
        // the host's started-activity queue.
        assertTrue(DropboxHelper.launchDropboxLinkIfNeeded(host));
        CRDropboxActivity screen = Robolectric.buildActivity(CRDropboxActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(host.getString(StringIds.dropboxNotLinked), screen.accountText.getText().toString());

        screen.linkButton.performClick();
        // Both conditions are polled, not just the account state. This way the button text has
        // also been updated on the main looper before the assertions read it; waitFor idles the
        // looper between checks.
        FileCollectTest.waitFor(() -> DropboxHelper.getAccountManager(host).hasLinkedAccount()
                && screen.linkButton.getText().toString().equals(host.getString(StringIds.dropboxUnlink)));
        assertTrue(DropboxHelper.getAccountManager(host).hasLinkedAccount());
        assertEquals(host.getString(StringIds.dropboxUnlink), screen.linkButton.getText().toString());
        // The status line must start with a zero file count for the freshly linked account.
        assertTrue(screen.statusText.getText().toString().startsWith("Dropbox: 0 Files"));
        // Unlinking at the end means a following test does not start with a linked account.
        DropboxHelper.getAccountManager(host).unlink();
    }
}
