// A short host example playing Apache Kyuubi's JDBC engine around a dialect plug-in (Kyuubi itself is
// not served by the registry here). It does the engine's part and no more: reads "--conf k=v" pairs
// into JdbcSQLEngine.kyuubiConf, finds the dialect and the connection provider with ServiceLoader,
// opens a session on the provider's connection, then reads lines from standard input. A SQL line runs
// as dialect.createStatement(conn).execute(sql); "!catalogs", "!schemas", "!tables <schema> <table>",
// "!columns <schema> <table> [column]", "!functions", "!tabletypes", "!primarykeys" run the matching
// dialect call (its operation, or the SQL of getTablesQuery/getColumnsQuery as a statement; "" is an
// empty name). Rows are printed tab-separated under a header line.
package org.apache.kyuubi.engine.jdbc

import java.io.{BufferedReader, InputStreamReader, PrintStream}

import org.apache.kyuubi.engine.jdbc.dialect.{JdbcDialect, JdbcDialects}
import org.apache.kyuubi.engine.jdbc.session.JdbcSessionImpl
import org.apache.kyuubi.engine.jdbc.util.ResultSetWrapper
import org.apache.kyuubi.operation.Operation

object JdbcEngineHost {

  def main(args: Array[String]): Unit = {
    args.grouped(2).foreach {
      case Array("--conf", kv) if kv.contains("=") =>
        val Array(k, v) = kv.split("=", 2)
        JdbcSQLEngine.kyuubiConf.set(k, v)
      case other => throw new IllegalArgumentException("expected --conf k=v, got " + other.mkString(" "))
    }
    run(new BufferedReader(new InputStreamReader(System.in, "UTF-8")), System.out)
  }

  def run(in: BufferedReader, out: PrintStream): Unit = {
    val dialect = JdbcDialects.get(JdbcSQLEngine.kyuubiConf)
    val session = new JdbcSessionImpl(JdbcSQLEngine.kyuubiConf)
    session.open()
    try {
      Iterator.continually(in.readLine()).takeWhile(_ != null).map(_.trim).filter(_.nonEmpty).foreach { line =>
        out.println("> " + line)
        try {
          line.split("\\s+").toList match {
            case "!catalogs" :: Nil => show(out, dialect.getCatalogsOperation(session))
            case "!schemas" :: Nil => show(out, dialect.getSchemasOperation(session))
            case "!tables" :: args =>
              execute(out, dialect, session, dialect.getTablesQuery(null, arg(args, 0), arg(args, 1), null))
            case "!columns" :: args => execute(out, dialect, session,
              dialect.getColumnsQuery(session, null, arg(args, 0), arg(args, 1), arg(args, 2)))
            case "!functions" :: Nil => show(out, dialect.getFunctionsOperation(session))
            case "!tabletypes" :: Nil => show(out, dialect.getTableTypesOperation(session))
            case "!primarykeys" :: Nil => show(out, dialect.getPrimaryKeysOperation(session))
            case _ => execute(out, dialect, session, line)
          }
        } catch {
          case e: Exception => out.println("Error: " + e)
        }
      }
    } finally {
      session.close()
    }
  }

  /** The i-th argument, null when absent; "" stands for an empty name. */
  private def arg(args: List[String], i: Int): String = args.lift(i).map(a => if (a == "\"\"") "" else a).orNull

  private def show(out: PrintStream, operation: Operation): Unit = {
    operation.run()
    out.println(operation.getResultSetMetadata.mkString("\t"))
    operation.getNextRowSet(Int.MaxValue).foreach(row => out.println(row.mkString("\t")))
  }

  private def execute(out: PrintStream, dialect: JdbcDialect, session: JdbcSessionImpl, sql: String): Unit = {
    val statement = dialect.createStatement(session.sessionConnection)
    try {
      if (statement.execute(sql)) {
        val result = new ResultSetWrapper(statement)
        val metadata = result.getMetadata()
        out.println((1 to metadata.getColumnCount).map(i => metadata.getColumnLabel(i)).mkString("\t"))
        result.toArray().foreach(row => out.println(row.values.mkString("\t")))
      } else {
        out.println("(no result)")
      }
    } finally {
      statement.close()
    }
  }
}
