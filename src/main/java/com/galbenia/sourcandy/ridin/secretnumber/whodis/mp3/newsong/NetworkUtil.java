package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when an interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                } // if
            } // while
        }
        catch (SocketException e) {
            // no interface could be read: no network
        } // try

        return false;
    } // isNetworkAvailable
} // NetworkUtil
