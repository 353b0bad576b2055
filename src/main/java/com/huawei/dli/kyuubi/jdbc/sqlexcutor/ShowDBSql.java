/*
 * Turns a database listing into a sorted list of names, optionally kept to those containing a
 * lowercase substring.
 */
package com.huawei.dli.kyuubi.jdbc.sqlexcutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;
import org.apache.kyuubi.engine.jdbc.schema.Row;

public class ShowDBSql extends SqlQueryExecutor<List<String>> {

    /**
     * Lowercase substring filter; null or empty means every name is kept.
     */
    private String likeDB;

    public ShowDBSql(){
        super("show databases");
    }

    public ShowDBSql(String sql, boolean kyuubiDBFilter){
        super(sql);
        if (kyuubiDBFilter) {
            // Reads the filter from the engine config when asked to. If the option is absent, the
            // empty string turns filtering off.
            likeDB = JdbcSQLEngine.kyuubiConf().getOption("kyuubi.engine.dli.schema.show.name")
                    .getOrElse(() -> "").toLowerCase(Locale.ROOT);
        }
    }

    public ShowDBSql(String sql, String likeDB){
        super(sql);
        if (likeDB != null) {
            this.likeDB = likeDB.toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public List<String> convert(List<Row> rows) {
        if(rows == null || rows.size() == 0){
            return new ArrayList<>();
        }else{
            // Takes only the first cell of each row, compares in lowercase and sorts in natural
            // String order. E.g. filter "sales" keeps "Sales_eu" and "old_sales".
            return rows.stream()
                    .map(row -> row.values().iterator().next().toString())
                    .filter(name -> likeDB == null || likeDB.isEmpty() || name.toLowerCase(Locale.ROOT).contains(likeDB))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

}
