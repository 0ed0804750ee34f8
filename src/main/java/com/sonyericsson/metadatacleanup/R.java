package com.sonyericsson.metadatacleanup;

/**
 * Wrapper class for resource IDs defined in 
 * src/<application_root_folder/res folder. 
 * Android SDK generates this class from the resource .xml files.
 * All resource IDs are referenced via this class. 
 */
public final class R {
    /**
     * Resource IDs for layout files.
     */
    public static final class layout {
        /**
         * Resource ID for main_activity.xml
         */
        public static final int main_activity = 0x7f020000;
    }

    /**
     * Resource IDs for different types of string information.
     */
    public static final class string {
        /**
         * Resource ID for "app_name" @string resource in strings.xml
         */
        public static final int app_name = 0x7f030000;
    }

    /**
     * Resource IDs for attribute information.
     */
    public static final class attr {
    }

    /**
     * Resource IDs for UI components.
     */
    public static final class id {
        /**
         * Resource ID for parent_layout
         */
        public static final int parent_layout = 0x7f040000;

    }
}
