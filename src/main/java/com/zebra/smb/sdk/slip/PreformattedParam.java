package com.zebra.smb.sdk.slip;

/**
 * A parameter whose text is already JSON, such as "priority":3. It is written as it is.
 */
class PreformattedParam extends ZsbMessageParam {

	PreformattedParam(String rawJson) {
		super(rawJson);
	}
}
