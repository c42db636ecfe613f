/*
 * Stand-in for a Jenkins server's UDP discovery, for runs and tests on this machine only: Jenkins
 * itself is not part of this project. Run it as `java stubs/JenkinsDiscoveryStandIn.java URL`; it
 * listens on UDP 127.0.0.1:33848 and answers every datagram with a small XML document holding URL.
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class JenkinsDiscoveryStandIn {

    public static void main(String[] args) throws Exception {
        String url = args[0].replace("&", "&amp;").replace("<", "&lt;");
        // The version here is a fixed value, whereas a real Jenkins reports its own; only url
        // varies with the argument.
        byte[] answer = ("<hudson><version>2.0</version><url>" + url + "</url></hudson>").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(33848, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Answering Jenkins discovery on 127.0.0.1:33848 with " + args[0]);
            while (true) {
                DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
                socket.receive(request);
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            }
        }
    }
}
