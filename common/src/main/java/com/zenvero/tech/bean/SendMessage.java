package com.zenvero.tech.bean;

/**
 * A vehicle's mileage as the mileage synchronization receives it (JSON): device, vin and plate, the
 * gateway and GPS times and the total mileage.
 */
public class SendMessage {
    private String did;
    private String vin;
    private String lpn;
    private String time;
    private String gpsTime;
    private String mileage;

    /**
     * @param vinAndLpn the vin and the plate, as "vin$lpn"
     */
    public static SendMessage builder(String did, String vinAndLpn, String time, String gpsTime, String mileage) {
        SendMessage message = new SendMessage();
        String[] vinLpn = vinAndLpn.split("\\$", -1);
        message.did = did;
        message.vin = vinLpn[0];
        message.lpn = vinLpn.length > 1 ? vinLpn[1] : null;
        message.time = time;
        message.gpsTime = gpsTime;
        message.mileage = mileage;
        return message;
    }

    public String getDid() {
        return did;
    }

    public String getVin() {
        return vin;
    }

    public String getLpn() {
        return lpn;
    }

    public String getTime() {
        return time;
    }

    public String getGpsTime() {
        return gpsTime;
    }

    public String getMileage() {
        return mileage;
    }
}
