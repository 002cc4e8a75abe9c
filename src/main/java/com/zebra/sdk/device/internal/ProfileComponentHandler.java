/*
 * Callbacks that receive each part of a profile as a stream: firmware, display name, alerts,
 * supplement, settings and named files.
 */
package com.zebra.sdk.device.internal;

import java.io.InputStream;

public interface ProfileComponentHandler {
	void firmwareHandler(InputStream is);

	void firmwareDisplayNameHandler(InputStream is);

	void alertsHandler(InputStream is);

	void supplementHandler(InputStream is);

	void fileHandler(String filename, InputStream is);

	void settingsHandler(InputStream is);
}
