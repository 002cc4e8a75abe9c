/*
 * Builds JSON request strings of the form {"method":...,"params":...,"id":n} for file operations,
 * settings get and set, clock setting, system commands and WLAN configuration. Each builder writes
 * the header, optional params, then the footer, which consumes the next value of the shared static
 * id, so every message built advances the id by one. Parameters are rendered by getSimpleList as
 * an object or by getBracketedList as an array. A PreformattedParam's key is copied unquoted,
 * which is how numbers, nested objects and arrays are embedded.
 */
package com.zebra.smb.sdk.slip;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class ZsbMessage {
	
	/**
	 * Shared by all builders and threads; starts at a random value from 0 to 99 and is incremented
	 * before use, so the first message carries an id from 1 to 100.
	 */
	public static Integer id;
	
	static {
		if (id==null) {
			id = ThreadLocalRandom.current().nextInt(0, 100);
		} 
	}
	
	private static void addStandardFooter(StringBuffer sb) {
		id += 1;
		sb.append(",\"id\":" + id + "}");
	}

	/**
	 * Escapes the text for use inside a JSON string: quotes, backslashes and control characters.
	 */
	private static String escape(String text) {
		return new String(JsonStringEncoder.getInstance().quoteAsString(text));
	}

	private static void addStandardHeader(String method, StringBuffer sb) {
		// The method name is inserted without escaping, so it must already be JSON-safe; every
		// caller here passes a literal.
		sb.append("{\"method\":\"" + method + "\"");
	}

	public static String fileDeleteMessage(String filename) {
		return getParameterMessage("file.delete", new ZsbMessageParam("name", filename));
	}

	/**
	 * Offset and length are sent as quoted strings, for example "offset":"0".
	 */
	public static String fileReadMessage(String filename, int position, int length) {
		return getParameterMessage("file.read", new ZsbMessageParam("name", filename),
				new ZsbMessageParam("offset", Integer.toString(position)),
				new ZsbMessageParam("length", Integer.toString(length)));
	}

	public static String fileSizeMessage(String filename) {
		return getParameterMessage("file.size", new ZsbMessageParam("name", filename));
	}

	public static String getAllValuesMessage() {
		return getNoParameterMessage("get_all_values");
	}

	/**
	 * Renders params as a JSON array: a null param is skipped, a null key becomes the literal
	 * null, a preformatted key is copied raw and any other key is escaped and quoted. A non-null
	 * value adds :"value", so key a with value 1 gives "a":"1".
	 */
	private static String getBracketedList(ZsbMessageParam... params) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		if (params != null && params.length > 0) {
			for (ZsbMessageParam p : params) {
				if (p == null)
					continue;
				String key = p.key;
				if (key == null) {
					sb.append("null");
				} else if (p instanceof PreformattedParam) {
					sb.append(key);
				} else {
					sb.append("\"" + escape(p.key) + "\"");
				}
				if (p.value != null) {
					sb.append(":\"" + escape(p.value) + "\"");
				}
				sb.append(",");
			}
			// Drops the comma written after the last rendered entry.
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]");
		return sb.toString();
	}

	private static String getNoParameterMessage(String method) {
		StringBuffer sb = new StringBuffer();
		addStandardHeader(method, sb);
		addStandardFooter(sb);
		return sb.toString();
	}

	private static String getParameterMessage(String method, ZsbMessageParam... params) {
		StringBuffer sb = new StringBuffer();
		addStandardHeader(method, sb);
		sb.append(",\"params\":");
		sb.append(getSimpleList(params));
		addStandardFooter(sb);
		return sb.toString();
	}

	/**
	 * Each setting name becomes one param, rendered as an entry of the params array.
	 */
	public static String getSettingsMessage(String... settings) {

		List<ZsbMessageParam> params = new ArrayList<>();
		for (String setting : settings) {
			params.add(new ZsbMessageParam(setting));
		}
		ZsbMessageParam[] paramArray = params.toArray(new ZsbMessageParam[0]);

		StringBuffer sb = new StringBuffer();
		addStandardHeader("get", sb);
		sb.append(",\"params\":");
		sb.append(getBracketedList(paramArray));
		addStandardFooter(sb);
		return sb.toString();
	}

	/**
	 * Same rendering as getBracketedList, but wrapped in braces to form a JSON object.
	 */
	private static String getSimpleList(ZsbMessageParam... params) {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		if (params != null && params.length > 0) {
			for (ZsbMessageParam p : params) {
				if (p == null)
					continue;
				String key = p.key;
				if (key == null) {
					sb.append("null");
				} else if (p instanceof PreformattedParam) {
					sb.append(key);
				} else {
					sb.append("\"" + escape(p.key) + "\"");
				}
				if (p.value != null) {
					sb.append(":\"" + escape(p.value) + "\"");
				}
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("}");
		return sb.toString();
	}

	public static String setRtcTimeStampMessage(Long timeInUnixFormat) {
		StringBuffer sb = new StringBuffer();
		addStandardHeader("set", sb);
		sb.append(",\"params\":[{\"rtc.unix_timestamp\":");
		// The timestamp is written as a bare number; a null Long appends the text null.
		sb.append(timeInUnixFormat);
		sb.append("}]");
		addStandardFooter(sb);
		return sb.toString();
	}

	/**
	 * Each map entry becomes its own one-key object, passed as preformatted so the array holds it
	 * unquoted: {a=1, b=2} gives [{"a":"1"},{"b":"2"}] in the map's key iteration order.
	 */
	public static String setSettingsMessage(Map<String, String> settings) {
		List<ZsbMessageParam> params = new ArrayList<>();
		for (String key : settings.keySet()) {
			params.add(new PreformattedParam(getSimpleList(new ZsbMessageParam(key, settings.get(key)))));
		}
		ZsbMessageParam[] paramArray = params.toArray(new ZsbMessageParam[0]);

		StringBuffer sb = new StringBuffer();
		addStandardHeader("set", sb);
		sb.append(",\"params\":");
		sb.append(getBracketedList(paramArray));
		addStandardFooter(sb);

		return sb.toString();
	}

	public static String systemDecommissionMessage() {
		return getNoParameterMessage("system.decommission");
	}

	public static String systemRebootMessage() {
		return getNoParameterMessage("system.reboot");
	}

	public static String weblinkRestartMessage() {
		return getNoParameterMessage("system.weblink_connection_restart");
	}

	public static String wlanAddConfigurationMessageDhcp(String essid, int priority, String security, String password) {
		// Priority goes in as a bare number through a preformatted param; with no password the psk
		// param is null and is skipped, so that key is left out.
		return getParameterMessage("wlan.add_configuration", new ZsbMessageParam("essid", essid),
				new PreformattedParam("\"priority\":" + Integer.toString(priority)),
				new ZsbMessageParam("security", security), password != null ? new ZsbMessageParam("psk", password) : null,
				new PreformattedParam("\"address_resolution\":{\"type\":\"dhcp\"}"));
	}

	public static String wlanAddConfigurationMessageStatic(String essid, int priority, String security, String password,
			String ip, String netmask, String gateway, String dns1, String dns2) {
		// The two DNS servers form an array nested in the static address_resolution object, giving
		// "address_resolution":{"type":"static","ip":...,"netmask":...,"gateway":...,"dns":[...]}.
		String dnsList = "\"dns\":" + getBracketedList(new ZsbMessageParam(dns1), new ZsbMessageParam(dns2));
		String addressResolution = "\"address_resolution\":"
				+ getSimpleList(new ZsbMessageParam("type", "static"), new ZsbMessageParam("ip", ip),
						new ZsbMessageParam("netmask", netmask), new ZsbMessageParam("gateway", gateway),
						new PreformattedParam(dnsList));
		return getParameterMessage("wlan.add_configuration", new ZsbMessageParam("essid", essid),
				new PreformattedParam("\"priority\":" + priority), new ZsbMessageParam("security", security),
				password != null ? new ZsbMessageParam("psk", password) : null,
				new PreformattedParam(addressResolution));
	}

	public static String wlanConnectMessage(String essid) {
		return getParameterMessage("wlan.connect", new ZsbMessageParam("essid", essid));
	}

	public static String wlanDeleteConfigurationMessage(String essid) {
		return getParameterMessage("wlan.delete_configuration", new ZsbMessageParam("essid", essid));
	}

	public static String wlanGetStatusMessage() {
		return getNoParameterMessage("wlan.get_status");
	}

	public static String wlanListConfigurationsMessage() {
		return getNoParameterMessage("wlan.list_configurations");
	}

	public static String wlanListEssidsMessage() {
		return getNoParameterMessage("wlan.list_essids");
	}

	public static String wlanSetPrioritiesMessage(String essid1, String essid2, String essid3, String essid4,
			String essid5) {
		StringBuffer sb = new StringBuffer();
		addStandardHeader("wlan.set_priorities", sb);
		sb.append(",\"params\":");
		// The five ESSIDs are sent as an array in argument order.
		sb.append(getBracketedList(new ZsbMessageParam(essid1), new ZsbMessageParam(essid2), new ZsbMessageParam(essid3),
				new ZsbMessageParam(essid4), new ZsbMessageParam(essid5)));
		addStandardFooter(sb);
		return sb.toString();
	}

	public static String wlanStartScanMessage() {
		return getNoParameterMessage("wlan.start_scan");
	}

}
