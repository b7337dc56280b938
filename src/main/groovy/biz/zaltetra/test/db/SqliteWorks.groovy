/*
 * Builds SQL strings by interpolating the given names, fields and values, then runs them over one
 * JDBC connection to a SQLite file that is opened when the object is constructed. Selects return
 * the live ResultSet, inserts and creates return update counts, and any exception is printed and
 * null returned instead. close ends the shared connection.
 */
package biz.zaltetra.test.db

import groovy.sql.Sql

import java.sql.Connection
import java.sql.Statement

class SqliteWorks {

    private String dbLocation = "jdbc:sqlite:testdb.db"
    private String dbDriver = "org.sqlite.JDBC"

    /**
     * Field initializers run in order, so the URL and driver must be declared above this line and
     * the connection below it.
     */
    private Sql sql = Sql.newInstance(dbLocation, dbDriver)
    private Connection connection = sql.getConnection()
    private int queryTimeOut = 30

    def selectFrom(String tableName,
                   def fields = "*",
                   def limit = 0,
                   def offset = 0) {
        // A collection or array of column names becomes one list, e.g. ["id","name"] gives
        // "id,name".
        if (isCollection(fields)) {
            fields = fields.join(',')
        }
        String strSql = "SELECT ${fields} FROM ${tableName} "
        // A limit of 0 or less adds no LIMIT clause. SQLite's "LIMIT offset, count" form means
        // limit 10, offset 20 skips 20 rows and returns the next 10.
        if (limit > 0) {
            strSql = strSql + "LIMIT  ${offset}, ${limit}"
        }
        Statement statement = connection.createStatement()
        try {
            return statement.executeQuery(strSql)
        }
        catch (Exception ex) {
            return println("[BAS] ERROR: ${ex}")
        }
    }

    def selectFromWhere(String tableName,
                        def fields,
                        String strCondition,
                        def limit = 0,
                        def offset = 0) {
        if (isCollection(fields)) {
            fields = fields.join(',')
        }
        // The condition is inserted verbatim, so it must be complete SQL.
        String strSql = "SELECT ${fields} FROM ${tableName} WHERE ${strCondition} "
        if (limit > 0) {
            strSql = strSql + "LIMIT ${offset}, ${limit}"
        }
        Statement statement = connection.createStatement()
        try {
            return statement.executeQuery(strSql)
        }
        catch (Exception ex) {
            return println("[BAS] ERROR: ${ex}")
        }
    }

    def insertInto(String tableName,
                   String... tableValues) {
        // Values are joined as given, so text must carry its own quotes, e.g. "1", "'a'" gives
        // VALUES (1,'a').
        String strSQL = "INSERT INTO ${tableName} VALUES (" + tableValues.join(',') + ")"

        Statement statement = connection.createStatement()
        try {
            return statement.executeUpdate(strSQL)
        }
        catch (Exception ex) {
            return println("[BAS] ERROR: ${ex}")
        }
        finally {
            statement.close()
        }
    }

    // Drops any existing table of that name before creating it
    def createTable(String strTableName, String... strTblFields) {
        // With no column definitions, it returns false without touching the database.
        if (strTblFields.length == 0)
            return false

        connection = sql.getConnection()
        String strSqlDrop = "DROP TABLE IF EXISTS ${strTableName}"
        String strSqlCreate = "CREATE TABLE ${strTableName} (" + strTblFields.join(',') + ")"

        Statement statement = null
        try {
            statement = connection.createStatement()
            statement.setQueryTimeout(60)
            // The drop runs first, so an existing table and its rows are lost.
            statement.execute(strSqlDrop)
            return statement.executeUpdate(strSqlCreate)
        }
        catch (Exception ex) {
            return println(ex.getStackTrace())
        }
        finally {
            statement?.close()
        }
    }

    def close() {
        if (connection) {
            if (!connection.isClosed()) {
                return connection.close()
            }
        } else return null
    }

    // True for collections and arrays
    private static def isCollection(def object) {
        // Object[] matches arrays of any reference type but not primitive arrays such as int[].
        return [Collection, Object[]].any {
            it.isAssignableFrom(object.getClass())
        }
    }

}
