package com.ixdavan.mmid.MobileSDK;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

class GNUtil {
    private GNUtil() {
    }

    /**
     * Appends text to the file at path in UTF-8, creating the file if needed.
     *
     * @return true if the text was written
     */
    static boolean appendUTF8(String path, String text) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8")) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
