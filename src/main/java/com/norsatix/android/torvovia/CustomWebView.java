/*
 * Shows either a web page or plain text in one frame, chosen by parsing a content string for a
 * <curl> URL tag or an <html> block. setContent parses the string into PageContent, rewrites local
 * asset URLs and posts loadRunnable to the WebView; any text left outside the tags goes to the
 * TextView, which is visible only when there is no page. PageWebViewClient drives the shared
 * loading state: page start stores credentials from the URL and shows the spinner, and page finish
 * injects a script that reports a fullscreen meta tag back through the CRHOOK bridge and clears
 * history once per new content. Navigation buttons, the dialog menu and handleUrlOverride send
 * special torvovia: links, media files and non-HTTP schemes to intents instead of the WebView.
 * init must run on the main thread and reposts itself when it is not. It applies XML attributes
 * before loading the initial text.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class CustomWebView extends FrameLayout {

    public WebView webView;
    public TextView plainText;

    public Context context;

    public View controlsBar;
    public ImageView backButton;
    public ImageView forwardButton;
    public ImageView reloadButton;
    public TextView titleView;

    public ImageView loadingIcon;
    public AnimationDrawable loadingAnimation;
    public View loadingOverlay;

    public View headerView;
    public View footerBar;
    public View fullscreenHeader;

    /**
     * True while the WebView height follows the page: onPageStarted then shrinks it to 40dp and
     * onPageFinished sets WRAP_CONTENT. It is cleared by webViewMatchParent, by an explicit height
     * attribute and by setupDialogMenu, so those layouts are never resized by page loads.
     */
    public boolean wrapContent = true;
    /**
     * Volatile because TouchHoldTimer's background thread polls it while setLoadingMode writes it
     * from the WebView callbacks.
     */
    public volatile boolean loading = false;
    /**
     * Raw content last given to setContent; before init calls setContent it holds the android:text
     * attribute that readAttributes read.
     */
    public CharSequence text = null;
    /**
     * Parsed form of text; loadRunnable reads it when it runs, and onReceivedError reuses its
     * plainText as the top of the error page.
     */
    public PageContent content;

    public String webError = null;

    /**
     * Created only for inline (header-less) stop/reload or full controls; while null,
     * startTouchTimer does nothing and no overlay timing runs.
     */
    public TouchHoldTimer touchTimer = null;
    public View.OnTouchListener touchListener = null;

    public FileChooserActivity.FileType chooseType;

    /**
     * For WebForms.
     */
    public byte[] postData = null;

    /**
     * For making relative file web urls available.
     */
    public String baseFileUrl = null;

    public boolean controlsEnabled = true;
    /**
     * Set by loadRunnable before each load and consumed by onPageFinished, so Back cannot return
     * to pages of earlier content.
     */
    public boolean clearHistoryPending;
    /**
     * When set, fullscreen changes use this dialog's window and a close link dismisses it instead
     * of finishing an activity.
     */
    public Dialog parentDialog = null;

    // basic http auth support
    public String authUserInfo = null;

    /**
     * Both constructors go through init; with no attribute set, readAttributes is skipped and the
     * view starts with empty content.
     */
    public CustomWebView(Context context) {
        super(context);
        init(context, null);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    // content support

    public static class PageContent {
        /**
         * Input text with the recognised <curl>, <html> and <iosheight> blocks removed; it is what
         * the TextView shows.
         */
        public String plainText;
        public String html;
        public String url = null;

        public PageContent(String text) {

            this.plainText = text;

            // <curl> tag
            String curl = extractBetween(text, "<curl>", "</curl>", false);
            // isUrl returns false for null, so a missing or empty tag leaves url null and the text
            // untouched.
            if (isUrl(curl)) {
                plainText = plainText.replace("<curl>" + curl + "</curl>", "");
                this.url = WebRequest.escapeHash(curl);
            }

            // check HTML
            this.html = extractBetween(text, "<html>", "</html>", true);
            if (html != null) {
                this.plainText = this.plainText.replace(this.html, "");
            }

            // clean up iosheight
            String height = extractBetween(plainText, "<iosheight>", "</iosheight>", true);
            if (height != null) {
                plainText = plainText.replace(height, "");
            }
        }

        public boolean hasUrl() {
            return url != null;
        }

        public boolean hasHtml() {
            return html != null;
        }

        @Override public String toString() {
            return super.toString() + "[plain=" +
                    plainText + ", url=" +
                    url + ", html=" +
                    html + "]";
        }
    }

    /**
     * Checks whether text looks like a URL address.
     *
     * @param url A URL.
     * @return True if a : or a . is found in a fitting place.
     */
    public static boolean looksLikeUrl(final String url) {
        // Examples: "example.com" has no ':' and a '.' at 7, so true; "a:b" has ':' at 1, so true;
        // ":x" and "abc" give false.
        if (url == null || url.isEmpty()) {
            return false;
        }
        int scPos = url.indexOf(':');
        int pos = url.indexOf('.');
        return (scPos > 0 && scPos < url.length()) || (pos > 0 && scPos == -1);
    }

    public static boolean isLocalContent(String content) {
        // Null counts as empty text, where both searches give -1 and each comparison fails, so the
        // result is false.
        if (content == null) {
            content = "";
        } else {
            content = content.toLowerCase();
        }
        return (content.indexOf("<html>") < content.indexOf("</html>")) ||
                (content.indexOf("<curl>") < content.indexOf("</curl>"));
    }

    /**
     * Returns the text between the first start tag and the following end tag, matched case-insensitively.
     */
    public static String extractBetween(String text, String startTag, String endTag, boolean includeTags) {
        if (text == null) {
            return null;
        }
        // Lowercasing char by char keeps the length equal to the original, so indexes found in
        // lowerText can slice the original text. Tags passed in must already be lowercase.
        char[] lowerChars = text.toCharArray();
        for (int i = 0; i < lowerChars.length; i++) {
            lowerChars[i] = Character.toLowerCase(lowerChars[i]);
        }
        String lowerText = new String(lowerChars);
        int start = lowerText.indexOf(startTag);
        if (start != -1) {
            // Example: "a<html>b</html>" with "<html>" finds start 1; with tags it returns
            // substring(1, 15) = "<html>b</html>", without tags it returns "b".
            int from = start + (includeTags ? 0 : startTag.length());
            // The end tag is searched from after the start, so an end tag placed before the start
            // tag is ignored and the result is null.
            int end = lowerText.indexOf(endTag, from);
            if (end != -1) {
                return text.substring(from, end + (includeTags ? endTag.length() : 0));
            }
        }
        return null;
    }

    // A line count given as an integer resource or as a number; -1 when the attribute is absent
    private int readLineCount(AttributeSet attrs, String name) {
        // A resource reference such as an integer resource wins; otherwise a literal number is
        // read, with -1 meaning the attribute is absent.
        int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", name, -1);
        return resId != -1 ? getResources().getInteger(resId)
                : attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", name, -1);
    }

    /**
     * Must run after init has found the child views, because it sets properties on plainText,
     * webView and the bar views directly.
     */
    public final void readAttributes(final AttributeSet attrs) {

        int hintResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "hint", -1);
        if (hintResId != -1) {
            plainText.setHint(hintResId);
        }

        int plainLines = readLineCount(attrs, "plainLines");
        if (plainLines != -1) {
            plainText.setLines(plainLines);
        }

        plainLines = readLineCount(attrs, "plainMinLines");
        if (plainLines != -1) {
            plainText.setMinLines(plainLines);
        }

        plainLines = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "plainMaxLines", -1);
        if (plainLines != -1) {
            plainText.setMaxLines(plainLines);
        }

        boolean isLongClickable = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android",
                "longClickable", false);
        if (isLongClickable) {
            // onLongClick returns false, so the press is not consumed and the WebView still gets
            // its own long-press handling.
            webView.setLongClickable(true);
            webView.setOnLongClickListener(this::onLongClick);
        }

        // web view specific
        boolean wrapContent = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto",
                "webViewMatchParent", false);
        // A true attribute turns wrapping off, so page loads no longer rewrite the height set
        // here.
        if (wrapContent) {
            this.wrapContent = false;
            setWebViewHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }

        final boolean showScrollBar = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "webViewScrollbarEnabled", true);
        webView.setVerticalScrollBarEnabled(showScrollBar);

        this.webError = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "web_error");

        // support padding, margins from xml styles
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.customWebView);

        // A -1 default marks the attribute as absent; an explicit height fixes the WebView size
        // and disables wrapping. requestLayout is needed because the params object is changed in
        // place.
        int height = (int) a.getDimension(StyleableIds.height, -1);
        if (height != -1) {
            webView.getLayoutParams().height = height;
            this.wrapContent = false;
            webView.requestLayout();
        }

        final int padding = (int) a.getDimension(StyleableIds.padding, 0);
        final int margin = (int) a.getDimension(StyleableIds.margin, 0);
        // Each side falls back to the general margin; for example margin=8 and marginTop=16 give
        // top 16 and left, right and bottom 8.
        int marginTop = (int) a.getDimension(StyleableIds.marginTop, margin);
        int marginLeft = (int) a.getDimension(StyleableIds.marginLeft, margin);
        int marginRight = (int) a.getDimension(StyleableIds.marginRight, margin);
        int marginBottom = (int) a.getDimension(StyleableIds.marginBottom, margin);

        // All reads happen before recycle, since a recycled TypedArray must not be used again.
        a.recycle();

        // The cast requires plainText's parent in the inflated layout to be a LinearLayout; any
        // other parent throws ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) plainText.getLayoutParams();
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        plainText.setLayoutParams(params);
        plainText.setPadding(padding, padding, padding, padding);

        boolean focusable = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "focusable", true);
        // These calls reach the overrides below, which forward focus settings to the WebView and
        // TextView instead of this frame.
        setFocusable(focusable);

        boolean focusableInTouchMode = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto",
                "focusableInTouchMode", true);
        setFocusableInTouchMode(focusableInTouchMode);

        final boolean showHeader = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto",
                "showHeader", false);
        final boolean showAll = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto",
                "showAllControls", false);
        final boolean showStopReload = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto",
                "showStopReload", false);
        // Controls are set up only when all controls or stop/reload are asked for; otherwise the
        // button fields stay null.
        final boolean showContextActions = showAll || showStopReload;
        if (showContextActions) {
            setControls(showHeader, showAll, showStopReload);
        }
        // The overlay starts visible only for inline controls (no header); the footer shows only
        // when a header and controls are both present.
        loadingOverlay.setVisibility(showHeader || !showContextActions ? View.GONE : View.VISIBLE);
        footerBar.setVisibility(showHeader && showContextActions ? View.VISIBLE : View.GONE);

        // pad the header view by the footer height
        if (showHeader) {
            // Delayed by 500 ms so the footer has been laid out and getHeight is non-zero; the
            // header copies the controls bar padding plus the footer height at the bottom.
            headerView.postDelayed(() -> headerView.setPadding(
                    controlsBar.getPaddingLeft(), controlsBar.getPaddingTop(),
                    controlsBar.getPaddingRight(), controlsBar.getPaddingBottom() + footerBar.getHeight()
            ), 500);
        }

        if (showHeader) {
            attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "headerText", -1);
        } else {
            if (showContextActions) {
                // The timer listener replaces any WebView touch listener, and a later setEnabled,
                // setOnClickListener or disallowParentIntercept call replaces it in turn, since a
                // View keeps one touch listener.
                touchTimer = new TouchHoldTimer();
                webView.setOnTouchListener(touchTimer.touchListener);
            }
        }
        // Read last; init then passes it to setContent as the starting content.
        text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
    }

    public final boolean onLongClick(View v) {
        return false;
    }

    public final void init(final Context context, AttributeSet attrs) {

        this.context = context;

        // needed for UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> init(context, attrs));
            return;
        }

        // Inflation attaches the layout to this frame, so rootView is this view and later
        // findViewById calls on this find the same children.
        final View rootView = LayoutInflater.from(context).inflate(LayoutIds.customWebView, this, true);

        controlsBar = rootView.findViewById(ResourceIds.controlsBar);
        headerView = rootView.findViewById(ResourceIds.headerView);
        loadingOverlay = rootView.findViewById(ResourceIds.loadingOverlay);
        footerBar = rootView.findViewById(ResourceIds.footerBar);

        loadingIcon = rootView.findViewById(ResourceIds.loadingIcon);
        // The cast requires the loading icon's drawable to be an AnimationDrawable; setLoadingMode
        // starts and stops it.
        loadingAnimation = (AnimationDrawable) loadingIcon.getDrawable();
        webView = rootView.findViewById(ResourceIds.webView);
        plainText = rootView.findViewById(ResourceIds.plainText);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Settings returned by AppUtils.configureSecureWebSettings are adjusted further below.
        WebSettings settings = AppUtils.configureSecureWebSettings(webView.getSettings());

        // No cache is used, so each load and reload goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // The geolocation database path is set only on versions before Android P.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            settings.setGeolocationDatabasePath(context.getFilesDir() + "/geodb");
        }

        settings.setDisplayZoomControls(false);

        // for zooming and touch events trying
        settings.setBuiltInZoomControls(true);

        final PageWebViewClient webViewClient = new PageWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new CustomWebChromeClient());

        // add JS bridge
        webView.addJavascriptInterface(new JsBridge(), "CRHOOK");

        // Attributes are applied before setContent so the android:text value read there becomes
        // the first content.
        if (attrs != null) {
            readAttributes(attrs);
        }

        // load any text given in the attributes
        setContent(text != null ? text.toString() : "");
    }

    public final void setControls(final boolean hasHeader, final boolean showAll, final boolean stopReload) {

        // Header variants of the buttons are used when a header exists; reload is shown only
        // inline, never in the header, even when stopReload is true.
        int id = hasHeader ? ResourceIds.headerBackButton : ResourceIds.backButton;
        this.backButton = findViewById(id);
        this.backButton.setVisibility(showAll ? VISIBLE : GONE);

        id = hasHeader ? ResourceIds.headerForwardButton : ResourceIds.forwardButton;
        this.forwardButton = findViewById(id);
        this.forwardButton.setVisibility(showAll ? VISIBLE : GONE);

        id = hasHeader ? ResourceIds.headerReloadButton : ResourceIds.reloadButton;
        this.reloadButton = findViewById(id);
        this.reloadButton.setVisibility(stopReload && !hasHeader ? VISIBLE : GONE);

        // Binds the three fields just assigned to one click listener.
        bindNavButtons(backButton, forwardButton, reloadButton);
    }

    /**
     * Options menu for when inside a {@link Dialog}.
     */
    public final void setupDialogMenu(final Dialog dialog) {

        // Dialog pages fill the dialog, so wrapping is turned off and every part of the view is
        // stretched to MATCH_PARENT.
        wrapContent = false;
        resetHeights();

        // Setting fullscreenHeader lets setFullscreen work, and setting titleView makes
        // setLoadedTitle show page titles after each load.
        fullscreenHeader = dialog.findViewById(ResourceIds.fullscreenHeader);
        titleView = dialog.findViewById(ResourceIds.title);
        titleView.setVisibility(VISIBLE);

        footerBar.setVisibility(View.GONE);

        final TorvoVia.MenuPreparer menuPreparer = new TorvoVia.MenuPreparer() {

            // Returns true only for the four known items, so other items fall through to the
            // caller's handling.
            @Override public boolean onMenuItemClick(MenuItem item) {

                final int id = item.getItemId();

                if (id == ResourceIds.menuReload) {
                    reloadOrStop(null);
                } else if (id == ResourceIds.menuBack) {
                    goBack(null);
                } else if (id == ResourceIds.menuForward) {
                    goForward(null);
                } else if (id == ResourceIds.menuOpenInBrowser) {
                    openInBrowser(null);
                } else {
                    return false;
                }

                return true;
            }

            // Runs each time the menu opens: the reload item shows Stop while loading, and Back or
            // Forward is removed when history cannot move that way.
            @Override public boolean prepareMenu(final Menu menu) {
                MenuItem stopItem = menu.findItem(ResourceIds.menuReload);
                if (stopItem != null) {
                    stopItem.setTitle(loading ? StringIds.stop : StringIds.reload);
                }
                if (!webView.canGoBack()) {
                    menu.removeItem(ResourceIds.menuBack);
                }
                if (!webView.canGoForward()) {
                    menu.removeItem(ResourceIds.menuForward);
                }
                // Open in browser is removed when controls are disabled or the URL is null or a
                // data: URL.
                if (!controlsEnabled || webView.getUrl() == null || webView.getUrl().startsWith("data:")) {
                    menu.removeItem(ResourceIds.menuOpenInBrowser);
                }
                return false;
            }
        };

        TorvoVia.setupDialogTitle(dialog, new int[] { MenuIds.webDialog }, menuPreparer);
    }

    /**
     * Forces the content frame, controls bar, header and WebView to MATCH_PARENT; the WebView
     * post-load sizing is skipped only if wrapContent is also false.
     */
    public final void resetHeights() {
        findViewById(ResourceIds.contentFrame).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        findViewById(ResourceIds.controlsBar).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        findViewById(ResourceIds.headerView).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        findViewById(ResourceIds.webView).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public void setFullscreen(final boolean fullscreen) {

        // Does nothing unless setupDialogMenu has found a fullscreen header.
        if (fullscreenHeader == null) {
            return;
        }

        fullscreenHeader.setVisibility(fullscreen ? GONE : View.VISIBLE);
        resetHeights();

        Window window = null;
        if (parentDialog != null) {
            window = parentDialog.getWindow();
        } else {
            Activity a = getActivity();
            if (a != null) {
                window = a.getWindow();
            }
        }

        if (window != null) {
            // setSystemUiVisibility replaces the whole flag set, so passing LAYOUT_STABLE also
            // clears a FULLSCREEN flag set earlier.
            final int uiFlags = fullscreen ? View.SYSTEM_UI_FLAG_FULLSCREEN
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.getDecorView().setSystemUiVisibility(uiFlags);
        }
    }

    public void injectFullscreenHook(final WebView view, final String url) {
        // reads the torvovia-fullscreen meta tag
        setLoadedTitle(view.getTitle());
        // The javascript: URL runs in the loaded page; a missing meta tag makes querySelector
        // return null, the property read throws and is caught, and the finally block still reports
        // false through the bridge.
        String fullscreen = "javascript:( " +
                "function () {\n" +
                "var enabled = false;\n" +
                "try { enabled = document.querySelector('meta[name=\"torvovia-fullscreen\"]').content; }\n" +
                "catch(err) { console.log(err); }\n" +
                       "finally { window.CRHOOK.onMetaFullScreen(enabled); }\n" +
                "} ) ()";
        view.loadUrl(fullscreen);
    }

    public void setWebViewHeight(final float height) {
        // Posted so the change runs on the UI thread after pending layout work.
        webView.post(() -> {
            final ViewGroup.LayoutParams params = webView.getLayoutParams();
            // support const params
            if (height == ViewGroup.LayoutParams.WRAP_CONTENT || (height == ViewGroup.LayoutParams.MATCH_PARENT)) {
                params.height = (int) height;
            } else {
                // convert value into pixels per screen density
                float scale = getResources().getDisplayMetrics().density;
                params.height = (int) ((height * scale));
            }
            webView.setLayoutParams(params);
        });
    }

    public class PageWebViewClient extends WebViewClient {

        public PageWebViewClient() {
        }

        @Override public void onPageFinished(WebView view, String url) {
            // Loading stops first, then the title and fullscreen script run, then credentials from
            // the URL are cleared.
            setLoadingMode(false);
            injectFullscreenHook(view, url);
            clearAuthCredentials(view);
            if (wrapContent) {
                setWebViewHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Clears history only on the first finished page after new content, so Back does not
            // reach pages of the previous content.
            if (isClearHistoryPending(CustomWebView.this)) {
                view.clearHistory();
                setClearHistoryPending(CustomWebView.this, false);
            }
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (wrapContent) {
                // The small 40dp height while loading is replaced by WRAP_CONTENT when the page
                // finishes.
                setWebViewHeight(40);
            }

            // basic http auth support
            storeUserInfo(view, url);
            setLoadingMode(true);
        }

        // basic http auth support
        @Override public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

            final HttpAuthHandler me = handler;

            if (view.getHttpAuthUsernamePassword(host, realm) == null && authUserInfo != null) {
                final String[] auth = authUserInfo.split(":");
                // User info without a ':' splits into one part, so an empty user and password are
                // sent.
                final String user = auth != null && auth.length > 1 ? auth[0] : "";
                final String pass = auth != null && auth.length > 1 ? auth[1] : "";
                me.proceed(user, pass);
            } else {
                // Otherwise WebViewClient's default handling takes over.
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only network, lookup, file and bad-URL errors get the inline error page; other codes
            // go straight to the superclass.
            if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_IO ||
                    errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_FILE_NOT_FOUND ||
                    errorCode == WebViewClient.ERROR_FILE || errorCode == WebViewClient.ERROR_BAD_URL) {
                view.stopLoading();
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                final String errorTemplate = "<html>" + content.plainText;
                // The form posts back to the failing URL, so pressing the button retries it; the
                // URL is decoded and then HTML-escaped to fit inside the quoted attribute.
                String formAction = "<form action=\"" + TextUtils.htmlEncode(Uri.decode(failingUrl)) + "\">";
                String button = "<input type=submit value=" + getContext().getString(StringIds.reload) + "></form>";
                String inlineForm = errorTemplate + "<center><h3>" + getContext().getString(StringIds.pageLoadError) +
                                    "</h3>" + formAction + button + "</center>" +
                                    "</html></string>";
                // Loaded with the asset base URL so relative references in the page text resolve
                // against the local www folder.
                webView.loadDataWithBaseURL(getBaseDirUrl(), inlineForm, "text/html", "utf-8", null);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself.
            if (handleUrlOverride(view, url)) {
                return true;
            }
            return false;
        }
    }

    public final void clearAuthCredentials(final WebView view) {

        if (authUserInfo != null) {
            // Clears every stored HTTP auth entry in the WebView database, not only this host, and
            // only when the page URL supplied credentials.
            WebViewDatabase db = WebViewDatabase.getInstance(view.getContext());
            db.clearHttpAuthUsernamePassword();
            authUserInfo = null;
        }
    }

    public final void storeUserInfo(final WebView webView, final String url) {
        // getUserInfo returns null for URLs without credentials, so each started page replaces the
        // previous value; a malformed URL keeps the old one and a null URL clears it.
        if (url != null) {
            try {
                URL host = new URL(url);
                authUserInfo = host.getUserInfo();
            } catch (Exception ignored) {
                // keep the previous user info
            }
            return;
        }
        authUserInfo = null;
    }

    public final void bindNavButtons(final ImageView backButton, final ImageView forwardButton, final ImageView reloadButton) {

        // One listener picks the action by view id, so the back, forward and reload buttons need
        // distinct ids.
        final View.OnClickListener buttonListener = v -> {
            if (v.getId() == this.backButton.getId()) {
                goBack(v);
            } else if (v.getId() == this.forwardButton.getId()) {
                goForward(v);
            } else if (v.getId() == this.reloadButton.getId()) {
                reloadOrStop(v);
            }
        };

        setNavButtons(this.backButton, this.forwardButton, this.reloadButton, buttonListener);
    }

    public final void setNavButtons(final ImageView backButton, final ImageView forwardButton, final ImageView reloadButton,
                               final View.OnClickListener buttonListener) {
        this.backButton = backButton;
        this.backButton.setOnClickListener(buttonListener);

        this.forwardButton = forwardButton;
        this.forwardButton.setOnClickListener(buttonListener);

        this.reloadButton = reloadButton;
        this.reloadButton.setOnClickListener(buttonListener);
    }

    public final boolean setContent(final String newText) {

        // Null becomes empty text, which yields no page and an empty visible TextView.
        text = newText == null ? "" : newText;

        content = new PageContent(text.toString());

        // patch up URL
        content.url = resolveAssetUrl(content.url);

        boolean hasPage = content.hasUrl() || content.hasHtml();
        if (hasPage) {
            // The load is posted rather than run now; loadRunnable reads content when it runs, so
            // two fast calls both load the newer content.
            webView.post(loadRunnable);
        }

        plainText.setText(content.plainText);
        // A page hides the TextView and shows the controls bar; no page does the reverse.
        showContent(hasPage);

        return hasPage;
    }

    public boolean loadContent(String contentTemplate, ServiceConfig svc) {
        // The short load variants fill missing scan arguments with null, which leaves those tokens
        // unreplaced.
        return loadContentWithScan(contentTemplate, svc, null, null, null);
    }

    public boolean loadContentWithData(String contentTemplate, ServiceConfig svc, String scanValue) {
        return loadContentWithScan(contentTemplate, svc, scanValue, null, null);
    }

    public boolean loadContentWithScan(String contentTemplate, ServiceConfig svc, String scanValue, String scanStatus, String scanResponse) {
        return loadContentFull(contentTemplate, svc, scanValue, scanStatus, scanResponse, null);
    }

    public boolean loadContentFull(String contentTemplate, ServiceConfig svc, String scanValue, String scanStatus, String scanResponse, String scanId) {
        setBaseFileUrlPath(svc);
        return setContent(replaceScanTokens(svc, scanValue, scanStatus, scanResponse, contentTemplate, scanId));
    }

    public void setPostData(String anyPostString) {
        // A non-null postData makes loadRunnable use postUrl instead of loadUrl for every later
        // URL load.
        this.postData = EncodingUtils.getBytes(anyPostString, "BASE64");
    }

    // always falls back to the default www base
    private void setBaseFileUrlPath(ServiceConfig svc) {
        baseFileUrl = null;
    }

    public final String resolveAssetUrl(String url) {

        if (url == null) {
            return url;
        }

        String assetUrl = null;

        if (url.startsWith("file:///android_asset/") || url.startsWith("file:///android_res")) {
            // basic file URL
        } else if (url.startsWith("www://")) {
            // relative www:// URLs
            String relativeUrl = url.substring(6);
            assetUrl = getBaseDirUrlForWww() + relativeUrl;
        } else if (url.startsWith("file://")) {
            // fix locally extracted paths
            String relativeUrl = url.substring(7);
            assetUrl = getBaseDirUrl() + relativeUrl;
        }

        return assetUrl != null ? assetUrl : url;
    }

    public static Spanned toSpanned(String itemText) {

        if (itemText == null) {
            // make empty
            return new SpannableString("");
        }

        Spanned charSequence;

        // HTML needs both tags in order, matched case-insensitively; other text gets clickable
        // spans for web links, email addresses and phone numbers.
        if (isHtml(itemText)) {
            charSequence = Html.fromHtml(itemText);
        } else {
            final Spannable spannable = new SpannableString(itemText);
            Linkify.addLinks(spannable, Linkify.ALL);
            charSequence = spannable;
        }
        return charSequence;
    }

    public static boolean isHtml(final String content) {
        return (extractBetween(content, "<html>", "</html>", true)) != null;
    }

    private String getBaseDirUrl() {
        // The base used for local HTML and error pages; falls back to the asset www folder while
        // baseFileUrl is null.
        return baseFileUrl != null ? baseFileUrl : getBaseDirUrlForWww();
    }

    public static String getBaseDirUrlForWww() {
        return "file:///android_asset/www/";
    }

    public final void showContent(final boolean hasContent) {
        // start with HTML on-screen
        plainText.setVisibility(hasContent ? GONE : View.VISIBLE);
        controlsBar.setVisibility(hasContent ? View.VISIBLE : View.GONE);
    }

    private void setLoadedTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A listener returning true consumes every touch, so a disabled view blocks scrolling and link
     * taps; it replaces any earlier touch listener.
     */
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        plainText.setEnabled(enabled);
        webView.setOnTouchListener((view, event) -> !enabled);
    }

    @Override public void setOnClickListener(final OnClickListener listener) {
        super.setOnClickListener(listener);
        // A click fires only on release after a press longer than 65 ms, e.g. a 100 ms tap calls
        // onClick with the WebView. While a listener is set all touches are consumed; passing null
        // returns false and gives touches back to the WebView.
        webView.setOnTouchListener((view, event) -> {
            if (listener != null && event.getAction() == MotionEvent.ACTION_UP) {
                long touchTime = event.getEventTime() - event.getDownTime();
                if (touchTime > 65) {
                    listener.onClick(webView);
                }
            }
            return listener != null;
        });
        plainText.setClickable(listener != null);
        plainText.setOnClickListener(listener);
    }

    @Override public void setFocusable(final boolean focusable) {
        // Focus settings go to both children instead of this frame; gaining focusability also asks
        // the WebView to take focus from touch.
        webView.setFocusable(focusable);
        if (focusable) {
            webView.requestFocusFromTouch();
        }
        plainText.setFocusable(focusable);
    }

    @Override public void setFocusableInTouchMode(final boolean focusable) {
        webView.setFocusableInTouchMode(focusable);
        if (focusable) {
            webView.requestFocusFromTouch();
        }
        plainText.setFocusableInTouchMode(focusable);
    }

    @Override public void setTag(final int key, final Object tag) {
        // Each tag is copied to both children, so handlers that receive the WebView or TextView
        // can read the same tag.
        super.setTag(key, tag);
        webView.setTag(key, tag);
        plainText.setTag(key, tag);
    }

    private void setLoadingMode(final boolean loading) {

        // Called on each page start and finish; starting a load also restarts or extends the
        // overlay timer.
        this.loading = loading;

        loadingIcon.setVisibility(loading ? VISIBLE : GONE);

        if (loading) {
            startTouchTimer();
            loadingAnimation.start();
        } else {
            loadingAnimation.stop();
        }

        // The reload button exists only after setControls, so it is checked for null before
        // swapping between the stop and reload icons.
        if (reloadButton != null) {
            reloadButton.setImageResource(loading ? DrawableIds.stopIcon : DrawableIds.reloadIcon);
        }
    }

    public final void startTouchTimer() {

        if (touchTimer == null) {
            return;
        }

        // A running timer only gets its last-touch time refreshed, which extends the overlay;
        // otherwise running is set before the thread starts so a second call does not start
        // another thread.
        if (touchTimer.running) {
            touchTimer.recordTouch();
        } else {
            touchTimer.running = true;
            Thread timer = new Thread(touchTimer);
            timer.start();
        }
    }

    public class TouchHoldTimer implements Runnable {

        public View.OnTouchListener touchListener = (v, event) -> {
            // A release more than 425 ms after the press counts as a hold and shows or extends the
            // overlay; returning false leaves the touch to the WebView.
            if ((event.getAction() == MotionEvent.ACTION_UP) && (Math.abs(event.getEventTime() - event.getDownTime()) > 425)) {
                startTouchTimerOf(CustomWebView.this);
            }
            return false;
        };

        public volatile long lastTouchTime;
        public volatile boolean running = false;

        public TouchHoldTimer() {
        }

        public void recordTouch() {
            lastTouchTime = System.currentTimeMillis();
        }

        @Override
        public void run() {

            // Sets the start time so the overlay stays up for at least 3 seconds even if loading
            // has already ended.
            running = true;
            recordTouch();

            Runnable show = () -> loadingOverlay.setVisibility(View.VISIBLE);
            // View changes are posted because run executes on a background thread.
            loadingOverlay.post(show);


            // Polls once a second and exits on the first check where loading is false and 3000 ms
            // or more have passed since the last touch; an interrupt only ends that sleep early.
            while (loading || (System.currentTimeMillis() - lastTouchTime) < 3000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    //
                }
            }

            Runnable hide = () -> loadingOverlay.setVisibility(View.GONE);
            loadingOverlay.post(hide);

            running = false;
        }
    }

    private Activity getActivity() {
        Context context = getContext();
        // Walks down the chain of wrapped contexts to the first Activity; returns null for a
        // context such as the application that wraps none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // navigation

    public Runnable blankPageRunnable = new Runnable() {
        @Override public void run() {
            // Loads an empty page; goBack and goForward step over about:blank entries in history.
            webView.loadUrl("about:blank");
        }
    };

    public void goBack(final View v) {
        if (webView.canGoBack()) {
            // If the previous entry is about:blank it is skipped with a two-step move, e.g.
            // history [A, about:blank, B] at B goes to A; when two steps are not possible nothing
            // happens.
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            WebHistoryItem item = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - 1);
            if ("about:blank".equalsIgnoreCase(item.getUrl())) {
                if (webView.canGoBackOrForward(-2)) {
                    webView.goBackOrForward(-2);
                }
            } else {
                webView.goBack();
            }
        }
    }

    public void goForward(final View v) {
        if (webView.canGoForward()) {
            // Same as goBack in the other direction: an about:blank next entry is jumped over with
            // a two-step move forward, or nothing happens.
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            WebHistoryItem item = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + 1);
            if ("about:blank".equalsIgnoreCase(item.getUrl())) {
                if (webView.canGoBackOrForward(2)) {
                    webView.goBackOrForward(2);
                }
            } else {
                webView.goForward();
            }
        }
    }

    public void openInBrowser(final View v) {
        // Uses the current history item's URL, which is empty text when history is empty.
        openUrlExternally(getCurrentURL());
    }

    public void openUrlExternally(final String url) {
        AppUtils.openLink(context, url);
    }

    public void reloadOrStop(final View v) {
        // Stops when a load is in progress, otherwise reloads the current page.
        if (loading) {
            webView.stopLoading();
        } else {
            webView.reload();
        }
    }

    public String getCurrentURL() {
        String url = "";
        WebBackForwardList backForwardList = webView.copyBackForwardList();
        // Reads from a history copy; an index of -1 means no page yet, and the empty string is
        // returned.
        if (backForwardList != null) {
            final int index = backForwardList.getCurrentIndex();
            if (index > -1) {
                WebHistoryItem item = backForwardList.getItemAtIndex(index);
                url = item.getUrl();
            }
        }
        return url;
    }

    public class JsBridge extends WebBridge {

        public JsBridge() {
        }

        @JavascriptInterface
        public void onMetaFullScreen(String fullscreen) {
            // Bridge methods are called on a WebView background thread, so the fullscreen change
            // is posted to the UI thread.
            CustomWebView.this.post(() -> setFullscreen(ServiceConfig.parseFlag(fullscreen)));
        }
    }

    /**
     * Chrome client for file uploads and geolocation prompts.
     */
    public class CustomWebChromeClient extends WebChromeClient {

        /**
         * These overloads are not declared in WebChromeClient's public API; WebView versions that
         * look them up by name call them. The callback is handed over through a static field for
         * the chooser activity to answer.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            FileChooserActivity.pendingCallback = uploadMsg;
            final Intent intent = new Intent(context, FileChooserActivity.class);
            if (getChooseType(CustomWebView.this) != null) {
                intent.putExtra("cr_file_type_extra", getChooseType(CustomWebView.this));
            }
            try {
                // Starting the chooser needs an Activity context; any failure is logged and the
                // callback stays pending.
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("readr", "Can't start openFileChooser because no Activity context found: " + context);
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // the user allows geolocation for this request only; the answer is not retained
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.geolocationPrompt, origin))
                    .setPositiveButton(StringIds.alertDialogYes, (dialog, which) -> callback.invoke(origin, true, false))
                    .setNegativeButton(StringIds.alertDialogNo, (dialog, which) -> callback.invoke(origin, false, false))
                    .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                    .show();
        }

    }

    public void disallowParentIntercept() {
        // Asks the parent on every touch not to steal the gesture, so scrolling containers around
        // the page leave it to the WebView; returning false still lets the WebView handle it. It
        // replaces any earlier touch listener.
        webView.setOnTouchListener((view, event) -> {
            if (view.getParent() != null) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });
    }

    /**
     * Handles torvovia: links and links the WebView does not show itself, such as media and other schemes.
     *
     * @return true if the link was handled here, false to load it in the WebView
     */
    public boolean handleUrlOverride(final WebView webView, String url) {
        // A close link returns true even when nothing was closed, so the WebView never loads it.
        if (url != null && url.toLowerCase(Locale.US).startsWith("torvovia:webify:close")) {
            // close self
            if (parentDialog != null) {
                AppUtils.dismissDialog(getContext(), parentDialog);
            } else {
                Activity activity = getActivity();
                // Only activities of this one type are finished by a close link; other activities
                // stay open.
                if (activity instanceof XCallbackWebViewActivity) {
                    activity.finish();
                }
            }
            return true;
        }
        if (url != null && url.toLowerCase(Locale.US).startsWith("torvovia:_blank:")) {
            // open new child activity
            url = url.substring(16);
            if (context != null) {
                Intent intent = XCallbackWebViewActivity.buildIntent(context, "<curl>" + url + "</curl>", null, null);
                context.startActivity(intent);
                return true;
            }
        }
        if (url != null && url.toLowerCase(Locale.US).startsWith("torvovia:browser:")) {
            // open external browser app
            url = url.substring(17);
            if (context != null) {
                openUrlExternally(url);
                return true;
            }
        }

        String lowerCaseUrl = url != null ? url.toLowerCase(Locale.US) : "";

        Intent intent = null;

        // custom torvovia links
        if (lowerCaseUrl.startsWith("torvovia:")) {
            // Other torvovia: links become browsable VIEW intents; scan links are handed to the
            // scan handler with the session activity instead.
            intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setData(Uri.parse(url));

            // scan links are handled inside the app
            if (ScanActivity.isScanUri(url)) {
                XCallbackActivity.logTiming("SCAN_LINK: " + url);
                ScanActivity.handleScanIntent(TorvoVia.session.activity, intent);
                return true;
            }
        } else if (url != null && context != null) {
            String extension;
            try {
                // The type is guessed from the file name's extension only, e.g. a name ending
                // ".mp4" gives a video type; any exception is treated as an unknown type.
                extension = URLConnection.guessContentTypeFromName(url);
            } catch (Exception e) {
                Log.e("cwv", "Android OS RegEx Bug", e);
                extension = null;
            }
            // video/audio support
            if (extension != null && (extension.startsWith("video") || extension.startsWith("audio"))) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        }

        // unknown links
        if (intent == null && !lowerCaseUrl.startsWith("http://") && !lowerCaseUrl.startsWith("https://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        // after potential links captured
        final Intent exitIntent = intent;
        if (exitIntent != null && context != null) {
            try {
                // check link
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    TorvoVia.logEventWithMap("external_browser_not_supported", null);
                    final String msg = context.getString(StringIds.externalBrowserNotSupported);
                    ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
                }
            } catch (ActivityNotFoundException e) {
                TorvoVia.logEventWithMap("external_browser_not_supported", null);
                final String msg = context.getString(StringIds.externalBrowserNotSupported);
                ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
            } catch (Exception ex) {
                Log.e("readr", "Unsupported custom link:" + "\n -> " + url, ex);
            }
            return true;
        }
        // Only http and https links that are not media reach this point and are loaded by the
        // WebView itself.
        return false;
    }

    public Runnable loadRunnable = new Runnable() {
        @Override public void run() {
            // Marked before loading so onPageFinished clears history for this new content.
            setClearHistoryPending(CustomWebView.this, true);
            // When both a URL and HTML are present the URL wins and the HTML is not loaded.
            if (content.hasUrl()) {
                if (postData == null) {
                    webView.loadUrl(content.url);
                } else {
                    webView.postUrl(content.url, postData);
                }
            } else if (content.hasHtml()) {
                // HTML is loaded against the local base URL so relative asset references resolve.
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                webView.loadDataWithBaseURL(getBaseDirUrl(), content.html, "text/html", "utf-8", null);
            }
        }
    };

    public void setChooseType(FileChooserActivity.FileType chooseType) {
        this.chooseType = chooseType;
    }

    public static Dialog createPageDialog(final Context context, final String titleText, final String url,
                                       String postData, boolean fullscreen, final ServiceConfig svc) {

        TorvoVia.StyledDialog dialog = TorvoVia.createStyledDialog(context, LayoutIds.webDialog, titleText, DrawableIds.dialogBackground,
                                                                   DrawableIds.defaultDialogIcon,
                                               0, false);

        // exitPending is set on the styled dialog before the content view is configured.
        dialog.exitPending = true;

        CustomWebView webView = dialog.findViewById(ResourceIds.customWebView);
        webView.setParentDialog(dialog);
        // Disabled controls remove Open in browser from the dialog menu; fullscreen also hides the
        // inline bar by disabling every inline button.
        webView.controlsEnabled = false;

        if (postData != null) {
            webView.setPostData(postData);
        }

        if (fullscreen) {
            webView.setInlineControlsEnabled(false);
        }

        // Loading is posted, so setupDialogMenu's layout changes are in place before the page
        // starts.
        webView.loadContent(buildCurlTag(url, null), svc);
        webView.setupDialogMenu(dialog);

        return dialog;
    }

    public static Dialog createContentDialog(final Context context, final String title, final String url, String html,
                                    final int iconRes, final ServiceConfig svc, boolean enableControls) {

        TorvoVia.StyledDialog dialog = TorvoVia.createStyledDialog(context, LayoutIds.webDialog, title, DrawableIds.dialogBackground, iconRes != 0 ?
                                        iconRes : DrawableIds.defaultDialogIcon, 0, false);

        dialog.exitPending = true;

        CustomWebView webView = (CustomWebView) dialog.findViewById(ResourceIds.customWebView);
        webView.setParentDialog(dialog);

        // The HTML goes before the URL tag; if both are given, loadRunnable loads the URL.
        webView.loadContent(buildCurlTag(url, html), svc);
        webView.setupDialogMenu(dialog);
        // Set after the menu is built, which is fine because prepareMenu reads it each time the
        // menu opens.
        webView.controlsEnabled = enableControls;

        return dialog;
    }

    public static String replaceContextVariables(final ServiceConfig svc, String url) {
        if (url != null && svc != null) {
            try {
                // Both the $(...) and __...__ token forms are replaced. A null value from any
                // getter throws inside replace; the catch logs it and returns the URL with only
                // the earlier tokens replaced.
                url = url.replace("$(USER_ID)", svc.getUserId());
                url = url.replace("$(USER_NAME)", svc.getUsername());
                url = url.replace("$(SERVICE_ID)", svc.serviceId);
                url = url.replace("__DEVICE_ID__", svc.getDeviceId());
                url = url.replace("__USER_ID__", svc.getUserId());
                url = url.replace("__USERNAME__", svc.getUsername());
                url = url.replace("__SERVICE_ID__", svc.serviceId);
                url = url.replace("__SERVICE_NAME__", svc.serviceName);
                // app
                url = url.replace("__APP_ID__", TorvoVia.session.deviceInfo.get("app_id"));
                url = url.replace("__APP_VERSION__", TorvoVia.getAppVersion(svc.session.context));
                // devices
                url = url.replace("__DEVICE_OS__", TorvoVia.session.deviceInfo.get("os"));
                url = url.replace("__DEVICE_MAKE__", TorvoVia.session.deviceInfo.get("make"));
                url = url.replace("__DEVICE_MODEL__", TorvoVia.session.deviceInfo.get("model"));
                // token
                url = url.replace("__CR_SESSION_TOKEN__", svc.getToken());
            } catch (NullPointerException ex) {
                // catch for mistakes without crash
                Log.e("readr", "Trouble with context variables", ex);
            }

        }
        return url;
    }

    public static String replaceScanValue(ServiceConfig svc, String scanValue, String url) {
        return replaceScanFields(svc, scanValue, null, null, url);
    }

    public static String replaceScanFields(ServiceConfig svc, String scanValue, String scanStatus, String scanResponse, String url) {
        return replaceScanTokens(svc, scanValue, scanStatus, scanResponse, url, null);
    }

    public static String replaceScanTokens(ServiceConfig svc, String scanValue, String scanStatus, String scanResponse, String url, String scanId) {
        // Scan tokens are replaced first, then context variables; a null scan argument leaves its
        // token in place, and a null svc leaves every token unreplaced.
        if (url != null && svc != null) {
            if (scanId != null) {
                url = url.replace("__SCAN_ID__", scanId);
            }
            // scan value
            if (scanValue != null) {
                url = url.replace("$(SCAN_VALUE)", scanValue).replace("__SCAN_VALUE__", scanValue);
            }
            if (scanStatus != null) {
                url = url.replace("__SCAN_STATUS__", scanStatus);
            }
            if (scanResponse != null) {
                url = url.replace("__SCAN_RESPONSE__", scanResponse);
            }
            url = replaceContextVariables(svc, url);
        }
        return url;
    }

    public static String escapeScanTokens(String uri) {
        if (uri != null) {
            String[] linkVars = new String[] { "$(USER_ID)", "$(USER_NAME)", "$(SERVICE_ID)", "$(SCAN_VALUE)" };
            for (String var : linkVars) {
                // The replacement adds one backslash before each token, e.g. "$(USER_ID)" becomes
                // "\$(USER_ID)"; Pattern.quote makes the $ and parentheses match literally.
                uri = uri.replaceAll(Pattern.quote(var), "\\\\\\" + var);
            }
        }
        return uri;
    }

    public static String buildCurlTag(final String curl, final String html) {
        String contentUrlTag = curl != null ? " <curl>" + curl + "</curl>" : "";
        String contentHtml = html != null ? html : "";
        return contentHtml + contentUrlTag;
    }

    public void setParentDialog(Dialog parentDialog) {
        this.parentDialog = parentDialog;
    }

    public void setInlineControlsEnabled(boolean enabled) {
        // Always selects the inline buttons; false hides back, forward and reload.
        setControls(false, enabled, enabled);
    }

    /**
     * These static helpers only delegate to the instance members of the given view.
     */
    public static void clearAuthOnPage(CustomWebView customWebView, WebView view) {
        customWebView.clearAuthCredentials(view);
    }

    public static FileChooserActivity.FileType getChooseType(CustomWebView customWebView) {
        return customWebView.chooseType;
    }

    public static boolean isClearHistoryPending(CustomWebView customWebView) {
        return customWebView.clearHistoryPending;
    }

    public static boolean setClearHistoryPending(CustomWebView customWebView, boolean b) {
        customWebView.clearHistoryPending = b;
        return b;
    }

    public static String getBaseDirUrlOf(CustomWebView customWebView) {
        return customWebView.getBaseDirUrl();
    }

    public static boolean isUrl(final String url) {
        return looksLikeUrl(url);
    }

    public static void startTouchTimerOf(CustomWebView customWebView) {
        customWebView.startTouchTimer();
    }

    public static boolean isWrapContent(CustomWebView customWebView) {
        return customWebView.wrapContent;
    }

    public static void setAuthFromUrl(CustomWebView customWebView, WebView view, String url) {
        customWebView.storeUserInfo(view, url);
    }

    public static void setLoadingModeOf(CustomWebView customWebView, boolean b) {
        customWebView.setLoadingMode(b);
    }
}
