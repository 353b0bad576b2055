package com.huawei.dli.sdk.common;

/**
 * Only constant names are carried here, with no numeric code or display string like the sibling
 * enums.
 */
public enum JobType {
  DDL, //创建/删除 数据库，数据表等操作
  DCL, //增加/删除素材分组，创建/删除队列，重启/扩容队列，绑定数据源，解绑数据源，数据库赋权，修改归属者等操作
  IMPORT, //导入文件jar包
  EXPORT, //导出数据
  QUERY, // dli sql和spark sql
  INSERT, // 插入数据
  SELECT, // 查询执行并正常结束待返回的数据
  UPDATE, // 更新数据
  DELETE, // 删除数据
  SYSTEM, // 系统作业
  JOB_RESULT, // 任务结果保存
  PREVIEW, //预览作业
  RESTART_QUEUE, //重启队列
  DATA_MIGRATION, //迁移作业
  ANALYZE, //利用spark sql做各种统计分析作业
  OBS_SELECT,
  ALL, // 所有作业类型
  SCALE_QUEUE, // 扩容队列
  UNKNOWN
  ;
}
