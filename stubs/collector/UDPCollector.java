/*
 * Stands in for the monitoring server that UDPClient sends to: receives each datagram on a
 * loopback port, unmarshalls it with Marshaller and prints the request with its calls, or the
 * stats, it holds.
 */
package collector;

import com.zoho.instrument.Call;
import com.zoho.instrument.Marshaller;
import com.zoho.instrument.Request;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPCollector extends Thread {

    private final DatagramSocket socket;

    public UDPCollector(int port) throws Exception {
        super("udp-collector");
        setDaemon(true);
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(buffer, 0, data, 0, data.length);
                Object metrics = Marshaller.unmarshall(data);
                if (metrics instanceof Request) {
                    System.out.println("collector: request " + metrics);
                    for (Call call : ((Request) metrics).getRemoteCalls()) {
                        System.out.println("collector:   call " + call);
                    }
                } else {
                    System.out.println("collector: stats " + metrics);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }
}
