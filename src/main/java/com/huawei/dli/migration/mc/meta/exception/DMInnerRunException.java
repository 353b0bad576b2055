/*
 * Unchecked exception for an internal run failure, carrying only a message.
 */
package com.huawei.dli.migration.mc.meta.exception;

/**
 * CDM 内部执行异常
 */
public class DMInnerRunException extends RuntimeException {

    public DMInnerRunException(String msg){
        super(msg);
    }
}
