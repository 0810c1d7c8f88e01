package jeus.util;

/**
 * Stand-in for the application server's API: the address of one server.
 */
public class HostInfo {
    private final String address;

    public HostInfo(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return address;
    }
}
