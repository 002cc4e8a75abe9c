package com.zebra.smb.sdk.slip;

/**
 * One parameter of a ZsbMessage: a key alone is written as a quoted array element, a key with a
 * value as "key":"value".
 */
class ZsbMessageParam {

	String key;
	String value;

	ZsbMessageParam(String key) {
		this(key, null);
	}

	ZsbMessageParam(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
