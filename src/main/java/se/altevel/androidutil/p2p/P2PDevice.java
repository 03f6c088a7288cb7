/*
 * Describes a peer with a service name, address and port fixed at construction, plus an id,
 * display name and hardware id that can be set later. equals compares only address and port, and
 * hashCode uses only address, so two objects for the same endpoint match in sets and maps even
 * when their names or ids differ.
 */
package se.altevel.androidutil.p2p;

import java.net.InetAddress;

/**
 * Represents a generic device
 */
public class P2PDevice {

    private String id;
    private String name;
    private String hardwareId;
    private final String serviceName;
    private final InetAddress address;
    private final int port;

    public P2PDevice(String serviceName, InetAddress address, int port) {
        // The id stays null until setId is called.
        this(null, serviceName, address, port);
    }

    public P2PDevice(String id, String serviceName, InetAddress address, int port) {
        this.id = id;
        this.serviceName = serviceName;
        this.address = address;
        this.port = port;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return name + "[" + address + ":" + port + "]";
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof P2PDevice) {
            P2PDevice other = (P2PDevice) o;
            // Both devices need non-null addresses here.
            if (other.address.equals(this.address) && other.port == this.port) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Devices at one address on different ports share a hash but are unequal, which stays
        // consistent with equals.
        return address.hashCode();
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public String getHardwareId() {
        return hardwareId;
    }
}
