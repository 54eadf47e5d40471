/*
 * Tests the file question's view against each upload backend its JSON config can name: a local
 * folder, FTP and SFTP on embedded loopback servers, and S3, Drive and Dropbox on local HTTP
 * servers. It also covers a Drive token refresh and a failed upload retried from the
 * collected-files list. Most tests go through answer, which builds the view in a bare activity,
 * clicks its file button and hands a picked file back through the chooser. It then polls until the
 * view unlocks with an answer. Servers are kept in fields so that stopServers can shut down
 * whichever ones a test started.
 */
package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.cloud.DriveStandIn;
import stubs.cloud.DropboxStandIn;
import stubs.cloud.S3StandIn;

/**
 * A file question answered in the app ends with the file stored by the backend that the
 * question's config names (local folder; FTP and SFTP on embedded loopback servers), under the
 * name the config asks for; a failed upload waits in the collected-files list and its retry sends
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCollectTest {
    /**
     * Gives each test its own scratch space for the picked file and the server roots. JUnit
     * deletes it after every test, so each test can use the same names such as picked.jpg and ftp
     * again.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each server field stays null unless the test itself started that server; stopServers relies
     * on this.
     */
    FtpServer ftp;
    SshServer sftp;
    HttpServer web;
    S3StandIn s3;
    DriveStandIn drive;
    DropboxStandIn dropbox;

    /**
     * Runs after every test, whether it passed or failed. Only the servers that were started get
     * stopped, and the app session is reset last so the next test signs in afresh.
     */
    @After
    public void stopServers() throws Exception {
        if (ftp != null) {
            ftp.stop();
        }
        if (sftp != null) {
            sftp.stop();
        }
        if (drive != null) {
            drive.stop();
        }
        if (dropbox != null) {
            dropbox.stop();
        }
        if (s3 != null) {
            s3.stop();
        }
        if (web != null) {
            // A delay of 0 stops the HTTP server without waiting for exchanges still in progress.
            web.stop(0);
        }
        AppTestSupport.reset();
    }

    /**
     * Polls up to 300 times with a 50 ms sleep each, about 15 seconds in all. After each sleep it
     * idles the main looper so callbacks posted by background uploads can run. The condition is
     * checked before the first sleep, so one that already holds returns at once. A timeout returns
     * quietly and leaves the failure to the assertions that follow.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Answers with no scan value, for configs whose file name uses no $(SCAN_VALUE) placeholder.
     */
    FileCollectView answer(String config) throws Exception {
        return answer(config, null);
    }

    /** Answers a file question of a scan as the form builds it: its view, the file button, the chooser. */
    FileCollectView answer(String config, String scanValue) throws Exception {
        // The view is built as the form would build it, attached to the host and made editable
        // before its button is clicked. The click starts the chooser, whose intent is then read
        // from the host's started-activity queue.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileCollectView view = new FileCollectView(host, "photo", "filecollect", new JSONObject(config), scanValue);
        host.setContentView(view);
        view.setEditable(true);
        view.fileButton.performClick();
        Intent chooserStart = shadowOf(host).getNextStartedActivity();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooserStart).setup().get();
        // The picked file holds the five bytes hello; assertSent later compares these with what
        // the backend stored.
        File picked = tmp.newFile("picked.jpg");
        Files.write(picked.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The chooser's own request for a result is answered with RESULT_OK and the picked file's
        // URI. This is how the file gets back to the view.
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The wait ends only when the view is no longer locked and its answer is non-empty, that
        // is, once the upload attempt has finished and been recorded.
        waitFor(() -> !view.locked && view.getAnswer().length() > 0);
        return view;
    }

    /**
     * A shared check for backends whose file_name is receipt. The answer must decode to status
     * VERIFIED and the name receipt.jpg, with .jpg taken from picked.jpg. The stored file must
     * hold hello.
     */
    static void assertSent(FileCollectView view, File stored) throws Exception {
        CollectFileInfo info = new CollectFileInfo(view.getAnswer());
        assertEquals(ImageLoadListener.ImageStatus.VERIFIED, info.getStatus());
        assertEquals("receipt.jpg", info.getFilename());
        assertEquals("hello", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Starts an Apache FtpServer on loopback at the given port, with one user whose home directory
     * is root. The user is granted WritePermission so that uploads into that home are allowed.
     */
    void startFtp(File root, int port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("bob");
        user.setPassword("pw");
        user.setHomeDirectory(root.getPath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    /**
     * Builds the FTP config with the port as a JSON string. The upload_path /in is taken relative
     * to the FTP user's home, so an upload to a server started on root lands in root/in.
     */
    static String ftpConfig(int port) {
        return "{\"adapter_type\":\"ftp\",\"adapter_details\":{\"file_name\":\"receipt\",\"upload_path\":\"/in\","
                + "\"ftp_server\":\"127.0.0.1\",\"ftp_port\":\"" + port + "\",\"ftp_username\":\"bob\",\"ftp_password\":\"pw\"}}";
    }

    /**
     * Binds port 0 so the OS picks a free port, then closes the socket and returns that number.
     * This lets a config name the port before any server listens on it, which the retry test
     * depends on.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void localFolderBackendStoresTheFileUnderTheNameItsAnswerLinksTo() throws Exception {
        FileCollectView view = answer("{\"capture\":\"gallery\",\"adapter_type\":\"example\","
                + "\"adapter_details\":{\"file_name\":\"rc_$(SCAN_VALUE)\"}}", "RC-1");
        CollectFileInfo info = new CollectFileInfo(view.getAnswer());
        File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "rc_RC-1.jpg");
        assertEquals(ImageLoadListener.ImageStatus.VERIFIED, info.getStatus());
        assertEquals("rc_RC-1.jpg", info.getFilename());
        assertEquals(Uri.fromFile(stored).toString(), info.getLink());
        assertEquals("hello", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void answeredFileShowsItsName() throws Exception {
        // the picked file holds no picture, so no thumbnail: the label under the button names it
        FileCollectView view = answer("{\"capture\":\"gallery\",\"adapter_type\":\"example\","
                + "\"adapter_details\":{\"file_name\":\"note\"}}");
        TextView label = view.fileNameLabel;
        // The label is measured at 480 px wide with unbounded height. This checks that it actually
        // lays out to a non-zero height, not only that it is visible.
        label.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(View.VISIBLE, label.getVisibility());
        assertTrue(label.getText().toString().endsWith("note.jpg"));
        assertTrue(label.getMeasuredHeight() > 0);
    }

    @Test
    public void ftpBackendStoresTheFile() throws Exception {
        // With scan value RC-1, the upload path /in/$(SCAN_VALUE) resolves to /in/RC-1 under the
        // FTP home. That directory is created here before the upload.
        File root = tmp.newFolder("ftp");
        new File(root, "in/RC-1").mkdirs();
        int port = freePort();
        startFtp(root, port);
        FileCollectView view = answer(ftpConfig(port).replace("/in", "/in/$(SCAN_VALUE)"), "RC-1");
        assertSent(view, new File(root, "in/RC-1/receipt.jpg"));
    }

    /** Answers an SFTP question of scan "RC-1" whose upload path is root/$(SCAN_VALUE)/. */
    FileCollectView answerSftp(File root, CommandFactory commands) throws Exception {
        // Starts Apache SSHD on loopback. Port 0 lets the OS choose, and getPort reads the choice
        // back into the config. A host key is generated, only the configured user and password are
        // accepted, and the SFTP subsystem is enabled. The commands factory decides what exec
        // requests such as the checksum check actually run.
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(0);
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sftp.setPasswordAuthenticator((user, password, session) -> "bob".equals(user) && "pw".equals(password));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sftp.setCommandFactory(commands);
        sftp.start();
        // The SFTP server writes to the real file system, so the upload path is the absolute
        // temp-folder path. For scan RC-1, root/$(SCAN_VALUE)/ becomes root/RC-1/.
        return answer("{\"adapter_type\":\"sftp\",\"adapter_details\":{\"file_name\":\"receipt\",\"upload_path\":\""
                + root.getPath() + "/$(SCAN_VALUE)/\",\"sftp_server\":\"127.0.0.1\",\"sftp_port\":\"" + sftp.getPort()
                + "\",\"sftp_username\":\"bob\",\"sftp_password\":\"pw\"}}", "RC-1");
    }

    @Test
    public void sftpBackendStoresAndVerifiesTheFile() throws Exception {
        File root = tmp.newFolder("sftp");
        new File(root, "RC-1").mkdir();
        // the backend checks the upload with md5sum through an exec channel
        FileCollectView view = answerSftp(root, ProcessShellCommandFactory.INSTANCE);
        // ProcessShellCommandFactory runs each exec command as a local process, so the md5sum
        // check reads the file just stored and the answer can reach VERIFIED.
        assertSent(view, new File(root, "RC-1/receipt.jpg"));
    }

    @Test
    public void sftpCheckEndsOnAnAccountWhoseCommandsReadInputToItsEnd() throws Exception {
        File root = tmp.newFolder("sftp");
        new File(root, "RC-1").mkdir();
        // cat stands in for a forced internal-sftp: it reads the exec channel's input until its end
        FileCollectView view = answerSftp(root, (channel, command) -> ProcessShellCommandFactory.INSTANCE.createCommand(channel, "cat"));
        // Every exec command is swapped for cat, which never exits on its own until its input
        // ends. The answer must still come out FAILED. That also shows the check ended: had it
        // hung, answer's wait would have timed out with no answer to decode.
        assertEquals(ImageLoadListener.ImageStatus.FAILED, new CollectFileInfo(view.getAnswer()).getStatus());
    }

    @Test
    public void s3BackendStoresTheFileAtTheConfiguredEndpoint() throws Exception {
        // A local S3 server on port 0 keeps objects as files under its root. Bucket scans plus
        // upload_path /in plus receipt.jpg therefore yield scans/in/receipt.jpg there.
        s3 = new S3StandIn(0, tmp.newFolder("s3"));
        // The endpoint key points the S3 backend at the loopback server instead of a public
        // endpoint. Region and keys only need to be present.
        FileCollectView view = answer("{\"adapter_type\":\"s3\",\"adapter_details\":{\"file_name\":\"receipt\",\"upload_path\":\"/in\","
                + "\"bucket_name\":\"scans\",\"region\":\"us-east-1\",\"access_key_id\":\"k\",\"secret_access_key\":\"s\","
                + "\"endpoint\":\"http://127.0.0.1:" + s3.getPort() + "\"}}");
        assertSent(view, new File(s3.root, "scans/in/receipt.jpg"));
    }

    @Test
    public void driveBackendStoresTheFileAtTheConfiguredEndpoint() throws Exception {
        // The local Drive server keeps uploaded bytes in contents and file metadata in files. The
        // test reads the first entry of each.
        drive = new DriveStandIn(0);
        FileCollectView view = answer("{\"adapter_type\":\"google\",\"adapter_details\":{\"file_name\":\"receipt\",\"folder_id\":\"d1\","
                + "\"access_token\":\"t\",\"shared_link_access\":\"public\",\"endpoint\":\"http://127.0.0.1:" + drive.getPort() + "/\"}}");
        // Drive content is held in memory, so it is written to a temp file so that assertSent can
        // be reused.
        File stored = tmp.newFile("drive.jpg");
        Files.write(stored.toPath(), drive.contents.values().iterator().next());
        assertSent(view, stored);
        // folder_id d1 from the config must become the uploaded file's parent.
        assertEquals("d1", drive.files.values().iterator().next().getJSONArray("parents").getString(0));
        // The answer links to the file's media download, so its link ends with ?alt=media.
        assertTrue(new CollectFileInfo(view.getAnswer()).getLink().endsWith("?alt=media"));
    }

    @Test
    public void dropboxBackendStoresTheFileThenTheScanIsSavedWithItsLink() throws Exception {
        dropbox = new DropboxStandIn(0, tmp.newFolder("dropbox"));
        // This test goes through the full app, so it signs in and selects the inventory service
        // 101 first.
        AppTestSupport app = AppTestSupport.start();
        MainActivities main = app.signIn(AppTestSupport.USER, AppTestSupport.PASSWORD, false);
        AppTestSupport.selectService(main, "101");
        // the inventory service asks for a photo sent to Dropbox as well
        Question photo = new Question();
        // The question is added to the selected service before the manual tab opens, so the result
        // dialog for the next scan includes a file question aimed at the local Dropbox server.
        photo.questionId = "photo";
        photo.type = "filecollect";
        photo.text = "Photo";
        photo.condition = "valid_scan";
        photo.configJson = new JSONObject("{\"adapter_type\":\"dropbox\",\"adapter_details\":{\"file_name\":\"receipt\",\"upload_path\":\"/in\","
                + "\"access_token\":\"t\",\"shared_link_access\":\"public\",\"endpoint\":\"http://127.0.0.1:" + dropbox.getPort() + "/\"}}");
        main.service.questions.add(photo);
        ManualActivity manual = (ManualActivity) AppTestSupport.switchTab(main, "manual");
        // Submitting INV-1004 runs the scan pipeline. ScanActivity.activeScanner is the controller
        // handling it, and the wait ends once it is no longer busy and shows its result dialog.
        manual.inputField.setText("INV-1004");
        manual.submitScan(null);
        ScanController scanner = ScanActivity.activeScanner;
        waitFor(() -> !scanner.busy && scanner.shownDialog != null);

        // the quantity typed; the file chooser comes in front of the result dialog, then hands
        // back the picked file
        for (Object shown : scanner.questionHelper.viewsByQuestion.values()) {
            // Every text field among the question views is filled with 3, which answers the
            // service's quantity question.
            if (shown instanceof EditText) {
                ((EditText) shown).setText("3");
            }
        }
        FileCollectView view = (FileCollectView) scanner.questionHelper.viewsByQuestion.get(photo);
        view.fileButton.performClick();
        // Pausing the main activity while the chooser runs and resuming it afterwards follows the
        // chooser coming in front of the dialog and then handing back the file.
        app.mainController.pause();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class,
                shadowOf((Activity) main).getNextStartedActivity()).setup().get();
        File picked = tmp.newFile("picked.jpg");
        Files.write(picked.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        app.mainController.resume();
        waitFor(() -> !view.locked && view.getAnswer().length() > 0);
        assertSent(view, new File(dropbox.root, "in/receipt.jpg"));
        // The answer's link is the server's shared link for /in/receipt.jpg with the ?dl=0 suffix
        // removed.
        assertEquals(dropbox.links.get("/in/receipt.jpg").replace("?dl=0", ""), new CollectFileInfo(view.getAnswer()).getLink());

        // Done closes the dialog and the server keeps the scan with the file's answer
        ScanPipelineTest.done(scanner, scanner.shownDialog);
        // After Done the controller no longer holds a shown dialog.
        assertNull(scanner.shownDialog);
        // The server's last scan for INV-1004 must carry exactly the view's answer under the
        // question id photo.
        List<Map<String, Object>> held = ScanPipelineTest.serverScans("INV-1004");
        assertEquals(view.getAnswer(), ((Map<?, ?>) held.get(held.size() - 1).get("answers")).get("photo"));
    }

    @Test
    public void expiredDriveTokenIsRefreshedThroughTheTokenApi() throws Exception {
        // The Drive server accepts only the token fresh, while the config carries stale. So the
        // upload can succeed only after the app fetches a new token from the token API.
        drive = new DriveStandIn(0);
        drive.acceptedToken = "fresh";
        AppTestSupport.start().signIn(AppTestSupport.USER, AppTestSupport.PASSWORD, false);
        // The session token is read after sign-in so the token handler can check the app sends it.
        String sessionToken = TorvoVia.session.currentServices.token;
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/token", exchange -> {
            // the session token and the account stand for the user at the token API
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only a body carrying this session token and the external account id acct gets a 200
            // with a new access token. Any other request gets a 403 with an empty JSON object.
            boolean known = request.contains("\"token\":\"" + sessionToken + "\"") && request.contains("\"externalAccountId\":\"acct\"");
            byte[] body = (known ? "{\"token\":{\"access_token\":\"fresh\"}}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        // refresh_token_api and external_account_id tell the Drive backend where to refresh the
        // stale token and for which account.
        FileCollectView view = answer("{\"adapter_type\":\"google\",\"adapter_details\":{\"file_name\":\"receipt\",\"access_token\":\"stale\","
                + "\"external_account_id\":\"acct\",\"refresh_token_api\":\"http://127.0.0.1:" + web.getAddress().getPort() + "/token\","
                + "\"endpoint\":\"http://127.0.0.1:" + drive.getPort() + "/\"}}");
        File stored = tmp.newFile("drive.jpg");
        Files.write(stored.toPath(), drive.contents.values().iterator().next());
        assertSent(view, stored);
    }

    @Test
    public void failedUploadWaitsInTheListAndRetrySendsIt() throws Exception {
        // The port is reserved before any FTP server exists. The question's config can then name
        // it now, and the server starts on it later.
        int port = freePort();
        // the stand-in's data, with the inventory service asking for a photo sent by FTP
        MainActivities main = AppTestSupport.signInWithService(tmp.newFolder("data").toPath(), "101", xml -> xml.replace("</service>",
                "<question id=\"photo\" type=\"filecollect\" condition=\"valid_scan\"><text>Photo</text><config>"
                + ftpConfig(port) + "</config></question>\n</service>"));

        // no FTP server yet: the answer keeps a failed upload and the scan is stored with it
        FileCollectView view = answer(main.service.findQuestionByName("photo").configJson.toString());
        // With nothing listening on the port the upload fails, yet the answer still records the
        // file with status FAILED.
        assertEquals(ImageLoadListener.ImageStatus.FAILED, new CollectFileInfo(view.getAnswer()).getStatus());
        // The answer is packed into the stored answer string under answers[photo] and stored as a
        // scan with value A1 and status 1. The collected-files list then has a failed upload to
        // find.
        LinkedHashMap<String, String> answers = new LinkedHashMap<>();
        answers.put("answers[photo]", view.getAnswer());
        ScanController.ScanOutcome scan = new ScanController.ScanOutcome();
        scan.value = "A1";
        scan.status = "1";
        scan.answers = QnaFormBuilder.toAnswerString(answers);
        ScanController.storeScan(main.service, scan);

        // the settings tab opens the list
        OptionsActivity options = (OptionsActivity) AppTestSupport.switchTab(main, "settings");
        // Opening the list from the settings tab starts its activity, which is then built from the
        // main activity's started-intent queue.
        options.openFileCollect(null);
        ActivityController<CRCollectFileListActivity> controller =
                Robolectric.buildActivity(CRCollectFileListActivity.class, shadowOf((Activity) main).getNextStartedActivity()).setup();
        CRCollectFileListActivity list = controller.get();
        // The wait ends when the list holds the one stored file in state WAITING.
        waitFor(() -> list.adapter.getCount() == 1
                && ((CollectFileEntry) list.adapter.getItem(0)).getState() == CollectFileEntry.UploadState.WAITING);
        assertEquals(CollectFileEntry.UploadState.WAITING, ((CollectFileEntry) list.adapter.getItem(0)).getState());
        // The status counts sent files over all files: (0/1) before the server exists, (1/1) after
        // the retry.
        assertTrue(list.statusText.getText().toString().contains("(0/1)"));

        // the list retries while it is open: once the server is up, the file is sent
        File root = tmp.newFolder("ftp");
        new File(root, "in").mkdir();
        // The server starts on the same port the stored config names, with /in already created
        // under its home.
        startFtp(root, port);
        // Nothing here triggers a retry; the open list retries on its own, and the wait ends once
        // its status shows one of one sent.
        waitFor(() -> list.statusText.getText().toString().contains("(1/1)"));
        assertEquals(CollectFileEntry.UploadState.UPLOADED, ((CollectFileEntry) list.adapter.getItem(0)).getState());
        assertTrue(list.statusText.getText().toString().contains("(1/1)"));
        assertEquals("hello", new String(Files.readAllBytes(new File(root, "in/receipt.jpg").toPath()), StandardCharsets.UTF_8));
        // After the retry succeeds, the stored scan's answers no longer carry a transfer status.
        try (Cursor row = main.scanDatabase.rawQuery("SELECT answers FROM scanData", null)) {
            row.moveToFirst();
            assertFalse(CrcFileUtils.containsTransferStatus(row.getString(0)));
        }
        // Taking the list through pause, stop and destroy ends it before stopServers runs.
        controller.pause().stop().destroy();
    }
}
