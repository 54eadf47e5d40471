package com.norsatix.android.torvovia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * WebView that includes a simple catch of a get answer value for TorvoVia. It also injects
 * the native bridge using either a string value or url override.
 */
public class CRWebCollectView extends CustomWebView implements Answerable {
    public String answer;
    public int answerViewId;
    public volatile String validityResult;
    public String actionId;
    public Runnable pendingJsAction;

    /** Runs a JS action deferred during loading */
    @Override
    public void injectFullscreenHook(WebView view, String url) {
        super.injectFullscreenHook(view,url);

        // The deferred action runs once after loading and is then cleared.
        Runnable targetEvent = pendingJsAction;
        if ( targetEvent != null) {
            targetEvent.run();
            pendingJsAction = null;
        }
    }

    public CRWebCollectView(Context context, int answerViewId, String text, ServiceConfig config, String nodeId, String questionId, String answerCode, String dataParam) {
        super(context);
        this.answerViewId = answerViewId;

        answer = "";
        pendingJsAction = null;
        // Must keep the name CRHOOK, because checkAnswerValid's script calls window.CRHOOK.
        webView.addJavascriptInterface(new MyJSInterface(), "CRHOOK");

        //load content
        loading = true;
        loadContentFull(text, config, nodeId, questionId, answerCode, dataParam);
    }

    /**
     * @return the current answer which may not be set if loading fails or not ready
     */
    @Override
    public String getAnswer() {
        return answer;
    }

    /** Sets the answer and passes it to the page script */
    public void setAnswerForCR(String result) {
        answer = result;

        // Escaped for the single-quoted JS string, e.g. it's becomes it\'s. A null answer becomes
        // the text "null".
        String answerFixed = CryptoUtils.escapeJs(""+getAnswer());
        String jsString = String.format("function () { setAnswerForCR('%s');}", answerFixed);
        runJs(jsString);
    }

    // native interface call by html (CRHOOK bridge)
    public class MyJSInterface extends WebBridge {
        @JavascriptInterface
        public void onAnswerEvent(String newAnswer) {
            answer = newAnswer;
        }

        @JavascriptInterface
        public void onIsAnswerValid(String isValidResult) {
            validityResult = isValidResult;
        }
    }

    public void sendActionResult(String resultJson) {
        final String json = ("" + resultJson).replace("\\", "\\\\").replace("'","\\'");
        final String id = ("" + actionId).replace("\\", "\\\\").replace("'","\\'");
        String gapEvent = String.format("function () { actionResultForCR('%s', '%s', '%s');}", id, json, "");
        runJs(gapEvent);
    }

    /**
     * While loading, only the latest action is kept; an earlier pending one is replaced.
     */
    public final void runJs(String gapEvent) {
        final String completeJS = "javascript:(" + gapEvent + ")()";
        if (loading) {
            pendingJsAction = () -> webView.loadUrl(completeJS);
        } else {
            webView.loadUrl(completeJS);
        }
    }

    /**
     * Polls every 15 ms for up to 2000 ms. No reply, a timeout or an interrupt all count as valid.
     * On the UI thread the posted script cannot run until the wait ends.
     */
    public synchronized boolean checkAnswerValid() {
        validityResult = null;

        // trigger native interface with the two methods above
        final String updateCommand = "javascript:( " +
                "function () { "+
                "if (typeof getAnswerForCR !== 'undefined') window.CRHOOK.onAnswerEvent(getAnswerForCR()); "+
                "var isValid = (typeof isAnswerValidForCR == 'undefined' || isAnswerValidForCR()); "+
                "window.CRHOOK.onIsAnswerValid(isValid); "+
                "} "+
                ") ()";

        webView.post(() -> webView.loadUrl(updateCommand));

        // wait for valid event, max timeout 2 second
        long maxTimeout = 2000;
        long time = 0;
        do {
            try {
                Thread.sleep(15);
                time += 15;
            } catch (InterruptedException e) {
                break;
            }
        } while (time < maxTimeout && validityResult==null);

        //return valid state
        return (validityResult==null) || "true".equalsIgnoreCase(validityResult);
    }

    public void applyAnswer(String answer) {
        setAnswerForCR(answer);
    }

    /**
     * false disables the view. true only stops the parent taking touches, and only for the
     * signature page; it never re-enables.
     */
    public void setEditable(boolean b) {
        // Signature questions keep touch events from the parent
        if (!b) {
            setEnabled(b);
        }
        else if (text != null && text.toString().contains("<curl>www://custom-questions/signature/index.html</curl>")) {
            disallowParentIntercept();
        }
    }

    @Override
    public String toString() {
        return "crweb{"+hashCode()+"}";
    }

    private static final String ANSWER_URL_PREFIX = "torvovia-custom-question://fireAnswerForCR/";
    private static final String ACTION_URL_PREFIX = "torvovia-custom-question://actionRequestForCR/";

    /**
     * Only "camera-scan" is handled. The id is kept for sendActionResult, and the scan starts only
     * when the context is an Activity.
     */
    public final void handleActionRequest(String action, String actionId) {
        if ("camera-scan".equals(action)) {
            Intent intent = new Intent(context.getApplicationContext(), BroadcastScanActivity.class);
            intent.putExtra("ANSWER_EXTRA_VIEW_ID", answerViewId);
            this.actionId = actionId;
            if (context instanceof Activity) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * For example, ".../actionRequestForCR/camera-scan/42/x" gives action "camera-scan" and id
     * "42". Answers are taken from the URL as they are, without decoding.
     */
    @Override
    public boolean handleUrlOverride(WebView view, String url) {
        /* The native interface is reached through a url callback */
        if (url!=null && url.startsWith("torvovia-custom-question://")) {
            if (url.startsWith(ANSWER_URL_PREFIX)) {
                answer = url.substring(ANSWER_URL_PREFIX.length());
            }
            else if (url.startsWith(ACTION_URL_PREFIX)) {
                String tail = url.substring(ACTION_URL_PREFIX.length());
                int firstSlash = tail.indexOf('/');
                if (firstSlash != -1) {
                    String action = tail.substring(0, firstSlash);
                    int end = tail.length();
                    if (end > firstSlash) {
                        int secondSlash = tail.indexOf('/', firstSlash + 1);
                        final String actionId = tail.substring(firstSlash+1, secondSlash != -1 ? secondSlash : end);
                        handleActionRequest(action, actionId);
                    }
                }
            }
            // Every torvovia-custom-question URL is consumed here, even an unrecognised one.
            return true;
        }

        /* Alternative callback */
        final String HOOK_URL = "torvovia:answerForCR:";
        if (url!=null && url.startsWith(HOOK_URL)) {
            answer = url.substring(HOOK_URL.length());
            return true;
        }

        return super.handleUrlOverride(view, url);
    }
}
