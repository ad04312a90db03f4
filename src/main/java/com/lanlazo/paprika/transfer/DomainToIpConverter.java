package com.lanlazo.paprika.transfer;

/**
 * Handed in by the app: gives an address for a host name that DNS could not resolve.
 */
public interface DomainToIpConverter {
    String convert(String host);
}
