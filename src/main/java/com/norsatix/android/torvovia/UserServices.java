/*
 * Parses a login XML string into public fields in the constructor, walking it with an
 * XmlPullParser and handing each start tag to parseElement, which uses tagStack to check the
 * element's parents. After parsing, a ScanCounts object is built when the account id, bill date
 * and scan limit were all found; it keeps device and server scan counts encrypted in shared
 * preferences, and addScans, hasScanLimit and isOverScanLimit read or change it. Each top-level
 * service element becomes a ServiceConfig that findService looks up by id. loadBrandFiles is a
 * separate call that uses the parsed brand URLs to fetch or reuse cached files and fill brandImage
 * and the two brand sounds.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Configuration of a logged-in user, parsed from the login XML,
 * including the services available to it.
 */
public class UserServices {
    public String xml = null;

    public String username = null;
    public String password = null;
    public String userId = null;
    public String deviceId = null;
    public String accountId = null;
    public String languageCode = null;

    public ScanCounts scanCounts = null;

    /**
     * Lifespan in milliseconds, set from the lifespan element's value and metric unit.
     */
    public long lifespanMillis;
    public String billingType = null;
    public String billDate = null;
    public String scanLimit = null;
    public String scanCount = null;
    public String agreementVersion = null;

    public boolean hardwareAccelDisabled;
    public String brand = null;
    public String brandUrl = null;
	public String brandSoundValid = null;
	public String brandSoundInvalid = null;
	public SoundPlayer brandValidSound;
	public SoundPlayer brandInvalidSound;
	
    public String versionNumber = null;
    public String versionCritical = null;
    public String versionUrl = null;
	public String basicEngineVersion = null;

	public BitmapDrawable brandImage = null;
	
    public String message = null;
    public String status = null;
    public String token = null;
    public String lifespan = null;
    
    public String customHelpUrl = null;

    public Date timestamp = null;

    public LinkedList services = null;
    public Context context = null;
	
    /**
     * Element names indexed by parser depth, with the root at depth 1, so nesting up to depth 5
     * fits. An entry is cleared on END_TAG, but elements read with nextText never reach the loop's
     * END_TAG, so their names stay until a sibling at the same depth overwrites them.
     */
    public String[] tagStack = new String[6];

    public org.xmlpull.v1.XmlPullParser parser;

    public UserServices(String xml, String username, String password, Context context) throws IOException, XmlPullParserException {
        this.xml = xml;
        this.username = username;
        this.password = password;
        this.context  = context;
        
        // True when EmodeManager.readEmodeXml returns non-blank text for these credentials; this
        // is worked out before, and apart from, parsing the XML.
        this.loginValid = AppUtils.isNotBlank(EmodeManager.readEmodeXml(context, username, password));
        
        
		// Created before the parse loop because parseElement adds ServiceConfig entries to it.
		this.services = new LinkedList();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));

        int eventType = parser.getEventType();
        // Each START_TAG is recorded at its depth before parseElement runs, since parseElement
        // checks the parent names at depth minus one and depth minus two. Parser errors are not
        // caught here and leave the constructor.
        while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case org.xmlpull.v1.XmlPullParser.START_DOCUMENT:
                    break;
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    String name = parser.getName();
                    tagStack[parser.getDepth()] = name;
                    parseElement();
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    tagStack[parser.getDepth()] = null;
                    break;
            }
            eventType = parser.next();
        }
        
        
        this.scanCounts = null;
        if (accountId != null && billDate != null && scanLimit != null) {
        	// Built only after the whole document is read, since the account attributes and
        	// account id may come in any order. A missing or non-numeric scancount makes
        	// Integer.parseInt throw, and that exception leaves this constructor.
        	scanCounts = new ScanCounts(accountId, billDate, scanLimit, scanCount);
        }
    }


    /**
     * Does nothing without a positive scan limit. Negative amounts are allowed but a count never
     * drops below 0: a device count of 2 plus -5 becomes 0. The new counts are saved at once.
     */
    public void addScans(int deviceScans, int serverScans) {
    	if (this.hasScanLimit()) {
    		this.scanCounts.deviceCount = Math.max(0, this.scanCounts.deviceCount + deviceScans);
    		this.scanCounts.serverCount = Math.max(0, this.scanCounts.serverCount + serverScans);
    		this.scanCounts.save();
    	}
    }
    
    /**
     * Loads the brand image, the valid sound and the invalid sound in turn; each prefix picks
     * which field is set.
     */
    public void loadBrandFiles() {
        loadBrandFile(brandUrl, "brandImage_");
        loadBrandFile(brandSoundValid, "brandValid_");
        loadBrandFile(brandSoundInvalid, "brandInvalid_");    	
    }

    /**
     * A null URL leaves the matching field untouched. Otherwise the file is cached in app storage
     * under the MD5 hex of the URL: a non-empty cached file is reused, and any other case
     * downloads it first. A missing stream sets the matching field to null.
     */
    public void loadBrandFile(String brandUrl, String localPrefix) {
        if (brandUrl != null) {
        	FileInputStream fileStream = null;
        	try {
        		String md5 = CryptoUtils.md5Hex(brandUrl);
        		if (md5 != null) {

        			File localFile    = context.getFileStreamPath(md5);
        			boolean useCached = (localFile.exists() && localFile.length() != 0);
        			if (useCached) {
        				fileStream = context.openFileInput(md5);
        			} else {
        				String stored = UploadTaskManager.downloadToFile(context, brandUrl, md5);

        				if (stored != null) {
        					if (localFile.exists() && localFile.length() != 0)
        						fileStream = context.openFileInput(stored);                        	
        				}
        			}
    			    
        			if ("brandImage_".equals(localPrefix)) {
        				if (fileStream == null) {
        					this.brandImage = null;
        				} else  {
        					this.brandImage = new BitmapDrawable(context.getResources(), fileStream);
        				}
        			} else
        				if ("brandValid_".equals(localPrefix)) {
        					if (fileStream == null) {
        						this.brandValidSound = null;
        					} else  {
        						// SoundPlayer prepares from the descriptor inside its constructor,
        						// before the finally block closes the stream.
        						this.brandValidSound = new SoundPlayer(context, fileStream.getFD());
        					}
        				} else
        					if ("brandInvalid_".equals(localPrefix)) {
        						if (fileStream == null) {
        							this.brandInvalidSound = null;
        						} else  {
        							this.brandInvalidSound = new SoundPlayer(context, fileStream.getFD());
        						}
        					}

        		}

        	} catch (Exception e) {
        		// On any failure the matching field keeps its earlier value.
        		Log.e("readr", "Failed to download BRAND URL.\n" + brandUrl, e);
        	} finally {
        		if (fileStream != null) {
        			try {
        				fileStream.close();
        			} catch (IOException e) {
        				Log.e("readr", "Failed to close brand file.\n" + brandUrl, e);
        			}
        		}
        	}


        }       
    }
    
    /**
     * Inner class: its field initializers use the outer context, which the constructor sets before
     * parsing, so prefs are ready before the ScanCounts constructor body runs.
     */
    public class ScanCounts {
    	public SharedPreferences prefs = context.getSharedPreferences("azk8f938yr", 0);
    	public SharedPreferences.Editor prefsEditor = prefs.edit();

    	public int serverCount;
    	public int deviceCount;
    	public String billDate2;
    	public int scanLimit2;
    	
    	public String cryptKey;
    	// Preference key for the stored counts; it is never assigned, so the null key is used.
    	public String prefKey;
        
    	/**
    	 * Loads the stored counts, then resets the device count when the stored bill date differs
    	 * from the one in the login: a stored date X with device count 7 and a login date Y gives
    	 * device count 0. The server count and limit always come from the login, and the result is
    	 * saved.
    	 */
    	public ScanCounts(String accountId, String billDate, String scanLimit, String scanCount) {
    		String keyPrefix = "A" + accountId;
    		this.cryptKey = keyPrefix + "4hs20fwh";
    		
    		this.load();
    		if (!billDate.equals(this.billDate2)) {
    			this.deviceCount = 0;
    		}
    		this.serverCount = Integer.parseInt(scanCount);
    		this.scanLimit2  = Integer.parseInt(scanLimit);
    		this.billDate2 = billDate;
    		
    		save();
    	}

    	/**
    	 * The stored value decrypts to "billDate,deviceCount,serverCount"; "X,3,10" gives bill
    	 * date X, device count 3 and server count 10. No value, fewer than three parts or any
    	 * decrypt or number error resets everything to null and zero.
    	 */
    	public void load() {
    		String s1 = prefs.getString(this.prefKey, null);
    		if (s1 != null) {
    			try {
    				String d = CryptoUtils.decryptWithPassword(s1, cryptKey);    				
    				String[] parts = d.split(",");
    				if (parts != null && parts.length > 2) {
        				billDate2 = parts[0];
        				deviceCount = Integer.parseInt(parts[1]);
        				serverCount = Integer.parseInt(parts[2]);
        				return;
    				}
    			} catch (Exception e) {
    				Log.e("readr", "Trouble with scan counts [1]", e);
    			}
    		}
			this.billDate2 = null;
			this.serverCount = 0;
			this.deviceCount = 0;
    	}

    	/**
    	 * Writes the same comma-joined form that load splits and commits it at once; a null bill
    	 * date is written as the text "null".
    	 */
    	public void save() {
    		String data = this.billDate2 + "," + this.deviceCount + "," + this.serverCount;
    		try {
    			String dataE = CryptoUtils.encryptWithPassword(data, cryptKey);
    		    this.prefsEditor.putString(this.prefKey, dataE);
    		    this.prefsEditor.commit();
    		} catch (Exception e) {
				Log.e("readr", "Trouble with scan counts [2]", e);    			
    		}
    	}
    	
    	/**
    	 * Shows the outer billDate from the login, not the stored billDate2.
    	 */
    	@Override
    	public String toString() {
    		return "{" +
    				"billdate=" + UserServices.this.billDate + "," +
    				"device_cnt=" + this.deviceCount + "," +
    				"server_cnt=" + this.serverCount + "}";
    	}
    }
    
    public boolean loginValid;
    
    /**
     * Linear search returning the first service whose id matches; a null id, or no match, gives
     * null.
     */
    public ServiceConfig findService(String serviceId) {
    	if (serviceId != null) {
    		Iterator it = this.services.iterator();
    		while (it.hasNext()) {
    			ServiceConfig sc = (ServiceConfig) it.next();
    			if (sc.serviceId.equals(serviceId))
    				return sc;
    		}
    	}
    	return null;
    }
    
    /**
     * A limit of 0 or less counts as no limit.
     */
    public final boolean hasScanLimit() {
    	return this.scanCounts != null && this.scanCounts.scanLimit2 > 0;
    }
    
	/**
	 * The device and server counts are added and compared to the limit: 3 plus 7 against a limit
	 * of 10 is over, since the total reaches the limit.
	 */
	public boolean isOverScanLimit() {
		if (this.hasScanLimit()) {
			
			int scanTotal = this.scanCounts.deviceCount + this.scanCounts.serverCount;
			return (scanTotal >= this.scanCounts.scanLimit2);
		}
		
		return false;
	}
	
	/**
	 * Only the exact status text "1" counts as OK.
	 */
	public boolean isStatusOk() {
    	if ("1".equals(this.status))
    		return true;
    	else
    		return false;    	
	}
    
    /**
     * Each named element is taken only when its parent is the root tag xml. Attributes are read
     * before nextText because nextText moves the parser past the start tag; nextText also consumes
     * the end tag.
     */
    public final void parseElement() throws IOException, XmlPullParserException {

        // All top-level elements under a root named <xml>
    	// All <service*> tags at Level 2

        if ("userid".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	this.userId = parser.nextText();

        } else if ("deviceid".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	this.deviceId = parser.nextText();

        } else if ("accountid".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
            this.accountId = parser.nextText();

        } else if ("languageCode".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	String lc = parser.nextText();
        	// An unsupported or blank code is ignored, so any earlier value, or null, stays.
        	if (AppUtils.isNotBlank(lc) && LanguageManager.isSupportedLanguage(this.context, lc)) {
        		this.languageCode = lc;
        	}

        } else if ("account".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
            // Only attributes are read here, so the parser stays on the start tag and any child
            // elements are still handed to parseElement later.
            this.billingType = parser.getAttributeValue(parser.getNamespace(), "type");
            this.billDate    = parser.getAttributeValue(parser.getNamespace(), "billdate");
            this.scanLimit   = parser.getAttributeValue(parser.getNamespace(), "scanlimit");
            this.scanCount   = parser.getAttributeValue(parser.getNamespace(), "scancount");

        } else if ("customHelpURL".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	this.customHelpUrl = parser.nextText();


        } else if ("disableHardwareAccel".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	this.hardwareAccelDisabled = ServiceConfig.parseFlag(parser.nextText());

        } else if ("lifespan".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	String metric = parser.getAttributeValue(parser.getNamespace(), "metric");
        	this.lifespan = parser.nextText();

        	try {
				// Convert the lifespan from minutes, hours, or days to millis
				int unit = "minute".equalsIgnoreCase(metric) ? 60*1000 : "hour".equalsIgnoreCase(metric) ? 60*60*1000 : "day".equalsIgnoreCase(metric) ? 24*60*60*1000 : 1000;
				this.lifespanMillis = unit * Long.parseLong(this.lifespan); 
        	} catch (Exception e) {
        		// Default to five days...
        		Log.e("readr", "Failed to convert lifespan '" + this.lifespan + " " + metric + "'", e);
        		// Five days is 432,000,000 ms; used when the text is missing or not a whole
        		// number.
        		this.lifespanMillis = 5l * 24l * 60l * 60l * 1000l;
        	}
        	
        	// Adds a readable unit: text 2 with metric hour becomes "2 hours", and text 30 with no
        	// metric becomes "30 seconds". A value of "0" clears the text while lifespanMillis
        	// stays 0.
        	if (this.lifespan != null) { 
        		if (!this.lifespan.trim().equals("0")) {
        			this.lifespan += " " + (metric != null ? metric : "second") + "s";        			
        		} else {
        			this.lifespan = null;
        		}
        	} 
        	
        } else if ("timestamp".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	String tsString = parser.nextText();
        	try {
				// Parsed as year-month-day and 24-hour time; on failure only a message is logged
				// and the field keeps its earlier value.
				this.timestamp = (new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)).parse(tsString);
        	} catch (Exception e) {
        		Log.e("readr", "Failed to parse timestamp from login. time='" + tsString + "'" );
        	}

        } else if ("token".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	this.token = parser.nextText();

        } else if ("brand".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
            this.brandUrl = parser.getAttributeValue(parser.getNamespace(), "URL");
            this.brand = parser.nextText();

        } else if ("brand_sound_valid".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	this.brandSoundValid = parser.nextText();

        } else if ("brand_sound_invalid".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	this.brandSoundInvalid = parser.nextText();

        } else if ("version".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	this.versionUrl = parser.getAttributeValue(parser.getNamespace(), "URL");
        	this.versionCritical = parser.getAttributeValue(parser.getNamespace(), "critical");
            this.versionNumber = parser.nextText();
            
        } else if ("basicEngineVersion".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
        	this.basicEngineVersion = parser.nextText().trim();

        } else if ("agreementVersion".equals(parser.getName()) && "xml".equals(tagStack[parser.getDepth()-1])) {
            this.agreementVersion = parser.nextText().trim();

            
        	// <message> holds <status> and <text>
        } else if (parser.getDepth()-2 >= 0 && "xml".equals(tagStack[parser.getDepth()-2]) && "message".equals(tagStack[parser.getDepth()-1])) {
        	if ("status".equals(parser.getName())) {
        		this.status = parser.nextText();

        	} else if ("text".equals(parser.getName())) {
        		this.message = parser.nextText();

        	}
        } else if (parser.getName() != null && parser.getName().startsWith("service") && "xml".equals(tagStack[parser.getDepth()-1])) {
        	// Service
        	try {
        		// Any top-level tag whose name starts with "service" becomes a ServiceConfig built
        		// from this object; a parse or I/O failure in it is printed, that service is
        		// skipped and parsing goes on.
        		this.services.add( new ServiceConfig(parser.getName(), this) );
        	} catch (XmlPullParserException e) {
        		e.printStackTrace();
        	} catch (IOException e) {
        		e.printStackTrace();
			}
        }
        
    }
    

    @Override
    public String toString() {
    	return "UserServices\n["
    			+ "userid=" + this.userId + "\n"
    			+ "status=" + this.status + "\n"
    			+ "brand=" + this.brand + "\n"
    			+ "brandURL=" + this.brandUrl + "\n"
    			+ "message=" + this.message + "\n"
    			+ "token=" + this.token + "\n"
    			+ "services=" + this.services + "]";
    }
}
