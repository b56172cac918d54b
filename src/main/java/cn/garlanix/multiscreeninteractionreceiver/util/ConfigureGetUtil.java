/*
 * Lazily created singleton whose getProperty reloads the bundled product_info.properties resource
 * on every call and returns the value for a key, or null when the key is absent or loading throws
 * IOException.
 */
package cn.garlanix.multiscreeninteractionreceiver.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigureGetUtil {

	public static ConfigureGetUtil properties = null;
	
	private ConfigureGetUtil(){
		
	}
	
	public String getProperty(String key){
		Properties props = new Properties();
		String result = null;
		try {
			InputStream in = ConfigureGetUtil.class.getResourceAsStream("/assets/product_info.properties");
			props.load(in);
			in.close();
			result = props.getProperty(key);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static ConfigureGetUtil getNetConfigProperties(){
		if(properties==null){
			properties = new ConfigureGetUtil();
		}
		return properties;
	}
}
