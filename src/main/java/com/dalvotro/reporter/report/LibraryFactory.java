/*
 * Creates H2 database files that hold a library. A fixed list of DDL statements builds property
 * and value tables, article and section tables whose names must be unique per parent, and an H2
 * full-text index over article names and text. ReportFactory also calls addLibrary on its own
 * connection. addLibrary lays down that schema and then seeds a root section and a version
 * property through Library. create builds the file, closes the setup connection and reopens the
 * file through Library.open, returning null after printing any failure.
 */
package com.dalvotro.reporter.report;

import com.dalvotro.main.Exceptions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class LibraryFactory {

    /**
     * The statements run in array order, so the FT_INIT alias is registered and called before the
     * full-text procedures it provides are used. The plain CREATE TABLE statements fail with
     * SQLException on a database that already has these tables.
     */
    private static final String[] SQLCreateLibraryStmts = new String[]{
        "CREATE TABLE properties_table (key VARCHAR, key2 VARCHAR, value OTHER, value2 BLOB,type INT, id IDENTITY  PRIMARY KEY)",
        "CREATE INDEX index_properties ON properties_table(key, key2)",
        "CREATE TABLE values_table (key VARCHAR, key2 VARCHAR, value OTHER, value2 BLOB,type INT, id IDENTITY  PRIMARY KEY)",
        "CREATE INDEX index_values ON values_table(key, key2)",
        "CREATE TABLE articles(uuid UUID, parent_uuid UUID,name VARCHAR(255) NOT NULL,text VARCHAR, revision_date DATE, sort_order INT, author SMALLINT, relevance INT DEFAULT 0, PRIMARY KEY (parent_uuid, uuid, sort_order))",
        "CREATE UNIQUE INDEX unique_articles ON articles(parent_uuid, name)",
        "CREATE TABLE article_sections(uuid UUID,parent_uuid UUID,name VARCHAR(255) NOT NULL,sort_order INT, author SMALLINT, PRIMARY KEY (parent_uuid, uuid, sort_order))",
        "CREATE UNIQUE INDEX unique_sections ON article_sections(parent_uuid, name)",
        "CREATE ALIAS IF NOT EXISTS FT_INIT FOR \"org.h2.fulltext.FullText.init\"",
        "CALL FT_INIT()",
        "CALL FT_DROP_INDEX('PUBLIC', 'ARTICLES')",
        "CALL FT_CREATE_INDEX('PUBLIC', 'ARTICLES', 'NAME, TEXT')"};


    /**
     * One Statement serves every command. The finally block closes it even when a command throws.
     * A failing command stops the ones after it, and this method does not undo earlier commands.
     */
    private static void executeStmts(Connection conn, String[] commands) throws SQLException {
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
     * The schema must exist first, because createRootSection and setProperty write into the tables
     * it creates.
     */
    public static void addLibrary(String name, Connection conn) throws SQLException {
        executeStmts(conn, SQLCreateLibraryStmts);

        // create a root section
        Library lib = new Library(conn);
        lib.createRootSection(name);
        lib.setProperty(Library.version, Library.current_version);


    }

    /**
     * Loads the H2 driver by class name and connects to "jdbc:h2:" plus filename as sa with an
     * empty password. If setup throws, the connection is closed before the exception is rethrown,
     * so the caller never receives a half-built connection.
     */
    private Connection CreateDB(String filename) throws SQLException, ClassNotFoundException {
        Class.forName("org.h2.Driver");
        Connection conn = DriverManager.getConnection("jdbc:h2:" + filename, "sa", "");
        try {
            addLibrary("Library", conn);
            conn.commit();
        } catch (SQLException ex) {
            conn.close();
            throw ex;
        }
        return conn;
    }

    /**
     * The setup connection is closed before Library.open opens the same file again. Any exception
     * is printed and null is returned.
     */
    public Library create(String filename) {
        try {
            Connection conn = CreateDB(filename);
            conn.close();
            Library library = new Library();
            library.open(filename);
            return library;
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
        return null;

    }
}
