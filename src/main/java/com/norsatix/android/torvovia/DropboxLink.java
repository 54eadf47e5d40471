/*
 * Holds the four attributes of one dropbox XML tag and moves them between that tag text, the
 * Dropbox sync API and a load decision. parse fills the public fields from the first dropbox tag
 * in a string, and toString writes them back as such a tag. updateFrom refreshes the fields from a
 * DbxFile. shouldLoad chains parse, hasLink and isSynced to decide, per LoadState, whether stored
 * text may be loaded.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.util.Log;

import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxPath;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * handles parsing and creating dropbox links
 */
public class DropboxLink
{
	/**
	 * Tag attribute values. Each may be null after clear, or when parse finds that attribute
	 * missing.
	 */
	public String link;
	public String type;
	public String file;
	public String user;

    public DropboxLink()
    {
        clear();
    }

    public DropboxLink(String xml)
    {
        parse(xml);
    }

	public void clear()
	{
		link = type = file = user = null;
	}

	public boolean hasLink()
	{
		// A link holding only whitespace counts as no link.
		return (link != null && link.trim().length() > 0);
	}

	public boolean isImage()
	{
		return ("image".equals(DropboxHelper.mediaType(file)));
	}

	public final boolean isComplete()
	{
		// Only file and type must be non-blank, so a tag with an empty link or user still counts
		// as complete.
		return (file != null && file.trim().length() > 0 && type != null && type.trim().length() > 0);
	}

    public boolean isSynced(Context context)
    {
        if (hasLink())
        {
            try
            {
                DbxFile dbFile = DropboxHelper.openFile(context, new DbxPath("" + file));
                if (dbFile != null)
                {
                    DbxFileStatus status = dbFile.getSyncStatus();
                    // The file counts as synced only when its status reports no pending operation.
                    // Any exception while opening the file or reading its status gives false.
                    if (status != null && status.pending == DbxFileStatus.PendingOperation.NONE)
                    {
                        return true;
                    }
                }
            } catch (Exception e)
            {
                Log.e("readr","isSync trouble",e);
            }
        }
        return false;
    }

    public boolean parse(String dropboxXMLString)
    {
        try
        {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(dropboxXMLString));
            int event = 0;
            while (event != XmlPullParser.END_DOCUMENT)
            {
                // The event type is read before advancing, so the opening event is checked too.
                // The loop stops once END_DOCUMENT has been read.
                event = xpp.getEventType();
                if (event == XmlPullParser.START_TAG)
                {
                    if ("dropbox".equals(xpp.getName()))
                    {
                        // Only the first dropbox tag is used. Clearing first means that any
                        // attribute absent from this tag ends up null rather than keeping an older
                        // value.
                        clear();
                        link = xpp.getAttributeValue(xpp.getNamespace(), "link");
                        type = xpp.getAttributeValue(xpp.getNamespace(), "type");
                        file = xpp.getAttributeValue(xpp.getNamespace(), "file");
                        user = xpp.getAttributeValue(xpp.getNamespace(), "user");
                        return true;
                    }
                }
                xpp.next();
            }
        } catch (Exception e)
        {
            // unparsable text is treated as no dropbox tag
        }
        return false;
    }

    public void updateFrom(Context context, DbxFile file, boolean checkForLink)
    {
        if (file != null)
        {
            boolean linked = !DropboxHelper.isDropboxDisabled(context);
            // A path differing from the stored file discards all old fields, so a link or user
            // from the previous file is never kept.
            boolean same = file.getPath().toString().equals(this.file);
            if (!same)
            {
                // new file - clear previous data
                this.clear();
                this.file = file.getPath().toString();
            }
            // A share link is fetched only when Dropbox is enabled and checkForLink is set, and
            // then only if no link exists or the file changed. So the same file with an existing
            // link makes no call.
            if (linked && checkForLink && (!hasLink() || !same))
            {
                link = DropboxHelper.getShareLink(context, file.getPath());
            }
            if (linked)
            {
                this.user = DropboxHelper.getLinkedUserName(context);
            }
            this.type = DropboxHelper.mediaType(file.getPath().toString());
        } else
        {
            clear();
        }
    }

    @Override // java.lang.Object
    public String toString()
	{
		if (isComplete())
		{
			// Null link or user are written as empty attributes.
			return String.format("<dropbox link=\"%s\" type=\"%s\" file=\"%s\" user=\"%s\" />",(link==null?"":link),(type==null?"":type),(file==null?"":file),(user==null?"":user));
		} else
		{
			return "";
		}
	}

    public enum LoadState {
        LOADED,  // don't care, just want the local file.  does no online checking.
        LINKED,  // this just makes sure a share link exists.  does noninternet checking.
        SYNCED  // this makes sure the file is fully sync'd before seen as loaded.  does internet checking.
    }

    /**
     * Blank or null text returns true, and the fixed marker text returns false. LOADED returns
     * true for anything else, as does text with no parsable dropbox tag. Otherwise a link is
     * required, and SYNCED also requires isSynced; for example, LINKED with link="" returns false.
     */
    public static boolean shouldLoad(String dropboxText, LoadState level, Context context) {
        boolean result = true;
        if (dropboxText != null && dropboxText.trim().length() > 0) {
            if (dropboxText.equals("kj4b5k34_CRDropboxAnswer.LOADING_8956nbir")) {
                result = false;
            } else if (level != LoadState.LOADED) {
                DropboxLink dropboxLink = new DropboxLink();
                if (dropboxLink.parse(dropboxText)) {
                    result = dropboxLink.hasLink();
                    if (result && level == LoadState.SYNCED) {
                        result = dropboxLink.isSynced(context);
                    }
                }
            }
        }
        return result;
    }
}
