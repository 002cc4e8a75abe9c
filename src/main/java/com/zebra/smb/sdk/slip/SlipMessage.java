package com.zebra.smb.sdk.slip;

import java.io.ByteArrayOutputStream;

/**
 * Encodes and decodes SLIP framed packets.
 */
public class SlipMessage {

	public static final byte END = (byte) 0xc0;
	public static final byte ESC = (byte) 0xdb;
	public static final byte ESC_END = (byte) 0xdc;
	public static final byte ESC_ESC = (byte) 0xdd;

	/**
	 * END bytes are dropped wherever they occur, so several frames passed together decode into one
	 * payload. For example {0xdb,0xdc,0x41,0xc0} decodes to {0xc0,0x41}.
	 */
	public static byte[] decodePacket(byte[] packet) {
		ByteArrayOutputStream rsp = new ByteArrayOutputStream();
		for (int i = 0; i < packet.length; i++) {
			byte b = packet[i];

			// END bytes and a trailing ESC byte are dropped
			if (b == END || (b == ESC && i == packet.length - 1))
				continue;

			// leave packet alone if ESC is not followed by ESC_END or ESC_ESC
			if (b == ESC && packet[i + 1] == ESC_ESC) {
				rsp.write(ESC);
				i++;
			} else if (b == ESC && packet[i + 1] == ESC_END) {
				rsp.write(END);
				i++;
			}
			// if these conditions are not met, just write the byte to the
			// output stream
			else {
				rsp.write(b);
			}
		}
		return rsp.toByteArray();
	}

	/**
	 * Only a trailing END is written, with no leading one. An empty input encodes to the single
	 * byte {0xc0}.
	 */
	public static byte[] encodePacket(byte[] packet) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (int i = 0; i < packet.length; i++) {
			byte b = packet[i];
			switch (b) {
			case END:
				out.write(ESC);
				out.write(ESC_END);
				break;
			case ESC:
				out.write(ESC);
				out.write(ESC_ESC);
				break;
			default:
				out.write(b);
			}
		}
		out.write(END);
		return out.toByteArray();
	}
}
