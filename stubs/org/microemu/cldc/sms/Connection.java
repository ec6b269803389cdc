/*
 * Stand-in for the operator's SMS service: MicroEmulator opens "sms://" addresses through this
 * class, and microemu-jsr-120's own one opens nothing. It goes ahead of microemu-jsr-120 on the
 * classpath and delivers a text message by printing its address and text.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages are delivered: " + type);
		}
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	/**
	 * Always 1 here, whatever the text's length, whereas JSR 120's numberOfSegments counts the
	 * segments that the message needs.
	 */
	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS stand-in receives no messages");
	}

	/**
	 * Prints the address and text, whereas JSR 120's send transmits the message.
	 */
	public void send(Message message) throws IOException {
		String text = ((TextMessage) message).getPayloadText();
		if (text == null) {
			throw new IllegalArgumentException("the message has no text");
		}
		System.out.println("SMS to " + message.getAddress() + ": " + text);
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("the SMS stand-in receives no messages");
	}

	public void close() {
	}

	private static class Text implements TextMessage {

		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public java.util.Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
