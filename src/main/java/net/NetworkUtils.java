package net;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

public class NetworkUtils {

    /**
     * Returns the subnet mask associated with an address, or 0 if it cannot be found.
     * @param addr an integer representation of the address, lowest byte first
     * @return the corresponding subnet mask, or 0 if it cannot be found.
     */
    public static int getSubnetMask(int addr) {
        int mask = 0;
        // Sign extension is harmless because each byte is masked during conversion.
        long lngAddr = addr;
        try {
            NetworkInterface netItf = NetworkInterface.getByInetAddress(toInetAddress(lngAddr));
            for (InterfaceAddress itfAddr : netItf.getInterfaceAddresses()) {
                short l = itfAddr.getNetworkPrefixLength();
                // IPv6 entries can report lengths up to 128, so the first length within 0 to 32
                // decides the mask.
                if (l > 32 || l < 0) continue;
                // Prefix 24 gives 0xFFFFFF00; reversing the bytes yields 0x00FFFFFF, which matches
                // the lowest-byte-first address order.
                mask = Integer.reverseBytes(0xFFFFFFFF << (32 - l));
                break;
            }
        } catch (Exception e) {
        }
        return mask;
    }
    /**
     * Converts a numeric IP address to an <code>InetAddress</code> object.
     * @param addr the address, lowest byte first
     * @return the corresponding InetAddress or null
     */
    public static InetAddress toInetAddress(long addr) {
        // Lowest byte first, so 0x0100007F becomes 127.0.0.1.
        byte [] bAddress = new byte[]{
                (byte) (addr & 0xFF),
                (byte) ((addr >> 8) & 0xFF),
                (byte) ((addr >> 16) & 0xFF),
                (byte) ((addr >> 24) & 0xFF)};
        try {
            return InetAddress.getByAddress(bAddress);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
