/*
 * Builds the H2 database files used as report templates and upgrades older ones. Each entry in
 * report_tables names a table that is created with a shared set of part columns and then widened
 * with one ALTER TABLE per extra column. The other tables and indexes follow, then a "Template
 * Help" library from LibraryFactory, then the version property. create builds the file, closes
 * that connection, reopens the file through Report.open and marks it as a template. Update adds
 * the columns that files from older versions lack.
 */
package com.dalvotro.reporter.report;

import com.dalvotro.main.Exceptions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class ReportFactory {

    /**
     * Row 0 of each entry holds only the table name, and each later row is a column name and SQL
     * type pair. These tables are created before SQLCreateStmts runs, because index_required needs
     * Items and its prop_requirement column. Unquoted names are case-insensitive in H2, so "items"
     * matches "Items".
     */
    private static final String[][][] report_tables = new String[][][]{
        {{"Sections"},
            {"prop_helphints", "ARRAY"},
            {"prop_type", "INT"},
            {"prop_flag", "INT"},
            {"val_flag", "INT"}},
        {{"Items"},
            {"prop_helphints", "ARRAY"},
            {"prop_library", "ARRAY"},
            {"val_summarize", "BOOLEAN"},
            {"val_flag", "INT"},
            {"prop_requirement", "INT"},
            {"prop_answer_format", "VARCHAR"},
            {"prop_answer_type", "VARCHAR"}},
        {{"Comments"},
            {"val_comment", "VARCHAR"}},
        {{"QuickComments"},
            {"prop_comment", "VARCHAR"},
            {"prop_type", "INT"}},
        {{"Pictures"},
            {"val_handling", "INT"},
            {"val_type", "INT"},
            {"val_picture", "BLOB"},
            {"val_file", "VARCHAR"},
            {"val_xml", "VARCHAR"}},
        {{"Pages"},
            {"prop_type", "INT"},
            {"prop_text", "VARCHAR"},
            {"prop_toprint", "BOOLEAN"}}};
    /**
     * Runs after the part tables exist, in array order, through executeStmts.
     */
    private static final String[] SQLCreateStmts = new String[]{
        "CREATE INDEX index_required ON items(prop_requirement, prop_uuid, prop_parent_uuid)",
        "CREATE TABLE Media ( prop_uuid UUID, prop_parent_uuid UUID, prop_sort_order INT DEFAULT 0, prop_name VARCHAR, prop_hint VARCHAR, prop_description VARCHAR, val_mime_type VARCHAR, val_data BLOB, val_uri VARCHAR, PRIMARY KEY (prop_sort_order, prop_parent_uuid, prop_uuid, val_mime_type))",
        "CREATE TABLE Notes(uuid UUID NOT NULL, reportpart_uuid UUID,mime_type VARCHAR(255) NOT NULL, note BLOB, uri VARCHAR, revision_date DATE,  sort_order INT, PRIMARY KEY (reportpart_uuid, uuid, sort_order))",
        "CREATE TABLE Parts(item IDENTITY,class_uuid UUID NOT NULL,class_name VARCHAR(255) NOT NULL,class_persist OTHER, sort_order INT)",
        "CREATE INDEX index_parts ON Parts(item, class_uuid, sort_order)",
        "CREATE TABLE Objects(object_uuid UUID NOT NULL,object_persist OTHER NOT NULL,PRIMARY KEY (object_uuid))"
    };

    /**
     * Written into each new file and returned by Update. Update compares against literal versions,
     * so each new version needs its own branch there.
     */
    static public final float current_version = 3.1f;

    /**
     * Example: a file at 3.0 gets Sections.val_flag added and 3.1 is returned, while a file at 3.1
     * or later is left unchanged. This method does not store the returned version, and a null
     * report_version throws NullPointerException when unboxed.
     */
    public static Float Update(Connection conn, Float report_version) throws SQLException {
        if (report_version < 3.1f) {
            addColumn(conn, "Sections", "val_flag", "INT");
        }
        return current_version;
    }

    /**
     * Runs the commands in order on one Statement and closes it in finally. The first failure
     * stops the rest.
     */
    void executeStmts(Connection conn, String[] commands) throws SQLException {


        Statement stmt = conn.createStatement();
        try {
            for (String command : commands) {
                stmt.execute(command);
            }
        } finally {
            stmt.close();
        }

    }

    /**
     * The setup connection is closed before Report.open reopens the file, and the type is then set
     * to TEMPLATE. Any failure is printed and null is returned.
     */
    public Report create(String filename) {
        try {
            Connection conn = CreateDB(filename);
            conn.close();
            Report report = new Report();
            report.open(filename);
            report.setType(Report.REPORT_TYPE.TEMPLATE);
            return report;
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
        return null;

    }

    /**
     * The order is part tables, then their extra columns, then the other statements, then the
     * library, then the version. addColumn and createReportPartTable commit after each step, so if
     * a later step fails, the earlier tables stay in the file. The connection is then closed and
     * the exception rethrown.
     */
    private Connection CreateDB(String filename) throws SQLException, ClassNotFoundException {

        Class.forName("org.h2.Driver");
        Connection conn = DriverManager.getConnection("jdbc:h2:" + filename, "sa", "");

        try {
            for (String[][] table : report_tables) {
                String t = table[0][0];
                createReportPartTable(conn, t);


                for (int i = 1; i < table.length; i++) {
                    String col = table[i][0];
                    String type = table[i][1];
                    addColumn(conn, t, col, type);
                }
            }
            executeStmts(conn, SQLCreateStmts);
            LibraryFactory.addLibrary("Template Help", conn);

            // set the properties
            new Library(conn).setProperty(Report.VERSION, Float.valueOf(current_version));
            conn.commit();
        } catch (SQLException ex) {
            conn.close();
            throw ex;
        }
        return conn;
    }

    /**
     * Builds the SQL by joining strings. For example, ("Sections", "val_flag", "INT") gives "ALTER
     * TABLE Sections ADD val_flag INT". The commit right after it also commits any changes the
     * caller had pending on this connection.
     */
    static public void addColumn(Connection conn, String table, String column, String type) throws SQLException {
        Statement stmt = conn.createStatement();
        String sql = "ALTER TABLE " + table + " ADD " + column + " " + type;
        stmt.executeUpdate(sql);
        stmt.close();
        conn.commit();

    }

    /**
     * Every part table gets these columns. The key starts with prop_sort_order, which defaults to
     * 0, so the same uuid under one parent may appear again at a different sort order.
     */
    void createReportPartTable(Connection conn, String name) throws SQLException {
        Statement stmt = conn.createStatement();
        String sql = "CREATE TABLE " + name + " (prop_uuid UUID"
                + ",prop_parent_uuid UUID"
                + ",prop_sort_order INT DEFAULT 0"
                + ", prop_name VARCHAR"
                + ", prop_hint VARCHAR"
                + ", prop_description VARCHAR"
                + ", prop_score INT"
                + ", val_score INT"
                + ", prop_deleted BOOLEAN"
                + ", PRIMARY KEY (prop_sort_order, prop_parent_uuid, prop_uuid))";

        stmt.executeUpdate(sql);
        stmt.close();
        conn.commit();

    }

    class TableDef {

        String Name;
        String[][] Columns;

        TableDef(String Name, String[][] Columns) {
            this.Name = Name;
            this.Columns = Columns;
        }
    }
}
