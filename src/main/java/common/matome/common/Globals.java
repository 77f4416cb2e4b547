/*
 * Application subclass holding process-wide state; AsyncAdView reads its network flag before every
 * ad fetch.
 */
package common.matome.common;

import android.app.Application;

/**
 * 端末共通の設定項目
 *
 */
public class Globals extends Application {
	public String domain;

	boolean networkFlg;

	public void setNetworkFlg(boolean networkFlg) {
		this.networkFlg = networkFlg;
	}

	public boolean getNetworkFlg() {
		return networkFlg;
	}

	/**
	 * Resets the flag to false, so ad fetches show the offline page until setNetworkFlg(true) is
	 * called.
	 */
	public void GlobalsAllInit(String domain){
		networkFlg = false;
		this.domain = domain;
	}

}
