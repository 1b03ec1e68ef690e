package com.dalvotro.main;

public class LicenceManager {

    public final static int currentVersion = 14;
    /**
     * The default licence checker is a never authorised
     */
    LicenceChecker checker = new DefaultChecker();

    /**
     * Private constructor implements the singleton pattern
     */
    private LicenceManager() {
    }

    /**
     * Static singleton accessor method.
     */
    public static LicenceManager getInstance() {
        // holder class is initialised on first access
        return LicenseManagerHandlerHolder.INSTANCE;
    }

    /**
     * the static singleton class handler
     */
    private static class LicenseManagerHandlerHolder {

        private static final LicenceManager INSTANCE = new LicenceManager();
    }

    /**
     * set the licence checker interface proxy to be used by this object after
     * a static construction
     */
    public void setLicenceChecker(LicenceChecker checker) {
        this.checker = checker;
    }

    /**
     * returns the licence state reported by the current checker
     */
    public int getLicence() {
        return checker.getLicence();
    }

    /**
     * returns the licence description reported by the current checker
     */
    public String getDescription(String langID) {
        return checker.getDescription(langID);
    }

    /**
     * returns a boolean to indicate if the current licence passed all tests
     */
    public boolean isOk() {
        return checker.isOk();
    }

    /**
     * returns a boolean ti identify if the key should be entered
     */
    public boolean allowKeyEntry() {
        return checker.allowKeyEntry();
    }

    /**
     * call this method as a way to cleanup any listeners when no longer
     * required, ie onDestroy
     */
    public void onDestroy() {
        checker.onDestroy();
    }

    /**
     * asks the current checker to check the licence again with the given key
     */
    public void reCheck(String key) {
        checker.reCheck(key);
    }

    /**
     * implement this interface in your own class and set it with the
     * setLicenceChecker method to allow logic to control your licence scheme
     */
    public interface LicenceChecker {

        public static final int LICENSED = 1611514078;
        public static final int NOT_LICENSED = 0;
        public static final int RETRY = 195939018;
        public static final int HACKED = 219540062;
        public static final int ERROR = 947975;

        /**
         * returns a value of the above types corresponding to the app licence
         */
        public int getLicence();

        /**
         * returns a text describing the app licence in the given language
         */
        public String getDescription(String langID);

        /**
         * returns a boolean to indicate if this licence satisfies the product
         * owner
         */
        public boolean isOk();


        /**
         * returns a boolean ti identify if the key should be entered
         */
        public boolean allowKeyEntry();

        /**
         * call this method as a way to cleanup any listeners ie onDestroy
         */
        public void onDestroy();

        /**
         * check the licence again with the given key
         */
        public void reCheck(String key);
    }

    
    
    /**
     * default checker never allows anything
     */
    private class DefaultChecker implements LicenceChecker {

        @Override
        public int getLicence() {
            return 0;
        }

        @Override
        public String getDescription(String langID) {
            return "";
        }

        @Override
        public boolean isOk() {
            return false;
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void reCheck(String key) {
        }

        @Override
        public boolean allowKeyEntry() {
            return false;
        }
    }
}
