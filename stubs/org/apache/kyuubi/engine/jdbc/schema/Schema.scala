// Stand-in for Apache Kyuubi's org.apache.kyuubi.engine.jdbc.schema.{Row, Column, Schema}: the rows and
// column descriptions the JDBC engine's operations produce.
package org.apache.kyuubi.engine.jdbc.schema

case class Row(values: List[Any])

case class Column(
    name: String,
    typeName: String,
    sqlType: Int,
    precision: Int,
    scale: Int,
    label: String,
    displaySize: Int)

case class Schema(columns: List[Column])
