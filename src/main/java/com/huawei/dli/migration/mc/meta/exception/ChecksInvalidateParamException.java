/*
 * Unchecked exception raised for an invalid input parameter, carrying only a message.
 */
package com.huawei.dli.migration.mc.meta.exception;

/**
 * Checks 检测入参 错误
 */
public class ChecksInvalidateParamException extends RuntimeException {

    public ChecksInvalidateParamException(String msg){
        super(msg);
    }
}
