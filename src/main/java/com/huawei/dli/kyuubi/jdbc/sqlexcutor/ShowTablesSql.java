/*
 * Maps the rows of a table listing to TableInfo pairs of database and table name, in the order
 * they were received.
 */
package com.huawei.dli.kyuubi.jdbc.sqlexcutor;

import com.huawei.dli.kyuubi.jdbc.mode.TableInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kyuubi.engine.jdbc.schema.Row;

import scala.collection.JavaConverters;

public class ShowTablesSql extends SqlQueryExecutor<List<TableInfo>> {

    public ShowTablesSql(String sql){
        super(sql);
    }

    @Override
    public List<TableInfo> convert(List<Row> rows) {
        if(rows == null || rows.size() == 0){
            return new ArrayList<>();
        }else{
            return rows.stream()
                    .map(row -> {
                        // A one-cell row carries only a table name, so the database is left empty.
                        // With two or more cells, the first is the database and the second the
                        // table. E.g. ("db1", "t1", "false") gives db1 and t1, and any further
                        // cells are ignored.
                        int size = row.values().size();
                        Iterator<Object> iterator = JavaConverters.asJavaIterator(row.values().iterator());
                        String db = size == 1 ? "": iterator.next().toString();
                        String tbl = iterator.next().toString();
                        return new TableInfo(db, tbl);
                    }).collect(Collectors.toList());
        }
    }

}
