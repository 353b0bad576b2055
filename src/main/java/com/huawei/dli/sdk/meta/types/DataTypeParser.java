/*
 * Recursive-descent parser turning a SQL type string such as map<string,array<int>> into a tree of
 * DataType objects. The string is first split into tokens held in the queue. parseDataTypeInternal
 * then takes one token as a type word and dispatches to a helper for each parameterized kind.
 * Nested helpers call back into it, and all of them consume the same queue left to right; tokens
 * after a complete type stay in the queue.
 */
package com.huawei.dli.sdk.meta.types;

import com.huawei.dli.sdk.util.SqlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DataTypeParser {
    private static final Pattern IDENTIFIER_CHAR_PATTERN = Pattern.compile("(\\w|\\.|`)");
    /**
     * Shared by tokenize and every parse helper and never cleared, so tokens left by an earlier
     * call stay at the head for the next one; SchemaUtils creates a new parser per type.
     */
    private final Queue<String> tokenQueue = new LinkedList<>();

    public DataType parseDataType(String sql) {
        tokenize(sql);
        return parseDataTypeInternal(tokenQueue.poll());
    }

    private void tokenize(String str) {
        int index = 0;
        // Cuts a token wherever the current or previous char is not an identifier char. Runs of
        // word chars, dots and backticks stay together, and each other char becomes its own token.
        // For example, decimal( 10,2) yields decimal, (, 10, ",", 2, ), and the space token is
        // trimmed to empty and dropped.
        for (int stop = 1; stop <= str.length(); ++stop) {
            if (stop == str.length() || notIdentChar(str.charAt(stop)) || notIdentChar(str.charAt(stop - 1))) {
                String token = str.substring(index, stop).trim();
                if (!token.isEmpty()) {
                    tokenQueue.offer(token);
                }
                index = stop;
            }
        }
    }

    private boolean notIdentChar(char c) {
        return !IDENTIFIER_CHAR_PATTERN.matcher(String.valueOf(c)).find();
    }

    private DataType parseDataTypeInternal(String token) {
        // A null token, meaning the queue ran out, fails here with NullPointerException; kinds
        // without parameters become a plain PrimitiveType.
        DataType.TypeName typeName = DataType.TypeName.fromName(Objects.requireNonNull(token));
        switch (typeName) {
            case DECIMAL:
                return parseDecimalType();
            case CHAR:
                return parseCharVarcharType(DataType.TypeName.CHAR);
            case VARCHAR:
                return parseCharVarcharType(DataType.TypeName.VARCHAR);
            case ARRAY:
                return parseArrayType();
            case MAP:
                return parseMapType();
            case STRUCT:
                return parseStructType();
            default:
                return new PrimitiveType(typeName);
        }
    }

    private DecimalType parseDecimalType() {
        // Without a parenthesized list the type defaults to decimal(10,0); with a single number,
        // as in decimal(5), scale stays 0.
        int precision = 10;
        int scale = 0;
        if ("(".equals(tokenQueue.peek())) {
            SqlUtils.validOrThrow(tokenQueue.poll(), "("::equals, "Expect char is '(', but got others.");
            precision = Integer.parseInt(Objects.requireNonNull(tokenQueue.poll()));
            if (",".equals(tokenQueue.peek())) {
                SqlUtils.validOrThrow(tokenQueue.poll(), ","::equals, "Expect char is '(', but got others.");
                scale = Integer.parseInt(Objects.requireNonNull(tokenQueue.poll()));
            }
            SqlUtils.validOrThrow(tokenQueue.poll(), ")"::equals, "Expect char is ',', but got others.");
        }
        return new DecimalType(precision, scale);
    }

    private DataType parseCharVarcharType(DataType.TypeName typeName) {
        if ("(".equals(tokenQueue.peek())) {
            SqlUtils.validOrThrow(tokenQueue.poll(), "("::equals, "Expect char is '(', but got others.");

            // Digits are identifier chars, so the size is normally one token; numeric tokens split
            // by whitespace, as in char(1 0), are joined into 10.
            StringBuilder size = new StringBuilder(Objects.requireNonNull(tokenQueue.poll()));

            String next = Objects.requireNonNull(tokenQueue.poll());
            while (StringUtils.isNumeric(next)) {
                size.append(next);
                next = Objects.requireNonNull(tokenQueue.poll());
            }
            SqlUtils.validOrThrow(next, ")"::equals, "Expect char is ',', but got others.");

            if (typeName == DataType.TypeName.CHAR) {
                return new CharType(Integer.parseInt(size.toString()));
            } else {
                return new VarcharType(Integer.parseInt(size.toString()));
            }
        } else {
            // A bare char or varchar gets size 10.
            if (typeName == DataType.TypeName.CHAR) {
                return new CharType(10);
            } else {
                return new VarcharType(10);
            }
        }
    }

    private DataType parseArrayType() {
        // Both <...> and (...) brackets are accepted, and the opening and closing forms need not
        // match.
        SqlUtils.validOrThrow(
                tokenQueue.poll(), Arrays.asList("<", "(")::contains, "Expect char is '<' or '(', but got others.");
        DataType elemDataType = parseDataTypeInternal(tokenQueue.poll());
        SqlUtils.validOrThrow(
                tokenQueue.poll(), Arrays.asList(">", ")")::contains, "Expect char is '>' or ')', but got others.");
        return new ArrayType(elemDataType);
    }

    private DataType parseMapType() {
        SqlUtils.validOrThrow(
                tokenQueue.poll(), Arrays.asList("<", "(")::contains, "Expect char is '<' or '(', but got others.");
        // Key and value are parsed recursively, so either may itself be nested; a comma must
        // separate them.
        DataType keyDataType = parseDataTypeInternal(tokenQueue.poll());
        SqlUtils.validOrThrow(
                tokenQueue.poll(), ","::equals, "Expect char is ',', but got others.");
        DataType valueDataType = parseDataTypeInternal(tokenQueue.poll());
        SqlUtils.validOrThrow(
                tokenQueue.poll(), Arrays.asList(">", ")")::contains, "Expect char is '>' or ')', but got others.");
        return new MapType(keyDataType, valueDataType);
    }

    private DataType parseStructType() {
        List<Column> fields = new ArrayList<>();
        SqlUtils.validOrThrow(
                tokenQueue.poll(), Arrays.asList("<", "(")::contains, "Expect char is '<' or '(', but got others.");
        boolean stop = false;
        // Each pass reads a field name, skips an optional colon, parses the field type and then
        // one separator. A closing > or ) ends the loop, and any other separator continues it, so
        // struct<a:int,b:string> yields fields a and b.
        do {
            String fieldName = Objects.requireNonNull(tokenQueue.poll());
            String nextToken = tokenQueue.poll();
            if (nextToken.equals(":")) {
                nextToken = tokenQueue.poll();
            }
            DataType fieldDataType = parseDataTypeInternal(nextToken);
            nextToken = Objects.requireNonNull(tokenQueue.poll());
            fields.add(new Column(fieldName, fieldDataType));

            if (Arrays.asList(">", ")").contains(nextToken)) {
                stop = true;
            }
        } while (!stop);
        return new StructType(fields);
    }
}
