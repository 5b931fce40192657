package org.bukkit.craftbukkit.libs.jline.internal;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the reader that CraftBukkit bundles with jline: a reader over a stream in a named
 * charset.
 */
public class InputStreamReader extends java.io.InputStreamReader {

    public InputStreamReader(InputStream in, String charsetName) throws UnsupportedEncodingException {
        super(in, charsetName);
    }
}
