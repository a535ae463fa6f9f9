/*
 * Holds state shared across the package: the registry of WS servers keyed by port, the list of all
 * sessions, and the string pieces used to build the HTTP upgrade response. The class cannot be
 * instantiated.
 */
package com.elvilio;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class DataCenter {
	private DataCenter() {
	}
	static final Map<Integer, WS> WSDATA = new HashMap<>(4);
	static final List<WSSession> ALL_SESSION = new LinkedList<>();
	static final String HEX = "0123456789abcdef";//十六进制
	static final String NULLSTR = "";
	static final String SHA = "SHA";
	static final String ZERO = "0";
	static final String SPACE = " ";
	static final String HTTP = "HTTP";
	static final String COLON= ":";
	static final String QUESTION_MARK = "?";
	static final String SEC_WS_KEY= "Sec-WebSocket-Key";
	static final String SEC_KEY_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	static final byte RESPONSE_HEAD_NOMEAL = (byte) 0x81;
	/**
	 * The accept value goes after this text and is followed by WS_HEAD_END, which ends the header
	 * block.
	 */
	static final String WS_HEAD_MSG = " 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ";//握手返回客户端的消息头，在接收到KEY之后重新组装知会客户端
	static final String WS_HEAD_END = "\r\n\r\n";
	}
