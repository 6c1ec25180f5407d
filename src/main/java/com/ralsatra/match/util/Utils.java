/*
 * Static helper whose transferBodyFeature returns a new array holding the first
 * Constant.BODY_FEATURE_DIMS_2048 values; Arrays.copyOf pads a shorter input with nulls.
 */
package com.ralsatra.match.util;

import com.ralsatra.match.config.Constant;

import java.util.Arrays;

public class Utils {

    /**
     * 2110维人体特征转为2048维: 取前2048维, 去掉后面附加的62维
     */
    public static Double[] transferBodyFeature(Double[] feature) {
        return Arrays.copyOf(feature, Constant.BODY_FEATURE_DIMS_2048);
    }
}
