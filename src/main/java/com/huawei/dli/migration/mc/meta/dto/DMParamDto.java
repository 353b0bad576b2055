/*
 * Command-line parameters for a migration run. Fields annotated with CmdOption describe the
 * options, and the Date fields carry Jackson JsonFormat patterns for parsing. verifyParam checks
 * the values together, and operateType, tableAll and databaseAll derive the run's scope from them.
 * Field initialisers give defaults: managed table type, parquet format, and true for createNew,
 * createSource and createObsDir.
 */
package com.huawei.dli.migration.mc.meta.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.huawei.dli.migration.mc.meta.utils.Checks;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DMParamDto {
    /**
     * Not annotated with CmdOption, like dataType below.
     */
    private String sqlPath;
    /**
     * 数据迁移用户
     */
    @CmdOption(argName = "DB_OWNER", desc = "The owner's databases and tables for data migration.", order = 1)
    private String owner;
    /**
     * 迁移指定数据库
     */
    @CmdOption(argName = "DB_NAME", desc = "The database name for data migration.", order = 2)
    private String dbName;
    /**
     * 迁移指定表
     */
    @CmdOption(argName = "TBL_NAME", desc = "The table name for data migration.", order = 3)
    private String tblName;
    /**
     * 指定dli /obs 表
     */
    @CmdOption(argName = "TBL_TYPE", desc = "External table use:obs or Managed table use:dli.\n(default: dli)", order = 4)
    private String tblType = EnumTableType.MANAGED.getKey();
    /**
     * obs表 path
     */
    @CmdOption(argName = "TBL_PATH", desc = "Obs path for External table data.\n(e.g. obs://bucketName/...)", order = 5)
    private String tblPath;
    /**
     * obs表 数据存储格式
     */
    @CmdOption(argName = "TBL_FORMAT", desc = "Table data format.\n(default: parquet).\nexternal table use: carbon|parquet|orc|avro|json|csv.\n managed table use:carbon|parquet", order = 6)
    private String tblFormat = EnumTableFormat.PARQUET.getKey();
    /**
     * 是否推送新建库和表到dli
     */
    @CmdOption(argName = "CREATE_TABLES", desc = "New database or table whether push to dli.\n(default: true)", order = 7)
    private boolean createNew = true;
    /**
     * 迁移从那个时间开始迁移
     */
    @JsonFormat(pattern = DMConstant.YYYYMMDDHHMMSS)
    @CmdOption(argName = "START_TIME", desc = "Changed table time must be bigger than startTime.\n(e.g. 2020-01-01-12:00:00)", order = 8)
    private Date startTime;
    /**
     * 迁移从那个时间结束
     */
    @CmdOption(argName = "END_TIME", desc = "Changed table time must be smaller than endTime.\n(e.g. 2020-02-01-12:00:00)", order = 9)
    @JsonFormat(pattern = DMConstant.YYYYMMDDHHMMSS)
    private Date endTime;
    /**
     * 是否创建变动表
     */
    @CmdOption(argName = "CHANGED_TABLES", desc = "Changed table whether push to dli(delete table firstly,then create).\n(default: false)", order = 10)
    private boolean createChange;
    /**
     * 是否生成数据源元数据（sql文件及推送到dli）
     */
    @CmdOption(argName = "DATASOURCE_META", desc = "Datasource meta whether created, include sql file and push to dli.\n(default: true)", order = 11)
    private boolean createSource = true;
    @CmdOption(argName = "CREATE_OBS_DIR", desc = "Auto create obs path dir for external table.\n(default: true)", order = 12)
    private boolean createObsDir = true;
    @CmdOption(argName = "TBL_Like", desc = "The table name like tblLike for data migration.", order = 14)
    private String tblLike;
    /**
     * Separate from dbName and not checked by verifyParam.
     */
    @CmdOption(argName = "DB_DLINAME", desc = "The database name in DLI for data migration.", order = 15)
    private String dbDLIName;


    /**
     * Has no CmdOption annotation and is set through setDataType.
     */
    private int dataType;

    public boolean verifyParam() {
        // A specific table needs a specific database. Table "t1" with an empty or "*" database
        // fails, while table "*" or an empty table passes with any database.
        Checks.check(tableAll() || !databaseAll(), "database can't be empty when table is not empty");
        // Example: owner "u1" with no dbName passes; both blank fails.
        Checks.check(!StringUtils.isAllBlank(dbName, owner), "the dbName and owner can't be both empty");
        // An end time alone is rejected; a start time alone is allowed.
        Checks.check(endTime == null || startTime != null, "startTime can't be empty when endTime is not empty");
        if (startTime != null) {
            // The start must lie strictly before the moment of the check.
            Checks.check(startTime.compareTo(new Date()) < 0, "startTime must be smaller than current time");
        }
        if (startTime != null && endTime != null) {
            // Equal start and end times fail too, since the comparison is strict.
            Checks.check(endTime.compareTo(startTime) > 0, "startTime can't be smaller than endTime");
        }

        // An empty tblType skips the type check; the field defaults to the managed key.
        if (StringUtils.isNotEmpty(tblType)) {
            Checks.check(EnumTableType.of(tblType), "table type shoud be dli or obs");
        }
        // Only an external table needs a path, and it must name a bucket.
        if (EnumTableType.EXTERNAL.equals(EnumTableType.of(tblType))) {
            Checks.check(tblPath, "table path can't be empty for external table");
            Checks.check(StringUtils.startsWithAny(tblPath, "obs://", "s3a://"), "table path should be start with obs://");
            String bucketPath = StringUtils.substring(tblPath, 6);
            Checks.check(!bucketPath.startsWith("/") && StringUtils.split(bucketPath, "/").length > 0, "table path should include bucketName");
        }
        if (StringUtils.isNotEmpty(tblFormat)) {
            // Which formats are allowed depends on whether EnumTableType.of(tblType,
            // EnumTableType.MANAGED) is MANAGED.
            Checks.check(EnumTableFormat.isSupport(tblFormat, EnumTableType.MANAGED.equals(EnumTableType.of(tblType, EnumTableType.MANAGED))), "table format not support");
        }

        return true;
    }


    /**
     * Only the presence of startTime decides: null gives ALL, any value gives NEWTABLE, and
     * endTime plays no part.
     */
    public EnumDMOperateType operateType() {
        return startTime == null ? EnumDMOperateType.ALL : EnumDMOperateType.NEWTABLE;
    }

    public boolean tableAll() {
        // Null, empty or "*" mean every table. A whitespace-only name counts as a specific table,
        // because isEmpty does not trim.
        return StringUtils.isEmpty(tblName) || DMConstant.ALL_SYMBOL.equals(tblName);
    }

    public boolean databaseAll() {
        // Same rule for databases; the table-needs-database check in verifyParam relies on it.
        return StringUtils.isEmpty(dbName) || DMConstant.ALL_SYMBOL.equals(dbName);
    }

    public String getSqlPath() {
        return sqlPath;
    }

    public void setSqlPath(String sqlPath) {
        this.sqlPath = sqlPath;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTblName() {
        return tblName;
    }

    public void setTblName(String tblName) {
        this.tblName = tblName;
    }

    public boolean isCreateNew() {
        return createNew;
    }

    public void setCreateNew(boolean createNew) {
        this.createNew = createNew;
    }

    public boolean isCreateChange() {
        return createChange;
    }

    public void setCreateChange(boolean createChange) {
        this.createChange = createChange;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public boolean isCreateSource() {
        return createSource;
    }

    public void setCreateSource(boolean createSource) {
        this.createSource = createSource;
    }

    public String getTblType() {
        return tblType;
    }

    public void setTblType(String tblType) {
        this.tblType = tblType;
    }

    public String getTblPath() {
        return tblPath;
    }

    public void setTblPath(String tblPath) {
        this.tblPath = tblPath;
    }

    public String getTblFormat() {
        return tblFormat;
    }

    public void setTblFormat(String tblFormat) {
        this.tblFormat = tblFormat;
    }

    public boolean getCreateObsDir() {
        return createObsDir;
    }

    public void setCreateObsDir(boolean createObsDir) {
        this.createObsDir = createObsDir;
    }

    public String getTblLike() {
        return tblLike;
    }

    public void setTblLike(String tblLike) {
        this.tblLike = tblLike;
    }

    public String getDbDLIName() {
        return dbDLIName;
    }

    public void setDbDLIName(String dbDLIName) {
        this.dbDLIName = dbDLIName;
    }

}
