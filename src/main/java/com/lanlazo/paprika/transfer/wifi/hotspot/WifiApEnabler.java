package com.lanlazo.paprika.transfer.wifi.hotspot;

import com.lanlazo.paprika.transfer.net.wifi.WifiApManager;

/**
 * 핫스팟을 활성화하는 Runnable .
 */
public class WifiApEnabler implements Runnable  {
	/**
	 * 핫스팟 생성에 대한 환경 설정 값
	 */
	public final WifiApManager.WifiApSettings config;
	
	/**
	 * 핫스팟 설정 및 관리를 담당하는 매니저 .
	 */
	public final WifiApManager.WifiApController mngr;
	
	/**
	 * 생성자 .
	 */
	public WifiApEnabler(final WifiApManager.WifiApSettings config, final WifiApManager.WifiApController mngr) {
		// Stores the settings and controller; run() uses them later on whichever thread executes
		// it.
		this.config = config;
		this.mngr = mngr;
	}
	
	@Override
	public void run() {
		// Only requests enabling; the result of setWifiApEnabled is not checked here.
		mngr.wifiApManager.setWifiApEnabled(config.wifiConfig, true);
	}
}
