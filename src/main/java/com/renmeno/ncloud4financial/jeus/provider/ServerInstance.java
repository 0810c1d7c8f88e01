/*
 * A mutable name and IP pair that Client creates and NCloudProvider reads. Client first stores the
 * instance number as the name, then replaces it with the server name through
 * setServerInstanceName. equals and hashCode compare both fields and allow null.
 */
package com.renmeno.ncloud4financial.jeus.provider;

public class ServerInstance {
    private String serverInstanceName;
    private String serverInstanceIp;

    public ServerInstance(String instanceName, String instanceIp) {
        this.serverInstanceName = instanceName;
        this.serverInstanceIp = instanceIp;
    }

    public String getInstanceName() {
        return serverInstanceName;
    }

    public String getInstanceIp() {
        return serverInstanceIp;
    }


    /**
     * Renaming changes hashCode, so an instance already held in a hash-based collection is no
     * longer found there.
     */
    public void setServerInstanceName(String instanceName) {
        this.serverInstanceName = instanceName;
    }

    @Override
    public String toString() {
        return "ServerInstance{" +
                "name='" + serverInstanceName + '\'' +
                ", ip='" + serverInstanceIp + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ServerInstance instance = (ServerInstance) o;

        // Two null names count as equal; otherwise String.equals decides.
        if (serverInstanceName != null ? !serverInstanceName.equals(instance.serverInstanceName) : instance.serverInstanceName != null) {
            return false;
        }
        return serverInstanceIp != null ? serverInstanceIp.equals(instance.serverInstanceIp) : instance.serverInstanceIp == null;
    }

    @Override
    public int hashCode() {
        // Combines both fields with the usual 31 multiplier, and a null field counts as 0. For
        // example, both fields null gives 0.
        int result = serverInstanceName != null ? serverInstanceName.hashCode() : 0;
        result = 31 * result + (serverInstanceIp != null ? serverInstanceIp.hashCode() : 0);
        return result;
    }
}
