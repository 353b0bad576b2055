/*
 * Static guards that validate an argument and throw ChecksInvalidateParamException when it fails.
 * The exception carries the caller's message or, if that is null or empty, a fixed default. Java
 * picks the overload from the argument's compile-time type, so a Map or Collection declared as
 * Object goes to the string-form check, not to the emptiness check for its type.
 */
package com.huawei.dli.migration.mc.meta.utils;

import com.huawei.dli.migration.mc.meta.exception.ChecksInvalidateParamException;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 常用校验类
 */
public class Checks {


    /**
     * 不为空校验,校验字符串
     *
     * @param param     校验参数
     * @param errorMessage 提示
     */
    public static void check(Object param, String errorMessage) {

        // The value counts as empty when its toString() is empty. An empty StringBuilder therefore
        // fails, while a string holding a single space passes.
        if (param == null || StringUtils.isEmpty(param.toString())) {
            throw new ChecksInvalidateParamException(
                    StringUtils.defaultIfEmpty(errorMessage,
                            "param can't be empty or null"));
        }

    }

    /**
     * 不为空校验
     *
     * @param param     校验参数
     * @param errorMessage 提示
     */
    public static void checkNull(Object param, String errorMessage) {

        if (param == null) {
            throw new ChecksInvalidateParamException(
                    StringUtils.defaultIfEmpty(errorMessage,
                            "param can't be null"));
        }

    }

    /**
     * 校验
     *
     * @param isOk      校验结果
     * @param errorMessage 错误提示
     */
    public static void check(boolean isOk, String errorMessage) {

        if (isOk != true) {
            throw new ChecksInvalidateParamException(
                    StringUtils.defaultIfEmpty(errorMessage,
                            "param can't be empty or null"));
        }

    }

    /**
     * 校验map
     */
    public static void check(Map<?, ?> param, String errorMessage) {

        // Fails for a null map as well as for one with no entries.
        if (MapUtils.isEmpty(param)) {
            throw new ChecksInvalidateParamException(
                    StringUtils.defaultIfEmpty(errorMessage,
                            "map param can't be empty or null"));
        }
    }

    /**
     * 校验list col
     */
    public static void check(Collection<?> param, String errorMessage) {

        // Fails for a null collection as well as for one with no elements.
        if (CollectionUtils.isEmpty(param)) {
            throw new ChecksInvalidateParamException(
                    StringUtils.defaultIfEmpty(errorMessage,
                            "col param can't be empty or null"));
        }
    }

    private Checks() {
    }

}
