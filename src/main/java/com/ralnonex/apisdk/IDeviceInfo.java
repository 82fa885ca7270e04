/*
 * Describes the client device through four getters and header-name constants; image uploads use
 * these names as keys in their JSON metadata.
 */
package com.ralnonex.apisdk;

public interface IDeviceInfo {
    String HMAC_SHA_256 = "HmacSHA256";

    String HEADER_PLATFORM = "X-TV-OS-Platform";
    String HEADER_OS_VERSION = "X-TV-OS-Version";
    String HEADER_SDK_VERSION = "X-TV-SDK-Version";
    String HEADER_DEVICE_MODEL = "X-TV-Device-Model";

    String getPlatform();

    String getOSVersion();

    String getSDKVersion();

    String getDeviceModel();
}
