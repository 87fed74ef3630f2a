package com.belroNex.DriverMC;

import io.mpos.provider.ProviderMode;

import java.util.Arrays;
import java.util.List;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String API_HOSTNAME = "api.taxi-dispatch.example";
  public static final String BUILD_TYPE = "release";
  public static final String COMPANY_NAME = "";
  public static final String COMPANY_USER = "";
  public static final String COMPANY_PASSWORD = "";
  public static final int CLIENT_ID = 0;
  public static final String APP_KEY = "";
  public static final boolean ALLOW_VEHICLE = false;
  public static final String COMPANY_LOGO = "";
  public static final String HOST = "";
  public static final boolean AccessPoint = true;
  public static final boolean Development = false;
  public static final boolean SSL = false;
  public static final String SecureProtocol = "https://";
  public static final String REGISTRATION_HOSTNAME = "http://www.taxi-dispatch.example";
  public static final String DEFAULT_DOWNLOAD_URL = "https://s3-eu-west-1.amazonaws.com/taxi-dispatch.assets/apps/app_%1$d.apk";
  public static final int ConnectionType = 5;
  public static final String PaymentDeviceServer = "Live";
  public static final ProviderMode PayworksProvider = ProviderMode.LIVE;
  public static final List<String> TRANSLATION_ARRAY = Arrays.asList("fr", "en");
  public static final String APPLICATION_ID = "com.belroNex.DriverMC";
  public static final String FLAVOR = "primary";
  public static final int VERSION_CODE = 1192907;
  public static final String VERSION_NAME = "11.92";
}
