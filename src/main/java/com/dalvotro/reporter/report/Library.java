/*
 * Stores a tree of sections and articles, plus two key/value tables, in an H2 database reached
 * through one shared JDBC connection. The connection is set either by open, which connects to an
 * existing H2 file, or by the constructor that takes a Connection, and it must be set before any
 * query method runs. Section and Article are inner classes built on LibraryItem: each keeps its
 * column values in a map and writes them back with an INSERT or an UPDATE through the enclosing
 * Library's connection. LibraryItems lists the children of one parent row ordered by sort_order
 * and renumbers sort_order whenever items are added, pasted or deleted. The property and value
 * helpers write through one shared upsert that checks for a row and then updates it or inserts
 * one, committing afterwards.
 */
package com.dalvotro.reporter.report;

import com.dalvotro.main.Exceptions;
import com.dalvotro.main.StringUtils;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Library {

    public final static String current_version = "3.0";
    /**
     * Key under which getVersion reads the stored version string from PROPERTIES_TABLE.
     */
    static final String version = "LIBRARY_VERSION";
    /**
     * Fixed UUID with both halves given as 0 and 1; createRootSection writes the root row under it
     * and getRootSection looks that row up by it.
     */
    public UUID ROOT_UUID = new UUID(0, 1);
    /**
     * Null until open or the Connection constructor sets it; every query method and every inner
     * item uses it directly.
     */
    private Connection conn = null;
    /**
     * Database path without the ".h2.db" suffix; it stays null when the Library is built from a
     * Connection.
     */
    private String sFileName;
    /**
     * Cached root section, filled on the first successful getRootSection lookup.
     */
    Section root = null;

    public Library() {
    }

    public Library(Connection conn) {
        this.conn = conn;
    }

    public String getFileName() {
        return sFileName;
    }

    /**
     * Returns null when no property row exists; a stored value that is not a String fails the cast
     * with ClassCastException.
     */
    String getVersion() throws Exception {
        return (String) getProperty(version);
    }

    /**
     * Example: "data/lib.h2.db" becomes "data/lib", and the URL is
     * "jdbc:h2:data/lib;IFEXISTS=TRUE", so H2 refuses to connect unless that database already
     * exists. Both driver and SQL errors are printed and then rethrown wrapped in a plain
     * Exception.
     */
    public void open(String filename) throws Exception {
        try {
            // Loads the H2 driver class so DriverManager can resolve the jdbc:h2 URL.
            Class.forName("org.h2.Driver");
            sFileName = filename.endsWith(".h2.db") ? filename.substring(0, filename.length() - ".h2.db".length()) : filename;
            conn = DriverManager.getConnection("jdbc:h2:" + sFileName + ";IFEXISTS=TRUE", "sa", "");
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
            throw new Exception("Report open error", ex);
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
            throw new Exception("Report open error", ex);
        }
    }

    /**
     * Commits before closing and then clears conn, so a second call does nothing. When the Library
     * was built from a Connection, sFileName is null, and since "" does not equal null that
     * connection is still committed and closed here.
     */
    public void close() throws Exception {
        try {
            if (conn != null && !"".equals(sFileName)) {
                conn.commit();
                conn.close();
                conn = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new Exception("Library close error", ex);
        }
    }

    /**
     * Creates a new root section, and stores it on the database.
     *
     * @param name - the name of the new section
     */
    public void createRootSection(String name) {
        // Writes the root row with an empty parent_uuid and sort_order 0. It does not fill the
        // root cache, and an SQL error is only printed, so the caller gets no signal of failure.
        try {
            PreparedStatement stmt = conn.prepareStatement(
                    "INSERT INTO article_sections (uuid, parent_uuid, name, sort_order, author) VALUES (?,'',?, 0, 0 )");
            stmt.setString(1, ROOT_UUID.toString());
            stmt.setString(2, name);
            stmt.execute();
            stmt.close();
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * A cached root is returned without a query; when no root row exists, root stays null and the
     * next call queries again.
     */
    public Section getRootSection() {
        if (root != null) {
            return root;
        }

        try {
            Statement stmt = conn.createStatement();

            String query = "SELECT * FROM article_sections WHERE uuid = '" + ROOT_UUID.toString() + "'";
            ResultSet rs = stmt.executeQuery(query);

            if (rs.next()) {
                root = new Section(rs);
            }
            stmt.close();
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
        }
        return root;

    }

    /**
     * Trims through StringUtils.itrim and then rejects any name that still contains an underscore;
     * for example "my_report" throws, while a name without underscores is returned trimmed.
     */
    public static String validateName(String name) throws java.io.UnsupportedEncodingException {
        String s = StringUtils.itrim(name);
        if (s.contains("_")) {
            throw new java.io.UnsupportedEncodingException("can not use underscore in name");
        }
        return s;
    }
    /*
     * Article functions
     *
     */

    public Article findArticle(UUID uuid) {
        // The assert only runs when assertions are enabled, so a null uuid otherwise fails with
        // NullPointerException at uuid.toString(). The finally block closes the statement on both
        // the return path and the fall-through path. The method returns null when no row matches
        // or when an SQLException is printed.
        try {
            assert uuid != null;
            Statement stmt = conn.createStatement();
            try {
                String myStmt = String.format("SELECT * FROM articles WHERE uuid='%s'", uuid.toString());
                ResultSet rs = stmt.executeQuery(myStmt);
                if (rs.first()) {
                    return new Article(rs);
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
        }
        return null;
    }

    public Section findSection(UUID uuid) {
        // Works like findArticle but against article_sections, returning the first matching row as
        // a Section or null.
        try {
            assert uuid != null;
            Statement stmt = conn.createStatement();
            try {
                String myStmt = String.format("SELECT * FROM article_sections WHERE uuid='%s'", uuid.toString());
                ResultSet rs = stmt.executeQuery(myStmt);
                if (rs.first()) {
                    return new Section(rs);
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
        }
        return null;
    }

    /**
     * Each element is cast to UUID, so a non-UUID element throws ClassCastException. Ids with no
     * row are skipped, so the result can be shorter than the input: three ids with one missing
     * give an array of two.
     */
    public Article[] findArticles(Object[] uuids) {
        ArrayList<Article> articles = new ArrayList<>();

        for (int idx = 0; idx < uuids.length; idx++) {
            Article found = findArticle((UUID) uuids[idx]);
            if (found != null) {
                articles.add(found);
            }
        }
        return articles.toArray(new Article[articles.size()]);
    }

    /**
     * Runs H2's full-text FT_SEARCH with limit 0 and offset 0, which H2 treats as no limit; each
     * hit carries a QUERY column naming a table and a row condition. That text is appended to
     * "SELECT * FROM " to fetch the row, and only the first row of each hit becomes an Article.
     */
    public Article[] searchArticles(String searchText) {
        ArrayList<Article> articles = new ArrayList<>();

        try {
            PreparedStatement stmt = conn.prepareStatement("SELECT * FROM FT_SEARCH(?,0,0)");
            stmt.setString(1, searchText);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Statement stmt2 = conn.createStatement();
                String query = rs.getString("QUERY");
                ResultSet rs2 = stmt2.executeQuery("SELECT * FROM "+query);
                if (rs2.next()) {
                    Article article = new Article(rs2);
                    articles.add(article);
                }
                stmt2.close();

            }
            stmt.close();
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
        }

        return articles.toArray(new Article[articles.size()]);
    }

    /*
     * PROPERTIES TABLE
     * generally used by routines to store specialized data in a single property
     *      under a unique key'
     */
    /**
     * routine to find a stored property and return it
     */
    Object getProperty(String key, String key2) throws Exception {
        // Returns the VALUE column of the first row whose KEY matches and, when key2 is non-null,
        // whose KEY2 also matches; with key2 null, KEY2 is not filtered, so any row with that KEY
        // can match. It returns null when no row matches.
        Object value = null;
        Statement stmt = conn.createStatement();

        String query = "SELECT VALUE FROM PROPERTIES_TABLE WHERE KEY='" + key + "'";
        if (key2 != null) {
            query += " AND KEY2='" + key2 + "'";
        }
        ResultSet rs = stmt.executeQuery(query);
        if (rs.next()) {
            value = rs.getObject("VALUE");
        }
        stmt.close();
        return value;
    }

    /**
     * routine to find a stored property and return it
     */
    Object getProperty(String key) throws Exception {
        // Single-key form; passes a null key2, so KEY2 is ignored in the lookup.
        return getProperty(key, null);
    }

    /**
     * Same lookup as getProperty, but reads the VALUE2 column as a Blob.
     */
    Blob getPropertyBLOB(String key, String key2) throws Exception {
        Blob value = null;
        Statement stmt = conn.createStatement();

        String query = "SELECT VALUE2 FROM PROPERTIES_TABLE WHERE KEY='" + key + "'";
        if (key2 != null) {
            query += " AND KEY2='" + key2 + "'";
        }
        ResultSet rs = stmt.executeQuery(query);
        if (rs.next()) {
            value = rs.getBlob("VALUE2");
        }
        stmt.close();
        return value;
    }

    Blob getPropertyBLOB(String key) throws Exception {
        return getPropertyBLOB(key, null);
    }

    /**
     * Upserts into the VALUE column of PROPERTIES_TABLE through set, which commits.
     */
    void setProperty(String key, String key2, Object value) throws SQLException {
        set("PROPERTIES_TABLE", key, key2, value);
    }

    void setProperty(String key, Object value) throws SQLException {
        setProperty(key, null, value);
    }

    /**
     * Upserts into the VALUE2 column of PROPERTIES_TABLE through setBLOB, which commits.
     */
    void setPropertyBLOB(String key, String key2, Blob value) throws SQLException {
        setBLOB("PROPERTIES_TABLE", key, key2, value);
    }

    void setPropertyBLOB(String key, Blob value) throws SQLException {
        setPropertyBLOB(key, null, value);
    }

    /*
     * VALUES TABLE
     */
    /**
     * routine to find a stored value and return it
     */
    Object getValue(String key, String key2) throws Exception {
        // Same lookup as getProperty, but against VALUES_TABLE.
        Object value = null;
        Statement stmt = conn.createStatement();

        String query = "SELECT VALUE FROM VALUES_TABLE WHERE KEY='" + key + "'";
        if (key2 != null) {
            query += " AND KEY2='" + key2 + "'";
        }
        ResultSet rs = stmt.executeQuery(query);
        if (rs.next()) {
            value = rs.getObject("VALUE");
        }
        stmt.close();
        return value;
    }

    Object getValue(String key) throws Exception {
        return getValue(key, null);
    }

    /**
     * Same lookup as getPropertyBLOB, but against VALUES_TABLE.
     */
    Blob getValueBLOB(String key, String key2) throws Exception {
        Blob value = null;
        Statement stmt = conn.createStatement();

        String query = "SELECT VALUE2 FROM VALUES_TABLE WHERE KEY='" + key + "'";
        if (key2 != null) {
            query += " AND KEY2='" + key2 + "'";
        }
        ResultSet rs = stmt.executeQuery(query);
        if (rs.next()) {
            value = rs.getBlob("VALUE2");
        }
        stmt.close();
        return value;
    }

    Blob getValueBLOB(String key) throws Exception {
        return getValueBLOB(key, null);
    }

    /**
     * Upserts into the VALUE column of VALUES_TABLE through set, which commits.
     */
    void setValue(String key, String key2, Object value) throws SQLException {
        set("VALUES_TABLE", key, key2, value);
    }

    /**
     * Upsert shared by setProperty and setValue: a SELECT decides between UPDATE and INSERT, then
     * a PreparedStatement writes the value and the change is committed. Keys appear inline in the
     * WHERE text but are bound as parameters on INSERT.
     */
    private void set(String table, String key, String key2, Object value) throws SQLException {
        boolean isUpdate = false;
        Statement stmt = conn.createStatement();

        String query = "SELECT 1 FROM " + table + " WHERE KEY='" + key + "'";
        if (key2 != null) {
            query += " AND KEY2='" + key2 + "'";
        }
        ResultSet rs = stmt.executeQuery(query);
        // Any matching row switches to an UPDATE of VALUE only, leaving KEY, KEY2 and VALUE2 as
        // they are.
        if (rs.first()) {
            isUpdate = true;
            query = "UPDATE " + table + " SET VALUE = ? WHERE KEY='" + key + "'";
            if (key2 != null) {
                query += " AND KEY2='" + key2 + "'";
            }
        } else {
            // Example: with key2 null this builds "INSERT INTO VALUES_TABLE (KEY, VALUE)
            // VALUES(?,?)"; with key2 set it builds "(KEY, KEY2, VALUE) VALUES(?,?,?)".
            query = "INSERT INTO " + table + " (KEY";
            if (key2 != null) {
                query += ", KEY2";
            }
            query += ", VALUE) VALUES(?";
            if (key2 != null) {
                query += ",?";
            }
            query += ",?)";
        }
        stmt.close();

        PreparedStatement prep = conn.prepareStatement(query);
        if (isUpdate) {
            // On UPDATE the keys are already part of the SQL text, so the value is the only
            // parameter and sits at index 1.
            prep.setObject(1, value, java.sql.Types.JAVA_OBJECT);
        } else {
            prep.setObject(1, key);
            if (key2 != null) {
                prep.setObject(2, key2);
            }
            // The value follows the key parameters: index 2 without key2 and index 3 with it,
            // matching the INSERT text built above.
            int valueIndex = key2 == null ? 2 : 3;
            prep.setObject(valueIndex, value, java.sql.Types.JAVA_OBJECT);
        }
        prep.executeUpdate();
        prep.close();
        // Commits right after the write, so every set call is its own committed change.
        conn.commit();
    }

    void setValue(String key, Object value) throws SQLException {
        setValue(key, null, value);
    }

    void setValueBLOB(String key, String key2, Blob value) throws SQLException {
        setBLOB("VALUES_TABLE", key, key2, value);
    }

    void setValueBLOB(String key, Blob value) throws SQLException {
        setValueBLOB(key, null, value);
    }

    /**
     * Same upsert as set but for the VALUE2 column, using setBlob; on UPDATE, VALUE is left
     * untouched.
     */
    private void setBLOB(String table, String key, String key2, Blob value) throws SQLException {
        boolean isUpdate = false;
        Statement stmt = conn.createStatement();

        String query = "SELECT 1 FROM " + table + " WHERE KEY='" + key + "'";
        if (key2 != null) {
            query += " AND KEY2='" + key2 + "'";
        }
        ResultSet rs = stmt.executeQuery(query);
        if (rs.first()) {
            isUpdate = true;
            query = "UPDATE " + table + " SET VALUE2 = ? WHERE KEY='" + key + "'";
            if (key2 != null) {
                query += " AND KEY2='" + key2 + "'";
            }
        } else {
            query = "INSERT INTO " + table + " (KEY";
            if (key2 != null) {
                query += ", KEY2";
            }
            query += ", VALUE2) VALUES(?";
            if (key2 != null) {
                query += ",?";
            }
            query += ",?)";
        }
        stmt.close();

        PreparedStatement prep = conn.prepareStatement(query);
        if (isUpdate) {
            prep.setBlob(1, value);
        } else {
            prep.setObject(1, key);
            if (key2 != null) {
                prep.setObject(2, key2);
            }
            int valueIndex = key2 == null ? 2 : 3;
            prep.setBlob(valueIndex, value);
        }
        prep.executeUpdate();
        prep.close();
        conn.commit();
    }

    /**
     * Row wrapper shared by Section and Article. dirty marks unsaved changes and newRecord picks
     * INSERT or UPDATE in saveRecord. properties maps lowercase column names to values, while the
     * uuid is kept in its own field rather than in that map.
     */
    public class LibraryItem {

        boolean dirty = false;
        boolean newRecord = true;
        ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<>();
        private UUID uuid;
        private String tableName;

        /**
         * A new item gets a random UUID and keeps newRecord true, so its first save inserts a row.
         */
        LibraryItem(String tableName) {
            uuid = UUID.randomUUID();
            this.tableName = tableName;
        }

        /**
         * The table name is then taken from the result set metadata inside loadFromResults. An
         * SQLException is only printed, which can leave the item partly filled.
         */
        LibraryItem(ResultSet rs) {
            this.tableName = tableName;
            try {
                loadFromResults(rs);
            } catch (SQLException ex) {
                Exceptions.printStackTrace(ex);
            }
        }

        public UUID getUuid() {
            return uuid;
        }

        public Library getLibrary() {
            return Library.this;
        }

        /**
         * Only the field changes; the UPDATE in saveRecord uses the current uuid in its WHERE
         * clause, so changing it on a saved item points later writes at a different row.
         */
        public void setUuid(UUID uuid) {
            this.uuid = uuid;
            dirty = true;
        }
        /*
         * Properties
         */

        public UUID getParent_uuid() {
            // Cast from the stored value; returns null when no parent_uuid has been set or loaded.
            return (UUID) getObject("parent_uuid");
        }

        public void setParent_uuid(UUID parent_uuid) {
            putObject("parent_uuid", parent_uuid);
        }

        public String getName() {
            return (String) getObject("name");
        }

        public void setName(String name) {
            putObject("name", name);
        }

        /**
         * Unboxes the stored value, so calling it before sort_order is set or loaded throws
         * NullPointerException.
         */
        public int getSortOrder() {
            return (int) getObject("sort_order");
        }

        public void setSortOrder(int order) {
            putObject("sort_order", order);
        }

        protected String getTableName() {
            return tableName;
        }

        /**
         * The key "uuid" is answered from the field; every other key comes from the map, and the
         * map is rebuilt with load() if it has been cleared.
         */
        protected Object getObject(String key) {
            Object value;

            if (key.contentEquals("uuid")) {
                value = uuid;
            } else {
                if (properties == null) {
                    properties = new ConcurrentHashMap<>();
                    load();
                }
                value = properties.get(key);
            }

            return value;
        }

        /**
         * Writes to "uuid" are ignored, so only setUuid can change the id; any other key marks the
         * item dirty even when the value is unchanged.
         */
        protected void putObject(String key, Object obj) {
            if (!key.contentEquals("uuid")) {
                if (properties == null) {
                    properties = new ConcurrentHashMap<>();
                    load();
                }
                properties.put(key, obj);
                dirty = true;
            }
        }

        /**
         * Reloads columns from the row with this uuid; existing map entries are overwritten, not
         * cleared. It returns true even when no row was found, and false only when an SQLException
         * is printed.
         */
        public boolean load() {
            boolean loaded = false;
            try {
                getRecord();
                // loadFromResults goes through putObject, which sets dirty for each column, so the
                // flag is reset here after the read.
                dirty = false;

                loaded = true;
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            return loaded;
        }

        /**
         * Returns false and prints the error when the DELETE fails.
         */
        public boolean delete() {
            boolean deleted;
            try {
                deleteRecord();
                deleted = true;
            } catch (SQLException ex) {
                ex.printStackTrace();
                deleted = false;
            }
            return deleted;
        }

        /**
         * Returns false and prints the error on an SQLException; a clean item returns true without
         * touching the database.
         */
        public boolean save() {
            boolean saved;
            try {
                saveRecord();
                saved = true;
            } catch (SQLException ex) {
                ex.printStackTrace();
                saved = false;
            }
            return saved;
        }

        private void saveRecord() throws SQLException {
            // Nothing is written unless some setter or putObject has marked the item dirty.
            if (dirty) {
                if (newRecord) {
                    // first is never set true, so each key after "uuid" gets a leading comma.
                    // Example: keys name and sort_order give " (uuid,name,sort_order)" and "
                    // (?,?,?)".
                    boolean first = false;
                    String columns = " (";
                    String values = " (";
                    columns += "uuid";
                    values += "?";
                    String key;

                    for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
                        key = (String) it.next();
                        if (!(properties.get(key) instanceof LibraryItems)) {
                            if (!first) {
                                columns += ",";
                                values += ",";
                            }
                            columns += key;
                            values += "?";
                            first = false;
                        }
                    }
                    columns += ")";
                    values += ")";

                    String stmtS = "INSERT INTO " + getTableName() + columns + " VALUES" + values;
                    PreparedStatement stmt = conn.prepareStatement(stmtS);

                    // Parameters are bound by walking the same key set again, with uuid at index
                    // 1, so their order follows the iteration order used to build the column list.
                    int i = 1;
                    stmt.setObject(i++, getObject("uuid"));
                    for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
                        key = (String) it.next();
                        stmt.setObject(i++, properties.get(key));
                    }
                    stmt.executeUpdate();
                    stmt.close();
                    conn.commit();

                    // Later saves of this item take the UPDATE branch.
                    newRecord = false;
                } else {
                    // Builds "key = ?" pairs, skipping LibraryItems values and "uuid". Example:
                    // keys name and text give "UPDATE articles SET  name = ?,text = ?  WHERE
                    // uuid='...'".
                    boolean first = true;
                    String setS = " ";
                    String key;
                    for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
                        key = (String) it.next();
                        if (!(properties.get(key) instanceof LibraryItems) && !key.contentEquals("uuid")) {
                            if (!first) {
                                setS += ",";
                            }
                            setS += key;
                            setS += " = ?";
                            first = false;
                        }

                    }
                    setS += " ";
                    String stmtS = "UPDATE " + getTableName() + " SET " + setS
                            + " WHERE uuid='" + getUuid().toString() + "'";

                    PreparedStatement stmt = conn.prepareStatement(stmtS);

                    // Binding walks the key set in the same order as the SET clause, skipping
                    // "uuid" as that clause does.
                    int i = 1;
                    for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
                        key = (String) it.next();
                        if (!key.contentEquals("uuid")) {
                            stmt.setObject(i++, properties.get(key));
                        }
                    }

                    stmt.executeUpdate();
                    stmt.close();
                    conn.commit();
                }
                // Cleared after either INSERT or UPDATE, so an unchanged item is not written
                // again.
                dirty = false;
            }
        }

        /**
         * The table name is concatenated before formatting and the uuid fills the %s. The
         * in-memory properties and newRecord are left unchanged.
         */
        protected void deleteRecord() throws SQLException {
            Statement stmt = conn.createStatement();
            String myStmt = String.format("DELETE FROM " + getTableName() + " WHERE uuid = '%s'", getUuid().toString());
            stmt.executeUpdate(myStmt);
            stmt.close();

            dirty = false;
        }

        /**
         * Advances past a result set that is still before its first row, so callers may pass
         * either a fresh result set or one already positioned on a row.
         */
        private void loadFromResults(ResultSet rs) throws SQLException {
            if (rs.isBeforeFirst()) {
                rs.next();
            }

            ResultSetMetaData metaData = rs.getMetaData();
            // The item's table becomes the one reported for column 1, replacing whatever name the
            // constructor stored.
            tableName = metaData.getTableName(1);

            int total = metaData.getColumnCount();
            String columnName;
            Object value;
            for (int i = 1; i <= total; i++) {
                columnName = metaData.getColumnName(i);
                value = rs.getObject(i);
                // The uuid column is matched case-insensitively and goes to the field. Other
                // columns are stored under lowercase names, and null values are skipped, so they
                // leave any earlier map entry in place.
                if (columnName.equalsIgnoreCase("uuid")) {
                    uuid = (UUID) value;
                } else {
                    if (value != null) {
                        putObject(columnName.toLowerCase(), value);
                    }
                }
            }
            // A row read from the database is marked as existing, so its next save updates rather
            // than inserts.
            newRecord = false;
        }

        /**
         * Selects the row with this item's uuid and loads it if found; the connection is committed
         * even though the method only reads.
         */
        private void getRecord() throws SQLException {
            Statement stmt = conn.createStatement();

            String str = "SELECT * FROM " + getTableName() + " WHERE uuid='" + getUuid().toString() + "'";
            ResultSet rs = stmt.executeQuery(str);
            if (rs.next()) {
                loadFromResults(rs);
            }
            stmt.close();
            conn.commit();
        }

        /**
         * Copies all properties of another item into this one and marks it dirty.
         *
         * @param from the item to copy from
         */
        protected void copyProperties(LibraryItem from) {
            // putAll copies references to the same value objects into this map. This item keeps
            // its own uuid, since uuid is not held in the map, while parent_uuid, sort_order and
            // every other column are copied.
            properties.putAll(from.properties);
            dirty = true;
        }
    }

    /**
     * Pass-through iterator whose remove throws, so the list behind LibraryItems cannot shrink
     * through iteration; removal goes through delete, which also deletes the row and renumbers the
     * items after it.
     */
    private class NoRemoveIterator<E> implements Iterator<E> {

        Iterator<E> iterator;

        NoRemoveIterator(Iterator<E> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public E next() {
            return iterator.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("SectionsIterator.remove() - Not currently implimented!");
        }
    }

    /**
     * Children of one parent row in one table, held in parts in sort_order order. The add, paste
     * and delete methods keep each item's sort_order equal to its position in the list and save
     * every item whose position changes.
     */
    public abstract class LibraryItems<T extends LibraryItem> implements Iterable<T> {

        ArrayList<T> parts = null;
        LibraryItem parent;
        String tableName;

        /**
         * Initialize runs in the constructor, so creating the collection queries the database at
         * once.
         */
        private LibraryItems(LibraryItem parent, String tableName) {
            this.parent = parent;
            this.tableName = tableName;
            Initialize();
        }

        public String getTableName() {
            return tableName;
        }

        /**
         * parts is replaced before the query runs, so an SQLException (which is printed) leaves
         * the list empty or partly filled. Rows come back ordered by sort_order ascending and are
         * turned into items by the subclass factory.
         */
        private void Initialize() {
            try {
                parts = new ArrayList<>();

                Statement stmt = conn.createStatement();

                String query = "SELECT * FROM " + getTableName()
                        + " WHERE parent_uuid = '" + parent.getUuid().toString()
                        + "' ORDER BY sort_order ASC";
                ResultSet rs = stmt.executeQuery(query);

                while (rs.next()) {
                    T item = getLibraryItem(rs);
                    parts.add(item);
                }
                stmt.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Subclass hook that turns the current row into a Section or an Article.
         */
        protected abstract T getLibraryItem(ResultSet rs);

        /**
         * Reloads from the database if free() cleared the list; an out-of-range index throws
         * IndexOutOfBoundsException.
         */
        public T get(int index) {
            if (parts == null) {
                Initialize();
            }
            return parts.get(index);
        }

        public int size() {
            if (parts == null) {
                Initialize();
            }
            return parts.size();
        }

        @Override
        public Iterator<T> iterator() {
            if (parts == null) {
                Initialize();
            }
            return new NoRemoveIterator<>(parts.iterator());
        }

        /**
         * Returns the list itself, not a copy; unlike get, size and iterator it does not reload,
         * so after free() it returns null.
         */
        public List<T> toList() {
            return parts;
        }

        public Collection<T> toCollection() {
            return parts;
        }

        public void delete(int pos) {
            if (parts == null) {
                Initialize();
            }
            T part = parts.get(pos);
            delete(part);
        }

        /**
         * lastIndexOf uses equals, and LibraryItem does not override equals, so the same instance
         * must be passed. Example: [A0,B1,C2] minus B gives pos 1, B's row is deleted, and
         * reindex(1) sets C to sort_order 1 and saves it.
         */
        public void delete(T part) {
            if (parts == null) {
                Initialize();
            }
            int pos = parts.lastIndexOf(part);

            part.delete();
            parts.remove(part);

            reindex(pos);
        }

        /**
         * Appends the part under this parent with sort_order equal to its new index: a list of
         * three gives the new part sort_order 3. Saving then inserts it if it is new.
         */
        public void add(T part) {
            if (parts == null) {
                Initialize();
            }
            part.setParent_uuid(parent.getUuid());
            parts.add(part);
            part.setSortOrder(parts.size() - 1);
            part.save();
        }

        /**
         * Example: inserting at 1 into a list of three gives the new part sort_order 1, and
         * reindex(2) moves the old items at 1 and 2 to sort_order 2 and 3, saving each.
         */
        public void add(int index, T part) {
            if (parts == null) {
                Initialize();
            }
            part.setParent_uuid(parent.getUuid());
            parts.add(index, part);
            part.setSortOrder(index);
            part.save();

            reindex(index + 1);
        }

        /**
         * Does not reload, so it throws NullPointerException after free() until some reloading
         * call runs.
         */
        public int indexOf(T part) {
            return parts.indexOf(part);
        }

        /**
         * Unlike add, this keeps the part's own parent_uuid. With index -1 the part is appended
         * and first saved with sort_order -1; reindex(0) then renumbers the whole list, so the
         * part ends at size-1. Example: three items, then paste(-1, p) gives p sort_order 3.
         */
        public void paste(int index, T part) {
            if (parts == null) {
                Initialize();
            }
            if (index == -1) {
                parts.add(part);
            } else {
                parts.add(index, part);
            }
            part.setSortOrder(index);
            part.save();

            reindex(index + 1);
        }

        private void reindex() {
            reindex(0);
        }

        /**
         * setSortOrder always marks the item dirty, so each item from startFrom onward is written
         * even if its number is unchanged.
         */
        private void reindex(int startFrom) {
            if (parts == null) {
                Initialize();
            }
            for (int i = startFrom; i < parts.size(); i++) {
                T part = parts.get(i);
                part.setSortOrder(i);
                part.save();
            }
        }

        // frees the loaded items; they are reloaded on next access
        public void free() {
            parts = null;
        }

        /**
         * requests a reload from the database
         *
         */
        public void refresh() {
            // Rebuilds parts from the database with new item instances, so references held from
            // earlier calls are no longer in the list.
            Initialize();
        }
    }

    /*
     * Section
     */
    public class Section extends LibraryItem {

        /**
         * Both collections are created on first request and query the database when created;
         * free() clears them.
         */
        private Sections children = null;
        Articles articles = null;

        /**
         * A new section for the article_sections table with a random UUID, not yet saved.
         */
        public Section() {
            super("article_sections");
        }

        private Section(ResultSet rs) {
            super(rs);
        }

        @Override
        public String toString() {
            return super.getName();
        }

        /**
         * Looks up the row named by parent_uuid; if several match, the last one wins. A null
         * parent_uuid throws NullPointerException, which is not caught here.
         */
        public Section getParentSection() {
            Section section = null;

            try {
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM article_sections WHERE uuid = '"
                        + getParent_uuid().toString() + "'");

                while (rs.next()) {
                    section = new Section(rs);
                }
                stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
                section = null;
            }

            return section;
        }

        /**
         * creates a deep copy of the section, but with new assigned UUIDs
         *
         * @return Section - a new Section
         */
        public Section copy() {
            // The new section gets a fresh random UUID. Its subsection list is read for that new
            // UUID, and each recursive copy is added to it, which sets the copy's parent_uuid to
            // the new UUID and saves it. The new section's own row is saved last, after all its
            // children are saved.
            Section newSection = new Section();
            newSection.copyProperties(this);

            Sections newSections = newSection.getSubSections();
            Sections sections = this.getSubSections();

            for (Section sec : sections) {
                Section newSec = sec.copy();
                newSections.add(newSec);
            }

            newSection.save();
            return newSection;
        }

        /*
         * delete
         *
         * includes a recursive delete of all subItem's.
         */
        @Override
        public boolean delete() {
            // Deletes depth-first: each subsection (recursively), then this section's articles,
            // then its own row. The child delete results are ignored; only a failure of this
            // section's own DELETE returns false.
            try {
                Sections sections = this.getSubSections();
                for (Section sec : sections) {
                    sec.delete();
                }
                for (Article article : getArticles()) {
                    article.delete();
                }
                deleteRecord();
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /*
         * children
         */
        public Sections getSubSections() {
            // First call loads this section's child sections ordered by sort_order.
            if (children == null) {
                children = new Sections(this);
            }
            return children;
        }

        /**
         * getArticles
         *
         * @return the articles of this section
         */
        public Articles getArticles() {
            // First call loads the rows in the Articles table whose parent_uuid is this section.
            if (articles == null) {
                articles = new Articles(this);
            }
            return articles;
        }

        /**
         * frees the loaded articles and subsections of this section
         *
         */
        public void free() {
            // The next getSubSections or getArticles call builds a new collection and reads the
            // database again.
            articles = null;
            children = null;
        }

    }

    public class Sections extends LibraryItems<Section> {

        /**
         * Calls getRootSection while constructing, so the root row is looked up before this
         * collection loads.
         */
        private Sections() {
            super(getRootSection(), "article_sections");
        }

        private Sections(Section parent) {
            super(parent, "article_sections");
        }

        @Override
        protected Section getLibraryItem(ResultSet rs) {
            return new Section(rs);
        }

        /**
         * adds a sub section
         *
         * @param name
         * @return section
         */
        public Section add(String name) {
            // Creates a section with the given name, appends it with the next sort_order and
            // inserts it.
            Section newSection = new Section();
            newSection.setName(name);
            add(newSection);
            return newSection;
        }
    }

    // links to Articles in the articles table
    public class Articles extends LibraryItems<Article> {

        /**
         * H2 folds unquoted identifiers to upper case, so "Articles" names the same table as
         * "articles".
         */
        private Articles(Section parent) {
            super(parent, "Articles");
        }

        @Override
        protected Article getLibraryItem(ResultSet rs) {
            return new Article(rs);
        }

        /**
         * adds a new article
         *
         * @param title - the name of the article
         * @param content - the content of the article
         * @return a newly added Article
         */
        public Article add(String title, String content) {
            // Creates an article with the given title and text, then appends and saves it through
            // add, which also stamps revision_date.
            Article newArticle = new Article();
            newArticle.setName(title);
            newArticle.setText(content);
            add(newArticle);

            return newArticle;
        }

    }

    /*
     * Article
     */
    public class Article extends LibraryItem {

        /**
         * A new article for the articles table with a random UUID, not yet saved.
         */
        public Article() {
            super("articles");
        }

        private Article(ResultSet rs) {
            super(rs);
        }

        @Override
        public String toString() {
            return super.getName();
        }

        /**
         * Same lookup as Section.getParentSection: the last matching row wins, and a null
         * parent_uuid throws NullPointerException.
         */
        public Section getParentSection() {
            Section section = null;
            try {
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM article_sections WHERE uuid = '"
                        + getParent_uuid().toString() + "'");

                while (rs.next()) {
                    section = new Section(rs);
                }
                stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
                section = null;
            }
            return section;
        }

        /**
         * The copy gets a new UUID but keeps the source's parent_uuid and sort_order, so after a
         * reload it appears under the same section with the same sort_order; it is not added to
         * any loaded Articles list.
         */
        public Article copy() {
            Article newArticle = new Article();
            newArticle.copyProperties(this);
            newArticle.save();

            return newArticle;
        }

        /**
         * Deletes only this article's row; it returns false and prints the error if the DELETE
         * fails.
         */
        @Override
        public boolean delete() {
            boolean deleted;
            try {
                deleteRecord();
                deleted = true;
            } catch (SQLException e) {
                e.printStackTrace();
                deleted = false;
            }
            return deleted;
        }

        public String getText() {
            return (String) getObject("text");
        }

        public void setText(String text) {
            putObject("text", text);
        }

        @Override
        public boolean save() {
            // The new timestamp also marks the item dirty, so every save writes the row, even one
            // with no other change.
            this.putObject("revision_date", new Date());
            return super.save();
        }
    }
}
