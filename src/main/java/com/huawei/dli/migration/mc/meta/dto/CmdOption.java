/*
 * Field annotation, kept at run time for reflection, that describes one command-line option:
 * argument use, whether required, argument name, help text and order.
 */
package com.huawei.dli.migration.mc.meta.dto;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface CmdOption {
    boolean hasArgs() default true;

    boolean require() default false;

    String argName() default "";

    String desc();

    int order() default 0;
}
