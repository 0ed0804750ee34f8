package com.sonyericsson.androidapp.fbmusiclike;

/**
 * Class containing custom permissions available in Facebook Music Like
 */
public final class Manifest {

    /**
     * Permissions available in Facebook Music Like.
     */
    public static final class permission {
        /**
         * Permission to gain write access to facebook like information.
         */
        public static final String MUSIC_LIKE = "com.sonyericsson.permission.MUSIC_LIKE";
    }
}
