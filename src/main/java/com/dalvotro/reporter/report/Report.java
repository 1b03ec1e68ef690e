/*
 * Maps a report's H2 database onto a tree of Java objects and writes each edit straight back with
 * prepared statements. Report opens the file, brings an older version up to date through
 * ReportFactory, and owns the one Connection that the inner classes use through rows() and
 * execute(). Each row becomes a Report_part whose values map is read, changed with putObject and
 * written by save(). Report_parts lists load a parent's children in sort order and renumber and
 * save them after every add, delete or move. open() must come before any call that reads or writes
 * the database, and the lists and details stay cached until cleanValues() or free() drops them.
 */
package com.dalvotro.reporter.report;

import com.dalvotro.main.Exceptions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A report, template or partial report: one H2 database whose schema ReportFactory creates.
 * Every part is a row of its table keyed by prop_uuid; children point at their owner through
 * prop_parent_uuid and are ordered by prop_sort_order. Top-level sections hang off ROOT_UUID.
 * Parts are deleted by setting prop_deleted, and every query skips rows where it is true.
 * Report_details, Client_details and Report_configuration have no table: each is one row of
 * Parts holding the map of its values. Enums are stored as their ordinals.
 */
public class Report {

    /** Parent of the top-level sections (prop_parent_uuid is part of the primary key). */
    static final UUID ROOT_UUID = new UUID(0, 0);
    /**
     * Keys of the report's own library properties: the type as a REPORT_TYPE ordinal, the template
     * path, and the file's version as a Float.
     */
    static final String TYPE = "REPORT_TYPE";
    static final String TEMPLATE = "REPORT_TEMPLATE";
    static final String VERSION = "REPORT_VERSION";
    /**
     * Appended after a WHERE condition, so it begins with AND; IS NOT TRUE also matches NULL, so a
     * row whose prop_deleted was never set counts as present.
     */
    static final String NOT_DELETED = " AND prop_deleted IS NOT TRUE";

    /**
     * The connection that every query and update of this report and its inner parts goes through;
     * null before open() and after close().
     */
    private Connection conn;
    /**
     * The path without the ".h2.db" suffix, as given to the H2 URL.
     */
    private String fileName;
    /**
     * Reads and writes the report's properties and finds the help articles.
     */
    private Library library;
    /**
     * Built on first use; cleanValues() resets all of these but the configuration, so they are
     * read again.
     */
    private Sections sections;
    private Report_details details;
    private Client_details client;
    private Report_configuration configuration;

    /**
     * Because the ordinal is what gets stored, reordering or inserting constants here or in the
     * enums below changes what existing files mean.
     */
    public enum REPORT_TYPE {
        UNDEFINED, TEMPLATE, REPORT, PARTIAL_REPORT;

        public int getValue() {
            return ordinal();
        }
    }

    /**
     * Read from prop_type; a section without one reads as OVERVIEW.
     */
    public enum SECTION_TYPE {
        OVERVIEW, SUBSECTION, PAGE
    }

    /**
     * Kept in a section's val_flag; a missing value reads as EMPTY.
     */
    public enum SECTION_FLAG_TYPE {
        EMPTY, COMPLETED
    }

    /** In the order of the flag spinner's positions. */
    public enum FLAG_TYPE {
        /**
         * Kept in an item's val_flag; anything but UNFLAGGED puts the item in findFlaggedItems().
         */
        UNFLAGGED, FOLLOWUP, PICTURE, COMMENT, REQUIRED
    }

    /**
     * Pages.get returns the first page of a type; a missing prop_type reads as PAGE.
     */
    public enum PAGE_TYPE {
        HEADER, FOOTER, SIDEBAR, PAGE
    }

    /** A TITLE groups the quick comments under it; a COMMENT is text to insert. */
    public enum QUICKCOMMENT_TYPE {
        /**
         * Stored in prop_type; a missing value reads as COMMENT.
         */
        COMMENT, TITLE
    }

    public enum REQUIREMENT_FLAG_TYPE {
        /**
         * Read from an item's prop_requirement; only REQUIRED counts for findRequiredItems(), and
         * a missing value reads as NOTREQUIRED.
         */
        NOTREQUIRED, REQUIRED, RECOMMENDED, SUGGESTED
    }

    /**
     * Creates an unopened report; open() has to run before anything touches the database.
     */
    public Report() {
    }

    /**
     * Opens an existing database; the path may end in ".h2.db" or not. A file of an older
     * REPORT_VERSION is updated to the current one.
     */
    public void open(String path) throws Exception {
        // Loads the H2 driver class so that DriverManager can serve the jdbc:h2 URL.
        Class.forName("org.h2.Driver");
        // The URL takes the database name without the file suffix, e.g. "/data/house.rpt2.h2.db"
        // becomes "/data/house.rpt2"; a path without the suffix is used as it is.
        fileName = path.endsWith(".h2.db") ? path.substring(0, path.length() - ".h2.db".length()) : path;
        // IFEXISTS=TRUE makes the connection fail for a missing file instead of creating an empty
        // database.
        conn = DriverManager.getConnection("jdbc:h2:" + fileName + ";IFEXISTS=TRUE", "sa", "");
        library = new Library(conn);
        // A report file stores its version as a Float; anything else, no value included, means the
        // file is not a report.
        Object version = library.getProperty(VERSION);
        if (!(version instanceof Float)) {
            // Closes before throwing so the failed open leaves no connection behind.
            close();
            throw new Exception("Not a report file: " + path);
        }
        // An older file goes through ReportFactory.Update, and the version it returns is stored so
        // the update does not run again on the next open.
        if ((Float) version < ReportFactory.current_version) {
            library.setProperty(VERSION, ReportFactory.Update(conn, (Float) version));
        }
    }

    public void close() throws Exception {
        // Commits pending changes before closing; clearing conn makes a second close() do nothing.
        if (conn != null) {
            conn.commit();
            conn.close();
            conn = null;
        }
    }

    /** The file name without folders and without ".h2.db", e.g. "house.rpt2". */
    public String getName() {
        return new File(fileName).getName();
    }

    public REPORT_TYPE getType() throws Exception {
        // The stored ordinal picks the constant, e.g. 2 gives REPORT; an unset type reads as
        // UNDEFINED.
        return enumOf(REPORT_TYPE.values(), library.getProperty(TYPE), REPORT_TYPE.UNDEFINED);
    }

    public void setType(REPORT_TYPE type) throws Exception {
        library.setProperty(TYPE, type.getValue());
    }

    /** The report number lives in the report details. */
    public void setNumber(long number) throws Exception {
        // Stored as decimal text, e.g. 1042 becomes "1042", and written at once, while the other
        // detail setters wait for save().
        getReport_Details().setReport_number(number);
        getReport_Details().save();
    }

    public void setTemplate(String path) throws Exception {
        library.setProperty(TEMPLATE, path);
    }

    public String getTemplate() throws Exception {
        return (String) library.getProperty(TEMPLATE);
    }

    public Sections getSections() throws Exception {
        // Built once from the rows whose parent is ROOT_UUID; later edits go through this same
        // list, so its indexes and the stored sort orders stay in step.
        if (sections == null) {
            sections = new Sections(ROOT_UUID);
        }
        return sections;
    }

    public Section getSection(int pos) throws Exception {
        // The position among top-level sections in sort order; an index out of range throws, as
        // List.get does.
        return getSections().get(pos);
    }

    public Section newSection(SECTION_TYPE type) {
        // The new section is neither saved nor given a parent; adding it to a Sections list does
        // both.
        Section section = new Section();
        // prop_type takes the ordinal, e.g. PAGE is 2.
        section.putObject("prop_type", type.ordinal());
        return section;
    }

    public Section findSection(UUID uuid) throws Exception {
        // Reads a fresh copy from the database, so unlike findItem() it is not the object held in
        // the cached tree; a deleted or unknown uuid gives null.
        Map<String, Object> row = findRow("Sections", uuid);
        return row == null ? null : new Section(row);
    }

    /** The loaded tree's own item, so that an edit made through it is what the lists show. */
    public Item findItem(UUID uuid) {
        // Walks every item of every section in report order and loads any list not yet cached, so
        // the cost grows with the whole report.
        for (Item item : findItems(ALL)) {
            if (item.uuid.equals(uuid)) {
                return item;
            }
        }
        return null;
    }

    public Picture findPicture(UUID uuid) {
        // Failures are logged and read as not found, while findComment() and findSection() pass
        // them on.
        Map<String, Object> row = findRowLogged("Pictures", uuid);
        return row == null ? null : new Picture(row);
    }

    public Comment findComment(UUID uuid) throws Exception {
        Map<String, Object> row = findRow("Comments", uuid);
        return row == null ? null : new Comment(row);
    }

    /**
     * Selectors for collectItems(); any value other than FLAGGED, REQUIRED and ALL falls to the
     * summary test.
     */
    private static final int FLAGGED = 0, REQUIRED = 1, SUMMARY = 2, ALL = 3;

    /** Items whose flag is set, in report order. */
    public Item[] findFlaggedItems() {
        return findItems(FLAGGED);
    }

    public Item[] findRequiredItems() {
        return findItems(REQUIRED);
    }

    public Item[] findSummaryItems() {
        return findItems(SUMMARY);
    }

    public boolean hasRequiredItems() {
        // Collects the full list only to test it for emptiness.
        return findItems(REQUIRED).length > 0;
    }

    public boolean hasSummaryItems() {
        return findItems(SUMMARY).length > 0;
    }

    private Item[] findItems(int which) {
        // A failure part way is logged, and what was collected before it is returned.
        List<Item> found = new ArrayList<>();
        try {
            for (Section section : getSections()) {
                collectItems(section, which, found);
            }
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
        return found.toArray(new Item[found.size()]);
    }

    private void collectItems(Section section, int which, List<Item> found) throws Exception {
        // Items of a section come before those of its subsections, depth first: section A with
        // items a1 and a2 and subsection B with b1 gives a1, a2, b1.
        for (Item item : section.getItems()) {
            boolean match;
            switch (which) {
                case FLAGGED:
                    match = item.getFlag() != FLAG_TYPE.UNFLAGGED;
                    break;
                case REQUIRED:
                    match = item.getRequirement() == REQUIREMENT_FLAG_TYPE.REQUIRED;
                    break;
                case ALL:
                    match = true;
                    break;
                default:
                    // SUMMARY: only items whose val_summarize is TRUE; NULL counts as false.
                    match = item.getSummarize();
            }
            if (match) {
                found.add(item);
            }
        }
        for (Section subsection : section.getSubSections()) {
            collectItems(subsection, which, found);
        }
    }

    /** The number of items that hold a comment or a picture. */
    public int countComments() throws Exception {
        // Adds up each top-level section's count, which already includes its subsections.
        int count = 0;
        for (Section section : getSections()) {
            count += section.countComments();
        }
        return count;
    }

    public Report_details getReport_Details() throws Exception {
        // Loaded from Parts on first use; when no row exists yet the object stays new with an
        // empty map, and its first save() inserts it.
        if (details == null) {
            details = new Report_details();
            details.load();
        }
        return details;
    }

    public Client_details getClient_Details() throws Exception {
        // Same lazy load as the details; cleanValues() deletes its row and drops this cache.
        if (client == null) {
            client = new Client_details();
            client.load();
        }
        return client;
    }

    public Report_configuration getReport_Configuration() throws Exception {
        // cleanValues() keeps the configuration row, so this cache is never reset there.
        if (configuration == null) {
            configuration = new Report_configuration();
            configuration.load();
        }
        return configuration;
    }

    public Notes getNotes(UUID partUuid) {
        // Read from the database on each call, so notes saved in the meantime are included.
        return new Notes(partUuid);
    }

    public Note newNote(UUID partUuid) {
        // The new note's sort order is the current count, e.g. notes 0 and 1 give 2; nothing is
        // written until Note.save().
        return new Note(partUuid, getNotes(partUuid).size());
    }

    /** The articles of the report's own library with these uuids. */
    public Library.Article[] getHelpfulHints(Object[] uuids) {
        // Looked up in this report's Library, which shares the report's connection.
        return library.findArticles(uuids);
    }

    /**
     * Turns a report copy into a template: clears what was entered in the report (the val_*
     * columns, comments and their pictures, the details, the client and the notes).
     */
    public void cleanValues() throws Exception {
        // val_score is cleared in each of these six tables, while the prop_* columns are left
        // alone.
        for (String table : new String[]{"Sections", "Items", "Comments", "QuickComments", "Pictures", "Pages"}) {
            execute("UPDATE " + table + " SET val_score = NULL");
        }
        execute("UPDATE Sections SET val_flag = NULL");
        execute("UPDATE Items SET val_flag = NULL, val_summarize = NULL");
        // Only pictures under comments, under items or under the report details are marked
        // deleted, so section pictures stay; the details uuid is read before their Parts row is
        // deleted below.
        execute("UPDATE Pictures SET prop_deleted = TRUE WHERE prop_parent_uuid IN (SELECT prop_uuid FROM Comments)"
                + " OR prop_parent_uuid IN (SELECT prop_uuid FROM Items) OR prop_parent_uuid = ?", getReport_Details().getUUID());
        execute("UPDATE Comments SET prop_deleted = TRUE");
        // These class names are what Report_value_part.load() looks up, so the next
        // getReport_Details() and getClient_Details() find no row and start empty.
        execute("DELETE FROM Parts WHERE class_name IN (?, ?)", Report_details.class.getName(), Client_details.class.getName());
        // Notes are removed outright, not flagged.
        execute("DELETE FROM Notes");
        // Drops the caches so that the next reads see the cleared database.
        sections = null;
        details = null;
        client = null;
    }

    /*
     * Database access
     */
    List<Map<String, Object>> rows(String sql, Object... params) throws SQLException {
        // Parameters are bound in order with setObject, placeholder i + 1 taking params[i];
        // closing the statement in finally also closes its result set.
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            ResultSet rs = stmt.executeQuery();
            ResultSetMetaData metaData = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                // Each row gets its own map, keyed by lower-case column label.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    // blobs are read whole while the result is open
                    if (value instanceof Blob) {
                        value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
                    }
                    // H2 reports unquoted names in upper case; lowering them with Locale.US gives
                    // the keys used throughout, e.g. PROP_UUID becomes prop_uuid, and avoids
                    // locale rules such as the Turkish dotless i.
                    row.put(metaData.getColumnLabel(i).toLowerCase(Locale.US), value);
                }
                rows.add(row);
            }
            return rows;
        } finally {
            stmt.close();
        }
    }

    /**
     * Runs an INSERT, UPDATE or DELETE with the same binding as rows(); the update count is
     * dropped.
     */
    void execute(String sql, Object... params) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    private Map<String, Object> findRow(String table, UUID uuid) throws SQLException {
        // Only the uuid is bound, while the table name is part of the SQL text; when several rows
        // match, the first one returned is used.
        List<Map<String, Object>> found = rows("SELECT * FROM " + table + " WHERE prop_uuid = ?" + NOT_DELETED, uuid);
        return found.isEmpty() ? null : found.get(0);
    }

    private Map<String, Object> findRowLogged(String table, UUID uuid) {
        try {
            return findRow(table, uuid);
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
            return null;
        }
    }

    /** Saves a copy of each picture under the parent; fresh copies get new uuids. */
    private void copyPictures(Pictures from, boolean fresh, UUID parent) throws SQLException {
        // Each copy is a new Picture of this report, so pictures read from another report's part
        // are written here.
        for (Picture picture : from) {
            Picture copy = new Picture();
            // copyValues takes the source uuid unless fresh, and sets prop_parent_uuid to parent.
            copy.copyValues(picture, fresh, parent);
            copy.save();
        }
    }

    static <E extends Enum<E>> E enumOf(E[] values, Object stored, E none) {
        // Anything that is not an Integer, null included, gives the default, e.g. an unset
        // val_flag reads as UNFLAGGED.
        return stored instanceof Integer ? values[(Integer) stored] : none;
    }

    /*
     * Parts
     */

    /**
     * One row of a part table as a column to value map (prop_uuid aside). A new part gets a
     * random uuid and is inserted by its first save; parts are equal when their uuids are.
     */
    public abstract class Report_part {

        /**
         * The table that save() writes to.
         */
        final String table;
        /**
         * Random for a new part; copyValues() with fresh false replaces it with the source's uuid.
         */
        UUID uuid;
        /**
         * Column name to value, without prop_uuid; save() writes every key as a column, so each
         * key must name a column of the table.
         */
        Map<String, Object> values = new HashMap<>();
        /**
         * True until the first save(), which then inserts instead of updating.
         */
        boolean newRecord = true;

        Report_part(String table) {
            this.table = table;
            uuid = UUID.randomUUID();
        }

        Report_part(String table, Map<String, Object> row) {
            this.table = table;
            // prop_uuid is taken out of the row so that save() writes it only as the key; the row
            // map itself becomes values.
            uuid = (UUID) row.remove("prop_uuid");
            values = row;
            newRecord = false;
        }

        public UUID getUUID() {
            return uuid;
        }

        public String getName() {
            return (String) getObject("prop_name");
        }

        public void setName(String name) {
            putObject("prop_name", name);
        }

        /**
         * The map's live entries, so a value set through an entry reaches the part.
         */
        public Set<Map.Entry<String, Object>> entrySet() {
            return values.entrySet();
        }

        public Object getObject(String key) {
            return values.get(key);
        }

        public void putObject(String key, Object value) {
            values.put(key, value);
        }

        UUID getParentUUID() {
            // Null for a part not yet added to a list.
            return (UUID) getObject("prop_parent_uuid");
        }

        public void save() throws SQLException {
            // The statement names the keys in the map's current order and binds the values in that
            // same order.
            List<String> keys = new ArrayList<>(values.keySet());
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder();
            if (newRecord) {
                // For a new part with values prop_name and prop_sort_order this builds INSERT INTO
                // Items (prop_uuid, prop_name, prop_sort_order) VALUES (?, ?, ?), in the map's
                // order.
                sql.append("INSERT INTO ").append(table).append(" (prop_uuid");
                params.add(uuid);
                for (String key : keys) {
                    sql.append(", ").append(key);
                    params.add(values.get(key));
                }
                sql.append(") VALUES (?");
                for (int i = 0; i < keys.size(); i++) {
                    sql.append(", ?");
                }
                sql.append(")");
            } else {
                // prop_uuid = prop_uuid changes nothing but lets every real column follow with a
                // comma, and keeps the SQL valid when values is empty.
                sql.append("UPDATE ").append(table).append(" SET prop_uuid = prop_uuid");
                for (String key : keys) {
                    sql.append(", ").append(key).append(" = ?");
                    params.add(values.get(key));
                }
                sql.append(" WHERE prop_uuid = ?");
                params.add(uuid);
            }
            execute(sql.toString(), params.toArray());
            // Later saves of the same object update its row.
            newRecord = false;
        }

        /** Marks the part and, through the subclasses, its children deleted. */
        public void delete() throws Exception {
            // Only a flag: the row stays in the table, and every query skips it through
            // NOT_DELETED.
            putObject("prop_deleted", Boolean.TRUE);
            // A part never saved has no row to update, so it is only flagged in memory.
            if (!newRecord) {
                save();
            }
        }

        /** Takes the other part's values under a new parent; fresh gives it a new uuid. */
        void copyValues(Report_part from, boolean fresh, UUID parent) {
            // A copy of the map, so the two parts change independently, though nested values such
            // as arrays are shared.
            values = new HashMap<>(from.values);
            if (!fresh) {
                // Keeping the uuid lets the copy stand for the same part, as when a section is
                // taken over from another report.
                uuid = from.uuid;
            }
            // A null parent keeps the source's parent and, like every other value, its
            // prop_sort_order.
            if (parent != null) {
                values.put("prop_parent_uuid", parent);
            }
        }

        @Override
        public boolean equals(Object o) {
            // By uuid only, so two objects read from the same row are equal; Report_parts.indexOf
            // and the contains check in Pages.set rely on this.
            return o instanceof Report_part && ((Report_part) o).uuid.equals(uuid);
        }

        @Override
        public int hashCode() {
            return uuid.hashCode();
        }

        @Override
        public String toString() {
            // The prop_name value, null when none is set.
            return getName();
        }
    }

    /**
     * The children of one owner in one table, in sort order; the position in the list is the
     * sort order, and every change renumbers and saves the parts after it.
     */
    public abstract class Report_parts<T extends Report_part> implements Iterable<T> {

        /**
         * Written into every part added, as prop_parent_uuid.
         */
        final UUID parent;
        /**
         * reindex() writes index i as prop_sort_order of the part at i, from the changed position
         * on.
         */
        final List<T> parts = new ArrayList<>();

        Report_parts(String table, UUID parent) throws SQLException {
            this.parent = parent;
            // Deleted rows are skipped, so the stored sort orders may have gaps until a change
            // renumbers the list.
            for (Map<String, Object> row : rows("SELECT * FROM " + table + " WHERE prop_parent_uuid = ?"
                    + NOT_DELETED + " ORDER BY prop_sort_order", parent)) {
                parts.add(make(row));
            }
        }

        /**
         * Wraps one loaded row as the subclass's part type.
         */
        abstract T make(Map<String, Object> row);

        public T get(int index) {
            return parts.get(index);
        }

        public int size() {
            return parts.size();
        }

        @Override
        public Iterator<T> iterator() {
            // Iterates a snapshot, so a loop may add, delete or move parts of this list without a
            // ConcurrentModificationException; the running loop does not see those changes.
            return new ArrayList<>(parts).iterator();
        }

        public int indexOf(T part) {
            return parts.indexOf(part);
        }

        public void add(T part) throws SQLException {
            add(parts.size(), part);
        }

        /**
         * Sets the parent, inserts and renumbers from index on; e.g. adding at 1 to [a, b] gives
         * [a, new, b], saving new with 1 (an insert) and b with 2.
         */
        public void add(int index, T part) throws SQLException {
            part.putObject("prop_parent_uuid", parent);
            parts.add(index, part);
            reindex(index);
        }

        /** Inserts a part, such as a copy, at index; -1 appends. */
        public void paste(int index, T part) throws SQLException {
            // -1 is the only special value; any other index goes to List.add, which throws when it
            // is out of range.
            add(index == -1 ? parts.size() : index, part);
        }

        public void delete(int index) throws Exception {
            delete(parts.get(index));
        }

        public void delete(T part) throws Exception {
            // The part must be in the list; it is flagged, dropped from memory, and the parts
            // after it move down one, e.g. deleting b from [a, b, c] saves c with sort order 1.
            int index = parts.indexOf(part);
            parts.get(index).delete();
            parts.remove(index);
            reindex(index);
        }

        /** Marks every part, and through it its children, deleted. */
        void deleteAll() throws Exception {
            // Each part's own delete() runs, so the subclasses flag their children too; the list
            // itself is not emptied.
            for (T part : parts) {
                part.delete();
            }
        }

        public boolean moveUp(int index) throws SQLException {
            // Index 0 has nothing above it and an index past the end has no part; both leave the
            // list unchanged and return false.
            if (index <= 0 || index >= parts.size()) {
                return false;
            }
            // Swaps with the part above, e.g. moveUp(2) on [a, b, c] gives [a, c, b] and saves c
            // with 1 and b with 2.
            parts.add(index - 1, parts.remove(index));
            reindex(index - 1);
            return true;
        }

        public boolean moveDown(int index) throws SQLException {
            // Moving index down is moving index + 1 up: moveDown(0) on [a, b] gives [b, a], and on
            // the last index it returns false.
            return moveUp(index + 1);
        }

        private void reindex(int from) throws SQLException {
            // Every part from the first changed position to the end is written, even one whose
            // order did not change, and a new part is inserted here.
            for (int i = from; i < parts.size(); i++) {
                T part = parts.get(i);
                part.putObject("prop_sort_order", i);
                part.save();
            }
        }
    }

    public class Sections extends Report_parts<Section> {
        Sections(UUID parent) throws SQLException {
            super("Sections", parent);
        }

        @Override
        Section make(Map<String, Object> row) {
            return new Section(row);
        }
    }

    public class Section extends Report_part {

        /**
         * Child lists built on first use and kept until free(); unlike Item, a section has no
         * caching switch.
         */
        private Sections subSections;
        private Items items;
        private Pages pages;
        private Pictures pictures;

        public Section() {
            super("Sections");
        }

        Section(Map<String, Object> row) {
            super("Sections", row);
        }

        public SECTION_TYPE getType() {
            return enumOf(SECTION_TYPE.values(), getObject("prop_type"), SECTION_TYPE.OVERVIEW);
        }

        public SECTION_FLAG_TYPE getFlag() {
            return enumOf(SECTION_FLAG_TYPE.values(), getObject("val_flag"), SECTION_FLAG_TYPE.EMPTY);
        }

        public void setFlag(SECTION_FLAG_TYPE flag) {
            putObject("val_flag", flag.ordinal());
        }

        public Object[] getHelpfulHints() {
            // Stored as an array that is passed on to Report.getHelpfulHints; an unset value gives
            // an empty array.
            Object[] hints = (Object[]) getObject("prop_helphints");
            return hints == null ? new Object[0] : hints;
        }

        /** Null for a top-level section. */
        public Section getParentSection() throws Exception {
            // Any other parent is read fresh from Sections, not taken from the cached tree.
            return ROOT_UUID.equals(getParentUUID()) ? null : findSection(getParentUUID());
        }

        public Sections getSubSections() throws SQLException {
            if (subSections == null) {
                // Subsections are Sections rows whose parent is this section's uuid, so the same
                // class serves every depth.
                subSections = new Sections(uuid);
            }
            return subSections;
        }

        public Items getItems() throws SQLException {
            if (items == null) {
                items = new Items(uuid);
            }
            return items;
        }

        public Pages getPages() throws SQLException {
            if (pages == null) {
                pages = new Pages(uuid);
            }
            return pages;
        }

        public Pictures getPictures() throws SQLException {
            if (pictures == null) {
                pictures = new Pictures(uuid);
            }
            return pictures;
        }

        /** The number of items of this section and its subsections that hold something. */
        public int countComments() {
            // Only items that hold something count, e.g. three items of which one has text give 1,
            // and each nested section adds its own count.
            int count = 0;
            try {
                for (Item item : getItems()) {
                    if (!item.isEmpty()) {
                        count++;
                    }
                }
                for (Section subsection : getSubSections()) {
                    count += subsection.countComments();
                }
            } catch (Exception ex) {
                // A failure is logged, and the count so far is returned.
                Exceptions.printStackTrace(ex);
            }
            return count;
        }

        /** A deep copy with new uuids, already saved under the same parent. */
        public Section copy() throws Exception {
            // The new Section keeps its random uuid and, with a null parent, the source's parent
            // and sort order; it is added to no loaded list.
            Section copy = new Section();
            copy.copyTree(this, true, null);
            return copy;
        }

        /** Takes over a section of another report, with its uuid and its children, and saves it. */
        public void copyFrom(Section from) throws Exception {
            // With fresh false every copied row keeps its source's uuid; the copy is written into
            // this part's report, while the children are read through the source's report.
            copyTree(from, false, null);
        }

        void copyTree(Section from, boolean fresh, UUID parent) throws Exception {
            // The section is saved before its children so that they can be written with its uuid
            // as their parent.
            copyValues(from, fresh, parent);
            save();
            for (Section subsection : from.getSubSections()) {
                // Each child becomes a new Section of this report under this section's uuid, which
                // is the source's own uuid when fresh is false.
                new Section().copyTree(subsection, fresh, uuid);
            }
            for (Item item : from.getItems()) {
                new Item().copyTree(item, fresh, uuid);
            }
            // Pages have no children, so a flat copy is enough.
            for (Page page : from.getPages()) {
                Page copy = new Page();
                copy.copyValues(page, fresh, uuid);
                copy.save();
            }
            copyPictures(from.getPictures(), fresh, uuid);
        }

        @Override
        public void delete() throws Exception {
            // Children are flagged first, then the section itself; for a section never saved the
            // queries find no children.
            getSubSections().deleteAll();
            getItems().deleteAll();
            getPages().deleteAll();
            getPictures().deleteAll();
            super.delete();
        }

        public void free() {
            // Drops the cached child lists so that the next getter reads them again.
            subSections = null;
            items = null;
            pages = null;
            pictures = null;
        }
    }

    public class Items extends Report_parts<Item> {
        Items(UUID parent) throws SQLException {
            super("Items", parent);
        }

        @Override
        Item make(Map<String, Object> row) {
            return new Item(row);
        }
    }

    /**
     * A checklist item. Its first comment is the one the screens edit; with caching on, its
     * comments, quick comments and pictures are loaded once until free().
     */
    public class Item extends Report_part {

        /**
         * Off by default: each call to getComments(), getQuickComments() or getPictures() then
         * reads the database again.
         */
        private boolean caching = false;
        /**
         * The edited comment, kept across calls whatever caching says, until free().
         */
        private Comment comment;
        private Comments comments;
        private QuickComments quickComments;
        private Pictures pictures;

        public Item() {
            super("Items");
        }

        Item(Map<String, Object> row) {
            super("Items", row);
        }

        public boolean isNew() {
            // True until the item's first save().
            return newRecord;
        }

        public void setCaching(boolean caching) {
            this.caching = caching;
        }

        public FLAG_TYPE getFlag() {
            return enumOf(FLAG_TYPE.values(), getObject("val_flag"), FLAG_TYPE.UNFLAGGED);
        }

        public void setFlag(FLAG_TYPE flag) {
            putObject("val_flag", flag.ordinal());
        }

        public boolean getSummarize() {
            // Only a stored TRUE counts; NULL reads as false.
            return Boolean.TRUE.equals(getObject("val_summarize"));
        }

        public void setSummarize(boolean summarize) {
            putObject("val_summarize", summarize);
        }

        public REQUIREMENT_FLAG_TYPE getRequirement() {
            return enumOf(REQUIREMENT_FLAG_TYPE.values(), getObject("prop_requirement"), REQUIREMENT_FLAG_TYPE.NOTREQUIRED);
        }

        public Object[] getHelpfulHints() {
            Object[] hints = (Object[]) getObject("prop_helphints");
            return hints == null ? new Object[0] : hints;
        }

        public Section getParentSection() throws Exception {
            // Read fresh from the database; null when the parent is deleted.
            return findSection(getParentUUID());
        }

        /** The item's first comment; an item without one gets a new, saved one. */
        public Comment getComment() throws SQLException {
            if (comment == null) {
                // The first comment by sort order is the one edited.
                Comments all = getComments();
                if (all.size() > 0) {
                    comment = all.get(0);
                } else {
                    comment = new Comment();
                    // add() gives it this item as parent and saves it with sort order 0, so asking
                    // for the comment can write a row.
                    all.add(comment);
                }
            }
            return comment;
        }

        public Comments getComments() throws SQLException {
            // With caching off a new list is read on every call, so a caller that needs the same
            // list twice should keep it.
            if (comments == null || !caching) {
                comments = new Comments(uuid);
            }
            return comments;
        }

        public QuickComments getQuickComments() throws SQLException {
            if (quickComments == null || !caching) {
                quickComments = new QuickComments(uuid);
            }
            return quickComments;
        }

        public Pictures getPictures() throws SQLException {
            if (pictures == null || !caching) {
                pictures = new Pictures(uuid);
            }
            return pictures;
        }

        /** True when some comment has text. */
        public boolean hasComments() throws SQLException {
            for (Comment c : getComments()) {
                // getComment() returns "" when there is no text, so an unset comment and one of
                // only spaces both count as empty.
                if (c.getComment().trim().length() > 0) {
                    return true;
                }
            }
            return false;
        }

        /** True when no comment has text and there is no picture. */
        public boolean isEmpty() throws SQLException {
            // The item's own pictures are checked before the pictures of each comment, which are
            // read per comment.
            if (hasComments() || getPictures().size() > 0) {
                return false;
            }
            for (Comment c : getComments()) {
                if (c.getPictures().size() > 0) {
                    return false;
                }
            }
            return true;
        }

        /** A deep copy with new uuids, already saved under the same parent. */
        public Item copy() throws Exception {
            // Same copy rules as Section.copy(): a new uuid, the same parent and sort order, saved
            // but in no loaded list.
            Item copy = new Item();
            copy.copyTree(this, true, null);
            return copy;
        }

        public void copyFrom(Item from) throws Exception {
            copyTree(from, false, null);
        }

        void copyTree(Item from, boolean fresh, UUID parent) throws Exception {
            // Saved before the children so that they can point at its uuid.
            copyValues(from, fresh, parent);
            save();
            for (Comment c : from.getComments()) {
                Comment copy = new Comment();
                // Each comment copy goes under this item, and its pictures then go under the
                // copy's uuid, which is new when fresh.
                copy.copyValues(c, fresh, uuid);
                copy.save();
                copyPictures(c.getPictures(), fresh, copy.uuid);
            }
            for (QuickComment qc : from.getQuickComments()) {
                new QuickComment().copyTree(qc, fresh, uuid);
            }
            // Notes are not copied; they stay with the source item.
            copyPictures(from.getPictures(), fresh, uuid);
        }

        @Override
        public void delete() throws Exception {
            // A new item has no rows below it, so only the flag is set.
            if (!newRecord) {
                getComments().deleteAll();
                getQuickComments().deleteAll();
                getPictures().deleteAll();
                // Notes are deleted outright, unlike the flagged children.
                execute("DELETE FROM Notes WHERE reportpart_uuid = ?", uuid);
            }
            super.delete();
        }

        public void free() {
            // Clears the comment too, so getComment() picks the first stored comment again
            // afterwards.
            comment = null;
            comments = null;
            quickComments = null;
            pictures = null;
        }
    }

    public class Comments extends Report_parts<Comment> {
        Comments(UUID parent) throws SQLException {
            super("Comments", parent);
        }

        @Override
        Comment make(Map<String, Object> row) {
            return new Comment(row);
        }
    }

    public class Comment extends Report_part {

        public Comment() {
            super("Comments");
        }

        Comment(Map<String, Object> row) {
            super("Comments", row);
        }

        /** The comment's HTML, "" when there is none. */
        public String getComment() {
            String text = (String) getObject("val_comment");
            return text == null ? "" : text;
        }

        public void setComment(String comment) {
            putObject("val_comment", comment);
        }

        /** Read each time: the item keeps its comment, while pictures are deleted by uuid. */
        public Pictures getPictures() throws SQLException {
            return new Pictures(uuid);
        }

        @Override
        public void delete() throws Exception {
            // Pictures are flagged first, then the comment.
            getPictures().deleteAll();
            super.delete();
        }
    }

    public class Pictures extends Report_parts<Picture> {
        Pictures(UUID parent) throws SQLException {
            super("Pictures", parent);
        }

        @Override
        Picture make(Map<String, Object> row) {
            return new Picture(row);
        }

        public UUID getParentUUID() {
            // The uuid the pictures hang off; no row is read.
            return parent;
        }

        /** Appends the image as a new, saved picture. */
        public Picture add(AbstractBitmap image) throws SQLException {
            // The bitmap object itself goes into val_picture; add() then sets the parent and saves
            // the picture at the end of the list.
            Picture picture = new Picture();
            picture.setImage(image);
            add(picture);
            return picture;
        }
    }

    public class Picture extends Report_part {

        public Picture() {
            super("Pictures");
        }

        Picture(Map<String, Object> row) {
            super("Pictures", row);
        }

        public String getID() {
            // The picture's uuid as text.
            return uuid.toString();
        }

        public AbstractBitmap getImage() throws IOException {
            Object image = getObject("val_picture");
            // A picture set in this session still holds the bitmap object and is returned as it
            // is.
            if (image instanceof AbstractBitmap) {
                return (AbstractBitmap) image;
            }
            AbstractBitmap bitmap = new AbstractBitmap();
            // A loaded row holds the image bytes, which rows() has already turned from a Blob into
            // a byte[]; they are decoded into a new bitmap on each call.
            bitmap.decodeData((byte[]) image);
            return bitmap;
        }

        /** The image scaled so that its longer side is size. */
        public AbstractBitmap getImage(int size) throws IOException {
            return getImage().scale(size);
        }

        public void setImage(AbstractBitmap image) {
            putObject("val_picture", image);
        }

        public void copyFrom(Picture from) {
            // Takes the other picture's values and uuid and keeps its parent; nothing is saved.
            copyValues(from, false, null);
        }
    }

    public class Pages extends Report_parts<Page> {
        Pages(UUID parent) throws SQLException {
            super("Pages", parent);
        }

        @Override
        Page make(Map<String, Object> row) {
            return new Page(row);
        }

        /** The page of that type; a section without one gets a new, empty page. */
        public Page get(PAGE_TYPE type) {
            // The first page of the type wins when several exist.
            for (Page page : parts) {
                if (page.getType() == type) {
                    return page;
                }
            }
            // The new page is neither saved nor in the list; set() adds it, and a caller that only
            // reads gets "" as text and false for getToPrint().
            Page page = new Page();
            page.putObject("prop_type", type.ordinal());
            page.putObject("prop_parent_uuid", parent);
            return page;
        }

        /** Stores the page's text and marks it to be printed. */
        public void set(PAGE_TYPE type, String text) throws SQLException {
            Page page = get(type);
            page.putObject("prop_text", text);
            page.putObject("prop_toprint", Boolean.TRUE);
            // contains compares by uuid, so an existing page is updated in place and a new one is
            // appended, which inserts it.
            if (parts.contains(page)) {
                page.save();
            } else {
                add(page);
            }
        }
    }

    public class Page extends Report_part {

        public Page() {
            super("Pages");
        }

        Page(Map<String, Object> row) {
            super("Pages", row);
        }

        public PAGE_TYPE getType() {
            return enumOf(PAGE_TYPE.values(), getObject("prop_type"), PAGE_TYPE.PAGE);
        }

        public String getText() {
            String text = (String) getObject("prop_text");
            return text == null ? "" : text;
        }

        public boolean getToPrint() {
            // Only TRUE counts; set() is what turns it on.
            return Boolean.TRUE.equals(getObject("prop_toprint"));
        }
    }

    public class QuickComments extends Report_parts<QuickComment> {
        QuickComments(UUID parent) throws SQLException {
            super("QuickComments", parent);
        }

        @Override
        QuickComment make(Map<String, Object> row) {
            return new QuickComment(row);
        }
    }

    public class QuickComment extends Report_part {

        public QuickComment() {
            super("QuickComments");
        }

        QuickComment(Map<String, Object> row) {
            super("QuickComments", row);
        }

        public String getComment() {
            // Unlike Comment.getComment(), this gives null when unset.
            return (String) getObject("prop_comment");
        }

        public void setComment(String comment) {
            putObject("prop_comment", comment);
        }

        public QUICKCOMMENT_TYPE getType() {
            return enumOf(QUICKCOMMENT_TYPE.values(), getObject("prop_type"), QUICKCOMMENT_TYPE.COMMENT);
        }

        /** The quick comments under a TITLE. */
        public QuickComments getQuickcomments() throws SQLException {
            // Children are QuickComments rows whose parent is this one, read fresh on each call.
            return new QuickComments(uuid);
        }

        /** Takes over a quick comment of another report with its place and children, and saves it. */
        public void copyFrom(QuickComment from) throws Exception {
            copyTree(from, false, null);
        }

        void copyTree(QuickComment from, boolean fresh, UUID parent) throws Exception {
            // Saved before the children so that they can point at its uuid; a TITLE brings the
            // quick comments under it along.
            copyValues(from, fresh, parent);
            save();
            for (QuickComment child : from.getQuickcomments()) {
                new QuickComment().copyTree(child, fresh, uuid);
            }
        }

        @Override
        public void delete() throws Exception {
            // Children first, then this one.
            getQuickcomments().deleteAll();
            super.delete();
        }
    }

    /**
     * A part without children, kept as one row of Parts: class_name is the part's class name and
     * class_persist the map of its values.
     */
    public abstract class Report_value_part extends Report_part {

        Report_value_part() {
            // The table name goes unused by this save(), which writes to Parts itself.
            super("Parts");
        }

        void load() throws SQLException {
            // One row per class, found by the runtime class name, e.g.
            // com.dalvotro.reporter.report.Report$Report_details; only the first match is used.
            List<Map<String, Object>> found = rows("SELECT class_uuid, class_persist FROM Parts WHERE class_name = ?",
                    getClass().getName());
            if (!found.isEmpty()) {
                uuid = (UUID) found.get(0).get("class_uuid");
                @SuppressWarnings("unchecked")
                Map<String, Object> persisted = (Map<String, Object>) found.get(0).get("class_persist");
                // The stored map becomes the live values; without a row, the random uuid and the
                // empty map stay.
                values = persisted;
                newRecord = false;
            }
        }

        @Override
        public void save() throws SQLException {
            if (newRecord) {
                // class_persist gets a new HashMap holding the values, and sort_order is always 0.
                execute("INSERT INTO Parts (class_uuid, class_name, class_persist, sort_order) VALUES (?, ?, ?, 0)",
                        uuid, getClass().getName(), new HashMap<>(values));
                newRecord = false;
            } else {
                // The row is found by its uuid, which load() read from class_uuid.
                execute("UPDATE Parts SET class_persist = ? WHERE class_uuid = ?", new HashMap<>(values), uuid);
            }
        }

        String text(String key) {
            // A missing value reads as "" and any other through toString(), e.g. a stored Long 5
            // gives "5".
            Object value = getObject(key);
            return value == null ? "" : value.toString();
        }
    }

    public class Report_details extends Report_value_part {

        public String getInspector() {
            return text("inspector");
        }

        public void setInspector(String inspector) {
            putObject("inspector", inspector);
        }

        public String getReport_number() {
            return text("report_number");
        }

        public void setReport_number(long number) {
            putObject("report_number", Long.toString(number));
        }

        public Date getDate() {
            // Kept as a Date inside the map; null when unset.
            return (Date) getObject("date");
        }

        public void setDate(Date date) {
            putObject("date", date);
        }

        public Date getStart_time() {
            return (Date) getObject("start_time");
        }

        public void setStart_time(Date time) {
            putObject("start_time", time);
        }

        public Date getFinish_time() {
            return (Date) getObject("finish_time");
        }

        public void setFinish_time(Date time) {
            putObject("finish_time", time);
        }

        /** The date in a SimpleDateFormat pattern, "" when there is none. */
        public String getDateStr(String pattern) {
            // Formats with the default locale; no date gives "".
            return getDate() == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(getDate());
        }

        public String getInspected_street() {
            return text("inspected_street");
        }

        public void setInspected_street(String street) {
            putObject("inspected_street", street);
        }

        public String getInspected_city() {
            return text("inspected_city");
        }

        public void setInspected_city(String city) {
            putObject("inspected_city", city);
        }

        public String getInspected_province() {
            return text("inspected_province");
        }

        public void setInspected_province(String province) {
            putObject("inspected_province", province);
        }

        public String getInspected_postalcode() {
            return text("inspected_postalcode");
        }

        public void setInspected_postalcode(String postalcode) {
            putObject("inspected_postalcode", postalcode);
        }

        public String getInspected_mls() {
            return text("inspected_mls");
        }

        public void setInspected_mls(String mls) {
            putObject("inspected_mls", mls);
        }

        /** The property pictures; the first one is the title page photo. */
        public Pictures getPictures() throws SQLException {
            // These hang off the uuid kept in class_uuid and are read fresh each call;
            // cleanValues() flags them too.
            return new Pictures(uuid);
        }
    }

    public class Client_details extends Report_value_part {

        public String getClient_fullname() {
            // Keys drop the client_ prefix, e.g. getClient_fullname() reads "fullname", and every
            // getter gives "" when unset.
            return text("fullname");
        }

        public void setClient_fullname(String value) {
            putObject("fullname", value);
        }

        public String getClient_is() {
            return text("is");
        }

        public void setClient_is(String value) {
            putObject("is", value);
        }

        public String getClient_street() {
            return text("street");
        }

        public void setClient_street(String value) {
            putObject("street", value);
        }

        public String getClient_city() {
            return text("city");
        }

        public void setClient_city(String value) {
            putObject("city", value);
        }

        public String getClient_province() {
            return text("province");
        }

        public void setClient_province(String value) {
            putObject("province", value);
        }

        public String getClient_postalcode() {
            return text("postalcode");
        }

        public void setClient_postalcode(String value) {
            putObject("postalcode", value);
        }

        public String getClient_homephone() {
            return text("homephone");
        }

        public void setClient_homephone(String value) {
            putObject("homephone", value);
        }

        public String getClient_cellphone() {
            return text("cellphone");
        }

        public void setClient_cellphone(String value) {
            putObject("cellphone", value);
        }

        public String getClient_workphone() {
            return text("workphone");
        }

        public void setClient_workphone(String value) {
            putObject("workphone", value);
        }

        public String getClient_faxphone() {
            return text("faxphone");
        }

        public void setClient_faxphone(String value) {
            putObject("faxphone", value);
        }

        public String getClient_email1() {
            return text("email1");
        }

        public void setClient_email1(String value) {
            putObject("email1", value);
        }

        public String getClient_email2() {
            return text("email2");
        }

        public void setClient_email2(String value) {
            putObject("email2", value);
        }

        public String getClient_notes() {
            return text("notes");
        }

        public void setClient_notes(String value) {
            putObject("notes", value);
        }

        public String getClient_contact_person() {
            return text("contact_person");
        }

        public void setClient_contact_person(String value) {
            putObject("contact_person", value);
        }

        public String getClient_contact_phone() {
            return text("contact_phone");
        }

        public void setClient_contact_phone(String value) {
            putObject("contact_phone", value);
        }

        public String getClient_contact_email() {
            return text("contact_email");
        }

        public void setClient_contact_email(String value) {
            putObject("contact_email", value);
        }
    }

    /** How the PDF is laid out; a report without one gets every page, the summary first. */
    public class Report_configuration extends Report_value_part {

        private boolean flag(String key, boolean none) {
            Object value = getObject(key);
            // An unset key gives the default; a stored value must be a Boolean.
            return value == null ? none : (Boolean) value;
        }

        public boolean isSummaryAtEnd() {
            // Defaults to false, so the summary comes first.
            return flag("summary_at_end", false);
        }

        public boolean hasSummaryPage() {
            // Defaults to true, like the TOC and title page below.
            return flag("summary_page", true);
        }

        public boolean hasTOCPage() {
            return flag("toc_page", true);
        }

        public boolean hasTitlePage() {
            return flag("title_page", true);
        }

        public String getSummaryText() {
            return text("summary_text");
        }

        public String getReportTitle() {
            return text("report_title");
        }
    }

    public class Notes {

        /**
         * Filled once at construction in sort order; notes saved later do not show here.
         */
        private final List<Note> notes = new ArrayList<>();

        Notes(UUID partUuid) {
            try {
                // Every note of the part, in sort_order; a read failure is logged and leaves the
                // list empty or partial.
                for (Map<String, Object> row : rows("SELECT * FROM Notes WHERE reportpart_uuid = ? ORDER BY sort_order", partUuid)) {
                    notes.add(new Note(row));
                }
            } catch (SQLException ex) {
                Exceptions.printStackTrace(ex);
            }
        }

        public int size() {
            return notes.size();
        }

        public Note get(int index) {
            return notes.get(index);
        }
    }

    /** A personal note on a part, kept in Notes with its text as UTF-8 bytes. */
    public class Note {

        private final UUID uuid;
        private final UUID partUuid;
        private final int sortOrder;
        private String mimeType;
        private String note;
        /**
         * True only for a note made by newNote(); its first save() inserts and later ones update.
         */
        private boolean newRecord;

        Note(UUID partUuid, int sortOrder) {
            uuid = UUID.randomUUID();
            this.partUuid = partUuid;
            this.sortOrder = sortOrder;
            newRecord = true;
        }

        Note(Map<String, Object> row) {
            // rows() gives lower-case keys, so these column names match.
            uuid = (UUID) row.get("uuid");
            partUuid = (UUID) row.get("reportpart_uuid");
            sortOrder = (Integer) row.get("sort_order");
            mimeType = (String) row.get("mime_type");
            byte[] bytes = (byte[]) row.get("note");
            // The text is kept as bytes; null becomes "".
            note = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void save() throws SQLException {
            // Encoded as UTF-8 again; a null note is stored as NULL.
            byte[] bytes = note == null ? null : note.getBytes(StandardCharsets.UTF_8);
            if (newRecord) {
                // revision_date is taken from the current time as a java.sql.Date.
                execute("INSERT INTO Notes (uuid, reportpart_uuid, mime_type, note, revision_date, sort_order) VALUES (?, ?, ?, ?, ?, ?)",
                        uuid, partUuid, mimeType, bytes, new java.sql.Date(System.currentTimeMillis()), sortOrder);
                newRecord = false;
            } else {
                // An update leaves the part and the sort order as they were.
                execute("UPDATE Notes SET mime_type = ?, note = ?, revision_date = ? WHERE uuid = ?",
                        mimeType, bytes, new java.sql.Date(System.currentTimeMillis()), uuid);
            }
        }
    }
}
