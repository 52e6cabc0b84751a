// Plain stand-in (not rebuilt) for the Mimo ad SDK's AdType (com.xiaomi.ad.common.pojo); no ads are shown.
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_BANNER,
    AD_FLOAT_AD
}
