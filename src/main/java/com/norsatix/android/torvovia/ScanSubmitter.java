/*
 * Collects the form parameters for one scanned code and posts them to the selected service.
 * submitScan rejects on-device services and null codes, applies the service's regex rewrite, and
 * fills params with metadata, identity and default values. It then calls submitToServer, which
 * sends the POST and stores the parsed scan id, status and text. Success means a non-blank
 * resultCode, and exceptions are logged without being rethrown.
 */
package com.norsatix.android.torvovia;

import android.util.Log;

import java.util.LinkedHashMap;

/*
 * Handles submission of a scanned code to the server.
 */

public class ScanSubmitter {

    public CallbackRequest request;

    /**
     * Insertion-ordered and shared by addParam and the direct puts, so a later value for the same
     * name replaces an earlier one.
     */
    public LinkedHashMap params = new LinkedHashMap();

    public String replacedCode;

    public String statusMessage;
    public String resultCode;
    public String resultMessage;


    public ScanSubmitter(CallbackRequest forRequest) {
        this.request = forRequest;
    }

    public final void addParam(String name, String value) {
        params.put(name, value);
    }


    /**
     * Joins the default params, so an appversion of X and an os of Y give "X for Y".
     */
    public final String describeApp() {
        LinkedHashMap defaults = CallbackRequest.defaultParams(request.context);
        String version = (String) defaults.get("appversion");
        String os = (String) defaults.get("os");
        return version + " for " + os;
    }

    /**
     * Reports a firmware version only when the service uses the swift decoder, choosing the basic
     * or swift engine by config; otherwise a fixed placeholder.
     */
    public final String engineName() {
        String name = "no_engine_configured";
        ServiceConfig cfg = request.selectedService;
        if (cfg.usesSwiftDecoder()) {
            name = cfg.isBasicEngine()
                    ? BarcodeTypes.getFirmwareVersion(ScanController.ScanEngine.BASIC)
                    : BarcodeTypes.getFirmwareVersion(ScanController.ScanEngine.SWIFT);
        }
        return name;
    }


    public final void submitToServer() {

        WebRequest webRequest = HttpClientHolder.getInstance().newRequest();

        TorvoVia.populateSessionParams(MainActivities.instance.getParent());

        // The URL comes from the service's base URL with the tid param, the scan value,
        // substituted.
        webRequest.setUrl(CustomWebView.replaceScanValue(request.selectedService, (String)params.get("tid"), request.selectedService.baseUrl));
        webRequest.setMethod("POST");
        webRequest.addParams(params);

        TorvoVia.addUdidParams(webRequest, MainActivities.instance.getParent());

        webRequest.setSslManagers(request.selectedService.getKeyManagers(), request.selectedService.getTrustManagers());
        webRequest.sendRequest();

        // scanId becomes resultCode, which submitScan uses as its success test.
        ScanController.ScanResponse response = ResponseParser.parseQuickResponse(webRequest.getResponse(), request.selectedService.useRawResponseOnError);
        resultCode = response.scanId;
        resultMessage = response.status;
        statusMessage = response.text;

        XCallbackActivity.logTiming(String.format("SCANNING RESULT %s / %s / %s", resultCode, resultMessage, statusMessage));
    }


    public boolean submitScan(String code, String barcodeType) {

        if (request.selectedService.isOnDeviceType()) {
            statusMessage = "On-Device services are not supported at this time.";
            return false;
        }

        if (code == null) {
            this.statusMessage = "No scan value to submit";
            return false;
        }

        XCallbackActivity.logTiming(String.format("SCANNING %s / %s / %s", code, barcodeType, request.tag));
        ServiceConfig config = request.selectedService;
        try {
            // When the regex yields a rewrite, the original code goes out as code_replaced and the
            // rewritten value becomes tid.
            String alteredCode = config.getRegexScan(code);
            if (alteredCode != null) {
                this.addParam("code_replaced", code);
                this.replacedCode = alteredCode;
                code = alteredCode;
            }

            if (barcodeType != null)
                this.addParam("barcode_format", barcodeType);

            if ("scan-camera".equals(request.tag)) {
                this.addParam("scan_engine", engineName());
            }

            this.addParam("capture_type", request.uri.getScheme() + "://" + request.uri.getHost() + request.uri.getPath());
            this.addParam("time_zone", ScanController.getGmtOffset());
            this.addParam("app_used", describeApp());
            if (config.hasWebhook()) {
                this.addParam("created_at_utc", MainActivities.formatUtcIso(System.currentTimeMillis()));
                this.addParam("created_at", MainActivities.formatLocalIso(System.currentTimeMillis()));
            } else {
                this.addParam("scanned_at_utc", MainActivities.formatUtcIso(System.currentTimeMillis()));
            }

            this.params.put("xcallback", request.tag);

            this.params.put("token", request.serviceDoc.token);
            this.params.put("userid", request.serviceDoc.userId);
            this.params.put("deviceid", request.serviceDoc.deviceId);
            this.params.put("sid", config.serviceId);
            this.params.put("tid", code);
            // Defaults are added last, so any default key overrides a same-named value set above.
            this.params.putAll(CallbackRequest.defaultParams(request.context));

            submitToServer();
        } catch (Exception e) {
            Log.e("readr", "Failed To Submit Scan", e);
        }
        // Exceptions are swallowed, so the result depends only on whether a scan id came back.
        return AppUtils.isNotBlank(resultCode);
    }


}
