/*
 * Runs CheckSqlMain with --script false and --mode convert appended to the given arguments; null
 * arguments are passed on as null without them.
 */
package com.huawei.dli.migration.mc.sql;

import com.google.common.collect.Lists;

import java.util.List;

public class DLIMConvertSqlMain {
    public static void main(String[] args){
        if (args == null) {
            CheckSqlMain.main(null);
            return;
        }
        List<String> inputArgs = Lists.newArrayList(args);
        inputArgs.add("--script");
        inputArgs.add("false");
        inputArgs.add("--mode");
        inputArgs.add("convert");
        CheckSqlMain.main(inputArgs.toArray(new String[]{}));
    }
}
