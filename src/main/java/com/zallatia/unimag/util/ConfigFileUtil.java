/*
 * Saves and loads a ConfigParameter in two places under the same file name: a Java-serialized copy
 * in the application's private storage and an XML copy at a fixed path on external storage.
 * Loading tries the external XML first and falls back to the private copy only when that yields
 * null. Saving writes the XML first, then the private copy. The XML is accepted only when the
 * manufacturer and model attributes on its autoConfigResult element, where present, match
 * AutoConfig's values; its recognised child elements then fill the object's fields. Read failures
 * are swallowed and reported as null rather than thrown.
 */
package com.zallatia.unimag.util;

import android.content.Context;

import com.zallatia.unimag.autoconfig.AutoConfig;
import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidParameterException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utilities to access Auto Config Parameters
 */

public class ConfigFileUtil {

	public final static String LOG_TAG = "AutoConfig";

	/**
	 * One name serves both stores, but the contents differ: a serialized object in private storage
	 * and XML text on external storage, so neither reader can parse the other's file.
	 */
	public final static String CONFIG_FILE_NAME = "AutoConfig.data";

	/**
	 * Read the ConfigParameter from internal memory
	 * 
	 * @param context
	 * @return ConfigParameter or null
	 */
	public static ConfigParameter getConfigFromInternalMemory(Context context) {
		ConfigParameter param = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			Log.d(LOG_TAG,
					"Trying to read the config parameters from "
							+ CONFIG_FILE_NAME + " in " + context.getFilesDir());
			// openFileInput throws FileNotFoundException when nothing has been saved yet; that,
			// stream corruption and a class that no longer matches all leave param null.
			fis = context.openFileInput(CONFIG_FILE_NAME);
			ois = new ObjectInputStream(fis);
			// The cast assumes the file was written by saveConfigToInternalMemory, the only writer
			// here of this private file.
			param = (ConfigParameter) ois.readObject();
			Log.d(LOG_TAG, "Found the config parameters.\n" + param);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			// Closing the ObjectInputStream also closes fis; fis is closed separately for the case
			// where the ObjectInputStream constructor threw on a bad header and ois stayed null.
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (IOException e2) {
			}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e2) {
			}
		}
		return param;
	}

	/**
	 * Read the ConfigParameter from file on SDCard
	 * 
	 * @return ConfigParameter or null
	 */
	public static ConfigParameter getConfigFromSDCard() {
		// With no mounted external storage the file is not touched at all.
		if (FileUtil.isSDCardPresent() == false) {
			return null;
		}
		ConfigParameter config = null;
		FileInputStream fis = null;
		try {
			DocumentBuilderFactory docBuilderFact = DocumentBuilderFactory
					.newInstance();
			// the file lives on shared storage, so do not resolve external entities
			docBuilderFact.setExpandEntityReferences(false);
			try {
				docBuilderFact.setFeature(
						"http://xml.org/sax/features/external-general-entities", false);
				docBuilderFact.setFeature(
						"http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = docBuilderFact.newDocumentBuilder();
			// A missing file raises FileNotFoundException, an IOException, so the method returns
			// null.
			fis = new FileInputStream(getSDCardConfigFilename());

			Document doc = builder.parse(fis);
			// A null here, from a missing root element or a device mismatch, is what makes
			// getConfigFromSavedFile fall back to internal memory.
			config = parseConfigParameterFromDocument(doc);
			fis.close();
		} catch (IOException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e2) {
			}
		}
		return config;
	}

	/**
	 * Reads the AutoConfig file from either SDCard or internal storage,
	 * searching the storage in that order
	 * 
	 * @param context
	 * @return ConfigParameter or null
	 */
	public static ConfigParameter getConfigFromSavedFile(Context context) {
		// A valid external file takes precedence over the private copy; only a null result from
		// it, whether absent, unparsable or for another device, leads to the private copy.
		ConfigParameter config = getConfigFromSDCard();
		if (config == null) {
			config = getConfigFromInternalMemory(context);
		}
		return config;
	}

	/**
	 * Calculates the full file path on SDCard of the AutoConfig file
	 */
	public static String getSDCardConfigFilename() {
		// With the current root path this yields "/sdcard/AutoConfig.data".
		return new StringBuilder(FileUtil.getSDCardRootPath()).append("/")
				.append(CONFIG_FILE_NAME).toString();
	}

	/**
	 * Returns null when no autoConfigResult element exists or when a present manufacturer or model
	 * attribute differs from the phone's; missing attributes are not checked and leave the
	 * constructor's values. Child elements are matched by name ignoring case, unknown names are
	 * ignored, and a repeated element overwrites the earlier value.
	 */
	public static ConfigParameter parseConfigParameterFromDocument(Document doc) {
		ConfigParameter cfgparam = new ConfigParameter("", "");
		// getElementsByTagName matches tag names exactly, so a root spelled with other letter case
		// is not found; the loop takes the first match.
		NodeList nodes = doc.getElementsByTagName("autoConfigResult");
		Node top = null;
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeName().equalsIgnoreCase("autoConfigResult")) {
				top = node;
				break;
			}
		}
		if (top == null) {
			return null;
		}

		// extract the manufacturer value
		NamedNodeMap attributes = top.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("manufacturer");
			if (node != null) {
				String value = node.getNodeValue();
				// The comparison ignores letter case, so a value differing from the phone's only
				// in case is accepted and stored with the file's spelling.
				if (value != null
						&& value.equalsIgnoreCase(AutoConfig
								.getManufacturer())) {
					cfgparam.setManufacturer(value);
				} else {
					String msg = new StringBuilder()
							.append("The manufacturer (").append(value)
							.append(") in the saved config file is different from the phone manufacturer (")
							.append(AutoConfig.getManufacturer()).append(")")
							.toString();
					Log.i(LOG_TAG, msg);
					// One mismatching attribute rejects the whole file, whatever the other values
					// are.
					return null;
				}
			}

			node = attributes.getNamedItem("model");
			if (node != null) {
				String value = node.getNodeValue();
				if (value != null
						&& value.equalsIgnoreCase(AutoConfig.getModel())) {
					cfgparam.setModel(value);
				} else {
					String msg = new StringBuilder().append("The model (")
							.append(value)
							.append(") in the saved config file is different from the phone model (")
							.append(AutoConfig.getModel()).append(")")
							.toString();
					Log.i(LOG_TAG, msg);
					return null;
				}
			}
		}

		// Only element children are handled; whitespace text nodes between elements fail the type
		// check and are skipped.
		NodeList children = top.getChildNodes();
		for (int i2 = 0; children != null && i2 < children.getLength(); i2++) {
			Node node2 = children.item(i2);
			if (node2.getNodeType() == Node.ELEMENT_NODE) {
				if (node2.getNodeName().equalsIgnoreCase("directionOutputWave")) {
					try {
						// The element's first child is taken as its text. Short fields reject
						// values outside -32768..32767; for example "40000" throws
						// NumberFormatException, is caught, and the field keeps its prior value.
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setOutputWaveDirection(Short
								.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("InputFreq")) {
					try {
						int inputFrequency = Integer.parseInt(node2
								.getChildNodes().item(0).getNodeValue());
						cfgparam.setInputFrequency(inputFrequency);
					} catch (NumberFormatException e2) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("OutputFreq")) {
					try {
						int outputFrequency = Integer.parseInt(node2
								.getChildNodes().item(0).getNodeValue());
						cfgparam.setOutputFrequency(outputFrequency);
					} catch (NumberFormatException e2) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("WaveDirct")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setInputWaveDirection(Short
								.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("RecBuffSize")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setAudioRecordBufferSize(Integer
								.parseInt(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName()
						.equalsIgnoreCase("ReadRecBuffSize")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setReadBufferSize(Integer.parseInt(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("_Low")) {
					// Names are compared whole, so "_Low" and "__Low" never match each other: one
					// underscore sets the start thresholds, two set the end thresholds.
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setStartLowThreshold(Short
								.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("_High")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setStartHighThreshold(Short
								.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("__Low")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setEndLowThreshold(Short.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("__High")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setEndHighThreshold(Short
								.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("lowThreshold")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setDataLowThreshold(Short
								.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("highThreshold")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setDataHighThreshold(Short
								.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName()
						.equalsIgnoreCase("device_Apm_Base")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setAmplitudeBase(Integer.parseInt(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("min")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setMinSampleCount(Short.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("max")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setMaxSampleCount(Short.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase("baudRate")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setBaudRate(Integer.parseInt(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase(
						"preAmbleFactor")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setPreambleFactor(Short.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName().equalsIgnoreCase(
						"volumeLevelAdjust")) {
					try {
						String nodeValue = node2.getChildNodes().item(0)
								.getNodeValue();
						cfgparam.setVolumeLevelAdjust(Short
								.parseShort(nodeValue));
					} catch (NumberFormatException e) {
					}
				} else if (node2.getNodeName()
					.equalsIgnoreCase("useVoiceRecognition")) {
				try {
					String nodeValue2 = node2.getChildNodes().item(0)
							.getNodeValue();
					cfgparam.setUseVoiceRecognition(Short
							.parseShort(nodeValue2));
				} catch (NumberFormatException e2) {
				}
			} else if (node2.getNodeName()
					.equalsIgnoreCase("force_headset_plug")) {
				try {
					String nodeValue2 = node2.getChildNodes()
							.item(0).getNodeValue();
					cfgparam.setForceHeadsetPlug(Short.parseShort(nodeValue2));
				} catch (NumberFormatException e2) {
				}
			} else if (node2.getNodeName()
					.equalsIgnoreCase("shuttle_channel")) {
				try {
					String nodeValue2 = node2.getChildNodes()
							.item(0).getNodeValue();
					// The value is parsed as a short and then narrowed to a byte, so 300 is stored
					// as 44 (300 - 256).
					cfgparam.setShuttleChannel((byte)
							Short.parseShort(nodeValue2));
				} catch (NumberFormatException e2) {
				}
			}
			}
		}
		return cfgparam;
	}

	/**
	 * Remove the config file from Internal memory (in the applicaiton's private
	 * internal storage)
	 * 
	 * @param context
	 */
	public static void removeConfigFile(Context context) {
		// Only the private copy is deleted; an external XML file stays and can still be loaded by
		// getConfigFromSavedFile.
		context.deleteFile(CONFIG_FILE_NAME);
	}

	/**
	 * Save a ConfigParameter object to the internal storage for future use
	 * 
	 * @param contx
	 * @param cfgparam
	 * @throws IOException
	 */
	public static void saveConfigToFile(Context contx, ConfigParameter cfgparam)
			throws IOException {
		// saveConfigToSDCard swallows its own errors, so only a failure writing the private copy
		// reaches the caller.
		saveConfigToSDCard(cfgparam);
		saveConfigToInternalMemory(contx, cfgparam);
	}

	/**
	 * Save the config parameters to internal memory (in the application's
	 * private internal storage)
	 * 
	 * @param contx
	 * @param cfgparam
	 * @throws IOException
	 */
	public static void saveConfigToInternalMemory(Context contx,
			ConfigParameter cfgparam) throws IOException {
		// MODE_PRIVATE replaces any existing file; if this open throws, nothing is left to close.
		FileOutputStream fos = contx.openFileOutput(CONFIG_FILE_NAME,
				Context.MODE_PRIVATE);
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(fos);
			Log.d(LOG_TAG,
					"Saving the config parameters to " + CONFIG_FILE_NAME + " in "
							+ contx.getFilesDir());
			oos.writeObject(cfgparam);
		} finally {
			// Closing oos also closes fos; fos is closed directly only when the ObjectOutputStream
			// constructor threw.
			if (oos != null) {
				oos.close();
			} else {
				fos.close();
			}
		}
	}

	/**
	 * Write AutoConfig result to an AutoConfig.data file in the SDCard's root
	 * folder
	 * 
	 * @param autoConfigParam
	 */
	public static void saveConfigToSDCard(
			ConfigParameter autoConfigParam) {
		// A null parameter or no mounted storage makes this a silent no-op.
		if (FileUtil.isSDCardPresent() == false || autoConfigParam == null) {
			return;
		}
		String filename = getSDCardConfigFilename();
		try {
			TextFileSaver writer = new TextFileSaver(filename);
			try {
				String xml = autoConfigParam.toXMLString();
				writer.write(xml);
			} finally {
				// The writer is closed even when toXMLString throws InvalidParameterException,
				// which the outer catch then discards.
				writer.close();
			}
		} catch (InvalidParameterException e) {
		} catch (IOException e) {
		}
	}
}
