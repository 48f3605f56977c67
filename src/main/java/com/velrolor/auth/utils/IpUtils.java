/*
 * Finds the device's IPv4 address and decides whether two dotted IPv4 addresses lie in the same
 * subnet. isIPAtSameSection masks both addresses with the Wi-Fi DHCP netmask from getSubnetMask,
 * which intToIp turns into dotted text. getIpAddress(Context) reads the Wi-Fi address when Wi-Fi
 * is on and has one, and otherwise scans the network interfaces. Both Wi-Fi integers keep the
 * first octet in the lowest byte, so each decoding starts from bits 0 to 7.
 */
package com.velrolor.auth.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.velrolor.auth.base.OlymApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 手机的ip地址获取类,判断两个ip地址端是否在同一个网段下
 */
public class IpUtils {
    /**
     * 判断ip段
     * @param serverIP
     * @param localIP
     * @return false 表示不再同一个ip段
     */
    public static boolean isIPAtSameSection(String serverIP, String localIP) {
      // Empty or null input counts as a different subnet, before any mask is read.
      if(TextUtils.isEmpty(serverIP) || TextUtils.isEmpty(localIP) ){
          return false;
      }
      serverIP = serverIP.trim();
      localIP = localIP.trim();
        // The mask is the device's current Wi-Fi DHCP mask, applied to both addresses, so the
        // result is judged against the local network and not against a mask of the server.
        String subnetMask = getSubnetMask();
      subnetMask = subnetMask.trim();//获取子网掩码
      String localNet[] = new String[4];//localip
        String serverNet[] = new String[4];//serverip
        String serverParts[] = serverIP.split("\\.");
        String localParts[] = localIP.split("\\.") ;
      String maskParts[] = subnetMask.split("\\.");
      for (int i = 0; i < serverParts.length; i++)
        {
          serverNet[i] = String.valueOf(Integer.parseInt(serverParts[i]) & Integer.parseInt(maskParts[i]));//ip相与子网掩码取出所在网络
        }
      for (int i = 0; i < localParts.length; i++)
        {
          localNet[i] = String.valueOf(Integer.parseInt(localParts[i]) & Integer.parseInt(maskParts[i]));//ip相与子网掩码取出所在网络
        }

      String serverNetIp = serverNet[0]+"."+serverNet[1]+"."+serverNet[2]+"."+serverNet[3];
      String localNetIp = localNet[0]+"."+localNet[1]+"."+localNet[2]+"."+localNet[3];

        if (serverNetIp != null && localNetIp != null){
            if(serverNetIp.equals(localNetIp)){
            return true;
            }
      }
        return false;
  }

    /**
     * 获取子网掩码
     * @return
     */
  private static String getSubnetMask(){
      DhcpInfo info = null ;
        WifiManager wifi = (WifiManager)OlymApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      info = wifi.getDhcpInfo();
      return intToIp(info.netmask) ;
  }
  private static String intToIp(int paramInt)
    {
      // Takes the lowest byte first, so netmask 0x00FFFFFF becomes 255.255.255.0.
      return (paramInt & 0xFF) + "." + (0xFF & paramInt >> 8) + "."+ (0xFF & paramInt >> 16) + "." + (0xFF & paramInt >> 24);
    }

/**
 * 获取手机ip地址
 * @param context
 * @return
 */
    public static String getIpAddress(Context context)
    {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()){
            //IP地址是一个32位的二进制数，通常被分割为4个“8位二进制数”（也就是4个字节）。IP地址通常用“点分十进制”表示成（a.b.c.d）的形式，如：192.168.1.1
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The first octet sits in the lowest byte: 0x0101A8C0 reads as 192.168.1.1.
            int ipAddress = wifiInfo.getIpAddress();
            // Wi-Fi on but not connected has no address (0): the interfaces are scanned instead.
            if (ipAddress == 0) {
                return getIpAddress();
            }
            return (ipAddress & 0xFF) + "." +   //取得每个字节
                    ((ipAddress >> 8) & 0xFF) + "." + //控制输出的格式是用（.）把每个字节隔开
                    ((ipAddress >> 16) & 0xFF) + "." +
                    (ipAddress >> 24 & 0xFF);
        }else{
           // With Wi-Fi off, the address comes from the interface scan, which returns null when no
           // interface has a usable IPv4 address.
           return getIpAddress();
        }

     }

    /**
     * Returns the first IPv4 address that is neither loopback nor link-local, in the order the
     * interfaces are listed, since isIPAtSameSection reads four dotted parts. Returns null when
     * none is found or on SocketException.
     */
    private static String getIpAddress() {
        try {
            for(Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces();en.hasMoreElements();){
                NetworkInterface intf = en.nextElement();
                for(Enumeration<InetAddress> enumIpAddr=intf.getInetAddresses();enumIpAddr.hasMoreElements();){
                    InetAddress inetAdress=enumIpAddr.nextElement();
                    if(inetAdress instanceof Inet4Address&&!inetAdress.isLoopbackAddress()&&!inetAdress.isLinkLocalAddress()){
                        return inetAdress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
