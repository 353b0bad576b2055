/*
 * Reads project and table metadata from MaxCompute through the ODPS SDK and converts it into the
 * DLI metadata structures returned to the base migration class. fetchMeInfos resolves projects
 * first (one by name, or all of an owner) and then tables (one by name, all of them, or those
 * whose names contain a substring). It can rename the database to a DLI name, then groups the
 * tables by database and operate type and attaches them to each database. A single Odps client is
 * built lazily and reused. Table load failures are recorded in the inherited failedOtherNames map
 * and then either skipped or rethrown, depending on configuration.
 */
package com.huawei.dli.migration.mc.meta.executor;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Project;
import com.aliyun.odps.ReloadException;
import com.aliyun.odps.Table;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.type.DecimalTypeInfo;
import com.aliyun.odps.type.TypeInfo;
import com.huawei.dli.migration.mc.meta.dto.DBColumnInfo;
import com.huawei.dli.migration.mc.meta.dto.DBMetaInfo;
import com.huawei.dli.migration.mc.meta.dto.DBMetaInfos;
import com.huawei.dli.migration.mc.meta.dto.DBTableMetaInfo;
import com.huawei.dli.migration.mc.meta.dto.DMParamDto;
import com.huawei.dli.migration.mc.meta.dto.EnumDMOperateType;
import com.huawei.dli.migration.mc.meta.exception.DMInnerRunException;
import com.huawei.dli.migration.mc.meta.utils.Checks;
import com.huawei.dli.migration.mc.meta.utils.JsonUtils;
import com.huawei.dli.migration.mc.meta.utils.PropertyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCDataMigrate extends AbstractDataMigrate<DMParamDto>{

    private static final Logger logger = LoggerFactory.getLogger(MCDataMigrate.class);

    /**
     * Null until the first compOdps call, then reused for every later lookup.
     */
    private Odps odps;

    private MCDataMigrate(String[] args){
        super(args);
    }

    public static MCDataMigrate of(String[] args){
        return new MCDataMigrate(args);
    }

    @Override
    protected DMParamDto parseParam() throws Exception{
        // Parses with the base class's cmdOpts() options, which EnumDMDataType.of does not pass.
        DMParamDto paramDto = JsonUtils.parseByOptions(getArgs(), DMParamDto.class, cmdOpts());
        Checks.check(paramDto, "json parseByOptions error");
        return paramDto;
    }

    @Override
    protected List<DBMetaInfos> fetchMeInfos(){
        try {
            List<DBMetaInfo> dbMetaInfos = findProjectMetas();
            Checks.check(dbMetaInfos, "can't find any project");

            // Tables must load before the DLI rename below, because findTableMetas lists each
            // project's tables by its original name.
            List<DBTableMetaInfo> tableMetaInfos = findTableMetas(dbMetaInfos);
            //根据传入dli名修改库和表中的dbName
            String dbDliName = getDmParamDto().getDbDLIName();
            // Renaming comes before grouping so that the grouping key and the later lookup by
            // database name both use the DLI name. In owner mode every project gets the same name,
            // so all tables fall into one group, which each project then receives.
            if (StringUtils.isNotEmpty(dbDliName)){
                dbMetaInfos.stream().forEach(p->p.setName(dbDliName));

                tableMetaInfos.stream().forEach(p->p.setDbName(dbDliName));
            }

            Map<String, List<DBTableMetaInfo>> dbTableMap = tableMetaInfos.stream()
                    .collect(Collectors.groupingBy(DBTableMetaInfo::getDbName));

            // Nests a second grouping by operate type; e.g. project p with table t1 as NEWTABLE
            // and t2 as MODIFYTABLE gives {p: {NEWTABLE: [t1], MODIFYTABLE: [t2]}}. A table with a
            // null operate type makes groupingBy throw, and the catch below turns that into a
            // DMInnerRunException.
            Map<String, Map<EnumDMOperateType, List<DBTableMetaInfo>>> dbOperateTableMap = dbTableMap.entrySet().stream()
                    .collect(Collectors.toMap(p->p.getKey(),
                            v->v.getValue().stream().collect(Collectors.groupingBy(DBTableMetaInfo::getOperateType))));

            // A database with no collected tables gets null rather than an empty map.
            dbMetaInfos.forEach(p->p.setTables(dbOperateTableMap.get(p.getName())));

            return Arrays.asList(new DBMetaInfos().build(DBMetaInfos.build().dbs(dbMetaInfos)));
        } catch (Exception e){
            logger.error("fetchMeInfos error", e);
            throw new DMInnerRunException(e.getMessage());
        }
    }

    @Override
    protected String dataSourceTableFormat(){
        return "odps";
    }

    @Override
    protected String dataKey() {
        return "mc";
    }

    /**
     * Credentials and endpoint are read from PropertyUtils only on the first call; later property
     * changes do not reach the cached client.
     */
    private Odps compOdps(){
        if(odps != null)
            return odps;

        Account account = new AliyunAccount(PropertyUtils.getMCAK(), PropertyUtils.getMCSK());
        odps = new Odps(account);
        odps.setEndpoint(PropertyUtils.getMCEndpoint());
        return odps;
    }

    /**
     * An explicit table name wins and is looked up in the parameter's dbName, ignoring the passed
     * projects. Otherwise each project's tables are listed and filtered by tblLike as a
     * case-sensitive substring, so "ord" matches "orders" and "t_ord" but not "ORDERS". Tables for
     * which comTableMeta returns null are left out.
     */
    private List<DBTableMetaInfo> findTableMetas(List<DBMetaInfo> dbMetaInfos){
        if(StringUtils.isNotEmpty(getDmParamDto().getTblName())){
            Table table = compOdps().tables().get(getDmParamDto().getDbName(), getDmParamDto().getTblName());
            Checks.check(table, String.format("[tableName=%s]can't find table by name", getDmParamDto().getTblName()));

            DBTableMetaInfo tb = comTableMeta(table);
            if(tb == null)
                return new ArrayList<>();

            return Arrays.asList(tb);
        }

        if(CollectionUtils.isNotEmpty(dbMetaInfos)){
            List<DBTableMetaInfo> result = new ArrayList<>();
            for(DBMetaInfo db : dbMetaInfos) {
                Iterator<Table> tableIterator = compOdps().tables().iterator(db.getName());
                if(StringUtils.isEmpty(getDmParamDto().getTblLike())) {
                    tableIterator.forEachRemaining(p -> {
                        DBTableMetaInfo tb = comTableMeta(p);
                        if(tb != null) {
                            result.add(tb);
                        }
                    });
                } else {
                    tableIterator.forEachRemaining(p -> {
                        if(p.getName().contains(getDmParamDto().getTblLike())) {
                            DBTableMetaInfo tb = comTableMeta(p);
                            if(tb != null) {
                                result.add(tb);
                            }
                        }
                    });
                }
            }
            return result;
        }

        return new ArrayList<>();
    }

    /**
     * Owner mode applies only when no dbName is given and an owner is; any other combination looks
     * up the single project named by dbName.
     */
    private List<DBMetaInfo> findProjectMetas() throws OdpsException {
        if(StringUtils.isEmpty(getDmParamDto().getDbName()) && StringUtils.isNotEmpty(getDmParamDto().getOwner())){
            Iterator<Project> projectIterator = compOdps().projects().iterator(getDmParamDto().getOwner());

            List<DBMetaInfo> result = new ArrayList<>();
            projectIterator.forEachRemaining(p->result.add(compProjectMeta(p)));

            return result;
        } else {
            Project project = compOdps().projects().get(getDmParamDto().getDbName());
            Checks.check(project, String.format("[dbName=%s]can't find db by name", getDmParamDto().getDbName()));
            DBMetaInfo dbMetaInfo = compProjectMeta(project);
            return Arrays.asList(dbMetaInfo);
        }
    }

    /**
     * projectId and name both start as the project name; fetchMeInfos may later overwrite name
     * with the DLI name, while projectId keeps the original.
     */
    private DBMetaInfo compProjectMeta(Project project){
        return new DBMetaInfo().build(DBMetaInfo.build()
            .owner(project.getOwner())
            .projectId(project.getName())
            .name(project.getName())
            .comment(project.getComment())
            .createTime(project.getCreatedTime())
            .updateTime(project.getLastModifiedTime()));
    }

    /**
     * 根据ODPS表的相关信息，组装DLI元数据结构体；
     */
    private DBTableMetaInfo comTableMeta(Table table){
        // A view becomes a create statement in viewText, and any other table becomes a list of
        // columns. In both cases checkTime derives the operate type from the creation time and the
        // last metadata change time.
        try{
            if(table.isVirtualView()){
                String text = table.getViewText().replaceAll("\t", " ").trim();
                // The prefix check is case-sensitive and expects lowercase "create "; any other
                // text is treated as a bare query and wrapped using the original view text. E.g.
                // "select a from t" for view v in project p becomes "create view if not exists p.v
                // as select a from t;".
                if (!text.trim().startsWith("create ")) {
                    text = String.format("create view if not exists %s.%s as %s;",
                            table.getProject(), table.getName(), table.getViewText());
                }else if(!(text.contains(" exists ") || text.contains(" replace "))){
                    int index = text.indexOf(" view ");
                    text = text.substring(0, index+6) + " if not exists " + text.substring(index+6);
                }

                // A plain text replace of every occurrence of the project name followed by a dot,
                // e.g. "p.v" with DLI name d becomes "d.v". The dbName set below still holds the
                // project name and is renamed later in fetchMeInfos.
                if(StringUtils.isNotEmpty(getDmParamDto().getDbDLIName())){
                    text = text.replace(table.getProject()+".", getDmParamDto().getDbDLIName()+".");
                }

                return new DBTableMetaInfo().build(DBTableMetaInfo.build()
                    .dbName(table.getProject())
                    .isVirtualView(true)
                    .viewText(text)
                    .operateType(checkTime(table.getCreatedTime(), table.getLastMetaModifiedTime()))
                    .name(table.getName())
                    .createTime(table.getCreatedTime())
                    .updateTime(table.getLastMetaModifiedTime()));
            }else {
                // Data columns get converted types, and partition columns are then appended with
                // their raw ODPS type name and the partition flag, so partitions always follow the
                // data columns.
                List<DBColumnInfo> columnInfos = new ArrayList<>();
                if(CollectionUtils.isNotEmpty(table.getSchema().getColumns()))
                    table.getSchema().getColumns().forEach(p->columnInfos.add(new DBColumnInfo().build(DBColumnInfo.build()
                            .type(convertSpecDataType(p.getTypeInfo()))
                            .name(p.getName())
                            .comment(p.getComment()))));

                List<Column> partitionColumns = table.getSchema().getPartitionColumns();
                if(CollectionUtils.isNotEmpty(partitionColumns)){
                    partitionColumns.forEach(p->columnInfos.add(new DBColumnInfo().build(DBColumnInfo.build()
                            .type( p.getTypeInfo().getTypeName())
                            .isPartitionColumn(true)
                            .name(p.getName())
                            .comment(p.getComment()))));
                }

                return new DBTableMetaInfo().build(DBTableMetaInfo.build()
                        .partitionColumns(partitionColumns.stream().map(Column::getName).collect(Collectors.toList()))
                        .columns(columnInfos)
                        .operateType(checkTime(table.getCreatedTime(), table.getLastMetaModifiedTime()))
                        .externalTB(table.isExternalTable())
                        .dbName(table.getProject())
                        .comment(table.getComment())
                        .name(table.getName())
                        .createTime(table.getCreatedTime())
                        .updateTime(table.getLastMetaModifiedTime()));
            }
        } catch (ReloadException re){
            // Records the failed name per database (the DLI name when renamed, as writeFailedExecuteInfo
            // reads it) in failedOtherNames before deciding. The table is recorded whether it is skipped or
            // rethrown.
            logger.error("comTableMeta error when reload table(view): " + table.getName(), re);
            String dbName = StringUtils.defaultIfEmpty(getDmParamDto().getDbDLIName(), table.getProject());
            List<String> names = failedOtherNames.get(dbName);
            if(names == null){
                names = new ArrayList<>();
                failedOtherNames.put(dbName, names);
            }
            names.add(table.getName());

            // When skipping is enabled, the null result makes findTableMetas leave the table out;
            // otherwise the exception reaches fetchMeInfos.
            if(!PropertyUtils.isTableFailedSkip())
                throw re;
            else
                return null;
        } catch (Exception e){
            // Other failures are logged but rethrown with a fixed message, so callers lose the
            // original message.
            logger.error("comTableMeta error", e);
            throw new DMInnerRunException("comTableMeta error");
        }
    }

    /**
     * An empty type name is returned unchanged before any other check.
     */
    private String convertSpecDataType(TypeInfo columnType){
        String typeName = columnType.getTypeName();
        if(StringUtils.isEmpty(typeName))
            return typeName;

        // A precision above 38 is capped at 38 and the scale is kept, e.g. decimal(54,18) becomes
        // DECIMAL(38,18) using the ODPS type's enum name. Smaller precisions fall through to the
        // checks below.
        if(columnType instanceof DecimalTypeInfo){
            DecimalTypeInfo decimal = (DecimalTypeInfo)columnType;
            if(decimal.getPrecision() > 38) {
                return String.format("%s(%s,%s)", decimal.getOdpsType().name(), 38, decimal.getScale());
            }
        }

        // The configured DATETIME target is uppercased, so "timestamp" yields TIMESTAMP. The map
        // holds only this one entry and is matched against the type name ignoring case.
        String datetimeMappingType = PropertyUtils.getDatetimeMappingType().toUpperCase();
        Map<String,String> typeMap = new HashMap<>();
        typeMap.put("DATETIME", datetimeMappingType);

        if(typeMap.containsKey(typeName.toUpperCase(Locale.ENGLISH)))
            return typeMap.get(typeName.toUpperCase(Locale.ENGLISH));

        // A complex type is rewritten only if its name contains uppercase "DATETIME", and every
        // occurrence is replaced; e.g. "MAP<STRING,DATETIME>" becomes "MAP<STRING,TIMESTAMP>"
        // under that mapping.
        String[] complicateTypes = new String[]{"ARRAY<", "MAP<", "STRUCT<"};
        if(StringUtils.startsWithAny(typeName.toUpperCase(Locale.ENGLISH), complicateTypes) && StringUtils.contains(typeName, "DATETIME")){
            return typeName.replaceAll("DATETIME", datetimeMappingType);
        }

        return typeName;
    }
}
