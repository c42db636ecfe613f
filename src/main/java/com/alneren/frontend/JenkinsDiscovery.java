/*
 * Asks a Jenkins server for its URL over UDP and returns the text of the first url element in its
 * XML reply, or null. getUrl opens a short-lived socket that may broadcast, sends one empty
 * datagram to the discovery port and waits for a single reply. It then parses only the bytes
 * received, and any failure along that path gives null rather than an exception.
 */
package com.alneren.frontend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Finds a Jenkins server through its UDP discovery: any datagram sent to its discovery port is
 * answered with an XML document that holds the server's URL.
 */
public class JenkinsDiscovery {

    private static final int DISCOVERY_PORT = 33848;
    /**
     * The value is in milliseconds, as setSoTimeout expects. A receive with no answer within three
     * seconds throws SocketTimeoutException, which is an IOException, so getUrl returns null.
     */
    private static final int TIMEOUT = 3000;

    /**
     * Returns the url of the first reply, or null on a timeout, an I/O error or a reply without a
     * url. The target address comes from the system property jenkins.discovery.address and is the
     * broadcast address by default.
     */
    public static String getUrl() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(TIMEOUT);
            InetAddress address = InetAddress.getByName(System.getProperty("jenkins.discovery.address", "255.255.255.255"));
            socket.send(new DatagramPacket(new byte[0], 0, address, DISCOVERY_PORT));
            // 65536 bytes is more than any UDP datagram can carry, so a reply is never cut off
            // before it is parsed.
            byte[] buffer = new byte[65536];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            NodeList urls = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(buffer, 0, reply.getLength()))
                .getElementsByTagName("url");
            return urls.getLength() == 0 ? null : urls.item(0).getTextContent();
        } catch (IOException | ParserConfigurationException | SAXException ex) {
            return null;
        }
    }
}
