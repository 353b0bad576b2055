package org.apache.kyuubi.engine.jdbc.operation

import java.io.{BufferedReader, ByteArrayOutputStream, PrintStream, StringReader}
import java.nio.file.{Files, Path}

import com.dlistub.server.DliStubServer
import com.huawei.dli.DliStandIn
import com.huawei.dli.jdbc.model.DliException
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.kyuubi.engine.jdbc.{JdbcEngineHost, JdbcSQLEngine}

/** The metadata calls of the DLI dialect, run as the engine runs them (JdbcEngineHost), against the DLI stand-in. */
@TestInstance(Lifecycle.PER_CLASS)
class DliDialectTest {
  private var server: DliStubServer = _
  /**
   * PER_CLASS gives one test instance, so this one directory serves every test and stop() deletes
   * it.
   */
  private val obsRoot: Path = Files.createTempDirectory("obs")

  @BeforeAll def start(): Unit = {
    server = DliStandIn.start(obsRoot, "ak", "sk", "p1")
    val prefix = "kyuubi.engine.dli.jdbc.connection."
    // These settings go into the shared JdbcSQLEngine.kyuubiConf, so they stay set for every test
    // in this class.
    Seq("kyuubi.engine.jdbc.connection.url" -> s"jdbc:dli://127.0.0.1:${server.getPort}/p1",
      "kyuubi.engine.jdbc.driver.class" -> "com.huawei.dli.jdbc.DliDriver", prefix + "region" -> "r1",
      prefix + "queue" -> "q1", prefix + "database" -> "db1", prefix + "ak" -> "ak", prefix + "sk" -> "sk",
      prefix + "project" -> "p1", "kyuubi.engine.dli.result.cache.enable" -> "false")
      .foreach { case (k, v) => JdbcSQLEngine.kyuubiConf.set(k, v) }
    // Removing this key leaves the bi type unset, whatever the shared settings held before.
    JdbcSQLEngine.kyuubiConf.unset("kyuubi.engine.dli.bi.type")
    // The output of these setup lines is discarded, and the host prints "Error:" instead of
    // throwing, so a failed DDL line shows up only as a mismatch in the later assertions.
    host("create database db1", "create database db2", "create table db1.orders (id int, name string)",
      "create table db1.items (id int)", "create table db2.logs (line string)")
  }

  @AfterAll def stop(): Unit = {
    server.stop()
    FileUtils.deleteDirectory(obsRoot.toFile)
  }

  private def host(lines: String*): List[String] = {
    val out = new ByteArrayOutputStream()
    JdbcEngineHost.run(new BufferedReader(new StringReader(lines.mkString("\n"))), new PrintStream(out, true, "UTF-8"))
    // The captured output is split on both \n and \r\n line ends, so the expected lines never
    // carry a trailing \r.
    out.toString("UTF-8").split("\r?\n").toList
  }

  @Test def sevenMetadataCalls(): Unit = {
    val out = host("!catalogs", "!schemas", "!tables db1 ord%", "!tables % %", "!columns db1 orders na%",
      "!tabletypes", "!primarykeys", "!functions")
    val tables = "table_cat\ttable_schem\ttable_name\ttable_type"
    assertEquals(List("> !catalogs", "TABLE_CAT", "dli",
      "> !schemas", "TABLE_SCHEM\tTABLE_CATALOG", "db1\tdli", "db2\tdli", "default\tdli",
      "> !tables db1 ord%", tables, "\tdb1\torders\tTABLE",
      "> !tables % %", tables, "\tdb1\titems\tTABLE", "\tdb1\torders\tTABLE", "\tdb2\tlogs\tTABLE",
      "> !columns db1 orders na%"), out.take(17))
    // one row per matching column: name and ordinal position among the rows
    assertEquals(List("column_name" -> "ordinal_position", "name" -> "1"),
      out.slice(17, 19).map(_.split("\t")).map(r => r(3) -> r(16)))
    assertEquals(List("> !tabletypes", "TABLE_TYPE", "MANAGED_TABLE", "EXTERNAL_TABLE",
      "> !primarykeys", "TABLE_CAT\tTABLE_SCHEM\tTABLE_NAME\tCOLUMN_NAME\tKEY_SEQ\tPK_NAME",
      "> !functions", "FUNCTION_CAT\tFUNCTION_SCHEM\tFUNCTION_NAME\tREMARKS\tFUNCTION_TYPE\tSPECIFIC_NAME"),
      out.slice(19, 27))
    // The function list is long, so only the presence of one known row is checked rather than its
    // position.
    assertTrue(out.contains("\t\tabs\t\t2\tcom.huawei.dli.FunctionFakeClass"))
  }

  @Test def emptyDatabaseNameIsRefused(): Unit = {
    val dialect = new DliDialect
    // The query builders are called directly, with a null session and catalog, so an empty
    // database name must fail before any SQL is produced.
    assertThrows(classOf[DliException], () => dialect.getTablesQuery(null, "", "orders", null))
    assertThrows(classOf[DliException], () => dialect.getColumnsQuery(null, null, "", "orders", null))
  }
}
