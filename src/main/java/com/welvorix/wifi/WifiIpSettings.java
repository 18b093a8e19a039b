/*
 * Reads and writes a saved Wi-Fi network's IP assignment mode, static address, gateway and DNS
 * through reflection on hidden framework fields and methods. Every operation branches on the SDK
 * level: below API 21 it edits WifiConfiguration's ipAssignment field and linkProperties lists
 * directly, and from API 21 it goes through the private mIpConfiguration object and a
 * StaticIpConfiguration instance. The two public setters find the network by id, apply changes
 * through the inner WifiStaticIp helper and commit them with WifiManager.updateNetwork. The
 * getters read one WifiConfiguration and return the first stored value or null, and reflection
 * failures reach the caller as exceptions.
 */
package com.welvorix.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WifiIpSettings {

    public WifiIpSettings() {

    }

    /**
     * Holds one WifiConfiguration and, on API 21+, a fresh StaticIpConfiguration that setIp and
     * setGateway fill and setDns attaches to the configuration; as an inner class it uses the
     * outer reflection helpers.
     */
    private class WifiStaticIp {
        private Object staticConfig;
        private WifiConfiguration wifiCfg;

        /**
         * If the StaticIpConfiguration cannot be created, the error is only printed and
         * staticConfig stays null, so the API 21+ branches of setIp, setGateway and setDns then
         * end in an exception.
         */
        public WifiStaticIp(WifiConfiguration wifiCfg) {
            this.wifiCfg = wifiCfg;
            // From API 21 the static settings live in a hidden StaticIpConfiguration object
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Class<?> staticConfigClass = Class.forName("android.net.StaticIpConfiguration");
                    Constructor<?> constructor = staticConfigClass.getConstructor();
                    staticConfig = constructor.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * ipType must be the exact name of a constant of the hidden enum, such as "DHCP" or
         * "STATIC" from the public setters; the enum class comes from the field's declared type,
         * and an unknown name makes Enum.valueOf throw IllegalArgumentException.
         */
        public void setIpAssignment(String ipType, WifiConfiguration wifiConf) throws Exception {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Field ipAssignment = getField(wifiConf, "ipAssignment");
                ipAssignment.set(wifiConf, Enum.valueOf((Class<Enum>)ipAssignment.getType(), ipType));
            } else {
                Object ipConfiguration = getDeclaredFieldValue(wifiConf, "mIpConfiguration");
                Field ipAssignment = getField(ipConfiguration, "ipAssignment");
                ipAssignment.set(ipConfiguration,
                        Enum.valueOf((Class<Enum>)ipAssignment.getType(), ipType));
            }
        }

        public void setIp(String ip) throws Exception {
            InetAddress inetAddress = InetAddress.getByName(ip);
            int prefixLength = 24;
            Class<?> laClass = Class.forName("android.net.LinkAddress");
            Constructor<?> laConstructor = laClass.getConstructor(InetAddress.class, int.class);
            Object linkAddress =  laConstructor.newInstance(inetAddress, prefixLength);

            // Below API 21 a missing linkProperties object makes the call return without changing
            // anything; otherwise the list is cleared so the new address is the only one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Object linkProperties = getFieldValue(wifiCfg, "linkProperties");
                if(linkProperties == null)
                    return;
                ArrayList<Object> mLinkAddresses = (ArrayList) getDeclaredFieldValue(linkProperties, "mLinkAddresses");
                mLinkAddresses.clear();
                mLinkAddresses.add(linkAddress);
            } else {
                Field ipAddress = getField(staticConfig, "ipAddress");
                ipAddress.set(staticConfig, linkAddress);
            }
        }

        public void setGateway(String gw) throws Exception {
            InetAddress gateway = InetAddress.getByName(gw);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Object linkProperties = getFieldValue(wifiCfg, "linkProperties");
                if(linkProperties == null)
                    return;
                // Below API 21 the gateway becomes a single RouteInfo that replaces every existing
                // route.
                Class<?> routeInfoClass = Class.forName("android.net.RouteInfo");
                Constructor<?> routeInfoConstructor = routeInfoClass.getConstructor(InetAddress.class);
                Object routeInfo = routeInfoConstructor.newInstance(gateway);
                ArrayList<Object> mRoutes = (ArrayList) getDeclaredFieldValue(linkProperties, "mRoutes");
                mRoutes.clear();
                mRoutes.add(routeInfo);
            } else {
                Field gatewayField = getField(staticConfig, "gateway");
                gatewayField.set(staticConfig, gateway);
            }
        }

        public void setDns(String str_dns) throws Exception {
            InetAddress dns = InetAddress.getByName(str_dns);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Object linkProperties = getFieldValue(wifiCfg, "linkProperties");
                if(linkProperties == null)
                    return;
                ArrayList<InetAddress> mDnses = (ArrayList) getDeclaredFieldValue(linkProperties, "mDnses");
                mDnses.clear();
                mDnses.add(dns);
            } else {
                ArrayList<InetAddress> dnsServers = (ArrayList) getDeclaredFieldValue(staticConfig, "dnsServers");
                dnsServers.clear();
                dnsServers.add(dns);

                // This is the only place the staticConfig filled by the earlier setters is linked
                // into mIpConfiguration, so on API 21+ setIp and setGateway reach the
                // configuration only if setDns is also called.
                Object ipConfiguration = getDeclaredFieldValue(wifiCfg, "mIpConfiguration");
                Field staticIpConfiguration = getField(ipConfiguration, "staticIpConfiguration");
                staticIpConfiguration.set(ipConfiguration, staticConfig);
            }
        }
    }

    /**
     * Looks on the runtime class with getField, so only public fields are found, inherited ones
     * included.
     */
    private Field getField(Object obj, String name) throws Exception {
        return obj.getClass().getField(name);
    }
    private Object getFieldValue(Object obj, String name) throws Exception {
        Field f = obj.getClass().getField(name);
        return f.get(obj);
    }

    /**
     * getDeclaredField sees fields of any access but only those declared by the object's own
     * runtime class, not a superclass; setAccessible lifts the access check before reading.
     */
    private Object getDeclaredFieldValue(Object obj, String name) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    /**
     * Set IP by DHCP
     */
    public void setDhcpConfig(WifiManager wifiManager, int netId) throws Exception {
        // The first saved network whose networkId equals netId is used; no match throws.
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        WifiConfiguration wifiCfg = null;
        for (WifiConfiguration data : wifiConfigurations) {
            if (data.networkId == netId) {
                wifiCfg = data;
                break;
            }
        }
        if (wifiCfg == null) {
            throw new Exception("get WifiConfiguration is null");
        }

        WifiStaticIp wifiStaticIp = new WifiStaticIp(wifiCfg);
        wifiStaticIp.setIpAssignment("DHCP", wifiCfg);

        // updateNetwork signals failure with -1, which is turned into an exception.
        int result = wifiManager.updateNetwork(wifiCfg);
        if(result == -1) {
            throw new Exception("fail to updateNetwork");
        }
    }

    /**
     * Set Static IP
     */
    public void setStaticIpConfig(WifiManager wifiManager, int netId,
                                  String ip, String gateway, String dns) throws Exception {

        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        WifiConfiguration wifiCfg = null;
        for (WifiConfiguration data : wifiConfigurations) {
            if (data.networkId == netId) {
                wifiCfg = data;
                break;
            }
        }

        if(wifiCfg == null)
            throw new Exception("get WifiConfiguration is null");


        WifiStaticIp wifiStaticIp = new WifiStaticIp(wifiCfg);
        // Order matters on API 21+: setIp and setGateway fill staticConfig and setDns links it in
        // before updateNetwork commits. Each string goes through InetAddress.getByName, so a host
        // name instead of a literal address may cause a DNS lookup.
        wifiStaticIp.setIpAssignment("STATIC", wifiCfg);
        wifiStaticIp.setIp(ip);
        wifiStaticIp.setGateway(gateway);
        wifiStaticIp.setDns(dns);

        int result = wifiManager.updateNetwork(wifiCfg);
        if (result == -1) {
            throw new Exception("fail to updateNetwork");
        }
    }

    /**
     * The enum is compared by its string form: "STATIC" maps to STATIC_IP and any other value to
     * DHCP.
     */
    public int getIpType(WifiConfiguration conf) throws Exception {
        Object ipAssignment;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ipAssignment = getFieldValue(conf, "ipAssignment");
        } else {
            Method getIpAssignment = conf.getClass().getMethod("getIpAssignment");
            ipAssignment = getIpAssignment.invoke(conf);
        }
        int ipType;
        if(ipAssignment.toString().equals("STATIC"))
            ipType = WifiScanResult.STATIC_IP;
        else
            ipType = WifiScanResult.DHCP;
        return ipType;
    }

    public String getStaticIp(WifiConfiguration conf) throws Exception {
        String ip = null;
        Object linkAddress = null;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Object linkProperties = getFieldValue(conf, "linkProperties");
            ArrayList<Object> linkAddresses = (ArrayList) getDeclaredFieldValue(linkProperties,
                    "mLinkAddresses");
            if (linkAddresses != null && linkAddresses.size() > 0) {
                linkAddress = linkAddresses.get(0);
            }
        } else {
            Method getStaticIpConfiguration = conf.getClass().getMethod("getStaticIpConfiguration");
            Object staticConfig = getStaticIpConfiguration.invoke(conf);
            if(staticConfig != null) {
                linkAddress = getFieldValue(staticConfig, "ipAddress");
            }
        }

        if (linkAddress != null) {
            InetAddress address = (InetAddress)getDeclaredFieldValue(linkAddress, "address");
            ip = address.getHostAddress();
        }
        return ip;
    }

    public String getStaticGateway(WifiConfiguration conf) throws Exception {
        String gateway = null;
        InetAddress inetAddress = null;
        // Below API 21 only the mGateway field of the first route is read.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        Object linkProperties = getFieldValue(conf, "linkProperties");
        ArrayList<Object> routes = (ArrayList)getDeclaredFieldValue(linkProperties, "mRoutes");

        if(routes != null && routes.size() > 0) {
            Object routeInfo = routes.get(0);
            inetAddress = (InetAddress) getDeclaredFieldValue(routeInfo, "mGateway");
        }
        } else {
            Method getStaticIpConfiguration = conf.getClass().getMethod("getStaticIpConfiguration");
            Object staticConfig = getStaticIpConfiguration.invoke(conf);
            if(staticConfig != null) {
                inetAddress = (InetAddress) getFieldValue(staticConfig, "gateway");
            }
        }

        if (inetAddress != null) {
            gateway = inetAddress.getHostAddress();
        }
        return gateway;
    }

    /**
     * Only the first DNS server is returned as a literal string; an empty or missing list gives
     * null.
     */
    public String getStaticDns(WifiConfiguration conf) throws Exception {
        String dns = null;
        ArrayList<InetAddress> dnses = null;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Object linkProperties = getFieldValue(conf, "linkProperties");
            dnses = (ArrayList)getDeclaredFieldValue(linkProperties, "mDnses");
        } else {
            Method getStaticIpConfiguration = conf.getClass().getMethod("getStaticIpConfiguration");
            Object staticConfig = getStaticIpConfiguration.invoke(conf);
            if(staticConfig != null) {
                dnses = (ArrayList)getFieldValue(staticConfig, "dnsServers");
            }
        }

        if(dnses != null && dnses.size() > 0) {
            dns = dnses.get(0).getHostAddress();
        }
        return dns;
    }
}
