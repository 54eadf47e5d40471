/*
 * Uploads a locally stored capture file to Dropbox, checks the upload by content hash, and can
 * attach a shared link afterwards. setPreUploadFields first records the upload path, file name and
 * local hash on crcFileInfo, upload then runs a DropboxUploadAction, and sharingHandled reuses or
 * creates a link once the upload has succeeded. Each remote call is a DropboxAction subclass:
 * callers invoke run() and then read its returnValue and exception. All actions share the client
 * field, which createClient builds lazily and which finalizeTransfer and a token update clear so
 * that it is rebuilt.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.RequestedVisibility;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.sharing.SharedLinkSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class DropboxUploader extends BaseFileTransfer
{

  /**
   * Dropbox-specific options read from adapterDetails, each with its own default when the key is
   * absent.
   */
  public static class DropboxConfig extends ScannerSettings
  {

    public DropboxConfig(JSONObject json)
    {
      super(json);
    }

    /**
     * A missing "dropbox_autorename" gives false, so a name clash is not resolved by renaming.
     */
    public Boolean getAutorename()
    {
      return AdapterSettings.optBoolean(adapterDetails, "dropbox_autorename", Boolean.FALSE);
    }

    public WriteMode getWriteMode()
    {
      // Only "add", in any letter case, selects ADD. A missing value or any other value, for
      // example "update", gives OVERWRITE.
      return "add".equalsIgnoreCase(AdapterSettings.optString(adapterDetails, "dropbox_mode")) ? WriteMode.ADD : WriteMode.OVERWRITE;
    }

    public Boolean getMute()
    {
      // A missing key gives true, so uploads are muted unless the configuration turns this off.
      return AdapterSettings.optBoolean(adapterDetails, "dropbox_mute", Boolean.TRUE);
    }

    public String getLinkPassword()
    {
      return AdapterSettings.optString(adapterDetails, "shared_link_password");
    }
  }

  /**
   * Set by DropboxUploadAction while an upload is running, so that cancel() can abort it.
   */
  public UploadUploader uploader;
  /**
   * Built on demand by createClient and shared by every action. Null means the next createClient
   * call builds a new client.
   */
  public DbxClientV2 client = null;

  public DropboxUploader(Context context, JSONObject json, CollectFileInfo crcFileInfo)
  {
    super(context, json, crcFileInfo);
  }

  /**
   * Returns null when the local file is absent. Otherwise it returns its HashUtils2 hash, which
   * setPreUploadFields stores as the expected hash that both the upload result and verifyRemotely
   * are compared against.
   */
  public final String computeLocalHash()
  {
    File localFile = CrcFileUtils.getCrcFile(context, crcFileInfo.getCrcFileId());
    return localFile == null || !localFile.exists() ? null : HashUtils2.computeHash(localFile);
  }

  /**
   * Base class for the remote actions. An InvalidAccessTokenException counts as an authentication
   * failure, and once the token is updated the shared client is rebuilt with the new token.
   */
  public abstract class DropboxAction extends CRCollectFileTokenAction
  {
    @Override
    public void accessTokenUpdated()
    {
      // Clearing the client first is required: createClient only builds when client is null, and
      // would otherwise keep the client holding the old token.
      client = null;
      createClient();
    }

    @Override
    public ScannerSettings getConfig()
    {
      return (ScannerSettings) config;
    }

    @Override
    public boolean isAuthenticationFailure(Exception e)
    {
      return e instanceof InvalidAccessTokenException;
    }
  }

  /**
   * Compares the hash stored before the upload with a fresh hash of the given file. The result is
   * false when crcFileInfo, the stored hash or the file is missing.
   */
  @Override
  public boolean isVerifiedHashMatch(File localFile)
  {
    if (crcFileInfo != null)
    {
      String localHash = crcFileInfo.getDbxHash();
      if (localHash != null && localFile != null && localFile.exists())
        return localHash.equals(HashUtils2.computeHash(localFile));
    }
    return false;
  }

  /**
   * Runs a DropboxHashAction. Errors are logged, and the result is whatever returnValue holds,
   * which DropboxHashAction only sets after the metadata call returns.
   */
  public final String fetchRemoteHash()
  {
    CRCollectFileTokenAction action = new DropboxHashAction(this);
    action.run();
    if (action.exception != null)
      Log.e("readr", "Dropbox get content hash error.", action.exception);

    return (String)action.returnValue;
  }

  public class DropboxHashAction extends DropboxAction
  {
    private final DropboxUploader owner;

    public DropboxHashAction(DropboxUploader owner)
    {
      this.owner = owner;
    }

    @Override
    public void doAction() throws DbxException
    {
      if (owner.createClient())
      {
        File remoteFile = owner.getRemoteFile();
        // The cast to FileMetadata expects the remote path to name a file.
        FileMetadata remote = (FileMetadata) owner.client.files().getMetadata(remoteFile.getPath());
        returnValue = remote.getContentHash();
      }
    }
  }

  /**
   * Runs a DropboxShareLinkAction and returns its URL. Errors are only logged, so a null return
   * signals failure to sharingHandled.
   */
  public final String createShareLink()
  {
    CRCollectFileTokenAction action = new DropboxShareLinkAction(this);
    action.run();

    if (action.exception != null)
      Log.e("readr", "Dropbox create share link error.", action.exception);

    return (String)action.returnValue;
  }

  public class DropboxShareLinkAction extends DropboxAction
  {
    private final DropboxUploader owner;

    public DropboxShareLinkAction(DropboxUploader owner)
    {
      this.owner = owner;
    }

    @Override
    public void doAction() throws DbxException
    {
      if (owner.createClient())
      {
        String result;

        File remoteFile = owner.getRemoteFile();

        // An existing direct link to this exact path is reused before a new one is created.
        List<SharedLinkMetadata> links = owner.client.sharing().listSharedLinksBuilder()
            .withPath(remoteFile.getPath())
            .withDirectOnly(true)  // return only direct links to this file
            .start().getLinks();

        if (links.size() > 0)
          result = links.get(0).getUrl();
        else
        {
          // The configured access string is upper-cased to match the enum, for example "password"
          // gives PASSWORD. Only that visibility passes the configured link password; every other
          // visibility passes null.
          RequestedVisibility visibility = RequestedVisibility.valueOf(((DropboxConfig)(owner.config)).getSharedLinkAccess().toUpperCase());
          String linkPassword = visibility == RequestedVisibility.PASSWORD ? ((DropboxConfig)(owner.config)).getLinkPassword() : null;
          result = owner.client.sharing().createSharedLinkWithSettings(
              remoteFile.getPath(),
              SharedLinkSettings.newBuilder()
                .withRequestedVisibility(visibility)
                .withLinkPassword(linkPassword)
                .build()).getUrl();
        }

        // Turn the shared link into a direct download link
        returnValue = result == null ? result : result.replace("www.dropbox.com", "dl.dropboxusercontent.com").replace("?dl=0", "");
      }
    }
  }

  /**
   * Builds the client only when none exists, with up to 3 automatic retries, and reports whether a
   * client is available. Any exception while building is logged and leaves client null, so the
   * result is false.
   */
  public final boolean createClient()
  {
    try
    {
      if (client == null)
      {
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("dropbox/android-cr-" + TorvoVia.getAppVersion(context))
            .withAutoRetryEnabled(3);
        final String endpoint = ((DropboxConfig)(this.config)).getEndpoint();
        // A configured endpoint takes the place of the SDK's API and content hosts, which the
        // SDK only reaches as https on port 443.
        if (endpoint != null)
          builder.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE)
          {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException
            {
              return super.prepRequest(url.replaceFirst("^https://(api|content)\\.dropboxapi\\.com/", endpoint), headers, streaming);
            }
          });
        DbxRequestConfig config = builder.build();
        // The access token comes from the config's resolveAccessToken.
        client = new DbxClientV2(config, ((DropboxConfig)(this.config)).resolveAccessToken());
      }
    }
    catch (Exception e)
    {
      Log.e("readr", "Dropbox create client error.", e);
    }

    return client != null;
  }

  /**
   * Returns true only when the action's returnValue is Boolean true. A null returnValue, from an
   * error or from having no client, gives false.
   */
  @Override
  public boolean upload(ImageLoadListener listener)
  {
    CRCollectFileTokenAction act = new DropboxUploadAction(this, CrcFileUtils.getCrcFile(context,
        crcFileInfo.getCrcFileId()), getRemoteFile(), listener);
    act.run();
    if (act.exception != null)
      Log.e("readr", "Dropbox upload error", act.exception);

    return (act.returnValue != null && (boolean)act.returnValue);
  }

  /**
   * Adds each reported byte count to bytesSent and forwards the running total, with the local
   * file's length as the size, to the action's listener.
   */
  public class UploadProgressListener implements IOUtil.ProgressListener
  {
    public long bytesSent;
    private final DropboxUploadAction action;

    public UploadProgressListener(DropboxUploadAction exportAction)
    {
      this.action = exportAction;
    }

    @Override
    public void onProgress(long numBytes)
    {
      bytesSent += numBytes;

      action.listener.onImageProgress(bytesSent, action.localFile.length(), action.owner.crcFileInfo);
    }
  }

  /**
   * Streams localFile to remoteFile using the configured write mode, mute and autorename options,
   * and sets returnValue to whether Dropbox's content hash equals the expected one.
   */
  public class DropboxUploadAction extends DropboxAction
  {
    private final ImageLoadListener listener;
    private final File localFile;
    private final File remoteFile;
    private final DropboxUploader owner;

    public DropboxUploadAction(DropboxUploader owner, File localFile, File remoteFile, ImageLoadListener listener)
    {
      this.owner = owner;
      this.localFile = localFile;
      this.remoteFile = remoteFile;
      this.listener = listener;
    }

    @Override
    public void doAction() throws DbxException, IOException
    {
      BufferedInputStream in = null;
      try
      {
        if (owner.createClient())
        {
          in = new BufferedInputStream(new FileInputStream(localFile));
          // The uploader is stored in the outer field so that cancel() on another thread can abort
          // this upload.
          uploader = client.files().uploadBuilder(remoteFile.getPath())
            .withMode(((DropboxConfig)(owner.config)).getWriteMode())
            .withMute(((DropboxConfig)(owner.config)).getMute())
            .withAutorename(((DropboxConfig)(owner.config)).getAutorename())
            .start();

          // Without an ImageLoadListener no progress is tracked.
          IOUtil.ProgressListener progressListener = listener == null ? null : new UploadProgressListener(this);
          FileMetadata remoteFileMetaData = uploader.uploadAndFinish(in, progressListener);
          // A hash mismatch yields false without an exception. Upload then reports failure, and
          // the mismatch is not logged.
          returnValue = remoteFileMetaData.getContentHash().equals(owner.crcFileInfo.getDbxHash());
        }
      }
      finally
      {
        // The stream is closed on every path. A close failure is only printed, so it cannot
        // replace the upload's own exception.
        try
        {
          if (in != null)
            in.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * The result is false when no hash was stored, or when fetchRemoteHash fails and returns null.
   */
  @Override
  public boolean verifyRemotely()
  {
    String existingHash = crcFileInfo.getDbxHash();
    return existingHash != null && existingHash.equals(fetchRemoteHash());
  }

  @Override
  public DropboxConfig newConfig(JSONObject kioskModeConfig)
  {
    return new DropboxConfig(kioskModeConfig);
  }

  /**
   * Must run before upload: DropboxUploadAction compares the uploaded content with the hash stored
   * here.
   */
  @Override
  public void setPreUploadFields()
  {
    crcFileInfo.setUploadPath(((DropboxConfig)config).getUploadPath());
    crcFileInfo.setFilename(((DropboxConfig)config)
        .buildFileName(crcFileInfo.getCrcFileId(),
            crcFileInfo.getMimeType()));
    crcFileInfo.setDbxHash(computeLocalHash());
    crcFileInfo.setTransferType("dropbox");
  }

  /**
   * After the base cancel, an upload in progress is aborted. Abort errors are logged and not
   * rethrown.
   */
  @Override
  public void cancel()
  {
    super.cancel();
    if (uploader != null)
    {
      try
      {
        uploader.abort();
      }
      catch (Exception e)
      {
        Log.e("readr", "Trouble aborting upload.", e);
      }
    }
  }

  /**
   * A link is needed only after a successful upload with a link access setting. A non-blank
   * existing link is kept. For example, if uploaded is true and createShareLink returns null, the
   * result becomes false.
   */
  @Override
  public boolean sharingHandled(boolean uploaded)
  {
    if (uploaded && ((DropboxConfig)config).getSharedLinkAccess() != null)
    {
      String link = crcFileInfo.getLink();
      if ((link == null || link.trim().length() == 0))
      {
        link = createShareLink();
        if (link != null && link.trim().length() > 0)
          crcFileInfo.setLink(link);
        else
          uploaded = false;
      }
    }
    return uploaded;
  }

  /**
   * Dropping the client and uploader means the next transfer builds a new client from the current
   * config.
   */
  @Override
  public void finalizeTransfer(boolean sendEvents)
  {
    client = null;
    uploader = null;
  }

}
