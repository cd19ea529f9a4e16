/*
 * Stand-in for the decoder of MainActivity's hidden API addresses (DomainList). It decodes nothing:
 * every address is the one the JVM system property "xd.api.url" sets (null when it is unset), which
 * points the start, the tests and runs at the API stand-in on this machine.
 */
package com.xd.vpn;

public class Encryption {

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        return new Encryption();
    }

    public String decryptOrNull(String data) {
        return System.getProperty("xd.api.url");
    }
}
