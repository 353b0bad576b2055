/*
 * Copies SQL input (a single file, a directory or a zip) to a new location named with this run's
 * serial, then rewrites the copy using rules loaded from convertRules.xml. For script or JSON
 * inputs, it also writes plain converted SQL to a matching _submit_ path. convert() chooses the
 * branch by input shape, and convertFolder picks files by extension according to the flags. Each
 * file's lines are grouped by combineToSql into blank, comment and SQL blocks, then convert and
 * convertSql apply the rules per block. Instances must come from of(), since only parseRules sets
 * the rules that convert dereferences.
 */
package com.huawei.dli.migration.mc.sql;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.huawei.dli.migration.mc.meta.utils.Checks;
import com.huawei.dli.migration.mc.meta.utils.JsonUtils;
import com.huawei.dli.migration.mc.meta.utils.PropertyUtils;
import com.huawei.dli.migration.mc.sql.model.ConvertRule;
import com.huawei.dli.migration.mc.sql.model.ConvertRules;
import com.huawei.dli.migration.mc.sql.model.DayuSqlDto;
import com.huawei.dli.migration.mc.sql.model.MCJsonDto;
import com.huawei.dli.migration.mc.sql.model.SqlSplitState;
import com.huawei.dli.migration.mc.sql.model.SqlSplitState.EnumSqlType;
import com.huawei.dli.migration.mc.util.DateUtils;
import com.huawei.dli.migration.mc.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertSql {
    private static final Logger LOG = LoggerFactory.getLogger(ConvertSql.class);
    private static final String RULES_CONFIG_NAME = "convertRules.xml";
    /**
     * Set only by parseRules, which of() calls; a bare constructor leaves it null, and
     * convert(states, file) would then fail on it.
     */
    private ConvertRules rules;
    private String originPath;
    private boolean isOdpsFile = false;//是否只处理文本内容含Odps的文件, 默认处理所有文件
    private boolean isTagRule = false;//是否记录标签
    private boolean isScript = true;//是否是编码开发脚本(调度manager导出的json脚本)
    private boolean isMcJson = false;//双读json文件格式
    private boolean isEscape = true;//是否对换行等字符转义
    private boolean isDliToMc = true;//是否转换dli到mc
    /**
     * Computed once per instance, so every output path of one run shares it; the _result_ to
     * _submit_ path swaps depend on that.
     */
    private final String serial = DateUtils.formatCurrDate_Serial();//本次运行的目录后缀

    //脚本路径可以是目录、zip文件或普通文件
    public void convert() throws Exception {
        File file = new File(originPath);
        Checks.check(Files.exists(Paths.get(originPath)), String.format("[file=%s]the file not exists", originPath));
        String newResultDir = null;
        try {
            if (file.isDirectory()) {
                //复制后_result
                newResultDir = file.getParent() + File.separator + file.getName() + "_result_" + serial;
                //提交用sql文件目录
                String newSubmitDir = file.getParent() + File.separator + file.getName() + "_submit_" + serial;
                // An old result directory is removed first because Files.createDirectory throws if
                // the directory already exists.
                if (Files.exists(Paths.get(newResultDir))) {
                    FileUtils.deleteQuietly(new File(newResultDir));
                }
                // The submit directory is only removed here; FileUtils.writeLines later creates
                // its parent folders on demand.
                if (Files.exists(Paths.get(newSubmitDir))) {
                    FileUtils.deleteQuietly(new File(newSubmitDir));
                }
                Files.createDirectory(Paths.get(newResultDir));
                // The copy sits one level down, e.g. /data/sql becomes
                // /data/sql_result_<serial>/sql, so every copied path contains _result_<serial>.
                File result = new File(newResultDir + File.separator + file.getName());
                FileUtils.copyDirectory(file, result);
                convertFolder(result);
            } else {
                if (file.getName().endsWith(".zip")) {
                    // Cut at the first ".zip", e.g. /a/b.zip unzips to /a/b_result_<serial> and is
                    // re-zipped as /a/b_result_<serial>.zip.
                    String folder = file.getPath().substring(0, file.getPath().indexOf(".zip"));
                    String folderResult = folder + "_result_" + serial;
                    ZipUtils.unZip(file, folderResult);
                    convertFolder(new File(folderResult));
                    ZipUtils.zip(new File(folderResult), new File(folderResult + ".zip"));
                } else {
                    // Split at the first dot: report.sql.bak gives name report and suffix sql.bak;
                    // a name with no dot or a leading dot keeps the whole name with an empty
                    // suffix.
                    String fileName = file.getName().indexOf(".") > 0 ? file.getName().substring(0, file.getName().indexOf(".")) : file.getName();
                    String fileSuffix = file.getName().indexOf(".") > 0 ? file.getName().substring(file.getName().indexOf(".") + 1) : "";
                    String nameSymbol = this.isDliToMc ? "dli" : "mc";
                    String fullPath = file.getParent() + File.separator + fileName + "_" + nameSymbol + "_" + serial + "." + fileSuffix;
                    File result = new File(fullPath);
                    FileUtils.copyFile(file, result);
                    // With isDliToMc false, the copy is made but its content is left unchanged.
                    if (this.isDliToMc){
                        convertFile(result);
                    }
                }
            }
        }  catch (Exception e) {
            // Only the directory branch sets newResultDir, so only that branch's output is removed
            // on failure before the exception is rethrown.
            if (StringUtils.isNotEmpty(newResultDir)) {
                FileUtils.deleteQuietly(new File(newResultDir));
            }
            throw e;
        }
    }

    /**
     * Each flag string overrides its field default only when non-blank; BooleanUtils.toBoolean
     * treats "true", "yes" and "on" (any case) as true and anything else as false. Rules are
     * loaded before the flags are applied.
     */
    public static ConvertSql of(String path,
                                String isOdpsFile,
                                String isTagRule,
                                String isScript,
                                String isMcJson,
                                String isEscape,
                                String dliToMC) throws IOException {
        ConvertSql convertSql = new ConvertSql();
        convertSql.originPath = path;
        convertSql.parseRules();
        if (StringUtils.isNotBlank(isOdpsFile)) convertSql.isOdpsFile = BooleanUtils.toBoolean(isOdpsFile);
        if (StringUtils.isNotBlank(isTagRule)) convertSql.isTagRule = BooleanUtils.toBoolean(isTagRule);
        if (StringUtils.isNotBlank(isScript)) convertSql.isScript = BooleanUtils.toBoolean(isScript);
        if (StringUtils.isNotBlank(isMcJson)) convertSql.isMcJson = BooleanUtils.toBoolean(isMcJson);
        if (StringUtils.isNotBlank(isEscape)) convertSql.isEscape = BooleanUtils.toBoolean(isEscape);
        if (StringUtils.isNotBlank(dliToMC)) convertSql.isDliToMc = BooleanUtils.toBoolean(dliToMC);
        return convertSql;
    }

    private void parseRules() throws IOException{
        String fullPath = PropertyUtils.confFilePath(RULES_CONFIG_NAME);
        // A conf file found by PropertyUtils takes precedence; otherwise the copy bundled under
        // /conf on the classpath is read.
        if (!Files.exists(Paths.get(new File(fullPath).getPath()))) {
            try (InputStream in = ConvertSql.class.getResourceAsStream("/conf/" + RULES_CONFIG_NAME)) {
                Checks.checkNull(in, "no " + RULES_CONFIG_NAME + " in the conf folder or on the classpath");
                this.rules = JsonUtils.xmlToObject(in, ConvertRules.class);
            }
            return;
        }
        this.rules = JsonUtils.xmlToObject(fullPath, ConvertRules.class);
    }

    private void convertFolder(File folder) throws Exception {
        // isMcJson takes priority over isScript, e.g. both false selects txt, csv and sql;
        // listFiles searches subfolders recursively.
        List<String> fileType = this.isMcJson ? Lists.newArrayList("json")
                : (this.isScript ? Lists.newArrayList("script") : Lists.newArrayList("txt", "csv", "sql"));

        for (File file : FileUtils.listFiles(folder, fileType.toArray(new String[0]), true)) {
            if (this.isMcJson) {
                convertMCJsonFile(file);
            } else {
                convertFileByType(file);
            }
        }
    }

    /**
     * Script files are JSON DTOs, and only those whose dliSql() holds are converted. Any failure
     * while parsing or converting is logged and swallowed, so the folder loop goes on with the
     * next file.
     */
    private void convertFileByType(File file) throws IOException {
        if (this.isScript) {
            String content = FileUtils.readFileToString(file, "utf-8");
            if (StringUtils.isBlank(content) || StringUtils.isBlank(content.replace("\t", ""))) {
                LOG.warn("[filePath={}]file with empty content", file.getPath());
                return;
            }
            try {
                DayuSqlDto dayuSqlDto = JsonUtils.parseDefaultZone(content, DayuSqlDto.class);
                if (dayuSqlDto.dliSql()) {
                    replaceNewLine(dayuSqlDto);
                    List<String> sqls = convertScriptFile(dayuSqlDto, file);
                    if (CollectionUtils.isNotEmpty(sqls)) {
                        // The submit file mirrors the path under <name>_submit_<serial>. It is
                        // overwritten.
                        String submitPath = file.getPath().replace("_result_" + serial, "_submit_" + serial);
                        File submitFile = new File(submitPath);
                        FileUtils.writeLines(submitFile, "utf-8", sqls, false);
                        LOG.info(String.format("[filePath=%s]write to submit file success", submitFile.getPath()));
                    }
                }
            } catch (Exception e) {
                LOG.error(String.format("[filePath=%s]parse json string to obj error", file.getPath()), e);
            }
        } else {
            convertFile(file);
        }
    }

    /**
     * Reads a JSON array of entries and skips any entry with a blank content field. Only entries
     * whose fileType is "10" are converted, and each gets its own submit file numbered by count.
     * Exceptions are not caught here, so one bad file ends the whole folder loop.
     */
    private void convertMCJsonFile(File file) throws Exception {
        String content = FileUtils.readFileToString(file, "utf-8");
        if (StringUtils.isBlank(content) || StringUtils.isBlank(content.replace("\t", ""))) {
            LOG.warn("[filePath={}]file with empty content", file.getPath());
            return;
        }

        List<MCJsonDto> jsonDtos = JsonUtils.parse(content, new TypeReference<List<MCJsonDto>>() {
        });
        if (CollectionUtils.isNotEmpty(jsonDtos)) {
            int count = 0;
            for (MCJsonDto jsonDto : jsonDtos) {
                if (StringUtils.isAnyBlank(jsonDto.getFileContent(), jsonDto.getNodeContent(), jsonDto.getFilePropertyContent())) {
                    continue;
                }
                Map<String, Object> fileProperties = JsonUtils.parseDefaultZone(jsonDto.getFilePropertyContent(), Map.class);
                // Compared via toString, so both a numeric 10 and a string "10" match.
                if (fileProperties.containsKey("fileType") && "10".equals(fileProperties.get("fileType").toString())) {
                    count++;
                    String fileName = fileProperties.get("fileName") == null ? "" : fileProperties.get("fileName").toString();
                    // The one-argument overload skips the isOdpsFile filter and does not rewrite
                    // the source JSON.
                    List<String> sqls = convertScriptFile(new DayuSqlDto(jsonDto.getFileContent()));
                    if (CollectionUtils.isNotEmpty(sqls)) {
                        String submitPath = file.getPath().replace("_result_" + serial, "_submit_" + serial);
                        // Only the extension dot is replaced, e.g. a.json with fileName f and count
                        // 2 becomes a_f_2.json.
                        int dot = submitPath.lastIndexOf('.');
                        submitPath = submitPath.substring(0, dot) + "_" + fileName + "_" + count + submitPath.substring(dot);
                        File submitFile = new File(submitPath);
                        // Opened in append mode, unlike the script branch, which overwrites.
                        FileUtils.writeLines(submitFile, "utf-8", sqls, true);
                    }
                }
            }
        }
    }

    //用于双读
    private List<String> convertScriptFile(DayuSqlDto dto) throws IOException {
        replaceNewLine(dto);
        // Splits on CRLF or LF; convert receives a null file, so convertSql logs nothing for these
        // blocks.
        List<SqlSplitState> states = combineToSql(Lists.newArrayList(dto.getContent().split("\\r\\n|\\n")));
        return convert(states, null);
    }

    private List<String> convertScriptFile(DayuSqlDto dto, File file) throws IOException {
        String content = dto.getContent();
        // With isOdpsFile set, the content must pass both CheckSqlUtil checks; otherwise an empty
        // list is returned and the caller writes no submit file.
        if (this.isOdpsFile && (!CheckSqlUtil.isSqlFile(content) || !CheckSqlUtil.isOdpsSql(content))) {
            LOG.warn(String.format("[filePath=%s]not a odps sql file", file.getPath()));
            return Lists.newArrayList();
        }

        LOG.info(String.format("[filePath=%s]start to convert file", file.getPath()));
        List<SqlSplitState> states = combineToSql(Lists.newArrayList(content.split("\\r\\n|\\n")));
        List<String> sqls = convert(states, file);
        // The result copy keeps its JSON form with the converted lines joined by CRLF, while the
        // caller writes the same lines as plain SQL.
        dto.setContent(StringUtils.join(sqls, "\r\n"));
        FileUtils.write(file, JsonUtils.objToString(dto), "utf-8", false);
        LOG.info(String.format("[filePath=%s]convert file success", file.getPath()));
        return sqls;
    }

    private void convertFile(File file) throws IOException {
        String content = FileUtils.readFileToString(file, "utf-8");
        // A skipped file stays as an unchanged copy.
        if (this.isOdpsFile && (!CheckSqlUtil.isSqlFile(content) || !CheckSqlUtil.isOdpsSql(content))) {
            LOG.warn(String.format("[filePath=%s]not a odps sql file", file));
            return;
        }

        LOG.info(String.format("[filePath=%s]start to convert file", file.getPath()));
        List<SqlSplitState> states = combineToSql(file);
        List<String> sqls = convert(states, file);
        // Overwrites in place, since file is already the copy and never the original input.
        FileUtils.writeLines(file, "utf-8", sqls, false);
        LOG.info(String.format("[filePath=%s]convert file success", file.getPath()));
    }

    private List<SqlSplitState> combineToSql(File file) throws IOException {
        return combineToSql(FileUtils.readLines(file, "utf-8"));
    }

    private List<SqlSplitState> combineToSql(List<String> lines) {
        if (CollectionUtils.isEmpty(lines)) {
            return Lists.newArrayList();
        }

        List<SqlSplitState> states = new ArrayList<>();
        int lineNumber = 0;
        SqlSplitState state = null;
        for (String line : lines) {
            lineNumber++;
            if (state == null) {
                // A block that already ends on its first line is emitted at once, leaving state
                // null so the next line starts a new block.
                state = SqlSplitState.of(lineNumber, line);
                if (state.isRealSqlEnd()) {
                    states.add(state);
                    state = null;
                }
                continue;
            }
            EnumSqlType sqlType = EnumSqlType.of(line);
            if (EnumSqlType.BLANK.equals(state.getSqlType())) {
                if (!EnumSqlType.BLANK.equals(sqlType)) {
                    states.add(state);

                    state = SqlSplitState.of(lineNumber, line);
                    if (state.isRealSqlEnd()) {
                        states.add(state);
                        state = null;
                    }
                } else {
                    state.combineLine(line);
                }
            } else if (EnumSqlType.COMMENT.equals(state.getSqlType())) {
                if (EnumSet.of(EnumSqlType.BLANK, EnumSqlType.COMMENT).contains(sqlType)) {
                    state.combineLine(line);
                } else if (EnumSqlType.SQL.equals(sqlType)) {
                    states.add(state);

                    state = SqlSplitState.of(lineNumber, line);
                    if (state.isRealSqlEnd()) {
                        states.add(state);
                        state = null;
                    }
                }
            } else if (EnumSqlType.SQL.equals(state.getSqlType())) {
                if (EnumSet.of(EnumSqlType.BLANK, EnumSqlType.COMMENT).contains(sqlType)) {
                    state.addComment(SqlSplitState.CommentInfo.of(line, state.sqlLineNumbers(), false));
                } else if (EnumSqlType.SQL.equals(sqlType)) {
                    state.combineLine(line);
                    if (state.isRealSqlEnd()) {
                        states.add(state);
                        state = null;
                    }
                }
            }
        }
        // An unterminated last block, such as SQL that never reaches its end, is still emitted.
        if (state != null && !states.contains(state)) {
            states.add(state);
        }
        return states;
    }

    /**
     * No blocks or no rules yields no lines. Otherwise each block maps back to text: a blank block
     * to its count of empty lines, a comment block to its comments verbatim, and a SQL block to
     * convertSql's output.
     */
    private List<String> convert(List<SqlSplitState> states, File file) {
        if (CollectionUtils.isEmpty(states) || this.rules.isEmpty()) {
            return Lists.newArrayList();
        }

        List<String> sqls = new ArrayList<>();
        for (SqlSplitState state : states) {
            if (EnumSqlType.BLANK.equals(state.getSqlType())) {
                IntStream.range(0, state.getBlankLineNumber()).forEach(p -> sqls.add(""));
            } else if (EnumSqlType.COMMENT.equals(state.getSqlType())) {
                state.getComments().stream().forEach(p -> sqls.add(p.getComment()));
            } else if (EnumSqlType.SQL.equals(state.getSqlType())) {
                sqls.addAll(convertSql(state, file));
            }
        }
        return sqls;
    }

    private List<String> convertSql(SqlSplitState state, File file) {
        List<ConvertRule> validRules = new ArrayList<>();
        // validRules starts empty and is read back afterwards as the rules that applied, by their
        // ids.
        String newSql = this.rules.convert(state.getSql(), validRules);
        List<String> lines = new ArrayList<>();
        List<String> validNames = validRules.stream().map(ConvertRule::getId).collect(Collectors.toList());
        // With isTagRule, a line such as --[validRules]r1,r2 is placed before the converted SQL.
        if (CollectionUtils.isNotEmpty(validNames) && this.isTagRule) {
            if (file != null) {
                LOG.info(String.format("filePath=%s,startLine=%d, endLine=%d]valid rules:%s", file.getPath(), state.getStartLineNumber(), state.getEndLineNumber(), StringUtils.join(validNames, ",")));
            }
            lines.add(new StringBuilder("--").append("[validRules]").append(StringUtils.join(validNames, ",")).toString());
        }
        List<String> startComments = new ArrayList<>();
        List<String> endComments = new ArrayList<>();
        // Splits on the literal text backslash-r-backslash-n rather than real line breaks;
        // replaceNewLine can produce that text, and so can rule output.
        List<String> pieces = Lists.newArrayList(newSql.split("\\\\r\\\\n"));
        if (validRules.stream().filter(ConvertRule::getIsComment).findFirst().isPresent()) {
            //命中注释类规则时不再拆分，直接返回转换结果
            return ListUtils.union(lines, pieces);
        }
        // Leading comment pieces are collected up to the first non-comment piece, and trailing
        // ones are collected from the end; a single piece is never peeled.
        if (pieces.size() > 1) {
            for (String item : pieces) {
                if (!EnumSqlType.COMMENT.equals(EnumSqlType.of(item))) {
                    break;
                }
                startComments.add(item);
            }
            List<String> reverse = new ArrayList<>(pieces);
            Collections.reverse(reverse);
            for (String item : reverse) {
                if (EnumSqlType.COMMENT.equals(EnumSqlType.of(item))) {
                    endComments.add(item);
                } else {
                    break;
                }
            }
        }

        List<String> convertLines = null;
        // With no surrounding comments, the whole converted SQL is handed to combineAndSplit.
        if (CollectionUtils.isEmpty(startComments) && CollectionUtils.isEmpty(endComments)) {
            convertLines = state.combineAndSplit(newSql);
            return ListUtils.union(lines, convertLines);
        }
        // Example: "-- a\r\nselect 1;\r\n-- b" keeps "-- a" and "-- b" as they are and re-splits
        // only "select 1;"; a body of several pieces is joined again with the same literal \r\n.
        convertLines = state.combineAndSplit(StringUtils.join(ListUtils.subtract(ListUtils.subtract(pieces, startComments), endComments), "\\r\\n"));
        startComments.addAll(convertLines);
        startComments.addAll(endComments);
        return ListUtils.union(lines, startComments);
    }

    //对newLineReplace.txt中定义的字符进行替换，并将换行符、引号、\等转换
    private void replaceNewLine(DayuSqlDto dayuSqlDto) throws IOException {
        // Each line of the optional newLineReplace.txt is used as a regex and replaced by an
        // escaped form of itself. Example: the line \n gives the replacer \\n, so each real line
        // feed becomes the two-character text \n. The DTO content is changed in place.
        if (!this.isEscape) {
            return;
        }
        List<String> replaceLines = new ArrayList<>();
        if (Files.exists(Paths.get(new File(PropertyUtils.confFilePath("newLineReplace.txt")).getPath()))) {
            replaceLines = FileUtils.readLines(new File(PropertyUtils.confFilePath("newLineReplace.txt")), "utf-8");
        }
        if (CollectionUtils.isNotEmpty(replaceLines)) {
            String newSql = dayuSqlDto.getContent();
            for (String item : replaceLines) {
                String replacer = item.replace("\\r\\n", "\\\\r\\\\n")
                        .replace("\\n", "\\\\n")
                        .replace("\\r", "\\\\r")
                        .replace("\\t", "\\\\t")
                        .replace("\\\"", "\\\\\\\"");
                newSql = newSql.replaceAll(item, replacer);
            }
            dayuSqlDto.setContent(newSql);
        }
    }
}
