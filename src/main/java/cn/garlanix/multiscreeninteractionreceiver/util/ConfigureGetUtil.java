package cn.garlanix.multiscreeninteractionreceiver.util;

import java.io.IOException;
import java.util.Properties;

public class ConfigureGetUtil {

	public static ConfigureGetUtil properties = null;
	
	private ConfigureGetUtil(){
		
	}
	
	public String getProperty(String key){
		Properties props = new Properties();
		String result = null;
		try {
			props.load(ConfigureGetUtil.class.getResourceAsStream("/assets/product_info.properties"));
			result = props.get(key).toString();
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
