package com.pelvavik.banners;

/**
 * One house ad: the advertised app's package, its name, the ad text and the icon's resource name.
 */
public class FutoshikiBannerData {
	public String PackageName;
	public String AppName;
	public String AdText;
	public String IconName;

	public FutoshikiBannerData(String packageName, String appName, String adText, String iconName) {
		PackageName = packageName;
		AppName = appName;
		AdText = adText;
		IconName = iconName;
	}
}
