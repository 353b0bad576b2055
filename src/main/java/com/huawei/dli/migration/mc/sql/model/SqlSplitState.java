/*
 * Collects the consecutive lines of one source statement, one run of full-line comments or one run
 * of blank lines into a single state, then maps a translated version of that statement back onto
 * the original line layout. The static factory fixes the state's kind from the first line, and
 * every later combineLine call goes through that kind. Statement lines are appended to the joined
 * sql with any trailing inline comment cut off, comment lines are stored, and blank lines are only
 * counted. While appending, the position of the space that ends each line that leaves the
 * statement open is kept as a split index. combineAndSplit later cuts the translated text at the
 * spaces nearest those indexes and puts the saved comments back onto the resulting lines.
 */
package com.huawei.dli.migration.mc.sql.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代表一条待转译的sql文本，可能由多个行组成。 提供对行的合并和切割
 *
 */
public class SqlSplitState {
    private static final Logger LOG = LoggerFactory.getLogger(SqlSplitState.class);
    /**
     * Chosen once from the first line in of(); every later line is handled by this same constant,
     * whatever that line contains.
     */
    private EnumSqlType sqlType;


    /**
     * 代表了这个sql所在的起始行数，和sql文件对应
     */
    private int startLineNumber;
    /**
     * 代表需要切割的位置，比如以空格和\n为分隔符
     */
    private List<Integer> splitIndexes = new ArrayList<>();
    /**
     * 合并后的新sql
     */
    private String sql;
    /**
     * 注释行，为了方便处理需要将注释从{@link #sql}中移除掉 各种注释比如：
     * <ul>
     * <li>--注释1</li>
     * <li>--注释2</li>
     * <li>sql1;--注释3</li>
     * <li>sql2;--注释4</li>
     * <li>select * from table</li>
     * </ul>
     */
    private List<CommentInfo> comments = new ArrayList<>();
    // 空行数
    private int blankLineNumber;

    /**
     * 创建一个Sql分割统计信息类
     *
     * @param startLineNumber 这个sql在文件中的起始行数
     */
    public static SqlSplitState of(int startLineNumber, String sql) {
        SqlSplitState stats = new SqlSplitState();
        stats.startLineNumber = startLineNumber;
        stats.sqlType = EnumSqlType.of(sql);
        // The first line goes through the same path as later lines, so a SQL state already has its
        // first split index and a BLANK state already counts one blank line.
        stats.combineLine(sql);
        return stats;
    }

    /**
     * 增加一行，根据行内容进行合并
     */
    public void combineLine(String line) {
        sqlType.combineLine(this, line);
    }

    public void addComment(CommentInfo comment) {
        comments.add(comment);
    }

    public void incrementBlank() {
        blankLineNumber++;
    }

    /**
     * 增加真实的Sql，并更新切割位置的下标
     */
    public void addRealSql(String sql) {
        if (this.sql == null) {
            this.sql = "";
        }
        // joinedSql is used only for the CREATE TABLE test, and the text appended below comes from
        // the line itself; because the test sees the whole statement so far, a column line in the
        // middle of a multi-line CREATE TABLE is still rewritten.
        String joinedSql = (this.sql + " " + sql).trim().replaceAll("\t", " ");
        // The keyword match ignores case, but contains("comment") is case-sensitive, so only a
        // lowercase comment keyword triggers the rewrite.
        if (Pattern.matches("(?i)^create\\s{1,5}table[\\w|\\W]+$", joinedSql) && joinedSql.contains("comment")) {
            // 建表语句中字段注释内容里的--会被当作行内注释切分，先替换为逗号
            String newCommentSql = "";
            // Each pass changes only the first "--" inside each quoted comment literal, so the
            // loop repeats until the line stops changing; e.g. comment 'a--b--c' becomes 'a,b--c'
            // and then 'a,b,c'. For an empty line the loop does not run.
            while (!newCommentSql.equals(sql)) {
                if (StringUtils.isNotBlank(newCommentSql)) {
                    sql = newCommentSql;
                }
                newCommentSql = sql.replaceAll("(?i)(\\s?comment\\s{0,5}'(?:(?!\\').)*?)--(.*?')", "$1,$2");
            }
            // 替换注释内容中的双引号为反引号
            String newQuoteSql = "";
            // Same fixed-point loop, turning each double quote inside a comment literal into a
            // backtick.
            while (!newQuoteSql.equals(sql)) {
                if (StringUtils.isNotBlank(newQuoteSql)) {
                    sql = newQuoteSql;
                }
                newQuoteSql = sql.replaceAll("(?i)(\\s?comment\\s{0,5}'(?:(?!\\').)*?)\"(.*?')", "$1`$2");
            }
        }
        // 检测行内注释
        if (StringUtils.isNotEmpty(sql)) {
            // Only the first "--" counts: everything from it onward, including any later "--",
            // becomes one trailing comment.
            int index = sql.indexOf("--");
            if (index > -1) {
                // 不含空格时前后补空格
                if (StringUtils.countMatches(sql, " ") < 1) {
                    sql = " " + sql + " ";
                }
                // The padding moves the marker one place, so its position is looked up again.
                index = sql.indexOf("--");
                // Code before the marker plus a separating space joins the sql; the comment text
                // is kept apart so the translation never sees it.
                this.sql += sql.substring(0, index) + " ";
                String comment = sql.substring(index);
                // The row is the number of line breaks and full-line comments recorded before this
                // line, i.e. the zero-based row this line will have in combineAndSplit's output;
                // the first line of a statement gets 0.
                addComment(CommentInfo.of(comment, sqlLineNumbers(), true));
            } else {
                this.sql += sql + " ";
            }
        }
        // A line that leaves the statement open records the index of the space just appended,
        // which marks the line break; e.g. after "select a" the joined sql is "select a " and 8 is
        // recorded. Once the sql ends with ";" no index is added.
        if (!this.sql.trim().endsWith(";")) {
            addSplitIndexes(this.sql.length() - 1);
        }
    }

    /**
     * 增加切割的位置
     */
    public void addSplitIndexes(int splitIndex) {
        splitIndexes.add(splitIndex);
    }

    /**
     * 判断当前合并后的sql一定是真正的sql并且不会再合并
     */
    public boolean isRealSqlEnd() {
        // For a SQL state sql is non-null because of() passes the first line through addRealSql;
        // for other kinds the first test short-circuits.
        return EnumSqlType.SQL.equals(sqlType) && sql.trim().endsWith(";");
    }

    public List<CommentInfo> commentLines() {
        if (CollectionUtils.isEmpty(comments)) {
            return new ArrayList<>();
        }
        // Only full-line comments are returned; an inline comment sits on a line already counted
        // by a split index.
        return comments.stream().filter(p -> !p.isEndComment).collect(Collectors.toList());
    }

    /**
     * 合并后的最终结束行数，按行类型计算
     */
    public int getEndLineNumber() {
        return sqlType.getEndLineNumber(this);
    }

    public int sqlLineNumbers() {
        // Count of line breaks and full-line comments so far, used as the zero-based row of the
        // line being added.
        return splitIndexes.size() + commentLines().size();
    }

    /**
     * 把转译后的sql按照切割位置拆分成多行，处理转译前后内容不一致的情况
     */

    public List<String> combineAndSplit(String newSql) {
        List<String> lines = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(splitIndexes)) {
            List<Integer> matchedSplitIndexes = matchSplitIndexes(newSql);
            // If no old break maps to a space in the new text, the whole text stays one line.
            if (CollectionUtils.isNotEmpty(matchedSplitIndexes)) {
                // 此处使用新的分隔符对combinSql进行拆分得到结果
                int lastIndex = 0;
                // Each cut drops the character at the index, a space; "select a from t;" with
                // index 8 gives "select a" and "from t;".
                for (Integer index : matchedSplitIndexes) {
                    lines.add(newSql.substring(lastIndex, index));
                    lastIndex = index + 1;
                }
                // 剩余部分
                if (lastIndex < newSql.length()) {
                    lines.add(newSql.substring(lastIndex));
                }
            } else {
                // 此处使用新的分隔符匹配不上老的，此时根据实际情况丢弃老的拆分，认为原来就不需要拆分的
                lines.add(newSql);
            }
        } else {
            // 没有拆分行，直接追加
            lines.add(newSql);
        }
        // 合并注释
        combineComment(lines);
        return lines;
    }

    /**
     * 在转译后的sql中匹配切割位置：
     * 旧切割位置与新sql空格下标的交集直接保留，
     * 其余旧切割位置在空格下标与其合并后的有序集合中取最近的空格下标代替，
     * 最后去重排序返回
     */
    public List<Integer> matchSplitIndexes(String newSql) {
        if (CollectionUtils.isEmpty(splitIndexes)) {
            return splitIndexes;
        }
        // SQl中切割关键字只有空格和\n判断以空格为准
        List<Integer> allSpaceIndexes = new ArrayList<>();
        // Only ' ' is a break candidate; tabs and newlines in the translated text are not.
        for (int i = 0; i < newSql.length(); i++) {
            if (newSql.charAt(i) == ' ') {
                allSpaceIndexes.add(i);

            }
        }
        // Old indexes that still fall on a space are kept as they are; the rest must be moved to a
        // nearby space.
        List<Integer> notSpaceOldIndexes = ListUtils.subtract(splitIndexes, allSpaceIndexes);
        List<Integer> spaceOldIndexes = ListUtils.intersection(splitIndexes, allSpaceIndexes);
        if (CollectionUtils.isNotEmpty(notSpaceOldIndexes)) {
            // Merging the unmatched old indexes into the sorted space positions lets each be found
            // by position with its neighbors beside it; the TreeSet drops duplicates.
            TreeSet<Integer> sortedIndexes = new TreeSet<>(ListUtils.union(allSpaceIndexes, notSpaceOldIndexes));
            List<Integer> mixIndexes = Lists.newArrayList(sortedIndexes);
            for (Integer item : notSpaceOldIndexes) {
                Integer newIndex = findNearMatchedIndex(item, mixIndexes, notSpaceOldIndexes);
                // A pick that is itself another unmatched old index is dropped, so that break is
                // lost rather than placed on a non-space.
                if (!notSpaceOldIndexes.contains(newIndex)) {
                    spaceOldIndexes.add(newIndex);
                }
            }
        }

        // Two old indexes can map to the same space, so the result is deduplicated and sorted
        // before cutting.
        return Lists.newArrayList(new TreeSet<Integer>(spaceOldIndexes));
    }

    /**
     * 把注释合并回拆分后的行中
     */
    public void combineComment(List<String> lines) {
        if (CollectionUtils.isEmpty(lines)) {
            return;
        }
        // Comments are applied in the order they were added, so a full-line comment inserted
        // earlier shifts the rows that later ones land on.
        for (CommentInfo comment : comments) {
            // 前置校验检测注释行有效性
            if ((comment.isEndComment && comment.relativeLineNumber < 0)
                    || (!comment.isEndComment && comment.relativeLineNumber <= 0)) {
                // A full-line comment needs a row of at least 1 and an inline one at least 0;
                // anything else is logged and skipped.
                LOG.warn(String.format("[startLine=%d]invalid comment: %s", startLineNumber, comment.comment));
                continue;
            }

            if (comment.isEndComment) {
                // 行内注释
                if (lines.size() <= comment.getRelativeLineNumber()) {
                    // The translated text produced fewer lines than the comment's row, so the
                    // inline comment is dropped.
                    LOG.warn(String.format("[comment=%s]lost this comment caused by sql split", comment.comment));
                    continue;
                }
                // The inline comment is appended to its row after two spaces; the remove and add
                // replace that row in place.
                String item = lines.get(comment.getRelativeLineNumber()) + "  " + comment.comment;
                lines.remove(comment.getRelativeLineNumber());
                lines.add(comment.getRelativeLineNumber(), item);
            } else {
                // 非行末注释
                if (lines.size() < comment.getRelativeLineNumber() - 10) {
                    // A full-line comment up to 10 rows past the end is appended; farther out it
                    // is dropped, e.g. with 3 lines row 12 is appended and row 14 is lost.
                    LOG.warn(String.format("[comment=%s]lost this comment caused by sql split", comment.comment));
                    continue;
                }
                if (lines.size() < comment.getRelativeLineNumber()) {
                    lines.add(comment.comment);
                    continue;
                }
                // Otherwise it is inserted at its row, pushing the line there down.
                lines.add(comment.getRelativeLineNumber(), comment.comment);
            }
        }
    }

    /**
    * 使用递增方式，逐个增加原始位置，如果双边都没有超出范围，则先取长度较短的元素(与原始位置的差较小)
     * 
     */
    private int findNearMatchedIndex(Integer originIndex, List<Integer> mixIndexes, List<Integer> notSpaceOldIndexes) {
        Integer index = mixIndexes.indexOf(originIndex);
        Integer newIndex = null;
        int offset = 1;
        // Keeps searching while the pick is another unmatched old index, widening the offset each
        // pass, for at most size/2 passes; it can therefore still return an old index.
        while (newIndex == null || (notSpaceOldIndexes.contains(newIndex) && offset <= (mixIndexes.size() / 2))) {
            // At either end of the list only the single neighbor is used, and in a one-element
            // list the origin itself comes back.
            if (index == 0) {
                newIndex = (mixIndexes.size() == 1) ? mixIndexes.get(0) : mixIndexes.get(index + 1);
            } else if (index == mixIndexes.size() - 1) {
                newIndex = mixIndexes.get(index - 1);
            } else {
                // 按递增方式增加offset
                Integer beforeIndex = null;
                Integer afterIndex = null;
                if (index - offset >= 0) {
                    beforeIndex = mixIndexes.get(index - offset);
                }
                if (index + offset < mixIndexes.size()) {
                    afterIndex = mixIndexes.get(index + offset);
                }
                if (beforeIndex == null) {
                    newIndex = afterIndex;
                } else if (afterIndex == null) {
                    newIndex = beforeIndex;
                } else {
                    // The nearer neighbor wins and ties go to the later one; origin 10 in
                    // [8,10,13] picks 8 because 3 > 2, while in [7,10,13] it picks 13.
                    newIndex = (afterIndex - originIndex > originIndex - beforeIndex) ? beforeIndex : afterIndex;
                }
            }
            offset++;
        }

        return newIndex;
    }

    public static class CommentInfo {
        /**
         * 注释内容
         */
        private String comment;
        /**
         * 是否为行末注释 true:表示是行末注释，false:表示其前面一行内容不为空，一般直接换行了
         */
        private boolean isEndComment;
        /**
         * 注释所在的相对行数 如果是行内注释，是此注释所在的行数即可，从0开始
         */
        private int relativeLineNumber;

        /**
         * Leaves the row at 0 and isEndComment false, which combineComment rejects unless a row is
         * set later.
         */
        public static CommentInfo of(String comment) {
            CommentInfo result = new CommentInfo();
            result.comment = comment;
            return result;
        }

        public static CommentInfo of(String comment, int relativeLineNumber, boolean isEndComment) {
            CommentInfo result = new CommentInfo();
            result.comment = comment;
            result.relativeLineNumber = relativeLineNumber;
            result.isEndComment = isEndComment;
            return result;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public boolean isEndComment() {
            return isEndComment;
        }

        public void setEndComment(boolean endComment) {
            isEndComment = endComment;
        }

        public int getRelativeLineNumber() {
            return relativeLineNumber;
        }

        public void setRelativeLineNumber(int relativeLineNumber) {
            this.relativeLineNumber = relativeLineNumber;
        }
    }

    /**
     * 分割后的行数类型
     */
    public enum EnumSqlType {
        SQL {
            @Override
            public void combineLine(SqlSplitState stats, String sql) {
                stats.addRealSql(sql);
            }

            @Override
            public int getEndLineNumber(SqlSplitState stats) {
                return stats.getStartLineNumber() + stats.splitIndexes.size() + stats.commentLines().size();
            }
        },
        /**
         * 以--开头的注释行
         */
        COMMENT {
            @Override
            public void combineLine(SqlSplitState stats, String sql) {
                stats.addComment(CommentInfo.of(sql));
            }

            @Override
            public int getEndLineNumber(SqlSplitState stats) {
                return stats.getStartLineNumber() + stats.commentLines().size();
            }
        },
        BLANK {
            @Override
            public void combineLine(SqlSplitState stats, String sql) {
                stats.incrementBlank();
            }

            @Override
            public int getEndLineNumber(SqlSplitState stats) {
                return stats.getStartLineNumber() + stats.blankLineNumber;
            }
        };

        public static EnumSqlType of(String sql) {
            // Null, empty and whitespace-only lines are BLANK; leading spaces before "--" still
            // give COMMENT.
            if (StringUtils.isEmpty(sql) || StringUtils.isEmpty(sql.trim())) {
                return BLANK;
            }
            if (sql.trim().startsWith("--")) {
                return COMMENT;
            }
            return SQL;
        }

        /**
         * 按不同类型的行进行合并
         */
        abstract public void combineLine(SqlSplitState stats, String sql);

        /**
         * 按不同的类型获取结束行数
         */
        abstract public int getEndLineNumber(SqlSplitState stats);
    }

    public int getStartLineNumber() {
        return startLineNumber;
    }

    public void setStartLineNumber(int startLineNumber) {
        this.startLineNumber = startLineNumber;
    }

    public List<Integer> getSplitIndexes() {
        return splitIndexes;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public List<CommentInfo> getComments() {
        return comments;
    }

    public int getBlankLineNumber() {
        return blankLineNumber;
    }

    public void setBlankLineNumber(int blankLineNumber) {
        this.blankLineNumber = blankLineNumber;
    }

    public EnumSqlType getSqlType() {
        return sqlType;
    }

    public void setSqlType(EnumSqlType sqlType) {
        this.sqlType = sqlType;
    }
}
