/*
 * Mutable renderer state written by MediaRenderProxy: running flag, name and uuid.
 */
package cn.garlanix.multiscreeninteractionreceiver.dlna;

public class DeviceInfo {
	public boolean status = false;
	public String dev_name;
	public String uuid;
}
